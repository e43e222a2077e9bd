/*
 * Loads sprite objects 300 to 303 through the game harness and checks how Sprite reads palettes
 * and pixel data, how update steps a looping and a held sequence, and how createImage scales a
 * frame. The last test checks how RaceCanvas.drawMaskedSprite flips 8-bit and packed 4-bit pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprite objects under src/test/resources/res: 300 has a shared 4-bit palette (transparent, red,
 * green, blue), two 4x4 frames and a looping and a held sequence; 301 has a 17-colour palette
 * per frame; 302 has an old magic and 303 an unknown format.
 */
public class SpriteTest {
  static final int RED = 0xFFFF0000;
  static final int GREEN = 0xFF00FF00;
  static final int BLUE = 0xFF0000FF;

  private Sprite load(int id) throws Exception {
    return Sprite.load(GameHarness.start().canvas, id);
  }

  @Test
  public void loadReadsSharedFourBitAndPerFrameEightBitPalettes() throws Exception {
    Sprite shared = load(300);
    assertTrue(shared.animated);
    assertTrue(shared.fourBit[0]);
    // The 65 entries, (4 << 4) + 1, hold each colour at its low-nibble index and again at that
    // index shifted into the high nibble, so entry 2 equals entry 32.
    assertEquals((4 << 4) + 1, shared.palette.length);
    assertEquals(shared.palette[2], shared.palette[2 << 4]);
    assertArrayEquals(new int[] { 4, 4 }, shared.frameWidths);
    // Frame 1 is 4x4 at four bits, two pixels per byte, so 16 / 2 = 8 bytes.
    assertEquals(8, shared.pixels[1].length);
    // Sequence 0 loops and sequence 1 holds its last frame.
    assertArrayEquals(new boolean[] { true, false }, shared.loops);

    Sprite perFrame = load(301);
    assertFalse(perFrame.sharedPalette);
    assertFalse(perFrame.fourBit[0]);
    assertEquals(17, perFrame.palettes[0].length);
    // At eight bits each pixel takes one byte, so frame 0 of 301 has 6 pixels.
    assertEquals(6, perFrame.pixels[0].length);
  }

  @Test(expected = IOException.class)
  public void loadRefusesAnUnknownMagic() throws Exception {
    load(302);
  }

  @Test
  public void loadGivesAnEmptySpriteForAnUnknownFormat() throws Exception {
    Sprite sprite = load(303);
    assertNull(sprite.pixels);
    assertEquals(0, sprite.loops.length);
  }

  @Test
  public void updateLoopsOrHoldsTheSequence() throws Exception {
    Sprite sprite = load(300);
    assertEquals(0, sprite.currentIndex);
    // Steps of 100, 50 and 250 ms move the looping sequence on, wrap it back to index 0 and move
    // it on again; the anchor read is that of the step now shown.
    sprite.update(100);
    assertEquals(1, sprite.currentIndex);
    assertEquals(1, sprite.anchorX);
    assertEquals(-1, sprite.anchorY);
    sprite.update(50);
    assertEquals(0, sprite.currentIndex);
    sprite.update(250);
    assertEquals(1, sprite.currentIndex);

    // Setting the fields directly restarts sequence 1 at its first frame with no carried time.
    sprite.sequence = 1;
    sprite.frame = 0;
    sprite.elapsed = 0;
    // A 1000 ms step overruns the held sequence: it stays on frame 1, and elapsed ends below 50
    // rather than keeping the full 1000.
    sprite.update(1000);
    assertEquals(1, sprite.frame);
    assertEquals(1, sprite.currentIndex);
    assertTrue(sprite.elapsed < 50);
  }

  @Test
  public void renderScalesTheDrawnFrameToPaletteColours() throws Exception {
    Sprite sprite = load(300);
    // Scale is in 256ths, so 4 * 192 / 256 = 3 pixels a side.
    sprite.setScale(192);
    Image image = sprite.createImage();
    assertEquals(3, image.getWidth());
    assertEquals(3, image.getHeight());
    int[] row = new int[3];
    image.getRGB(row, 0, 3, 0, 1, 3, 1);
    assertArrayEquals(new int[] { RED, GREEN, RED }, row);

    // At 512 the 4-pixel row becomes 4 * 512 / 256 = 8 pixels wide.
    sprite.setScale(512);
    image = sprite.createImage();
    int[] wide = new int[8];
    image.getRGB(wide, 0, 8, 0, 0, 8, 1);
    assertArrayEquals(new int[] { RED, RED, RED, GREEN, GREEN, BLUE, BLUE, RED }, wide);

    // The step's sheet index (frameIndex) does not name the drawn frame of an animated sprite.
    Sprite perFrame = load(301);
    perFrame.setFrameIndex(1);
    image = perFrame.createImage();
    image.getRGB(row, 0, 3, 0, 0, 3, 1);
    // These colours come from 301's own per-frame palette, not the shared red, green and blue.
    assertArrayEquals(new int[] { 0xFF001100, 0xFF000011, 0xFF000022 }, row);
  }

  @Test
  public void drawMaskedSpriteFlipsBothWays() throws Exception {
    RaceCanvas canvas = new RaceCanvas(GameHarness.start());
    canvas.bufWidth = 2;
    canvas.bufHeight = 2;
    // The highest high-nibble index used is 4 << 4 = 64, hence 65 entries.
    short[] palette = new short[(4 << 4) + 1];
    for (short i = 1; i <= 4; i++) {
      // Value i sits at i and at i << 4, so a low or a high nibble of i gives the same value.
      palette[i] = palette[i << 4] = i;
    }
    // Flipping both ways reverses the row order and each row, so rows 1 2 / 3 4 land as 4 3 / 2 1.
    canvas.drawMaskedSprite(null, new byte[] { 1, 2, 3, 4 }, false, 2, 2, palette, 0, 0, true, true, 0, 0, 2, 2);
    assertArrayEquals(new short[] { 4, 3, 2, 1 }, canvas.pixels);
    // The packed bytes hold the same pixels, high nibble first (0x12 is 1 then 2), so the result
    // must match.
    canvas.drawMaskedSprite(null, new byte[] { 0x12, 0x34 }, true, 2, 2, palette, 0, 0, true, true, 0, 0, 2, 2);
    assertArrayEquals(new short[] { 4, 3, 2, 1 }, canvas.pixels);
  }
}
