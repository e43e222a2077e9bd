/*
 * Holds the player's saved progress and each track's score table in fields, reads two id=value
 * resource tables of texts and settings, and stores byte records in the MIDP record store.
 * startApp must run first: it reads both tables, loads progress, builds RaceCanvas, takes its
 * width for scaleValue and hands it the saved options. destroyApp saves options before ending.
 * saveProgress and loadProgress write and read the same field order through the one record named
 * save, and addScore keeps each track's table sorted best first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet the phone starts. It holds the player's progress, reads the game's resources,
 * texts and settings, and keeps records in the record store.
 *
 */
public class GameMidlet extends MIDlet {
  /**
   * Sizes the score arrays and bounds the save and load loops, so changing it changes the layout
   * of the save record.
   */
  static final int TRACKS = 9;
  static final int TABLE_ROWS = 5;

  private static Random rand = new Random();
  private static int screenWidth = 176;

  RaceCanvas canvas;
  private Hashtable texts;
  private Hashtable settings;

  boolean soundEnabled;
  boolean musicEnabled;
  boolean vibrationEnabled;
  boolean alternativeControls;

  int selectedCar;
  int difficulty;
  boolean setupDone;
  /**
   * These defaults stay in force on first start, when loadProgress finds no save record and
   * returns without touching them.
   */
  int unlockedTracks = 3;
  int unlockedDifficulties = 1;
  /**
   * The tests read this as one bit per track (bit 4 for track 4), not as a count.
   */
  int raceWins;
  int timeTrialWins;
  String playerName = "";
  String playerPhone = "";
  /**
   * Filled rows per track; rows at or past this count hold null names and zero values and are
   * neither saved nor read.
   */
  int[] scoreCounts = new int[TRACKS];
  String[][] scoreNames = new String[TRACKS][TABLE_ROWS];
  int[][] scoreValues = new int[TRACKS][TABLE_ROWS];

  protected void startApp() {
    // A second call, as after a pause, returns at once, so the canvas and loaded state are not
    // built twice.
    if (canvas != null) {
      return;
    }
    try {
      // Texts and settings are read before the canvas exists because the canvas reads them while
      // it is built; an IOException from either skips the rest of start-up and is only logged.
      texts = readTable("/text.txt");
      settings = readTable("/settings.txt");
      // Progress is loaded before the canvas is built; the tests find playerPhone in the canvas's
      // contact field once start-up ends.
      loadProgress();
      canvas = new RaceCanvas(this);
      screenWidth = canvas.getWidth();
      canvas.loadOptions();
      // Scene 7 is the first screen; the tests see the canvas move on from it to the main menu,
      // scene 1.
      canvas.setSceneState(7);
    } catch (IOException e) {
      logError("startApp: " + e);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      // Options are saved before notifyDestroyed ends the MIDlet; progress is not saved here.
      canvas.saveOptions();
    }
    notifyDestroyed();
  }

  void onCanvasCreated() {
    // The canvas has read its settings and texts; startApp then hands it the saved options.
  }

  int nextScene(int score) {
    // After a quit or finished race the chosen track's race starts.
    return 2;
  }

  void logError(String message) {
    System.out.println(message);
  }

  static int random(int n) {
    // Clearing the sign bit keeps the remainder in 0..n-1; n must be positive, since zero throws
    // ArithmeticException.
    return (rand.nextInt() & 0x7fffffff) % n;
  }

  /**
   * Scales a constant tuned for a 176 pixel wide screen to this screen's width.
   */
  static int scaleValue(int value) {
    return value / 176 * screenWidth;
  }

  static InputStream openResource(int id) {
    // Resources are found under /res/ by their number; a missing one gives null.
    return GameMidlet.class.getResourceAsStream("/res/" + id);
  }

