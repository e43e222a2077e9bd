/*
 * Test helpers that start the game once in MicroEmulator's headless emulator with an in-memory
 * record store, share that one GameMidlet across all tests, and drive its RaceCanvas by calling
 * the key handlers and updateRace directly.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's headless emulator, as the phone would, and presses
 * keys on its canvas by key code.
 */
class GameHarness {
  /**
   * Key codes the canvas receives for fire, the two soft keys and the four directions.
   */
  static final int FIRE = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;

  private static GameMidlet midlet;

  static synchronized GameMidlet start() throws Exception {
    if (midlet == null) {
      // Runs only once per test run; the record store lives in memory, so saves last only as long
      // as the run.
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
      midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
      // Waits up to 20 s for the main menu, scene 1; a timeout returns without failing.
      waitForScene(midlet.canvas, 1, 20000);
    }
    return midlet;
  }

  static void waitForScene(RaceCanvas canvas, int scene, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (canvas.getSceneState() != scene && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
  }

  static void press(RaceCanvas canvas, int... keyCodes) {
    for (int keyCode : keyCodes) {
      canvas.keyPressed(keyCode);
      // Each key gets a press followed by its release.
      canvas.keyReleased(keyCode);
    }
  }

  /**
   * Drives the player's car through updateRace in 40 ms steps, steering back to the road's
   * middle, until the race leaves scene 2.
   */
  static void drive(RaceCanvas canvas, long extraKeys) {
    canvas.sceneState = 2;
    // At most 4000 steps, which is 160 s of race time.
    for (int step = 0; step < 4000 && canvas.getSceneState() == 2; step++) {
      Vehicle car = canvas.cars[0];
      // drift is the car's side position plus an eighth of its heading; beyond ±150 the key for
      // the opposite side is held. For example, worldX 100 and heading 480 give 160, which steers
      // left.
      int drift = car.worldX + car.heading / 8;
      canvas.heldKeys = extraKeys | (drift > 150 ? RaceCanvas.KEY_LEFT : drift < -150 ? RaceCanvas.KEY_RIGHT : 0);
      canvas.updateRace(40);
    }
  }

  /** Runs the steps in a thread of their own: a GameMidlet made there gets a MIDlet context of its own. */
  static void inNewThread(Runnable steps) throws InterruptedException {
    Thread thread = new Thread(steps);
    thread.start();
    thread.join();
  }

  /** Makes another GameMidlet, as a new start of the game, and starts it where asked. */
  static GameMidlet another(boolean start) {
    GameMidlet midlet = new GameMidlet();
    if (start) {
      midlet.startApp();
    }
    return midlet;
  }
}
