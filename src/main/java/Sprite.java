/*
 * Loads sprites from a resource stream and draws them in one of two modes. Sheet sprites hold
 * images cut into fixed-size cells, and paint clips the graphics to a single cell. Animated
 * sprites hold palette-indexed pixel arrays, 4 bits per pixel for palettes of 16 colours or fewer
 * and 8 bits otherwise; paint hands them to the RaceCanvas's drawMaskedSprite or drawScaledSprite,
 * and render turns them into an image. Both modes read sequences of steps, and update walks the
 * current sequence by elapsed time, copying each step's frame index, cell index, anchor and flip
 * into the fields paint reads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Sprite class handles animations.
 *
 */
public class Sprite  {
  Image[] frames;
  /**
   * Colours are 16-bit ARGB 4444 values, the format render passes to drawPixels.
   */
  public short[] palette;
  public short[] paletteBase;
  public short[][] palettes;
  public byte[][] pixels;
  public boolean sharedPalette;
  public boolean[] fourBit;
  boolean animated;
  boolean[] loops = new boolean[0];
  byte[][] frameIndexTable;
  short[][] frameDurations;
  short[][] frameOffsetsX;
  short[][] frameOffsetsY;
  short[][] frameIds;
  boolean[][] flipFlagsH;
  boolean[][] flipFlagsV;
  /**
   * Fixed-point scale with 256 meaning 1:1; 128 halves both width and height.
   */
  int scale = 256;
  boolean visible = true;
  /**
   * Current sequence, used with frame and elapsed by update to pick the step to show.
   */
  int sequence;
  int frame;
  int elapsed;
  /**
   * frameIndex picks the sheet image among frames; currentIndex picks the cell within that sheet,
   * or the pixel array in animated mode.
   */
  int frameIndex;
  int currentIndex;
  int[] frameWidths;
  int[] frameHeights;
  /**
   * Cells per row of each sheet image, used to turn currentIndex into a cell position.
   */
  int[] columns;
  int offsetX;
  int offsetY;
  int anchorX;
  int anchorY;
  boolean flipX;
  boolean flipY;

  public void reset() {
  }

  public Sprite(Image img, int frameWidth, int frameHeight) {
    this.setSingleFrame(img, frameWidth, frameHeight);
  }

  public void setSingleFrame(Image img, int frameWidth, int frameHeight) {
    this.frames = new Image[]{img};
    this.frameWidths = new int[]{frameWidth};
    this.frameHeights = new int[]{frameHeight};
    // Integer division: a 100-pixel-wide sheet with 32-pixel cells gives 3 columns, and the
    // remaining 4 pixels are never shown.
    this.columns = new int[]{img.getWidth() / frameWidth};
  }

  protected void allocFrames(int count) {
    this.frames = new Image[count];
    this.frameWidths = new int[count];
    this.frameHeights = new int[count];
    this.columns = new int[count];
  }

  /**
   * Takes columns before frameHeight, unlike the order of the arrays it fills.
   */
  protected void setFrame(int index, Image img, int frameWidth, int columns, int frameHeight) {
    this.frames[index] = img;
    this.frameWidths[index] = frameWidth;
    this.frameHeights[index] = frameHeight;
    this.columns[index] = columns;
  }