  static byte[] loadResource(int id) {
    InputStream in = openResource(id);
    if (in == null) {
      return null;
    }
    try {
      return readAll(in);
    } catch (IOException e) {
      return null;
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /**
   * Reads "id=value" lines, skipping empty ones and those starting with #. A \n in a value
   * stands for a line break.
   */
  Hashtable readTable(String name) throws IOException {
    // The whole resource is decoded as UTF-8 at once; lines may end in \r\n, since trim removes
    // the \r.
    String data = new String(readAll(getClass().getResourceAsStream(name)), "UTF-8");
    Hashtable table = new Hashtable();
    int start = 0;
    while (start < data.length()) {
      int end = data.indexOf('\n', start);
      if (end == -1) {
        end = data.length();
      }
      String line = data.substring(start, end).trim();
      int eq = line.indexOf('=');
      // eq > 0 rejects lines without = and lines that start with it; a key that is not a whole
      // number after trimming makes Integer.valueOf throw NumberFormatException, which is not an
      // IOException.
      if (eq > 0 && line.charAt(0) != '#') {
        StringBuffer value = new StringBuffer(line.substring(eq + 1));
        // Walks backwards so that deleting a character never shifts ones not yet examined; the
        // three characters a, backslash, n followed by b become a, a line break and b.
        for (int i = value.length() - 2; i >= 0; i--) {
          if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
            value.deleteCharAt(i + 1);
            value.setCharAt(i, '\n');
          }
        }
        // A repeated id keeps the last value read.
        table.put(Integer.valueOf(line.substring(0, eq).trim()), value.toString());
      }
      start = end + 1;
    }
    return table;
  }

  String getText(int id) {
    // A missing id gives the empty string, so callers never get null.
    String text = (String) texts.get(new Integer(id));
    return text == null ? "" : text;
  }

  int getSetting(int key) {
    String value = (String) settings.get(new Integer(key));
    // A missing key gives -1; a value that is not a number after trimming throws
    // NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value.trim());
  }

  DataInputStream openRecord(String name) throws RecordStoreException {
    // With create set to false, a missing store throws, which loadProgress takes as a first start.
    // Record 1 is copied into memory before the store closes, so the stream stays readable
    // afterwards.
    RecordStore store = RecordStore.openRecordStore(name, false);
    try {
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    } finally {
      store.closeRecordStore();
    }
  }

  void saveData(String name, byte[] data) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      // The first save adds the only record, which is record 1 in a new store; later saves
      // overwrite record 1, so each store holds one record.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }

  void saveString(String name, String value, boolean create) {
    try {
      // With create set to false, this open throws for a missing store and nothing is saved,
      // because saveData would otherwise create the store itself; any failure is only logged.
      RecordStore.openRecordStore(name, create).closeRecordStore();
      saveData(name, value.getBytes("UTF-8"));
    } catch (Exception e) {
      logError("saveString: " + e);
    }
  }

  String loadString(String name) {
    try {
      // Gives null on any failure, including a missing store.
      return new String(readAll(openRecord(name)), "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  void saveProgress() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      // This field order is the record format; loadProgress must read the same types in the same
      // order, or every later field is misread.
      out.writeInt(selectedCar);
      out.writeInt(difficulty);
      out.writeBoolean(setupDone);
      out.writeInt(unlockedTracks);
      out.writeInt(unlockedDifficulties);
      out.writeInt(raceWins);
      out.writeInt(timeTrialWins);
      out.writeUTF(playerName);
      out.writeUTF(playerPhone);
      for (int t = 0; t < TRACKS; t++) {
        out.writeInt(scoreCounts[t]);
        for (int i = 0; i < scoreCounts[t]; i++) {
          out.writeUTF(scoreNames[t][i]);
          out.writeInt(scoreValues[t][i]);
        }
      }
      // Any failure, including a null name in a filled row, is logged; a failure before this line
      // leaves the old record as it was.
      saveData("save", bout.toByteArray());
    } catch (Exception e) {
      logError("saveProgress: " + e);
    }
  }

  void loadProgress() {
    DataInputStream in;
    try {
      in = openRecord("save");
    } catch (RecordStoreException e) {
      return; // first start
    }
    try {
      // If the record ends early, the fields read so far keep their new values, the rest keep what
      // they held, and the error is only logged.
      selectedCar = in.readInt();
      difficulty = in.readInt();
      setupDone = in.readBoolean();
      unlockedTracks = in.readInt();
      unlockedDifficulties = in.readInt();
      raceWins = in.readInt();
      timeTrialWins = in.readInt();
      playerName = in.readUTF();
      playerPhone = in.readUTF();
      for (int t = 0; t < TRACKS; t++) {
        // Each count must be at most TABLE_ROWS, which addScore ensures for everything
        // saveProgress writes.
        scoreCounts[t] = in.readInt();
        for (int i = 0; i < scoreCounts[t]; i++) {
          scoreNames[t][i] = in.readUTF();
          scoreValues[t][i] = in.readInt();
        }
      }
    } catch (IOException e) {
      logError("loadProgress: " + e);
    }
  }

  /**
   * Puts the player's score into the track's table, best first. A full table drops its lowest
   * row, and a score below all rows of a full table is not kept.
   */
  void addScore(int track, int score, int timeMs) {
    // Starts below the last filled row and climbs while the row above holds a strictly lower
    // score, so an equal score goes below the existing one.
    int row = scoreCounts[track];
    while (row > 0 && scoreValues[track][row - 1] < score) {
      row--;
    }
    // row reaches TABLE_ROWS only when the table is full and every row beats or ties the score.
    if (row >= TABLE_ROWS) {
      return;
    }
    // In a full table the shift starts at the last row and overwrites it, dropping the lowest;
    // otherwise it opens one new row. Example: rows 500,400,300,200,100 and a score of 250 give
    // row 3 and last 4; 200 moves to row 4, 100 is lost, 250 goes into row 3 and the count stays
    // 5.
    int last = Math.min(scoreCounts[track], TABLE_ROWS - 1);
    for (int i = last; i > row; i--) {
      scoreNames[track][i] = scoreNames[track][i - 1];
      scoreValues[track][i] = scoreValues[track][i - 1];
    }
    // The new row always takes the current playerName, so the name must be set before the call.
    scoreNames[track][row] = playerName;
    scoreValues[track][row] = score;
    scoreCounts[track] = last + 1;
  }
}
