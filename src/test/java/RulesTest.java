/*
 * Checks single rules beneath the screens with fixed numbers: Vehicle physics and collisions,
 * opponent steering, the track cursor in advanceCar, finishRace scoring and unlocking, PNG palette
 * rebuilding, the text helpers, key masks and TileLayer painting. Most tests set the shared
 * canvas's fields by hand and call one method, so each expected value traces straight from those
 * inputs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules underneath the jobs: car physics, track cursor, scoring, PNG, text and key helpers. */
public class RulesTest {
  private RaceCanvas raceOnTrack0() throws Exception {
    GameMidlet midlet = GameHarness.start();
    midlet.difficulty = 0;
    RaceCanvas canvas = midlet.canvas;
    canvas.enterScene(1);
    canvas.gameMode = 0;
    canvas.levelIndex = 0;
    canvas.resetGame();
    for (int i = 0; i < canvas.cars.length; i++) {
      // Spreads the cars 10000 apart along the track and centres them, so no collision interferes.
      canvas.cars[i].worldY = 10000 * i;
      canvas.cars[i].worldX = 0;
    }
    return canvas;
  }

  @Test
  public void vehicleGearBandsOffRoadAndCoasting() throws Exception {
    Vehicle car = raceOnTrack0().cars[0];
    // Speeds are fixed point with 8 fraction bits; with the brake held, speeds of 45, 10 and 200
    // read rpm values of 2392, 937 and 0.
    car.speed = 45 << 8;
    car.update(0, RaceCanvas.KEY_BOTTOM);
    assertEquals(2392, car.rpm);
    car.speed = 10 << 8;
    car.update(0, RaceCanvas.KEY_BOTTOM);
    assertEquals(937, car.rpm);
    car.speed = 200 << 8;
    car.update(0, RaceCanvas.KEY_BOTTOM);
    assertEquals(0, car.rpm);

    car.worldX = 749;
    car.update(0, 0);
    assertFalse(car.offRoad);
    // The road edge lies between 749 and 750; off the road, with the brake held for 40 ms, a speed
    // of 1000 ends at 2560.
    car.worldX = 750;
    car.speed = 1000;
    car.update(40, RaceCanvas.KEY_BOTTOM);
    assertTrue(car.offRoad);
    assertEquals(2560, car.speed);

    car.worldX = 0;
    // A finished car ignores keys: brake goes to 31, throttle to 0, and the car slows.
    car.finished = true;
    car.brake = 0;
    car.throttle = 255;
    car.speed = 100 << 8;
    car.update(40, 0);
    assertEquals(31, car.brake);
    assertEquals(0, car.throttle);
    assertTrue(car.speed < 100 << 8);
  }

  @Test
  public void vehiclesCollideOncePerPairAndUpdate() throws Exception {
    Vehicle[] cars = raceOnTrack0().cars;
    cars[0].worldY = 1000;
    cars[1].worldY = 1100;
    cars[2].worldY = 1150;
    // Cars 0 and 1 are 100 apart and collide: their speeds swap, and car 0 is set 266 behind car
    // 1, at 834.
    cars[0].speed = 100;
    cars[1].speed = 200;
    cars[0].update(0, 0);
    assertEquals(200, cars[0].speed);
    assertEquals(100, cars[1].speed);
    assertEquals(1100 - 266, cars[0].worldY);
    assertTrue(cars[0].collided[1] && cars[1].collided[0]);
    // Car 2 is not hit in the same update.
    assertFalse(cars[0].collided[2]);
    cars[0].worldY = 1000;
    // Back at 1000, car 0 now reaches car 2, but its pair with car 1 is already flagged, so that
    // speed is not swapped again.
    cars[0].update(0, 0);
    assertTrue(cars[0].collided[2]);
    assertEquals(100, cars[1].speed);
  }

  @Test
  public void opponentKeysSteerBackAndBrake() throws Exception {
    Vehicle car = raceOnTrack0().cars[1];
    car.heading = 0;
    car.speed = 60000;
    // At full speed and 820 off centre, the opponent brakes and steers back; at 600 and slow, it
    // presses nothing.
    car.worldX = -820;
    assertEquals(RaceCanvas.KEY_BOTTOM | RaceCanvas.KEY_RIGHT, car.getOpponentKeys());
    car.worldX = 820;
    assertEquals(RaceCanvas.KEY_BOTTOM | RaceCanvas.KEY_LEFT, car.getOpponentKeys());
    car.worldX = -600;
    car.speed = 1000;
    assertEquals(0, car.getOpponentKeys());
  }