  public void setCurrentIndex(int index) {
    this.currentIndex = index;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public int getFrameWidth() {
    return this.frameWidths[this.frameIndex];
  }

  public int getFrameHeight() {
    return this.frameHeights[this.frameIndex];
  }

  public int getOffsetX() {
    return this.offsetX;
  }

  public int getOffsetY() {
    return this.offsetY;
  }

  /**
   * The drawn position is x, y plus the sprite offset plus the anchor of the current animation
   * step.
   */
  public synchronized void paint(RaceCanvas c, Graphics g, int x, int y) {
    if (!this.isVisible()) {
      return;
    }
    int cX = g.getClipX();
    int cY = g.getClipY();
    int cW = g.getClipWidth();
    int cH = g.getClipHeight();
    x += this.getOffsetX() + this.anchorX;
    y += this.getOffsetY() + this.anchorY;
    if (this.animated) {
      int width = this.frameWidths[this.currentIndex];
      int height = this.frameHeights[this.currentIndex];
      // Example: width 40 at scale 192 gives 40 * 192 >> 8 = 30 pixels.
      int scaledWidth = width * this.scale >> 8;
      int scaledHeight = height * this.scale >> 8;
      int x1 = x;
      int y1 = y;
      int x2 = x + scaledWidth;
      int y2 = y + scaledHeight;
      int cX2 = cX + cW;
      int cY2 = cY + cH;
      // Intersects the sprite rectangle with the current clip; when nothing is left it returns
      // without drawing, and otherwise the clipped box goes to the canvas alongside the unclipped
      // origin.
      if (x1 < cX) {
        x1 = cX;
      }
      if (y1 < cY) {
        y1 = cY;
      }
      if (x2 > cX2) {
        x2 = cX2;
      }
      if (y2 > cY2) {
        y2 = cY2;
      }
      if (x1 >= x2 || y1 >= y2) {
        return;
      }
      if (this.scale == 256) {
        // With a shared palette, fourBit has one entry at index 0; otherwise it has one entry per
        // frame, like palettes.
        c.drawMaskedSprite(g, this.pixels[this.currentIndex], this.fourBit[this.sharedPalette ? 0 : this.currentIndex], width, height, this.sharedPalette ? this.palette : this.palettes[this.currentIndex], x, y, this.flipX, this.flipY, x1, y1, x2, y2);
      } else {
        c.drawScaledSprite(g, this.pixels[this.currentIndex], this.fourBit[this.sharedPalette ? 0 : this.currentIndex], width, height, this.sharedPalette ? this.palette : this.palettes[this.currentIndex], x, y, scaledWidth, scaledHeight, this.flipX, this.flipY, x1, y1, x2, y2);
      }
    } else {
      Image img = this.frames[this.frameIndex];
      int width = this.frameWidths[this.frameIndex];
      int height = this.frameHeights[this.frameIndex];
      // Example: currentIndex 7 with 3 columns of 16x16 cells gives column 1 and row 2, so iX = 16
      // and iY = 32.
      int iX = this.currentIndex % this.columns[this.frameIndex] * width;
      int iY = this.currentIndex / this.columns[this.frameIndex] * height;
      // Narrow the clip to one cell, draw the whole sheet shifted so that cell lands at x, y, then
      // restore the caller's clip.
      g.clipRect(x, y, width, height);
      g.drawImage(img, x - iX, y - iY, Graphics.TOP | Graphics.LEFT);
      g.setClip(cX, cY, cW, cH);
    }
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  /**
   * Replaces the top four bits (alpha in 4444) of each shared-palette colour with bits 4 to 7 of
   * a, ANDed with the same bits of paletteBase, and keeps the low 12 colour bits. Example: a =
   * 0xA5 becomes 0xA000, so a base colour with top nibble 0xF ends up with 0xA. Only palette is
   * walked, so it needs a shared palette read by readPalette.
   */
  public void applyTint(int a) {
    a <<= 8;
    a &= 0xf000;
    for (int i = 0; i < this.palette.length; i++) {
      this.palette[i] = (short) (a & this.paletteBase[i] | this.palette[i] & 0xfff);
    }
  }

  void setAnimated(boolean animated) throws IOException {
    this.animated = animated;
  }

  void setSharedPalette(boolean sharedPalette) {
    this.sharedPalette = sharedPalette;
  }

  /**
   * Stream layout: if shared, a colour-count byte and that many colour shorts; then a frame-count
   * short; then, per frame, a width byte and a height byte, its own palette when not shared, and
   * the pixel bytes. A count byte of 0 stands for 256.
   */
  void readPalette(DataInputStream dis) throws IOException {
    int sc = 0;
    if (this.sharedPalette) {
      sc = dis.readByte() & 0xff;
      if (sc == 0) {
        sc = 256; // zero means 256
      }
      this.fourBit = new boolean[]{sc <= 16};
      if (this.fourBit[0]) {
        // The extra slots let palette[i << 4] hold the same colour as palette[i]; with 16 colours
        // the array has 257 entries, and the highest such index is 240.
        this.palette = new short[(sc << 4) + 1];
      } else {
        this.palette = new short[sc];
      }
      for (int i = 0; i < sc; i++) {
        this.palette[i] = dis.readShort();
        if (this.fourBit[0]) {
          this.palette[i << 4] = this.palette[i]; // 4-bit palettes also keep each colour at index << 4
        }
      }
      this.paletteBase = this.palette;
    }
    // With a shared palette, sc keeps the shared count through this loop, so every frame uses the
    // same pixel depth.
    int fc = dis.readShort();
    this.pixels = new byte[fc][];
    if (!this.sharedPalette) {
      this.fourBit = new boolean[fc];
      this.palettes = new short[fc][];
    }
    this.frameWidths = new int[fc];
    this.frameHeights = new int[fc];
    for (int i = 0; i < fc; i++) {
      int w = dis.readByte() & 255;
      int h = dis.readByte() & 255;
      this.frameWidths[i] = w;
      this.frameHeights[i] = h;
      if (!this.sharedPalette) {
        sc = dis.readByte() & 0xff;
        if (sc == 0) {
          sc = 256; // zero means 256
        }
        this.fourBit[i] = sc <= 16;
        if (this.fourBit[i]) {
          this.palettes[i] = new short[(sc << 4) + 1];
        } else {
          this.palettes[i] = new short[sc];
        }
        for (int a = 0; a < sc; a++) {
          this.palettes[i][a] = dis.readShort();
          if (this.fourBit[i]) {
            this.palettes[i][a << 4] = this.palettes[i][a]; // 4-bit palettes also keep each colour at index << 4
          }
        }
      }
      // 4-bit rows round up to whole bytes: a frame 5 wide and 3 high needs (5 + 1) / 2 * 3 = 9
      // bytes, against 15 at 8 bits.
      if (sc <= 16) {
        this.pixels[i] = new byte[(w + 1) / 2 * h];
      } else {
        this.pixels[i] = new byte[w * h];
      }
      dis.readFully(this.pixels[i]);
    }
  }

  void setFrameIndex(int frameIndex) {
    this.frameIndex = frameIndex;
  }

  void setAnchor(int anchorX, int anchorY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
  }

  void setFlip(boolean flipX, boolean flipY) {
    this.flipX = flipX;
    this.flipY = flipY;
  }

  public Image createImage() {
    return this.render(null);
  }

  /**
   * Nearest-neighbour scaling of the current animated frame into the given image, or into a new
   * one when image is null; sheet sprites return null. Each target pixel maps back by x * (w - 1)
   * / (scaledWidth - 1), so the first and last columns line up. Example: w = 8 and scaledWidth = 4
   * send x = 3 to source column 7.
   */
  public Image render(Image image) {
    if (!this.animated) {
      return null;
    }
    int w = this.frameWidths[this.currentIndex];
    int h = this.frameHeights[this.currentIndex];
    int scaledWidth = w * this.scale >> 8;
    int scaledHeight = h * this.scale >> 8;
    short[] row = new short[scaledWidth];
    if (image == null) {
      image = DirectUtils.createImage(scaledWidth, scaledHeight, 0);
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());
    boolean fb4 = this.sharedPalette ? this.fourBit[0] : this.fourBit[this.currentIndex];
    short[] pal = this.sharedPalette ? this.palette : this.palettes[this.currentIndex];
    for (int y = 0; y < scaledHeight; y++) {
      for (int x = 0; x < scaledWidth; x++) {
        if (fb4) {
          int idx = (y * (h - 1) / (scaledHeight - 1)) * ((w + 1) >> 1);
          int sx = x * (w - 1) / (scaledWidth - 1);
          idx += sx >> 1;
          // Two pixels share a byte, the even column in the high nibble, and each row takes (w +
          // 1) >> 1 bytes; nibble values 0 to 15 index the palette directly.
          if ((sx & 1) == 0) {
            row[x] = pal[this.pixels[this.currentIndex][idx] >> 4 & 0xf];
          } else {
            row[x] = pal[this.pixels[this.currentIndex][idx] & 0xf];
          }
        } else {
          int idx = (y * (h - 1) / (scaledHeight - 1)) * w;
          idx += (x * (w - 1) / (scaledWidth - 1));
          row[x] = pal[this.pixels[this.currentIndex][idx] & 0xff];
        }
      }
      // Writes one row at a time as 4444 ARGB shorts with transparency enabled, so the row buffer
      // is reused for every line.
      dg.drawPixels(row, true, 0, scaledWidth, 0, y, scaledWidth, 1, 0, 4444);
    }
    return image;
  }

  Sprite() {
    this.reset();
  }

  /**
   * Looks the id up through GameMidlet.openResource and falls back to a classpath resource named
   * from the id in uppercase hex. Any other leading int throws. Only format 0x1000 is parsed; any
   * other value returns a sprite with no frames or sequences.
   */
  public static Sprite load(RaceCanvas c, int spriteId) throws IOException {
    InputStream is = GameMidlet.openResource(spriteId);
    if (is == null) {
      is = "".getClass().getResourceAsStream("/_" + Integer.toHexString(spriteId).toUpperCase() + ".sex");
    }
    if (is == null) {
      throw new IOException("SpriteObject " + Integer.toHexString(spriteId) + " not found!");
    }
    DataInputStream dis = new DataInputStream(is);
    // Check the file magic
    int fourcc = dis.readInt();
    if (fourcc != 0x21524110) {
      throw new IOException("Old SOB format is not supported!");
    }
    Sprite sprite = new Sprite();
    int frameCount = 0;
    int format = dis.readShort();
    if (format == 0x1000) {
      boolean animated = dis.readBoolean();
      sprite.setAnimated(animated);
      boolean sharedPalette = dis.readBoolean();
      sprite.setSharedPalette(sharedPalette);
      int[] p = null;
      if (!animated) {
        // Sheet entries are three bytes each: image id, cell width and cell height. They stay in p
        // until the images are loaded after the sequences have been read.
        frameCount = dis.readByte() & 0xff;
        p = new int[frameCount * 3];
        sprite.allocFrames(frameCount);
        for (int i = 0; i < frameCount; i++) {
          p[i * 3 + 0] = dis.readByte() & 0xff;
          p[i * 3 + 1] = dis.readByte() & 0xff;
          p[i * 3 + 2] = dis.readByte() & 0xff;
        }
      } else {
        sprite.readPalette(dis);
      }
      int sequenceCount = dis.readByte() & 0xff;
      sprite.allocSequences(sequenceCount);
      for (int i = 0; i < sequenceCount; i++) {
        boolean looping = dis.readBoolean();
        sprite.loops[i] = looping;
        int stepCount = dis.readByte() & 0xff;
        sprite.allocFrameData(i, stepCount);
        for (int j = 0; j < stepCount; j++) {
          // Each step holds a frame index byte (read back unsigned by update), a cell or frame id,
          // anchor offsets, a duration and the two flip flags.
          byte frameIndex = dis.readByte();
          sprite.frameIndexTable[i][j] = frameIndex;
          short frameId = (short) (dis.readByte() & 0xff);
          sprite.frameIds[i][j] = frameId;
          short frameOffsetX = dis.readShort();
          sprite.frameOffsetsX[i][j] = frameOffsetX;
          short frameOffsetY = dis.readShort();
          sprite.frameOffsetsY[i][j] = frameOffsetY;
          short duration = dis.readShort();
          sprite.frameDurations[i][j] = duration;
          boolean hFlip = dis.readBoolean();
          sprite.flipFlagsH[i][j] = hFlip;
          boolean vFlip = dis.readBoolean();
          sprite.flipFlagsV[i][j] = vFlip;
        }
      }
      System.gc();
      if (!animated) {
        // Cell columns come from each loaded image's width divided by its cell width.
        for (int i = 0; i < frameCount; i++) {
          Image frameImage = c.loadImage(p[i * 3 + 0]);
          int frameWidth = p[i * 3 + 1];
          int frameHeight = p[i * 3 + 2];
          sprite.setFrame(i, frameImage, frameWidth, frameImage.getWidth() / frameWidth, frameHeight);
        }
      }
      // Time to reset the sprite
      if (sequenceCount > 0) {
        // update(0) picks a step without adding time, so the fields paint reads are set as soon as
        // load returns.
        sprite.update(0L);
      }
    }
    dis.close();
    return sprite;
  }

  void allocSequences(int sequenceCount) {
    this.loops = new boolean[sequenceCount];
    this.frameIndexTable = new byte[sequenceCount][];
    this.frameIds = new short[sequenceCount][];
    this.frameOffsetsX = new short[sequenceCount][];
    this.frameOffsetsY = new short[sequenceCount][];
    this.frameDurations = new short[sequenceCount][];
    this.flipFlagsH = new boolean[sequenceCount][];
    this.flipFlagsV = new boolean[sequenceCount][];
  }

  void allocFrameData(int index, int frameCount) {
    this.frameIndexTable[index] = new byte[frameCount];
    this.frameIds[index] = new short[frameCount];
    this.frameOffsetsX[index] = new short[frameCount];
    this.frameOffsetsY[index] = new short[frameCount];
    this.frameDurations[index] = new short[frameCount];
    this.flipFlagsH[index] = new boolean[frameCount];
    this.flipFlagsV[index] = new boolean[frameCount];
  }

  /**
   * Adds delta to elapsed, then steps forward while elapsed covers the current step's duration,
   * carrying the remainder over. Example: durations 100 and 100, elapsed 50, delta 170: 220 goes
   * to 120 at step 1, then to 20 at step 2, which wraps to step 0 if looping or falls back to step
   * 1 if not.
   */
  public synchronized void update(long delta) {
    if (this.loops == null) {
      return;
    }
    this.elapsed += delta;
    while (this.elapsed >= this.frameDurations[this.sequence][this.frame]) {
      this.elapsed -= this.frameDurations[this.sequence][this.frame];
      this.frame++;
      if (this.frame == this.frameIds[this.sequence].length) {
        if (this.loops[this.sequence]) {
          this.frame %= this.frameIds[this.sequence].length;
        } else {
          this.frame--;
        }
      }
    }
    // Stored as a signed byte, so the mask gives 0 to 255.
    this.setFrameIndex(this.frameIndexTable[this.sequence][this.frame] & 0xff);
    this.setCurrentIndex(this.frameIds[this.sequence][this.frame]);
    this.setAnchor(this.frameOffsetsX[this.sequence][this.frame], this.frameOffsetsY[this.sequence][this.frame]);
    this.setFlip(this.flipFlagsH[this.sequence][this.frame], this.flipFlagsV[this.sequence][this.frame]);
  }

  /**
   * Passes a null canvas, which the sheet-mode branch of paint never uses.
   */
  public void paint(Graphics g, int aX, int aY) {
    this.paint(null, g, aX, aY);
  }
}
