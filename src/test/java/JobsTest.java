/*
 * Walks the game's screens as a player would, on the one shared canvas: menus, options, exit,
 * first setup, the time trial ghost, pause, hiding and showing, unlocking and the score form. The
 * canvas and GameMidlet keep state from earlier tests, so each test first sets the fields it
 * depends on. It then presses keys through GameHarness and checks scene numbers, texts and saved
 * fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, through GameMidlet and its canvas in the headless emulator. */
public class JobsTest {
  static final int FIRE = GameHarness.FIRE;
  static final int LEFT_SOFT = GameHarness.LEFT_SOFT;
  static final int RIGHT_SOFT = GameHarness.RIGHT_SOFT;
  static final int DOWN = GameHarness.DOWN;
  static final int LEFT = GameHarness.LEFT;
  static final int RIGHT = GameHarness.RIGHT;

  private RaceCanvas atMainMenu() throws Exception {
    RaceCanvas canvas = GameHarness.start().canvas;
    // Forces the main menu, whatever scene an earlier test left.
    canvas.enterScene(1);
    return canvas;
  }

  private RaceCanvas startRace(int track) throws Exception {
    GameMidlet midlet = GameHarness.start();
    // With setup done, the race entry leads on to the track list instead of the first-setup
    // screens.
    midlet.setupDone = true;
    RaceCanvas canvas = atMainMenu();
    canvas.gameMode = 0;
    // Scene 29 is the track list; each DOWN moves one track on and FIRE starts that track.
    canvas.enterScene(29);
    for (int i = 0; i < track; i++) {
      GameHarness.press(canvas, DOWN);
    }
    GameHarness.press(canvas, FIRE);
    long end = System.currentTimeMillis() + 8000;
    // Waits up to 8 s of wall time for 300 ms of race time, so the race loop is known to be
    // running.
    while (canvas.elapsedMs < 300 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(2, canvas.getSceneState());
    assertTrue(canvas.elapsedMs >= 300);
    return canvas;
  }

  @Test
  public void mainMenuOpensHelpAndAbout() throws Exception {
    RaceCanvas canvas = atMainMenu();
    assertEquals(6, canvas.menuLabels.length);
    // Three RIGHT presses reach the fourth menu entry, which opens Help as text scene 20; FIRE
    // closes it.
    GameHarness.press(canvas, RIGHT, RIGHT, RIGHT, FIRE);
    assertEquals(20, canvas.getSceneState());
    assertEquals("Help", canvas.headerText);
    assertEquals("Left/Right or 4/6: steer", canvas.textLines[0]);
    GameHarness.press(canvas, FIRE);
    assertEquals(1, canvas.getSceneState());
    GameHarness.press(canvas, RIGHT, RIGHT, RIGHT, RIGHT, LEFT_SOFT);
    assertEquals("About", canvas.headerText);
    assertEquals("A racing game for Nokia phones.", canvas.textLines[0]);
  }

  @Test
  public void optionsSwitchAndAreKept() throws Exception {
    GameMidlet midlet = GameHarness.start();
    RaceCanvas canvas = atMainMenu();
    boolean sound = midlet.soundEnabled;
    boolean vibration = midlet.vibrationEnabled;
    GameHarness.press(canvas, RIGHT, RIGHT, FIRE);
    assertEquals(6, canvas.getSceneState());
    // FIRE switches the first option, then DOWN and FIRE switch the second; the test reads these
    // as sound and vibration.
    GameHarness.press(canvas, FIRE, DOWN, FIRE);
    assertEquals(!sound, midlet.soundEnabled);
    assertEquals(!vibration, midlet.vibrationEnabled);
    GameHarness.press(canvas, RIGHT_SOFT);
    assertEquals(1, canvas.getSceneState());
    // The options are persisted here, so a new instance's startApp reads the switched values.
    canvas.saveOptions();

    GameMidlet again = GameHarness.another(true);
    again.canvas.stopThreads();
    assertEquals(!sound, again.soundEnabled);
    assertEquals(!vibration, again.vibrationEnabled);
  }

  @Test
  public void exitQuestionNoReturnsAndYesEnds() throws Exception {
    RaceCanvas canvas = atMainMenu();
    // The sixth entry asks the Exit question; the right soft key answers no and returns to the
    // menu.
    GameHarness.press(canvas, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
    assertEquals("Exit", canvas.headerText);
    GameHarness.press(canvas, RIGHT_SOFT);
    assertEquals(1, canvas.getSceneState());

    final GameMidlet[] other = new GameMidlet[1];
    // Answering yes ends a MIDlet, so it is pressed on a second instance in its own thread.
    // Afterwards the emulator holds no context for that instance, while the shared one keeps
    // running.
    GameHarness.inNewThread(() -> {
      other[0] = new GameMidlet();
      other[0].startApp();
      other[0].canvas.stopThreads();
      other[0].canvas.enterScene(17);
      GameHarness.press(other[0].canvas, LEFT_SOFT);
    });
    assertNull(MIDletBridge.getMIDletContext(other[0]));
  }

  @Test
  public void firstSetupIsWalkedAndKeptThenTheGarageOpens() throws Exception {
    GameMidlet midlet = GameHarness.start();
    midlet.setupDone = false;
    midlet.selectedCar = 0;
    midlet.difficulty = 0;
    midlet.unlockedDifficulties = 1;
    RaceCanvas canvas = atMainMenu();
    // With setup not done, FIRE on Race and then the left soft key lead to scene 25, and the left
    // soft key again leads to the car choice, scene 18.
    GameHarness.press(canvas, FIRE, LEFT_SOFT);
    assertEquals(25, canvas.getSceneState());
    GameHarness.press(canvas, LEFT_SOFT);
    assertEquals(18, canvas.getSceneState());
    GameHarness.press(canvas, RIGHT, RIGHT, FIRE);
    assertEquals(2, midlet.selectedCar);
    assertEquals(19, canvas.getSceneState());
    // Only one class is open, so the second class shows text 209 and FIRE cannot leave scene 19;
    // LEFT back to the first class and FIRE go on to the track list.
    GameHarness.press(canvas, RIGHT);
    assertEquals(midlet.getText(209), canvas.textLines[0]);
    GameHarness.press(canvas, FIRE);
    assertEquals(19, canvas.getSceneState());
    GameHarness.press(canvas, LEFT, FIRE);
    assertEquals(29, canvas.getSceneState());

    GameMidlet again = GameHarness.another(false);
    // A fresh instance reads the save record, showing the setup was stored when it ended.
    again.loadProgress();
    assertTrue(again.setupDone);
    assertEquals(2, again.selectedCar);

    canvas.enterScene(1);
    // Once setup is done, the same keys open the garage menu, scene 16.
    GameHarness.press(canvas, FIRE, LEFT_SOFT);
    assertEquals(16, canvas.getSceneState());
    assertArrayEquals(new String[] { "Continue", "Car", "Class" }, canvas.menuLabels);
  }

  @Test
  public void timeTrialSavesAGhostThatTheNextRunReplays() throws Exception {
    GameMidlet midlet = GameHarness.start();
    RaceCanvas canvas = atMainMenu();
    canvas.gameMode = 1;
    canvas.levelIndex = 3;
    // With no ghost saved for track 3, the time trial runs the player's car alone.
    canvas.resetGame();
    assertEquals(1, canvas.cars.length);
    GameHarness.drive(canvas, 0);
    assertTrue(canvas.elapsedMs < canvas.bestTime);
    int recordTime = canvas.elapsedMs;
    // The recorded samples are copied because the next resetGame reuses the canvas's fields.
    int[] recorded = new int[canvas.recordCount];
    System.arraycopy(canvas.recordData, 0, recorded, 0, recorded.length);
    // Bit 3 marks a won time trial on track 3.
    assertTrue((midlet.timeTrialWins & (1 << 3)) != 0);

    canvas.resetGame();
    // The second run adds the ghost car, which replays the first run's samples, with its time as
    // the best.
    assertEquals(2, canvas.cars.length);
    assertEquals(recordTime, canvas.bestTime);
    assertArrayEquals(recorded, canvas.ghostData);
    // Braking all the way, the run ends 3 s over the best time; the ghost kept pace meanwhile.
    GameHarness.drive(canvas, RaceCanvas.KEY_BOTTOM);
    assertEquals(30, canvas.getSceneState());
    assertFalse(canvas.cars[0].finished);
    // The run ends within one 40 ms step after passing 3 s over the best time.
    assertTrue(canvas.elapsedMs > recordTime + 3000 && canvas.elapsedMs <= recordTime + 3040);
    assertTrue(canvas.cars[1].worldY >= recorded[recorded.length - 3]);
    DataInputStream ghost = midlet.openRecord("GHOST3");
    // The GHOST3 record holds a sample count, that many ints, and then the best time.
    ghost.skipBytes(4 * ghost.readInt());
    assertEquals(recordTime, ghost.readInt());
  }

  @Test
  public void pauseQuitThenANewRaceRuns() throws Exception {
    RaceCanvas canvas = startRace(0);
    GameHarness.press(canvas, RIGHT_SOFT);
    assertEquals(8, canvas.getSceneState());
    // In pause scene 8, the third entry quits to the menu and stops the race.
    GameHarness.press(canvas, DOWN, DOWN, FIRE);
    assertEquals(1, canvas.getSceneState());
    assertFalse(canvas.isStarted());

    canvas = startRace(1);
    assertEquals(1, canvas.levelIndex);
    // Quits the second race as well, so the next test does not find one running.
    GameHarness.press(canvas, RIGHT_SOFT, DOWN, DOWN, FIRE);
  }

  @Test
  public void hidingARaceStopsItAndShowingResumes() throws Exception {
    // The race after a quit one, which the game loop starts through GameMidlet.nextScene
    GameHarness.press(startRace(2), RIGHT_SOFT, DOWN, DOWN, FIRE);
    RaceCanvas canvas = startRace(2);
    // While the canvas is hidden, race time stays put; showing it again lands in pause scene 8
    // instead of the race, and FIRE resumes.
    canvas.hideNotify();
    int stoppedAt = canvas.elapsedMs;
    Thread.sleep(300);
    assertEquals(stoppedAt, canvas.elapsedMs);
    canvas.showNotify();
    assertEquals(8, canvas.getSceneState());
    GameHarness.press(canvas, FIRE);
    Thread.sleep(300);
    assertEquals(2, canvas.getSceneState());
    assertTrue(canvas.elapsedMs > stoppedAt);
    GameHarness.press(canvas, RIGHT_SOFT, DOWN, DOWN, FIRE);
  }

  @Test
  public void winningEveryOpenTrackUnlocksTwoAndTimeTrialWinsUnlockAClass() throws Exception {
    GameMidlet midlet = GameHarness.start();
    RaceCanvas canvas = atMainMenu();
    midlet.unlockedTracks = 3;
    midlet.raceWins = 3;
    canvas.gameMode = 0;
    canvas.levelIndex = 2;
    // finishedCount 1 is first place. Tracks 0 and 1 are already won (bits 0 and 1 of 3); winning
    // track 2 sets bit 2, giving 7, and with all three open tracks won, two more open, giving 5.
    canvas.finishedCount = 1;
    canvas.finishRace();
    assertEquals(7, midlet.raceWins);
    assertEquals(5, midlet.unlockedTracks);
    GameHarness.press(canvas, FIRE, RIGHT_SOFT);
    assertEquals(midlet.getText(195), canvas.textLines[0]);

    midlet.unlockedDifficulties = 1;
    midlet.timeTrialWins = 3;
    canvas.gameMode = 1;
    canvas.bestTime = 30000;
    // A time under the best wins track 2's time trial; with bits 0 and 1 already set, this opens
    // the second class and shows text 190.
    canvas.elapsedMs = 29000;
    canvas.trackUnlocked = false;
    canvas.finishRace();
    assertEquals(2, midlet.unlockedDifficulties);
    GameHarness.press(canvas, FIRE);
    assertEquals(midlet.getText(190), canvas.textLines[0]);
  }

  @Test
  public void scoreFormChecksNameAndPhoneAndSavesLocally() throws Exception {
    GameMidlet midlet = GameHarness.start();
    RaceCanvas canvas = atMainMenu();
    canvas.levelIndex = 6;
    canvas.score = 2500;
    canvas.enterScene(31);
    canvas.nameField.setString("Al");
    // A two-letter name is refused with text 160.
    canvas.commandAction(canvas.saveCommand, canvas.scoreForm);
    assertEquals(midlet.getText(160), canvas.textLines[0]);
    canvas.nameField.setString("Alice");
    canvas.contactField.setString("");
    // An empty contact field blocks sending, with text 161.
    canvas.commandAction(canvas.sendCommand, canvas.scoreForm);
    assertEquals(midlet.getText(161), canvas.textLines[0]);
    int rows = midlet.scoreCounts[6];
    // Saving locally needs no phone number: it adds a row to track 6's table, stores the name and
    // moves to scene 35.
    canvas.commandAction(canvas.saveCommand, canvas.scoreForm);
    assertEquals(35, canvas.getSceneState());
    assertEquals(rows + 1, midlet.scoreCounts[6]);
    assertEquals("Alice", midlet.playerName);
  }
}
