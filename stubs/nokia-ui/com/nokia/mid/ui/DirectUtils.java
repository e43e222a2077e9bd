// Stand-in for the Nokia UI API's DirectUtils. Mutable images on MicroEmulator hold no alpha, so
// createImage fills with the colour's RGB part only. Only what the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(argb & 0xffffff);
    g.fillRect(0, 0, width, height);
    return image;
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
