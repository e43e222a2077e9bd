/*
 * Loads each of the nine shipped tracks and checks the values loadTrack derives from the raw short
 * resource. A second test then drives a whole race through the harness until it reaches the
 * results scene.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest {
  @Test
  public void everyShippedTrackLoads() throws Exception {
    RaceCanvas canvas = GameHarness.start().canvas;
    for (int t = 0; t < 9; t++) {
      // Raw layout: theme id, best time in seconds, segment count, then four shorts per segment,
      // the second being its length and the third its curve.
      short[] raw = canvas.loadShorts(176 + t);
      canvas.loadTrack(176 + t);
      assertEquals(raw[0], canvas.themeId);
      assertEquals(raw[1] * 1000, canvas.bestTime);
      assertEquals(raw[2], canvas.trackSegments.length);
      int length = 0;
      for (int j = 0; j < raw[2]; j++) {
        short segLength = raw[3 + j * 4 + 1];
        short curve = raw[3 + j * 4 + 2];
        // A length above 128 keeps the divisions below from dividing by zero.
        assertTrue(segLength > 128 && Math.abs(curve) < 128 && Math.abs(curve) < segLength / 2);
        assertEquals(curve << 8, canvas.trackSegments[j][2]);
        // Fixed-point values: curve 10 and length 200 give 2560, 655360 / 200 = 3276 and 4194304 /
        // 200 = 20971.
        assertEquals((curve << 16) / segLength, canvas.trackSegments[j][4]);
        assertEquals(0x400000 / segLength, canvas.trackSegments[j][5]);
        assertTrue(canvas.trackSegments[j][0] < canvas.spriteLayers.length);
        length += segLength;
      }
      assertEquals(length, canvas.trackLength);
      assertTrue(canvas.track.getPixelWidth() >= canvas.getWidth());
      assertTrue(canvas.palette[0].length >= 5);
      assertEquals(7, canvas.opponentImages.length);
      if (canvas.themeId == 162) {
        // Group 1 of theme 162 is sprite object 250, 8x24, built at four scales from 256 down.
        int[] widths = new int[4];
        for (int i = 0; i < 4; i++) {
          widths[i] = canvas.trackSprites[1][i].getWidth();
        }
        assertArrayEquals(new int[] { 8, 6, 5, 3 }, widths);
        assertEquals(24, canvas.trackSprites[1][0].getHeight());
      }
    }
    canvas.releaseTrack();
  }

  @Test
  public void raceDrivenThroughUpdateRaceReachesTheResults() throws Exception {
    GameMidlet midlet = GameHarness.start();
    RaceCanvas canvas = midlet.canvas;
    canvas.enterScene(1);
    canvas.gameMode = 0;
    canvas.levelIndex = 4;
    canvas.resetGame();
    // The race starts in mode 0 on level index 4 and must end in scene state 30 with car 0
    // finished, a score at least the place score for finishedCount, and the formatted elapsed time
    // in textLines[4].
    GameHarness.drive(canvas, 0);
    assertEquals(30, canvas.getSceneState());
    assertTrue(canvas.cars[0].finished);
    assertTrue(canvas.finishedCount >= 1);
    assertTrue(canvas.score >= RaceCanvas.placeScores[canvas.finishedCount - 1]);
    assertEquals(canvas.formatTime(canvas.elapsedMs), canvas.textLines[4]);
  }
}