  @Test
  public void advanceCarCrossesSegmentEndsAndWraps() throws Exception {
    RaceCanvas canvas = GameHarness.start().canvas;
    // Two segments of length 200 and 300, with end values of 10<<8 and -20<<8 and slopes derived
    // from them.
    canvas.trackSegments = new short[][] { { 0, 200, 10 << 8, 0, (10 << 16) / 200, 0x400000 / 200 },
        { 0, 300, -20 << 8, 0, (-20 << 16) / 300, 0x400000 / 300 } };
    int[] state = new int[8];
    // 250 passes the 200-long segment 0 and lands 50 into segment 1; state[4] takes segment 0's
    // 10<<8, and state[3] adds 50 steps of segment 1's slope to it.
    canvas.advanceCar(state, 250);
    assertEquals(1, state[1]);
    assertEquals(50, state[2]);
    assertEquals(10 << 8, state[4]);
    assertEquals((10 << 8) + (50 * ((-20 << 16) / 300) >> 8), state[3]);
    // 50 plus 300 passes segment 1's end at 300 and wraps to segment 0 at offset 50; state[4] sums
    // both end values to -10<<8, and state[0] totals 550.
    canvas.advanceCar(state, 300);
    assertEquals(0, state[1]);
    assertEquals(50, state[2]);
    assertEquals(-10 << 8, state[4]);
    assertEquals(550, state[0]);
  }

  @Test
  public void finishRaceScoresPlaceTimeAndClassAndUnlocksOnlyByTheRules() throws Exception {
    GameMidlet midlet = GameHarness.start();
    RaceCanvas canvas = midlet.canvas;
    midlet.difficulty = 0;
    canvas.gameMode = 0;
    canvas.levelIndex = 4;
    canvas.bestTime = 36000;
    canvas.elapsedMs = 30000;
    canvas.finishedCount = 2;
    canvas.finishRace();
    // Worked: the 36 s best minus 30 s is 6 s at 50 each, giving 300. With class 2 and a time over
    // the best, only the 4000 remains, so a slower time adds nothing.
    assertEquals(4000 + 6 * 50 + 1000, canvas.score);
    midlet.difficulty = 2;
    canvas.elapsedMs = 40000;
    canvas.finishRace();
    assertEquals(4000, canvas.score);

    midlet.unlockedTracks = 5;
    midlet.raceWins = 1;
    canvas.finishedCount = 1;
    canvas.trackUnlocked = false;
    canvas.finishRace();
    // Winning track 4 sets bit 4, but tracks 2 and 3 are not won, so no track opens and
    // trackUnlocked stays false.
    assertEquals(1 | 1 << 4, midlet.raceWins);
    assertEquals(5, midlet.unlockedTracks);
    assertFalse(canvas.trackUnlocked);

    midlet.unlockedDifficulties = 1;
    midlet.timeTrialWins = 1;
    canvas.gameMode = 1;
    canvas.elapsedMs = 30000;
    canvas.tierUnlocked = false;
    canvas.finishRace();
    // With only bit 0 set before, this time trial win opens no class.
    assertEquals(1, midlet.unlockedDifficulties);
    assertFalse(canvas.tierUnlocked);
  }

  @Test
  public void pngPaletteIsRebuiltWithTransparencyAndCrc() throws Exception {
    GameHarness.start();
    RaceCanvas.initCrcTable();
    // Checked against the standard CRC-32 of the PNG IEND chunk type.
    assertEquals(0xAE426082, RaceCanvas.crc32("IEND".getBytes(), 0, 4, -1));
    byte[] png = GameMidlet.loadResource(310);
    assertArrayEquals(new int[] { 0x0A141E, 0x28323C }, RaceCanvas.decodePalette(png));
    int[] argb = new int[2];
    // With the transparency flag, palette entry 0 gets alpha 0 and the next entry stays opaque.
    RaceCanvas.buildPng(png, new int[] { 0x112233, 0x00FF00 }, 0, 2, true, 255).getRGB(argb, 0, 2, 0, 0, 2, 1);
    assertEquals(0, argb[0] >>> 24);
    assertEquals(0xFF00FF00, argb[1]);
    // Without the flag and with one colour, every pixel is opaque; the second pixel reads as
    // opaque black.
    RaceCanvas.buildPng(png, new int[] { 0x0000FF }, 0, 1, false, 255).getRGB(argb, 0, 2, 0, 0, 2, 1);
    assertArrayEquals(new int[] { 0xFF0000FF, 0xFF000000 }, argb);
  }

