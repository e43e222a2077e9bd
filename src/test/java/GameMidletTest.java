/*
 * Checks GameMidlet's start-up scenes, that saved progress comes back in a fresh instance through
 * the record store, the ordering of the score table, and the case of a missing record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class GameMidletTest {
  @Test
  public void startShowsSplashTitleThenMainMenu() throws Exception {
    GameHarness.start();
    // The second instance runs startApp itself, so its first scene, 7, can be seen before it moves
    // on to the menu.
    RaceCanvas canvas = GameHarness.another(true).canvas;
    assertEquals(7, canvas.getSceneState());
    GameHarness.waitForScene(canvas, 1, 20000);
    assertEquals(1, canvas.getSceneState());
    assertEquals("Race", canvas.menuLabels[0]);
    assertEquals(176, canvas.loadingImage.getWidth());
  }

  @Test
  public void progressComesBackInANewMidlet() throws Exception {
    GameMidlet midlet = GameHarness.start();
    midlet.selectedCar = 2;
    midlet.difficulty = 1;
    midlet.setupDone = true;
    midlet.unlockedTracks = 5;
    midlet.unlockedDifficulties = 2;
    midlet.raceWins = 7;
    midlet.timeTrialWins = 3;
    midlet.playerName = "Ann";
    midlet.playerPhone = "555";
    midlet.addScore(4, 1234, 30000);
    midlet.saveProgress();

    GameMidlet again = GameHarness.another(true);
    again.canvas.stopThreads();
    assertEquals(2, again.selectedCar);
    assertEquals(1, again.difficulty);
    assertTrue(again.setupDone);
    assertEquals(5, again.unlockedTracks);
    assertEquals(2, again.unlockedDifficulties);
    assertEquals(7, again.raceWins);
    assertEquals(3, again.timeTrialWins);
    assertEquals("Ann", again.playerName);
    // playerPhone comes back through the canvas's contact field, which is filled during start-up.
    assertEquals("555", again.canvas.contactField.getString());
    assertEquals(1, again.scoreCounts[4]);
    assertEquals("Ann", again.scoreNames[4][0]);
    assertEquals(1234, again.scoreValues[4][0]);
  }

  @Test
  public void addScoreKeepsTheBestFirstInAFullTable() throws Exception {
    GameMidlet midlet = GameHarness.another(false);
    // Traced: the fifth score fills the table as 500,400,300,200,100; 50 then finds no row and is
    // dropped, and 600 takes row 0, pushing 100 out.
    int[] scores = { 300, 100, 500, 200, 400, 50, 600 };
    for (int i = 0; i < scores.length; i++) {
      midlet.playerName = "P" + scores[i];
      midlet.addScore(0, scores[i], 1000);
    }
    assertEquals(GameMidlet.TABLE_ROWS, midlet.scoreCounts[0]);
    assertArrayEquals(new int[] { 600, 500, 400, 300, 200 }, midlet.scoreValues[0]);
    assertEquals("P600", midlet.scoreNames[0][0]);
    assertEquals("P200", midlet.scoreNames[0][4]);
    // The tables of other tracks are untouched.
    assertEquals(0, midlet.scoreCounts[1]);
  }

  @Test(expected = RecordStoreException.class)
  public void openRecordOfAMissingRecordThrows() throws Exception {
    // openRecord opens without creating, so a store that was never saved throws.
    GameHarness.start().openRecord("GHOST8-missing");
  }
}
