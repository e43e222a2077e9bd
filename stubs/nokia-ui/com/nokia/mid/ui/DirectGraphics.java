// Stand-in for the Nokia UI API's DirectGraphics: draws 4444 ARGB pixels (the one format the game
// passes) through the wrapped Graphics. Mutable images on MicroEmulator keep no alpha, so
// transparent pixels drawn into one leave what was there. Only what the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * The manipulation argument is ignored, so no flip or rotation is applied, unlike the Nokia API,
   * which applies the flip or rotation it names.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
      int height, int manipulation, int format) {
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + col];
        int c = (p & 0xf000) << 12 | (p & 0xf00) << 8 | (p & 0xf0) << 4 | p & 0xf;
        argb[row * width + col] = (transparency ? c : c | 0xf000000) * 17;
      }
    }
    g.drawRGB(argb, 0, width, x, y, width, height, transparency);
  }
}