  @Test
  public void textHelpersFormatEncodeAndWrap() throws Exception {
    RaceCanvas canvas = GameHarness.start().canvas;
    // 83456 ms is 1 min, 23 s and 45 hundredths.
    assertEquals("01:23:45", canvas.formatTime(83456));
    // Spaces become +, and other reserved and non-ASCII characters become their UTF-8 bytes as
    // %XX.
    assertEquals("a+b%2F%C3%BC%7E", canvas.urlEncode("a b/\u00fc~"));
    assertEquals("TWFu", RaceCanvas.base64Encode("Man".getBytes(), false));
    // The flag adds = padding; without it, a single byte gives two characters.
    assertEquals("TWE=", RaceCanvas.base64Encode("Ma".getBytes(), true));
    assertEquals("TQ", RaceCanvas.base64Encode("M".getBytes(), false));

    canvas.setText("", 0, 0, -1, -1, 100);
    canvas.wrapText("one two three four five six seven eight nine ten\nx "
        + "Averyveryveryverylongwordthatcannotfitonasinglelineofthescreen");
    int width = canvas.getWidth() - canvas.textMargin * 2;
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < canvas.lineCount; i += 2) {
      // Wrapped lines alternate with a marker line holding a single backslash.
      assertEquals("\\", canvas.textLines[i + 1]);
      assertTrue(canvas.smallFont.stringWidth(canvas.textLines[i]) < width);
      joined.append(canvas.textLines[i]).append('|');
    }
    assertTrue(joined.toString(), joined.toString().startsWith("one two three four five six seven "));
    assertTrue(joined.toString(), joined.toString().contains(" ten|x |Averyvery"));
    // Ten entries: five text lines, each followed by its marker.
    assertEquals(10, canvas.lineCount);
  }

  @Test
  public void keysMapToMasksWithTheExtraDigitKeys() throws Exception {
    RaceCanvas canvas = GameHarness.start().canvas;
    // A digit key sets its own bit plus the direction it stands in for; the soft keys give START
    // and END, and fire gives two action bits.
    assertEquals(1 << 4 | RaceCanvas.KEY_LEFT, canvas.keyToMask('4'));
    assertEquals(1 << 1 | RaceCanvas.KEY_LEFT | RaceCanvas.KEY_TOP, canvas.keyToMask('1'));
    assertEquals(RaceCanvas.KEY_END, canvas.keyToMask(-7));
    assertEquals(RaceCanvas.KEY_START, canvas.keyToMask(-6));
    assertEquals(RaceCanvas.KEY_ACTION | RaceCanvas.KEY_ACTION << 1, canvas.keyToMask(-5));
    assertEquals(0, canvas.keyToMask(99));
  }

  @Test
  public void tileLayerPaintsInsideTheClipAndSkipsEmptyAndHiddenTiles() throws Exception {
    GameHarness.start();
    Image sheet = Image.createImage(20, 10);
    Graphics s = sheet.getGraphics();
    s.setColor(0xFF0000);
    s.fillRect(0, 0, 10, 10);
    s.setColor(0x0000FF);
    s.fillRect(10, 0, 10, 10);
    TileLayer layer = new TileLayer(4, 1, sheet, 10, 10);
    // Tile 1 is the red half of the sheet and tile 2 the blue half; 0 is empty, so x 10 to 19
    // stays unpainted.
    layer.setTile(0, 0, 1);
    layer.setTile(2, 0, 2);
    layer.setTile(3, 0, 1);
    Image target = Image.createImage(40, 10);
    Graphics g = target.getGraphics();
    g.setClip(5, 0, 30, 10);
    layer.paint(g, 0, 0);
    assertEquals(5, g.getClipX());
    assertEquals(30, g.getClipWidth());
    // Columns 2 and 37 lie outside the clip and stay white; the clip is restored after painting.
    assertArrayEquals(new int[] { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0x0000FF, 0xFF0000, 0xFFFFFF }, columns(target, 2, 7, 15, 25, 32, 37));

    target = Image.createImage(40, 10);
    // Shifted 25 left, blue covers -5 to 4 and red covers 5 to 14; past the end of the layer the
    // image stays white.
    layer.paint(target.getGraphics(), -25, 0);
    assertArrayEquals(new int[] { 0x0000FF, 0xFF0000, 0xFFFFFF }, columns(target, 2, 10, 20));

    target = Image.createImage(40, 10);
    g = target.getGraphics();
    // A clip over part of the empty tile and part of the blue one paints only blue.
    g.setClip(15, 0, 10, 10);
    layer.paint(g, 0, 0);
    assertArrayEquals(new int[] { 0xFFFFFF, 0x0000FF }, columns(target, 17, 22));
  }

  private static int[] columns(Image image, int... xs) {
    int[] colours = new int[xs.length];
    int[] pixel = new int[1];
    for (int i = 0; i < xs.length; i++) {
      // Samples row 5 of each column; the caller drops alpha.
      image.getRGB(pixel, 0, 1, xs[i], 5, 1, 1);
      colours[i] = pixel[0] & 0xFFFFFF;
    }
    return colours;
  }
}
