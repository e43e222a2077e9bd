/*
 * Runs a racing game on one full-screen canvas. A scene number picks what paintScene draws and how
 * handleInput reacts to keys, and enterScene and setSceneState move between the splash, menus,
 * text panels, garage, track list, race, results and high-score screens. Two threads share this
 * Runnable: the init thread shows the splash images and builds the road projection tables, and the
 * game thread runs gameLoop, which calls updateRace and repaints every few milliseconds. loadTrack
 * fills the tile strip, sprite sets, fog palettes and segment table that drawRace projects each
 * frame. Tinted car images are built by rewriting a PNG palette and its CRC, and buildUrl encodes
 * a score for upload.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// Main game canvas: menus, race rendering and score submission helpers
public class RaceCanvas extends FullCanvas implements CommandListener, Runnable {

	// Key bit masks produced by keyToMask
	static final long KEY_START = 0x8000L;
	/**
	 * KEY_END and KEY_START match keyBits[14] and keyBits[15], the slots loadSettings fills from
	 * settings 5015 and 5016. KEY_LEFT through KEY_ACTION match keyBits[16] to keyBits[20], the
	 * slots holding the negative key codes -3, -4, -1, -2 and -5.
	 */
	static final long KEY_END = 0x4000L;
	static final long KEY_LEFT = 0x10000L;
	static final long KEY_RIGHT = 0x20000L;
	static final long KEY_TOP = 0x40000L;
	static final long KEY_BOTTOM = 0x80000L;
	static final long KEY_ACTION = 0x100000L;

	public GameMidlet midlet;
	// Double-buffered pixel array
	public short[] pixels;
	/**
	 * One row of bufWidth shorts. allocBuffers creates it together with pixels, but only when
	 * useLineBuffer is set.
	 */
	public short[] lineBuffer;
	/**
	 * Size of pixels, stored row-major. The sprite routines index it as y * bufWidth + x, after
	 * shifting coordinates by offsetX and offsetY, and clip every draw to this size.
	 */
	public int bufWidth;
	public int bufHeight;
	public int offsetX;
	public int offsetY;
	/**
	 * Set to true by both sprite routines after they write into pixels.
	 */
	public boolean dirty;
	public boolean useLineBuffer = true;
	/**
	 * Bit i belongs to keyMap slot i, and keyToMask ORs in every slot whose code matches. Codes
	 * 48, 42 and 35 appear in two slots each, so pressing one of them sets two bits.
	 */
	private static final int[] keyBits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
			131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };
	public Thread gameThread;
	private int frameDelayMs = 0;
	/**
	 * Static flag polled by gameLoop. When set, the loop clears it, records the main menu as the
	 * previous scene and enters whatever scene midlet.nextScene returns for the score.
	 */
	public static boolean pendingAction;
	private boolean extraKeysEnabled;
	/**
	 * Loaded from resource 5 and read as signed bytes scaled by >> 7. advanceCar clamps its index
	 * to 0..255, and drawRace masks gauge angles with & 255.
	 */
	public byte[] sineTable;
	private boolean visible = true;
	private boolean running = true;
	public boolean alternateMode;
	Thread initThread;
	public Image background = null;
	public Image splashImage;
	public Image titleImage;
	int sceneTick = 0;
	boolean initDone;
	/**
	 * The canvas starts in scene 7, the splash scene, and leaves it through showSplash or a key
	 * press once introDone is set.
	 */
	int sceneState = 7;
	int previousScene = 7;
	boolean gameStarted;
	/**
	 * When true, restartScene hands the next scene to gameLoop through pendingAction instead of
	 * entering the main menu itself. Setting 5046 can override it.
	 */
	boolean instantMode = true;
	public Display display;
	public int bgColor = 16777215;
	/**
	 * These initializers run before the constructor body, so they use the overridden getHeight.
	 * That gives bottomY 108 and indicatorY 121.
	 */
	public int marginLeft = getWidth() / 3;
	public int bottomY = getHeight() - 20;
	public int rightX = getWidth() / 3;
	public int lineSpacing = 6;
	public int accentColor = 0;
	int indicatorX = getWidth() - 10;
	int indicatorY = getHeight() - 7;
	boolean blinkState;
	/**
	 * Key codes per slot. Slots 0..9 hold the character codes of the digits, 10 and 11 hold '*'
	 * and '#', 12..15 come from settings, 16..21 hold negative codes, and 22..24 repeat '*', '0'
	 * and '#'.
	 */
	private int[] keyMap = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35 };
	/**
	 * Extra masks for slots 0..11, ORed in when extraKeysEnabled is set. loadSettings replaces an
	 * entry with its setting shifted left by 16, so a setting of 4 becomes 0x40000, the KEY_TOP
	 * bit.
	 */
	private int[] keyMaskExtra = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304,
			16777216 };
	private Vector queue = new Vector();
	/**
	 * Keys currently down. keyPressed sets bits, keyReleased clears them, and setSceneState wipes
	 * them all.
	 */
	protected long heldKeys;
	/**
	 * Keys pressed since the last frame. gameLoop clears this after every updateRace.
	 */
	protected long pressedKeys;
	/**
	 * Set by hideNotify when the canvas is hidden during a race. The next showNotify then
	 * re-enters previousScene.
	 */
	private boolean needsRestart;
	/**
	 * Indexed by finishing place minus one in finishRace: first place earns 5000 and sixth place
	 * 500.
	 */
	public static final int[] placeScores = { 5000, 4000, 3000, 2000, 1000, 500 };
	/**
	 * Indexed by levelIndex / 3 minus the difficulty, floored at 0. For example, level 7 at
	 * difficulty 0 gives index 2 and a 2000 bonus.
	 */
	public static final int[] rankBonuses = { 0, 1000, 2000 };
	/**
	 * carColors fill the colour swatches and progress-bar dots. carTints are the targets
	 * tintPixels blends toward.
	 */
	public static final int[] carColors = { 1052688, 10813440, 6520721, 12569798 };
	public static final int[] carTints = { 1052688, 8716288, 6520721, 9410969 };
	/**
	 * Scenes reached from the three garage entries: the track list (29), car colour (18) and
	 * difficulty (19).
	 */
	static final int[] garageActions = { 29, 18, 19 };
	/**
	 * Scene numbers behind the main menu labels, built in initUi. The options scene 6 is included
	 * only when optionFlags is non-zero.
	 */
	int[] menuActions;
	public GameMidlet save;
	boolean introDone;
	String[] menuLabels;
	int[] menuValues;
	int cursor;
	/**
	 * Y of the selected list row before scrolling. isItemVisible and several draws measure from
	 * it.
	 */
	int listY;
	boolean listMode;
	int savedCar;
	int savedDifficulty;
	Image loadingImage;
	Image[] carSprites;
	Image[] panelImages;
	int carOffsetX;
	int carOffsetY;
	int panelOffsetX;
	int panelOffsetY;
	int topPad;
	int lineGap;
	int gapB;
	int footerHeight;
	/**
	 * When set, text areas are not clipped or scrolled by textScroll; the whole screen scrolls
	 * through scrollY instead.
	 */
	boolean fixedLayout;
	/**
	 * scrollListKeys moves this in lineHeight steps within 0..contentHeight - viewHeight.
	 * paintScene draws scroll arrows whenever contentHeight exceeds viewHeight.
	 */
	int scrollY;
	int contentHeight;
	int viewHeight;
	Sprite arrowSprite;
	Sprite steeringWheel;
	public Font smallFont;
	public Font titleFont;
	int lineHeight;
	String headerText;
	String[] textLines;
	int lineCount;
	/**
	 * paintScene passes these two values to drawFooter as the text ids of the left and right
	 * footer labels. So setTextOrigin(11, 23) shows texts 11 and 23, and -1 hides a label.
	 */
	int[] textOrigin = new int[2];
	/**
	 * Scenes entered from panel scenes: index 0 for the action or start key, index 1 for the end
	 * key. A value of -1 disables that key.
	 */
	int[] softKeyActions = new int[2];
	int textScroll;
	int[] lineColors;
	int[] lineAlign;
	/**
	 * Sum of lineHeight for every line beginning with a backslash. Such lines mark row breaks in
	 * textLines.
	 */
	int textHeight;
	int textAreaHeight;
	boolean mainMenuList = false;
	boolean hasSteeringWheel;
	/**
	 * Positions in optionLabels and optionStates, assigned in the order sound, music, vibrate,
	 * controls. A value of -1 means optionFlags hides that option.
	 */
	int soundOptionIndex = -1;
	int musicOptionIndex = -1;
	int vibrateOptionIndex = -1;
	int controlOptionIndex = -1;
	/**
	 * Bits 1, 2, 4 and 8 enable the sound, music, vibrate and control options. When the setting is
	 * missing, 15 enables all four.
	 */
	int optionFlags;
	boolean[] optionStates = new boolean[4];
	String[] optionLabels;
	public int gameMode;
	public int levelIndex;
	public int themeId;
	/**
	 * Number of cars past the finish line. When the player crosses, this is their place.
	 */
	public int finishedCount;
	public int position;
	public int elapsedMs;
	/**
	 * Target time in milliseconds. It is the track's stored seconds times 1000, or the ghost's
	 * recorded time when a ghost loaded.
	 */
	public int bestTime;
	public int score;
	boolean trackUnlocked;
	boolean tierUnlocked;
	int textMargin;
	boolean singleCarImage;
	/**
	 * 0 shows the footer. Values 1..100 draw a progress bar of that percentage in its place during
	 * loadTrack.
	 */
	int loadProgress;
	Form scoreForm;
	TextField nameField;
	TextField contactField;
	Command sendCommand;
	Command saveCommand;
	Command backCommand;
	HttpFetcher fetcher;
	/**
	 * Projection settings read in initUi. segments is the number of road rows projected and drawn
	 * each frame.
	 */
	int segments;
	int segmentStart;
	int tiltScale;
	int bottomScale;
	int topScale;
	/**
	 * Screen y of each row, moving linearly from topScale at row 0 toward bottomScale.
	 */
	int[] segmentY;
	/**
	 * Distance of each row ahead of the player in 16.16 fixed point, rising from row 0 to the last
	 * row.
	 */
	int[] segmentPos;
	/**
	 * Reciprocal of segmentPos in 16.16, so near rows get large scale factors.
	 */
	int[] segmentStep;
	/**
	 * Indexed [stripe][row][colour]: the road palette blended toward groundColor more strongly for
	 * farther rows.
	 */
	int[][][] tintedPalette;
	/**
	 * Maps a distance in segmentPos >> 8 units to the first row at or beyond it.
	 */
	byte[] lookupTable;
	/**
	 * Per-row results of the projection in drawRace, used by the back-to-front drawing pass.
	 */
	int[] screenX;
	int[] screenScale;
	int[] screenY;
	int[] screenSprite;
	/**
	 * Scratch copy of the player's trackState, advanced row by row as drawRace projects the road.
	 */
	int[] viewState = new int[8];
	Image[] opponentImages;
	Image warningImage;
	Image roadImage;
	Image skyImage;
	int opponentScale;
	TileLayer track;
	int skyColor;
	int groundColor;
	int[][] palette;
	Image[][] trackSprites;
	int[] spriteFrames;
	int[][][] spriteRefs;
	int[][][] spriteLayers;
	/**
	 * Per segment: [0] sprite set, [1] length, [2] curve (shifted left by 8 after loading), [3]
	 * height change, [4] curve per unit of length, and [5] the per-unit step of the height-easing
	 * index.
	 */
	short[][] trackSegments;
	int trackLength;
	boolean warningOn;
	int countdownMs;
	/**
	 * Milliseconds left before finishRace runs. It is 0 while the race is still open.
	 */
	int finishDelay;
	int opponentCar;
	int shakeY;
	Font bigFont;
	Vehicle[] cars;
	/**
	 * ghostData holds ghostCount ints as x, y pairs, one pair per second. ghostIndex points at the
	 * pair being approached.
	 */
	int ghostIndex;
	int ghostCount;
	int recordCount;
	int ghostTime;
	int[] ghostData;
	/**
	 * 400 ints, which is 200 seconds of player x, y pairs. finishRace stores them as the new
	 * ghost.
	 */
	int[] recordData;
	int gaugeX;
	int gaugeY;
	int gaugeLen;
	int gaugeSinAmp;
	int gauge2X;
	int gauge2Y;
	int gauge2Len;
	int gauge2Cos;
	static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
	/**
	 * findChunk returns an index into this list. The code treats index 1 as the palette chunk,
	 * stops walking at index 3, and writes index 4 as the type of an added transparency chunk.
	 */
	static final byte[][] PNG_CHUNK_TYPES = { { 73, 72, 68, 82 }, { 80, 76, 84, 69 }, { 73, 68, 65, 84 }, { 73, 69, 78, 68 },
			{ 116, 82, 78, 83 } };
	/**
	 * Built on first use by buildPng through initCrcTable.
	 */
	static int[] CRC_TABLE;

	public void setMidlet(GameMidlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * serviceRepaints blocks until paint has run. This lets the game and init threads finish each
	 * frame, or show each progress step, before carrying on.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		try {
			g.setClip(0, 0, getWidth(), getHeight());
			paintScene(g);
		} catch (Exception e) {
			midlet.logError("paintFrame: " + e);
		}
	}

	/**
	 * Allocates only when pixels is null. bufWidth and bufHeight must therefore be set before the
	 * first sprite draw; later size changes are ignored.
	 */
	public void allocBuffers() {
		if (pixels == null) {
			pixels = new short[bufWidth * bufHeight];
			if (useLineBuffer) {
				lineBuffer = new short[bufWidth];
			}
		}
	}

	// Sprite routines

	public void drawMaskedSprite(Graphics g, byte[] data, boolean bitPacked, int sw, int sh, short[] palette, int x1, int y1,
			boolean flipH, boolean flipV, int sr, int st, int se, int sb) {
		// Copies an sw x sh sprite into pixels at (x1, y1), clipped to sr..se by st..sb and to the
		// buffer, and skips palette values of 0. Clipping shrinks sw and sh and records the
		// skipped source columns and rows in sxo and syo. Flipping then mirrors those offsets so
		// sp starts at the far edge and walks backwards.
		int syo = 0;
		int sxo = 0;
		int w = sw;
		int h = sh;
		int x = x1 - offsetX;
		int y = y1 - offsetY;
		int r = sr - offsetX;
		int t = st - offsetY;
		int e = se - offsetX;
		int b = sb - offsetY;
		if (r < 0) {
			r = 0;
		}
		if (e > bufWidth) {
			e = bufWidth;
		}
		if (t < 0) {
			t = 0;
		}
		if (b > bufHeight) {
			b = bufHeight;
		}
		// Example: y = -3 with t = 0 and sh = 10 leaves sh = 7 and syo = 3, so drawing starts at
		// source row 3 on buffer row 0.
		if (y < t) {
			if ((sh += y - t) <= 0) {
				return;
			}
			syo = -(y - t);
			y = t;
		}
		if (y + sh > b && (sh = b - y) <= 0) {
			return;
		}
		if (x < r) {
			if ((sw += x - r) <= 0) {
				return;
			}
			sxo = -(x - r);
			x = r;
		}
		if (x + sw > e && (sw = e - x) <= 0) {
			return;
		}
		// sdp is the destination index. Adding mod after each row moves it from the row's end to
		// the start of the next row.
		int sdp = y * bufWidth + x;
		int mod = bufWidth - sw;
		allocBuffers();
		if (flipV) {
			syo = h - 1 - syo;
		}
		if (flipH) {
			sxo = w - 1 - sxo;
		}
		if (bitPacked) {
			// Two color indexes per byte: high nibble first
			boolean fsp = (sxo & 1) == 1;
			boolean fep = (sxo + sw & 1) == 1;
			// Bytes per source row, rounded up: a width of 5 needs 3 bytes.
			int rw = w + 1 >> 1;
			int pairs;
			int smod;
			if (!flipH) {
				// pairs starts as the number of bytes one row touches. With sxo = 1 and sw = 4 it
				// is (1 + 4 + 1) >> 1 = 3; fsp and fep then take one each, leaving 1 full pair
				// between a lone start nibble and a lone end nibble.
				pairs = (sxo & 1) + sw + 1 >> 1;
				if (!flipV) {
					// smod moves sp from the end of the bytes just read to the same column one row
					// down, or one row up when flipped vertically.
					smod = rw - pairs;
				} else {
					smod = -rw - pairs;
				}
			} else {
				// Reading right to left swaps which end holds the odd nibble, so the byte count is
				// taken from the other parity and fsp and fep are inverted.
				pairs = 1 - (sxo & 1) + sw + 1 >> 1;
				if (!flipV) {
					smod = rw + pairs;
				} else {
					smod = -rw + pairs;
				}
				fsp = !fsp;
				fep = !fep;
			}
			// Byte holding the first visible source pixel, two pixels per byte.
			int sp = syo * rw + (sxo >> 1);
			if (fsp) {
				pairs--;
			}
			if (fep) {
				pairs--;
			}
			if (!flipH) {
				for (int line = sh; line > 0; line--) {
					// Start piece
					if (fsp) {
						short color;
						if ((color = palette[data[sp++] & 0x0F]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
					}
					// Main piece
					for (int p = pairs; p > 0; p--) {
						byte packed = data[sp++];
						short color;
						if ((color = palette[packed & 0xF0]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
						short color2;
						if ((color2 = palette[packed & 0x0F]) != 0) {
							pixels[sdp] = color2;
						}
						sdp++;
					}
					// Ending piece
					if (fep) {
						short color;
						if ((color = palette[data[sp++] & 0xF0]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
					}
					// Next line
					sdp += mod;
					sp += smod;
				}
			} else {
				for (int line = sh; line > 0; line--) {
					if (fsp) {
						short color;
						if ((color = palette[data[sp--] & 0xF0]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
					}
					for (int p = pairs; p > 0; p--) {
						byte packed = data[sp--];
						short color;
						if ((color = palette[packed & 0x0F]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
						short color2;
						if ((color2 = palette[packed & 0xF0]) != 0) {
							pixels[sdp] = color2;
						}
						sdp++;
					}
					if (fep) {
						short color;
						if ((color = palette[data[sp--] & 0x0F]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
					}
					sdp += mod;
					sp += smod;
				}
			}
		} else {
			// Same row stepping as the packed case, with one byte per pixel: sdw carries sp from
			// the end of a row to the next row's start column.
			int sdw;
			if (!flipH) {
				if (!flipV) {
					sdw = w - sw;
				} else {
					sdw = -w - sw;
				}
			} else {
				if (!flipV) {
					sdw = w + sw;
				} else {
					sdw = -w + sw;
				}
			}
			int sp = syo * w + sxo;
			if (!flipH) {
				for (int line = sh; line > 0; line--) {
					for (int p = sw; p > 0; p--) {
						short color;
						if ((color = palette[data[sp++]]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
					}
					sdp += mod;
					sp += sdw;
				}
			} else {
				for (int line = sh; line > 0; line--) {
					for (int p = sw; p > 0; p--) {
						short color;
						if ((color = palette[data[sp--]]) != 0) {
							pixels[sdp] = color;
						}
						sdp++;
					}
					sdp += mod;
					sp += sdw;
				}
			}
		}
		dirty = true;
	}

	public void drawScaledSprite(Graphics g, byte[] data, boolean bitPacked, int sw, int sh, short[] palette, int x, int y,
			int dw, int dh, boolean flipH, boolean flipV, int sr, int st, int se, int sb) {
		// Nearest-neighbour scaling of an sw x sh sprite to dw x dh using 16.16 source steps,
		// clipped like drawMaskedSprite. Nothing is drawn when dw or dh is 0, which also avoids
		// the division by zero below.
		int ry = 0;
		int rx = 0;
		if (dw != 0 && dh != 0) {
			// 16.16 fixed point source steps
			int rh = sh * 65536 / dh;
			// Example: sw = 16 drawn at dw = 32 gives rw = 32768, so each destination pixel
			// advances half a source pixel.
			int rw = sw * 65536 / dw;
			int tx = sr - offsetX;
			int ty = st - offsetY;
			int lx = se - offsetX;
			int by = sb - offsetY;
			if (tx < 0) {
				tx = 0;
			}
			if (lx > bufWidth) {
				lx = bufWidth;
			}
			if (ty < 0) {
				ty = 0;
			}
			if (by > bufHeight) {
				by = bufHeight;
			}
			if (y < ty) {
				if ((dh += y - ty) <= 0) {
					return;
				}
				// Advancing ry by one step per hidden row makes the visible part sample the same
				// source rows it would have used unclipped.
				ry += (ty - y) * rh;
				y = ty;
			}
			if (y + dh > by && (dh = by - y) <= 0) {
				return;
			}
			if (x < tx) {
				if ((dw += x - tx) <= 0) {
					return;
				}
				rx += (tx - x) * rw;
				x = tx;
			}
			if (x + dw > lx && (dw = lx - x) <= 0) {
				return;
			}
			int dp = y * bufWidth + x;
			int mod = bufWidth - dw;
			if (flipH) {
				// Flipping starts from the last source pixel plus 0xFFFF and negates the step.
				// Then >> 16 picks, for each destination pixel, the mirror of the pixel the
				// unflipped pass would pick.
				rx = (sw - 1 << 16) + 0xFFFF - rx;
				rw = -rw;
			}
			if (flipV) {
				ry = (sh - 1 << 16) + 0xFFFF - ry;
				rh = -rh;
			}
			allocBuffers();
			if (bitPacked) {
				// In packed data, stx >> 17 is the byte (pixel / 2) and bit 16 of stx is the
				// pixel's parity, which selects the nibble.
				int rwb = sw + 1 >> 1;
				for (int line = dh; line > 0; line--) {
					int row = (ry >> 16) * rwb;
					int stx = rx;
					for (int p = dw; p > 0; p--) {
						short color;
						if ((stx & 0x10000) == 0) {
							color = palette[data[row + (stx >> 17)] & 0xF0];
						} else {
							color = palette[data[row + (stx >> 17)] & 0x0F];
						}
						if (color != 0) {
							pixels[dp] = color;
						}
						dp++;
						stx += rw;
					}
					ry += rh;
					dp += mod;
				}
			} else {
				for (int line = dh; line > 0; line--) {
					int row = (ry >> 16) * sw;
					int stx = rx;
					for (int p = dw; p > 0; p--) {
						short color;
						if ((color = palette[data[row + (stx >> 16)]]) != 0) {
							pixels[dp] = color;
						}
						dp++;
						stx += rw;
					}
					ry += rh;
					dp += mod;
				}
			}
			dirty = true;
		}
	}

	// Layout always assumes a 128-pixel-high screen
	public int getHeight() {
		return 128;
	}

	/**
	 * Vibrates only when the midlet's vibration option is on. Any failure from the device call is
	 * ignored.
	 */
	public void vibrate(long millis) {
		try {
			if (midlet.vibrationEnabled) {
				DeviceControl.startVibra(50, millis);
			}
		} catch (Exception e) {
		}
	}

	public void onToggle(int channel, boolean enabled) {
	}

	/**
	 * Each setting that reads -1 keeps its default. For the two colours, only the red setting is
	 * checked, and the three settings are combined as 0xRRGGBB.
	 */
	public void loadSettings(GameMidlet source) throws IOException {
		setMidlet(source);
		int value;
		if ((value = readSetting(5036)) != -1) {
			marginLeft = value;
		}
		if ((value = readSetting(5037)) != -1) {
			bottomY = value;
		}
		if ((value = readSetting(5038)) != -1) {
			rightX = value;
		}
		if ((value = readSetting(5039)) != -1) {
			lineSpacing = value;
		}
		int red = readSetting(5040);
		int green = readSetting(5041);
		int blue = readSetting(5042);
		if (red != -1) {
			bgColor = red << 16 | green << 8 | blue;
		}
		int r = readSetting(5043);
		int g = readSetting(5044);
		int b = readSetting(5045);
		if (r != -1) {
			accentColor = r << 16 | g << 8 | b;
		}
		if ((value = readSetting(5046)) != -1) {
			instantMode = value == 1;
		}
		display = Display.getDisplay(source);
		sineTable = GameMidlet.loadResource(5);
		extraKeysEnabled = readSetting(5000) != 0;
		// Settings 5001..5012 give the extra masks for key slots 0..11.
		for (int i = 0; i < keyMaskExtra.length; i++) {
			int mask;
			if ((mask = readSetting(5001 + i)) != -1) {
				keyMaskExtra[i] = mask << 16;
			}
		}
		// Settings 5013..5025 override the key codes of slots 12..24 when present.
		for (int i = 12; i < keyMap.length; i++) {
			int code;
			if ((code = readSetting(5001 + i)) != -1) {
				keyMap[i] = code;
			}
		}
		// Slots 14 and 15, the end and start keys, are always overwritten from settings 5015 and
		// 5016, even when those read -1.
		keyMap[14] = readSetting(5015);
		keyMap[15] = readSetting(5016);
		alternateMode = source.getSetting(5032) == 1;
	}

	/**
	 * Uses the packed resource bytes when present. Otherwise it loads a classpath PNG named from
	 * the id in upper-case hex, so id 130 becomes "/_82.png", and reports a missing file as
	 * IOException.
	 */
	public Image loadImage(int id) throws IOException {
		byte[] uncompressedStream = GameMidlet.loadResource(id);
		if (uncompressedStream != null) {
			return Image.createImage(uncompressedStream, 0, uncompressedStream.length);
		}
		try {
			return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
		} catch (Exception e) {
			throw new IOException("Image " + Integer.toHexString(id) + " not found!");
		}
	}

	public void resumeScene() {
		enterScene(previousScene);
	}

	/**
	 * Clearing the references is how both threads end: gameLoop stops once its thread is no longer
	 * gameThread, and the init loop stops once initThread is null.
	 */
	public void stopThreads() {
		gameThread = null;
		initThread = null;
	}

	/**
	 * One Runnable serves both threads, dispatched by thread identity.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		if (thread == initThread) {
			showSplash();
			try {
				// initSegments guards itself with a null check, so this call after showSplash's
				// own call does nothing.
				initSegments();
				initDone = true;
				// Toggles blinkState and repaints every 250 ms until stopThreads clears
				// initThread.
				while (initThread != null) {
					try {
						Thread.sleep(250L);
					} catch (Exception e) {
					}
					blinkState = !blinkState;
					refresh();
				}
			} catch (Exception e) {
				midlet.logError("initGame: " + e);
			}
		} else if (thread == gameThread) {
			// Frees the menu images before racing to leave memory for the track.
			background = null;
			titleImage = null;
			splashImage = null;
			System.gc();
			gameLoop();
		}
	}

	/**
	 * Each frame measures wall time since the last one, updates the race, clears the one-frame
	 * pressed bits and repaints synchronously. It then sleeps what is left of frameDelayMs, but at
	 * least 5 ms; with frameDelayMs at 0 the sleep is always 5 ms.
	 */
	public void gameLoop() {
		long lastTime = System.currentTimeMillis();
		while (Thread.currentThread() == gameThread) {
			long now = System.currentTimeMillis();
			long dt = (int) (now - lastTime);
			lastTime = now;
			if (pendingAction) {
				pendingAction = false;
				previousScene = 1;
				// continue skips the update, so no frame runs on the old race after the scene
				// change.
				enterScene(midlet.nextScene(getScore()));
				continue;
			}
			try {
				updateRace(dt);
			} catch (Exception e) {
				midlet.logError("update: " + e);
				// Any exception from the update ends this thread's loop, which freezes the race.
				return;
			}
			pressedKeys = 0L;
			refresh();
			try {
				Thread.sleep(Math.max(5L, frameDelayMs - (System.currentTimeMillis() - now)));
			} catch (Exception e) {
			}
		}
	}

	public int getSceneState() {
		return sceneState;
	}

	/**
	 * Records the old scene and stops both threads before any per-scene setup. The threads for
	 * scenes 2 and 7 are started after stopThreads, so the new thread is not cleared again. Key
	 * bits are wiped at the end so a key held across the change does not act in the new scene.
	 */
	public void setSceneState(int newState) {
		previousScene = sceneState;
		stopThreads();
		switch (newState) {
		case 1:
		case 8:
			background = null;
			buildMenu();
			onMenuClear();
			break;
		case 2:
			// Only the first entry into a race builds cars and track through resetGame.
			// Re-entering after the pause menu just starts a new loop thread.
			if (!gameStarted) {
				if (!hasSavedGame()) {
					resetGame();
				} else {
					onEnter();
				}
			}
			// Makes resumeScene, and so a return after hideNotify, land on the pause menu, scene
			// 8.
			previousScene = 8;
			if (display.getCurrent() != this) {
				display.setCurrent(this);
			}
			gameThread = new Thread(this);
			gameThread.start();
			gameStarted = true;
			break;
		case 3:
			onHelpShow();
			break;
		case 4:
			onSettingsShow();
			break;
		case 5:
			onResultsShow();
			break;
		case 6:
			showOptions();
			break;
		case 7:
			display.setCurrent(this);
			initThread = new Thread(this);
			initThread.start();
			break;
		default:
			break;
		}
		this.sceneState = newState;
		pressedKeys = 0L;
		heldKeys = 0L;
	}

	public void onEnter() {
	}

	public void onKeyReleased(long keys) {
	}

	public long getHeldKeys() {
		return heldKeys;
	}

	/**
	 * ORs the bits of every slot whose code matches. When extraKeysEnabled is set, slots 0..11
	 * also add their keyMaskExtra masks. An unknown code gives 0.
	 */
	int keyToMask(int keyCode) {
		int keyMask = 0;
		for (int i = 0; i < keyMap.length; i++) {
			if (keyCode == keyMap[i]) {
				keyMask |= keyBits[i];
			}
		}
		if (extraKeysEnabled) {
			for (int i = 0; i < keyMaskExtra.length; i++) {
				if (keyCode == keyMap[i]) {
					keyMask |= keyMaskExtra[i];
				}
			}
		}
		return keyMask;
	}

	/**
	 * handleInput receives only this key's bits, on the event thread, while pressedKeys and
	 * heldKeys accumulate for the race update.
	 */
	public void keyPressed(int keyCode) {
		int keyState = keyToMask(keyCode);
		pressedKeys |= keyState;
		heldKeys |= keyState;
		if (keyState != 0) {
			handleInput(keyState);
		}
	}

	public final void keyReleased(int keyCode) {
		int keyState = keyToMask(keyCode);
		heldKeys &= ~keyState;
		if (keyState != 0) {
			onKeyReleased(keyState);
		}
	}

	public void restoreAfterHide() {
		if (needsRestart) {
			resumeScene();
			needsRestart = false;
		}
	}

	/**
	 * Only a running race is stopped; other scenes keep their state while hidden.
	 */
	public void hideNotify() {
		if (sceneState == 2) {
			needsRestart = true;
			stopThreads();
		}
	}

	public int readSetting(int key) {
		return midlet.getSetting(key);
	}

	/**
	 * Ends the game. With instantMode the game thread picks the next scene through pendingAction;
	 * otherwise the main menu is entered directly.
	 */
	public void restartScene() {
		gameStarted = false;
		if (instantMode) {
			pendingAction = true;
		} else {
			enterScene(1);
		}
	}

	public boolean isStarted() {
		return gameStarted;
	}

	public void init(GameMidlet save) throws IOException {
		loadSettings(save);
	}

	public void playSound(int channel, int id) {
	}

	public void stopSound(int channel) {
	}

	/**
	 * Must run before any draw or menu, since it sets fonts, option slots, the score form,
	 * projection array sizes, layout metrics and menuActions. The constructor calls it.
	 */
	public void initUi(GameMidlet save) throws IOException {
		init(save);
		this.save = save;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		if ((optionFlags = save.getSetting(5030)) == -1) {
			optionFlags = 15;
		}
		// Options take consecutive slots in bit order. With optionFlags = 5, for example, sound
		// gets 0 and vibrate gets 1.
		int count = 0;
		if ((optionFlags & 1) != 0) {
			soundOptionIndex = count++;
		}
		if ((optionFlags & 2) != 0) {
			musicOptionIndex = count++;
		}
		if ((optionFlags & 4) != 0) {
			vibrateOptionIndex = count++;
		}
		if ((optionFlags & 8) != 0) {
			controlOptionIndex = count++;
		}
		optionLabels = new String[count];
		if (soundOptionIndex != -1) {
			optionLabels[soundOptionIndex] = save.getText(26);
		}
		if (musicOptionIndex != -1) {
			optionLabels[musicOptionIndex] = save.getText(27);
		}
		if (vibrateOptionIndex != -1) {
			optionLabels[vibrateOptionIndex] = save.getText(28);
		}
		if (controlOptionIndex != -1) {
			optionLabels[controlOptionIndex] = save.getText(29);
		}
		scoreForm = new Form(save.getText(45));
		scoreForm.setCommandListener(this);
		sendCommand = new Command(save.getText(48), Command.SCREEN, 1);
		scoreForm.addCommand(sendCommand);
		saveCommand = new Command(save.getText(49), Command.SCREEN, 1);
		scoreForm.addCommand(saveCommand);
		backCommand = new Command(save.getText(23), Command.SCREEN, 1);
		scoreForm.addCommand(backCommand);
		nameField = new TextField(save.getText(46), this.save.playerName, 12, TextField.ANY);
		scoreForm.append(nameField);
		contactField = new TextField(save.getText(47), this.save.playerPhone, 20, TextField.PHONENUMBER);
		scoreForm.append(contactField);
		scoreForm.append(save.getText(151));
		// The screen arrays are sized here from segments. initSegments later builds the distance
		// tables of the same length.
		segments = readSetting(5100);
		segmentStart = readSetting(5101);
		tiltScale = readSetting(5102);
		bottomScale = readSetting(5103);
		topScale = readSetting(5104);
		screenX = new int[segments];
		screenY = new int[segments];
		screenScale = new int[segments];
		screenSprite = new int[segments];
		textMargin = readSetting(5105);
		singleCarImage = readSetting(5106) != 0;
		gaugeX = readSetting(5108);
		gaugeY = readSetting(5109);
		gaugeLen = readSetting(5110);
		gaugeSinAmp = readSetting(5111);
		gauge2X = readSetting(5112);
		gauge2Y = readSetting(5113);
		gauge2Len = readSetting(5114);
		gauge2Cos = readSetting(5115);
		hasSteeringWheel = readSetting(5116) != 0;
		carOffsetX = readSetting(5117);
		carOffsetY = readSetting(5118);
		panelOffsetX = readSetting(5119);
		panelOffsetY = readSetting(5120);
		topPad = readSetting(5121);
		lineGap = readSetting(5123);
		lineHeight = smallFont.getHeight() + readSetting(5124);
		gapB = readSetting(5125);
		footerHeight = lineHeight + 2 - readSetting(5126);
		fixedLayout = readSetting(5122) == 1;
		// Height between the two header rows and the footer. For example, lineHeight 12 with
		// settings 0 gives footerHeight 14, so viewHeight = 128 - 2 - 14 - 24 - 0 = 88.
		viewHeight = getHeight() - 2 - footerHeight - lineHeight * 2 - gapB;
		if (optionFlags != 0) {
			menuActions = new int[] { 21, 22, 6, 4, 5, 17 };
		} else {
			menuActions = new int[] { 21, 22, 4, 5, 17 };
		}
		save.onCanvasCreated();
	}

	public boolean hasSavedGame() {
		return false;
	}

	/**
	 * Drops menu images and text buffers, then builds the cars for the mode: five cars in mode 0,
	 * or in mode 1 the player plus a ghost when a record loads. It then loads the track.
	 */
	public void resetGame() {
		loadingImage = null;
		panelImages = null;
		carSprites = null;
		textLines = null;
		lineColors = null;
		lineAlign = null;
		System.gc();
		finishedCount = 0;
		score = 0;
		elapsedMs = 0;
		tierUnlocked = false;
		trackUnlocked = false;
		if (gameMode == 0) {
			createCars(5);
		} else if (gameMode == 1) {
			try {
				// Record layout: a count, that many ints of x, y pairs, then the finish time. Any
				// read failure drops the ghost, leaving a single car.
				DataInputStream in = this.midlet.openRecord("GHOST" + levelIndex);
				ghostCount = in.readInt();
				ghostData = new int[ghostCount];
				for (int i = 0; i < ghostCount; i++) {
					ghostData[i] = in.readInt();
				}
				ghostTime = in.readInt();
				ghostIndex = 0;
				createCars(2);
			} catch (Exception e) {
				ghostData = null;
				createCars(1);
			}
			recordData = new int[400];
			recordCount = 0;
		}
		try {
			// Track resources start at id 176 and are numbered by levelIndex.
			loadTrack(176 + levelIndex);
			if (ghostData != null) {
				bestTime = ghostTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Advancing each track cursor by its car's worldY places it at the car's starting
		// distance.
		for (int i = 0; i < cars.length; i++) {
			advanceCar(cars[i].trackState, cars[i].worldY);
		}
		loadProgress = 0;
	}

	void setMenu(int base, int count, int[] values) {
		menuLabels = new String[count];
		for (int i = 0; i < menuLabels.length; i++) {
			menuLabels[i] = midlet.getText(base + i);
		}
		menuValues = values;
		cursor = 0;
		repaint();
	}

	/**
	 * Before a game the full main menu is shown. During a game a short pause menu is shown:
	 * continue (scene 2), options (6) when any option exists, and quit to the main menu (1).
	 */
	public void buildMenu() {
		if (!isStarted()) {
			try {
				if (loadingImage == null) {
					loadingImage = loadImage(2);
				}
				if (arrowSprite == null) {
					arrowSprite = new Sprite(loadImage(3), 5, 5);
				}
			} catch (Exception e) {
			}
			setMenu(0, menuActions.length, menuActions);
			if (optionFlags == 0) {
				// Without options the five actions skip scene 6, so labels 2..4 are shifted to
				// texts 3..5 to stay in line with them.
				for (int i = 2; i <= 4; i++) {
					menuLabels[i] = midlet.getText(i + 1);
				}
			}
		} else {
			headerText = midlet.getText(0);
			if (optionFlags != 0) {
				menuLabels = new String[] { midlet.getText(8), midlet.getText(2), midlet.getText(50) };
				menuValues = new int[] { 2, 6, 1 };
			} else {
				menuLabels = new String[] { midlet.getText(8), midlet.getText(50) };
				menuValues = new int[] { 2, 1 };
			}
			cursor = 0;
			repaint();
		}
	}

	public int getScore() {
		return score;
	}

	/**
	 * Shows image 1 for 3 s and builds the projection tables, then shows image 2 for 3 s. A key
	 * pressed after introDone can leave the splash early, so the menu is entered only if the scene
	 * is still 7.
	 */
	public void showSplash() {
		try {
			loadingImage = loadImage(1);
			repaint();
			Thread.sleep(3000L);
			initSegments();
			introDone = true;
			loadingImage = loadImage(2);
			repaint();
			Thread.sleep(3000L);
			if (getSceneState() == 7) {
				enterScene(1);
			}
		} catch (Exception e) {
		}
		repaint();
	}

	public boolean[] getOptionStates() {
		return optionStates;
	}

	/**
	 * Stored as one '0' or '1' per option state, such as "1010". A shorter string leaves the
	 * remaining states unchanged.
	 */
	public void loadOptions() {
		String prefs = midlet.loadString("cfg");
		if (prefs == null) {
			return;
		}
		for (int i = 0; i < Math.min(prefs.length(), optionStates.length); i++) {
			optionStates[i] = prefs.charAt(i) == '1';
		}
		applyOptions(optionStates);
	}

	public void saveOptions() {
		String prefs = "";
		for (int i = 0; i < optionStates.length; i++) {
			prefs += (optionStates[i] ? '1' : '0');
		}
		midlet.saveString("cfg", prefs, true);
	}

	/**
	 * Applies the requested states to the midlet flags and writes the accepted values back.
	 * Example: with sound and music both requested and music currently enabled, music is turned
	 * off, so sound wins.
	 */
	public void applyOptions(boolean[] states) {
		boolean sound = false, music = false, vibrate = false, control = false;
		if (soundOptionIndex != -1) {
			sound = states[soundOptionIndex];
		}
		if (musicOptionIndex != -1) {
			music = states[musicOptionIndex];
		}
		if (vibrateOptionIndex != -1) {
			vibrate = states[vibrateOptionIndex];
		}
		if (controlOptionIndex != -1) {
			control = states[controlOptionIndex];
		}
		// Sound and music exclude each other unless the device can mix them
		if (sound && musicOptionIndex != -1 && !alternateMode && midlet.musicEnabled) {
			music = false;
		}
		if (music && soundOptionIndex != -1 && !alternateMode && midlet.soundEnabled) {
			sound = false;
		}
		if (soundOptionIndex != -1) {
			midlet.soundEnabled = sound;
			states[soundOptionIndex] = sound;
			if (!sound) {
				stopSound(1);
			}
		}
		if (musicOptionIndex != -1) {
			midlet.musicEnabled = music;
			states[musicOptionIndex] = music;
			if (!music) {
				stopSound(0);
			}
		}
		if (vibrateOptionIndex != -1) {
			midlet.vibrationEnabled = vibrate;
			states[vibrateOptionIndex] = vibrate;
		}
		if (controlOptionIndex != -1) {
			midlet.alternativeControls = control;
			onToggle(0, control);
			states[controlOptionIndex] = control;
		}
		// The final states are copied into optionStates, so the caller's array and the canvas
		// agree.
		for (int i = 0; i < states.length; i++) {
			optionStates[i] = states[i];
		}
	}

	public void onResultsShow() {
	}

	public void onSettingsShow() {
	}

	public void onHelpShow() {
	}

	public void onMenuClear() {
	}

	public void showOptions() {
		headerText = midlet.getText(2);
		menuLabels = optionLabels;
		menuValues = null;
		cursor = 0;
		repaint();
	}

	void showMessage(String title, int textId, int key) {
		showPanel(title, textId, 8, -1, key, -1);
	}

	/**
	 * Breaks text into lines narrower than the screen minus two textMargins. It prefers an
	 * explicit newline, then the longest run of whole words, then as many characters as fit. Each
	 * line is followed by a backslash marker that moves drawTextArea down one lineHeight.
	 */
	void wrapText(String text) {
		int width = getWidth() - textMargin * 2;
		int len;
		for (int i = 0; i < text.length(); i += len) {
			String szLine = text.substring(i);
			int szPos;
			String line;
			if ((szPos = szLine.indexOf('\n')) != -1 && smallFont.stringWidth(szLine.substring(0, szPos)) < width) {
				len = szPos;
				if (len > 0) {
					line = szLine.substring(0, len);
				} else {
					line = "";
				}
				// Skips the newline itself so the next line starts after it.
				len++;
			} else {
				int space;
				if ((space = szLine.indexOf(' ')) != -1 && smallFont.stringWidth(szLine.substring(0, space)) < width) {
					// Take words while they fit
					do {
						len = space;
						int next;
						if (space < szLine.length() && (next = szLine.substring(space).indexOf(' ')) != -1) {
							space += next + 1;
						} else {
							space = szLine.length();
						}
					} while (len < szLine.length() && smallFont.stringWidth(szLine.substring(0, space)) < width);
				} else {
					// Split inside a word
					len = 0;
					// Grows len until the prefix reaches the width, then steps back one so the
					// line stays narrower.
					do {
						len++;
					} while (len < szLine.length() && smallFont.stringWidth(szLine.substring(0, len)) < width);
					if (smallFont.stringWidth(szLine.substring(0, len)) >= width) {
						len--;
					}
				}
				line = szLine.substring(0, len);
			}
			addLine(line, 0, Graphics.LEFT);
			addLine("\\", 0, 0);
		}
	}

	/**
	 * Fills the text buffer and switches to panel scene 20. Scene 19 is skipped because it draws
	 * the text inside its own layout.
	 */
	void showPanel(String title, int textId, int x, int y, int softLeft, int softRight) {
		setText(title, x, y, softLeft, softRight, viewHeight);
		wrapText(midlet.getText(textId));
		if (fixedLayout) {
			contentHeight = textHeight;
			textAreaHeight = textHeight;
		}
		if (getSceneState() != 19) {
			enterScene(20);
		}
	}

	/**
	 * The three 100-entry arrays are allocated once and reused. Each call only resets the counters
	 * and scroll.
	 */
	public void setText(String title, int x, int y, int softLeft, int softRight, int maxHeight) {
		if (textLines == null) {
			textLines = new String[100];
			lineColors = new int[100];
			lineAlign = new int[100];
		}
		this.headerText = title;
		setTextOrigin(x, y);
		softKeyActions[0] = softLeft;
		softKeyActions[1] = softRight;
		lineCount = 0;
		textHeight = 0;
		textScroll = 0;
		this.textAreaHeight = maxHeight;
	}

	public void setTextOrigin(int x, int y) {
		textOrigin[0] = x;
		textOrigin[1] = y;
	}

	/**
	 * Lines past the 100th are dropped silently.
	 */
	void addLine(String line, int lineColor, int align) {
		if (lineCount < 100) {
			textLines[lineCount] = line;
			lineAlign[lineCount] = align;
			lineColors[lineCount] = lineColor;
			lineCount++;
			if (line.length() > 0 && line.charAt(0) == '\\') {
				textHeight += this.lineHeight;
			}
		}
	}

	/**
	 * Only marker lines move y down, so a label and a right-aligned value added before one marker
	 * share a row. When the text is taller than the area, arrows are drawn and the lines shift by
	 * textScroll, with the width reduced to make room for the arrows.
	 */
	void drawTextArea(Graphics g, int xOffset, int yOffset, int bgColor) {
		int w = getWidth() - textMargin * 2;
		if (!fixedLayout) {
			g.setClip(xOffset, yOffset, w, textAreaHeight);
		}
		if (bgColor != -1) {
			g.setColor(bgColor);
			g.fillRect(xOffset, yOffset, w, textAreaHeight);
		}
		yOffset -= scrollY;
		if (textHeight > textAreaHeight) {
			arrowSprite.setCurrentIndex(3);
			arrowSprite.paint(g, xOffset + w - arrowSprite.getFrameWidth(), yOffset);
			arrowSprite.setCurrentIndex(2);
			arrowSprite.paint(g, xOffset + w - arrowSprite.getFrameWidth(), yOffset + textAreaHeight - arrowSprite.getFrameHeight());
			yOffset -= textScroll;
			w -= arrowSprite.getFrameWidth() + 4;
		}
		for (int i = 0; i < lineCount; i++) {
			g.setColor(lineColors[i]);
			int xs;
			if (lineAlign[i] == Graphics.LEFT) {
				xs = xOffset;
			} else if (lineAlign[i] == Graphics.RIGHT) {
				xs = xOffset + w;
			} else {
				xs = xOffset + w / 2;
			}
			if (textLines[i].length() > 0 && textLines[i].charAt(0) == '\\') {
				yOffset += lineHeight;
			} else {
				g.drawString(textLines[i], xs, yOffset, lineAlign[i] | Graphics.TOP);
			}
		}
		if (!fixedLayout) {
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	// Recolors a palette towards one of the car tints by luminance
	public void tintPixels(int[] src, int[] dst, int tint, int start, int count, int strength, boolean highlight) {
		// Luminance uses weights of 30, 59 and 11 percent, scaled by strength / 256. Without
		// highlight, dark pixels take the tint and light ones keep their own colour. With
		// highlight, lum 0 gives black, lum 128 gives mix 96 so about 62% comes from the tint
		// itself, and lum 255 gives mix 254, nearly the source colour.
		int tintColor = carTints[tint];
		int tr = tintColor >> 16 & 0xFF;
		int tg = tintColor >> 8 & 0xFF;
		int tb = tintColor & 0xFF;
		for (int p = start; p < start + count; p++) {
			int r = (src[p] & 0xFF0000) >> 16;
			int g = (src[p] & 0xFF00) >> 8;
			int b = src[p] & 0xFF;
			int lum = Math.min(255, (r * 30 + g * 59 + b * 11) / 100 * strength >> 8);
			int nr;
			int ng;
			int nb;
			if (highlight) {
				int inv = 256 - lum;
				int mr = tr * inv + r * lum >> 8;
				int mg = tg * inv + g * lum >> 8;
				int mb = tb * inv + b * lum >> 8;
				int hr = tr * lum >> 7;
				int hg = tg * lum >> 7;
				int hb = tb * lum >> 7;
				int mix = (lum << 8) + lum * lum >> 9;
				int mixInv = 256 - mix;
				nr = mr * mix + hr * mixInv >> 8;
				ng = mg * mix + hg * mixInv >> 8;
				nb = mb * mix + hb * mixInv >> 8;
			} else {
				int inv = 256 - lum;
				nr = tr * inv + r * lum >> 8;
				ng = tg * inv + g * lum >> 8;
				nb = tb * inv + b * lum >> 8;
			}
			// Alpha is forced opaque, and each channel is masked so it cannot spill into its
			// neighbour.
			dst[p] = 0xFF000000 | nr << 16 & 0xFF0000 | ng << 8 & 0xFF00 | nb & 0xFF;
		}
	}

	/**
	 * Formats as MM:SS:hh from centiseconds. For example, 83450 ms gives c = 8345 and "01:23:45".
	 * The tens digits wrap modulo 6, so the range shown is 00:00:00 to 59:59:99.
	 */
	public String formatTime(int ms) {
		int c = ms / 10;
		StringBuffer sb = new StringBuffer();
		sb.append((char) (48 + c / 60000 % 6));
		sb.append((char) (48 + c / 6000 % 10));
		sb.append(':');
		sb.append((char) (48 + c / 1000 % 6));
		sb.append((char) (48 + c / 100 % 10));
		sb.append(':');
		sb.append((char) (48 + c / 10 % 10));
		sb.append((char) (48 + c % 10));
		return sb.toString();
	}

	/**
	 * Slot 0 holds the base image. Slot c + 1 holds a copy recoloured toward carTints[c], or
	 * toward the selected car when colorCount is 1, built by rewriting the palette of resource
	 * sprite + 1. Errors are swallowed and leave later slots as they were.
	 */
	Image[] loadFrames(Image[] images, int sprite, int colorCount) {
		if (images == null) {
			images = new Image[colorCount + 1];
		}
		try {
			if (images[0] == null) {
				images[0] = loadImage(sprite);
			}
			byte[] png = GameMidlet.loadResource(sprite + 1);
			int[] sourcePalette = decodePalette(png);
			int[] p = new int[sourcePalette.length];
			for (int c = 0; c < colorCount; c++) {
				tintPixels(sourcePalette, p, colorCount == 1 ? save.selectedCar : c, 0, sourcePalette.length, 256, true);
				// Releasing the previous image before building the new one lowers peak memory.
				images[c + 1] = null;
				System.gc();
				images[c + 1] = buildPng(png, p, 0, p.length, false, 255);
			}
		} catch (Exception e) {
		}
		return images;
	}

	/**
	 * Resets the list layout for ordinary scenes, then does per-scene setup. A false continueFlag
	 * means showPanel already switched to scene 20, so setSceneState is not called again for
	 * newState.
	 */
	public void enterScene(int newState) {
		System.gc();
		fetcher = null;
		// Panel and race scenes keep their layout and scroll.
		if (newState != 20 && newState != 2) {
			listY = lineHeight * 2 + gapB;
			contentHeight = 0;
			scrollY = 0;
			listMode = true;
			headerText = null;
			setTextOrigin(11, 23);
		}
		boolean continueFlag = true;
		switch (newState) {
		case 1:
			// Leaving a started game for the main menu frees the track and ends the game.
			if (isStarted()) {
				releaseTrack();
				restartScene();
			}
			listMode = false;
			break;
		case 4:
			showPanel(midlet.getText(3), 120, 8, -1, 1, -1);
			continueFlag = false;
			break;
		case 5:
			showPanel(midlet.getText(4), 130, 8, -1, 1, -1);
			continueFlag = false;
			break;
		case 8:
			setTextOrigin(11, -1);
			break;
		case 16:
			if (carSprites == null) {
				carSprites = loadFrames(carSprites, 136, singleCarImage ? 1 : carColors.length);
			}
			setMenu(8, 3, garageActions);
			headerText = midlet.getText(7);
			contentHeight = carSprites[0].getHeight() + lineHeight * 4;
			listY = carSprites[0].getHeight() + lineHeight * 3 + 3 + topPad;
			break;
		case 17:
			showPanel(midlet.getText(5), 110, 24, 25, 27, 1);
			continueFlag = false;
			break;
		case 18:
			if (carSprites == null) {
				carSprites = loadFrames(carSprites, 136, singleCarImage ? 1 : carColors.length);
			}
			setMenu(12, carColors.length, null);
			cursor = savedCar = save.selectedCar;
			headerText = midlet.getText(9);
			listY = carSprites[0].getHeight() + 14 + 2;
			contentHeight = listY + lineHeight * 2;
			listMode = false;
			break;
		case 19:
			if (singleCarImage) {
				carSprites = null;
			}
			if (panelImages == null) {
				panelImages = loadFrames(panelImages, 138, 1);
			}
			setMenu(20, 3, null);
			cursor = savedDifficulty = save.difficulty;
			listMode = false;
			listY = panelImages[0].getHeight() + lineHeight * 3 + 3 + topPad;
			buildLevelList();
			break;
		case 21:
			gameMode = 0;
			// Once setup is done, the left key leads to the garage (16); otherwise it leads to the
			// first-time setup panel (25).
			showPanel(menuLabels[0], 60, 8, 23, save.setupDone ? 16 : 25, 1);
			continueFlag = false;
			break;
		case 22:
			gameMode = 1;
			showPanel(menuLabels[1], 70, 8, 23, save.setupDone ? 16 : 25, 1);
			continueFlag = false;
			break;
		case 25:
			if (carSprites == null) {
				carSprites = loadFrames(carSprites, 136, singleCarImage ? 1 : carColors.length);
			}
			showPanel(midlet.getText(7), 100, 8, 23, 18, 1);
			contentHeight += carSprites[0].getHeight();
			break;
		case 27:
			midlet.destroyApp(true);
			return;
		case 29:
			headerText = midlet.getText(32);
			setMenu(33, 9, null);
			contentHeight = listY + save.unlockedTracks * lineHeight;
			break;
		case 30:
			// Results panel. Each label and its right-aligned value share a row because only the
			// marker line moves down.
			setText(midlet.getText(51), 8, -1, -1, -1, getHeight() - 4 - lineHeight * 3);
			if (gameMode == 0) {
				addLine(midlet.getText(140), 0, Graphics.LEFT);
				addLine("" + finishedCount, 0x3399, Graphics.RIGHT);
				addLine("\\", 0, 0);
			}
			addLine(midlet.getText(141), 0, Graphics.LEFT);
			addLine(formatTime(elapsedMs), 0x3399, Graphics.RIGHT);
			addLine("\\", 0, 0);
			// Non-time-trial modes end with the score. A time trial instead adds a new-record line
			// only when elapsedMs beats bestTime.
			if (gameMode != 1) {
				addLine(midlet.getText(142), 0, Graphics.LEFT);
				addLine("" + score, 0x3399, Graphics.RIGHT);
				break;
			}
			if (elapsedMs < bestTime) {
				addLine(midlet.getText(143), 0, Graphics.LEFT);
			}
			break;
		case 34:
			// continueFlag stays true, so after showPanel shows scene 20 with the text,
			// setSceneState moves on to 34. showNotify then starts the upload for this scene.
			showPanel(midlet.getText(45), 165, -1, 23, -1, 35);
			break;
		case 35:
			headerText = midlet.getText(45);
			setTextOrigin(8, -1);
			if (!trackUnlocked && !tierUnlocked) {
				softKeyActions[0] = 1;
			} else {
				softKeyActions[0] = 38;
			}
			softKeyActions[1] = -1;
			// One row per stored score plus two rows for the track title.
			contentHeight = (save.scoreCounts[levelIndex] + 2) * lineHeight;
			break;
		case 36:
			// Names shorter than 3 characters get text 160; otherwise a missing contact field
			// triggers text 161.
			showMessage(midlet.getText(45), nameField.getString().length() < 3 ? 160 : 161, 31);
			continueFlag = false;
			break;
		case 37:
			showPanel(midlet.getText(45), 150, 8, 23, 31, tierUnlocked | trackUnlocked ? 38 : 1);
			continueFlag = false;
			break;
		case 38:
			showMessage(midlet.getText(45), trackUnlocked ? 195 : 190, 1);
			continueFlag = false;
			break;
		default:
			break;
		}
		if (continueFlag) {
			setSceneState(newState);
		}
		// Scene 31 is the score-entry form. Every other scene makes sure the canvas is the current
		// screen.
		if (newState == 31) {
			display.setCurrent(scoreForm);
		} else if (display.getCurrent() != this) {
			// MicroEmulator answers setCurrent of the current screen with showNotify and then hideNotify,
			// which would stop a race
			display.setCurrent(this);
		}
		repaint();
	}

	/**
	 * enterScene clears fetcher, so one fetch starts for each visit to scene 34.
	 */
	public void showNotify() {
		if (getSceneState() == 34 && fetcher == null) {
			fetcher = new HttpFetcher(this);
			fetcher.start();
		}
		restoreAfterHide();
	}

	void buildLevelList() {
		// Rounds the space below the list down to whole rows. For example, (128 - 60 - 24) / 12 *
		// 12 = 36.
		int listH = (getHeight() - listY - lineHeight * 2) / lineHeight * lineHeight;
		// A locked difficulty first shows the locked message (text 209), then the descriptions.
		if (cursor >= save.unlockedDifficulties) {
			showMessage(midlet.getText(10), 209, 0);
			addLine("\\", 0, 0);
			textAreaHeight = listH;
		} else {
			setText(midlet.getText(10), 11, 23, -1, -1, listH);
		}
		// Five description entries. In a fixed layout, label and value are wrapped separately, and
		// entry 3 has no value line.
		for (int i = 0; i < 5; i++) {
			if (fixedLayout) {
				wrapText(midlet.getText(210 + i));
				if (i != 3) {
					wrapText(midlet.getText(220 + save.difficulty * 10 + i));
				}
			} else {
				wrapText(midlet.getText(210 + i) + " " + midlet.getText(220 + save.difficulty * 10 + i));
			}
		}
		if (fixedLayout) {
			textAreaHeight = contentHeight = panelImages[0].getHeight() + textHeight + lineHeight + 4;
		}
	}

	void scrollListKeys(long keys) {
		if (fixedLayout && contentHeight >= viewHeight) {
			if ((keys & KEY_TOP) != 0L) {
				scrollY = Math.max(0, scrollY - lineHeight);
			} else if ((keys & KEY_BOTTOM) != 0L) {
				scrollY = Math.min(contentHeight - viewHeight, scrollY + lineHeight);
			}
		}
	}

	/**
	 * y is where the row at cursor + offset would sit after scrolling; visible means inside
	 * lineHeight .. lineHeight + viewHeight. For example, listY 36, cursor 2 and offset -1 give y
	 * = 48, which is visible when viewHeight is 88.
	 */
	boolean isItemVisible(int offset) {
		int y = listY + (listMode ? (cursor + offset) * lineHeight : 0) - scrollY;
		return y >= lineHeight && y < lineHeight + viewHeight;
	}

	/**
	 * With horizontal set, KEY_TOP and KEY_BOTTOM move; with vertical set, KEY_LEFT and KEY_RIGHT
	 * move. A move happens only if the target row is visible, and the result stays within 0..count
	 * - 1.
	 */
	int moveCursor(int current, long keys, int count, boolean horizontal, boolean vertical) {
		if (isItemVisible(-1) && (vertical && (keys & KEY_LEFT) != 0L || horizontal && (keys & KEY_TOP) != 0L)) {
			current = Math.max(0, current - 1);
		} else if (isItemVisible(1) && (vertical && (keys & KEY_RIGHT) != 0L || horizontal && (keys & KEY_BOTTOM) != 0L)) {
			current = Math.min(count - 1, current + 1);
		}
		return current;
	}

	/**
	 * Allows scrolling one line past the last full screen of text.
	 */
	void scrollTextKeys(long keys) {
		if (fixedLayout) {
			return;
		}
		if ((keys & KEY_TOP) != 0L) {
			textScroll = Math.max(0, textScroll - lineHeight);
		} else if ((keys & KEY_BOTTOM) != 0L) {
			textScroll = Math.min(textHeight - textAreaHeight + lineHeight, textScroll + lineHeight);
		}
	}

	/**
	 * Runs on the event thread for each key press, with the pressed key's bits.
	 */
	public void handleInput(long keys) {
		switch (getSceneState()) {
		case 1:
		case 8:
		case 16:
			scrollListKeys(keys);
			cursor = moveCursor(cursor, keys, menuLabels.length, true, true);
			scrollTextKeys(keys);
			// Choosing the garage's first entry saves progress before the track list opens.
			if (isItemVisible(0) && ((keys & KEY_ACTION) != 0L || (keys & KEY_START) != 0L)) {
				if (getSceneState() == 16 && cursor == 0) {
					try {
						save.saveProgress();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				playSound(1, 192);
				enterScene(menuValues[cursor]);
			} else if (getSceneState() == 16 && (keys & KEY_END) != 0L) {
				enterScene(1);
			}
			repaint();
			break;
		case 2:
			if ((keys & KEY_END) != 0L) {
				enterScene(8);
			}
			break;
		// Only the sound and vibrate options toggle here; applyOptions then enforces the sound and
		// music rule.
		case 6:
			cursor = moveCursor(cursor, keys, menuLabels.length, true, false);
			if ((keys & KEY_ACTION) == 0L && (keys & KEY_START) == 0L) {
				if ((keys & KEY_END) != 0L) {
					if (isStarted()) {
						enterScene(8);
					} else {
						enterScene(1);
					}
				}
			} else {
				if (cursor == soundOptionIndex) {
					optionStates[soundOptionIndex] = !optionStates[soundOptionIndex];
				} else if (cursor == vibrateOptionIndex) {
					optionStates[vibrateOptionIndex] = !optionStates[vibrateOptionIndex];
				}
				applyOptions(optionStates);
			}
			repaint();
			break;
		case 7:
			if (introDone) {
				enterScene(1);
			}
			break;
		case 18: {
			scrollListKeys(keys);
			int before = cursor;
			// The cursor is written into save.selectedCar so the preview recolours live. The end
			// key restores savedCar.
			save.selectedCar = cursor = moveCursor(cursor, keys, carColors.length, false, true);
			if (singleCarImage && before != cursor) {
				// With a single car image, the tinted frame is rebuilt for each new colour.
				carSprites = loadFrames(carSprites, 136, 1);
			}
			if (isItemVisible(0) && (keys & KEY_ACTION) != 0L || (keys & KEY_START) != 0L) {
				panelImages = null;
				playSound(1, 192);
				if (!save.setupDone) {
					enterScene(19);
				} else {
					enterScene(16);
				}
			} else if ((keys & KEY_END) != 0L) {
				panelImages = null;
				save.selectedCar = savedCar;
				if (!save.setupDone) {
					enterScene(25);
				} else {
					enterScene(16);
				}
			}
			repaint();
			break;
		}
		case 19: {
			int before = save.difficulty;
			// Locked difficulties can be browsed, but the confirm branch below requires cursor <
			// unlockedDifficulties.
			cursor = save.difficulty = moveCursor(save.difficulty, keys, 3, false, true);
			if (save.difficulty != before) {
				buildLevelList();
			}
			scrollListKeys(keys);
			scrollTextKeys(keys);
			setTextOrigin(cursor < save.unlockedDifficulties ? 11 : -1, 23);
			if (isItemVisible(0) && ((keys & KEY_ACTION) != 0L || (keys & KEY_START) != 0L) && cursor < save.unlockedDifficulties) {
				playSound(1, 192);
				if (singleCarImage) {
					panelImages = null;
				}
				// First-time setup runs car colour (18), then difficulty (19), then the track list
				// (29). setupDone is saved here so later visits return to the garage.
				if (!save.setupDone) {
					save.setupDone = true;
					save.saveProgress();
					enterScene(29);
				} else {
					enterScene(16);
				}
			} else if ((keys & KEY_END) != 0L) {
				if (singleCarImage) {
					panelImages = null;
				}
				save.difficulty = savedDifficulty;
				if (!save.setupDone) {
					enterScene(18);
				} else {
					enterScene(16);
				}
			}
			repaint();
			break;
		}
		case 20:
		case 25:
		case 35:
			if (softKeyActions[0] != -1 && ((keys & KEY_ACTION) != 0L || (keys & KEY_START) != 0L)) {
				enterScene(softKeyActions[0]);
			} else if (softKeyActions[1] != -1 && (keys & KEY_END) != 0L) {
				enterScene(softKeyActions[1]);
			}
			scrollListKeys(keys);
			scrollTextKeys(keys);
			repaint();
			break;
		case 29:
			scrollListKeys(keys);
			cursor = moveCursor(cursor, keys, gameMode != 2 ? save.unlockedTracks : 3, true, false);
			if ((keys & KEY_ACTION) == 0L && (keys & KEY_START) == 0L) {
				if ((keys & KEY_END) != 0L) {
					enterScene(16);
				}
			} else {
				playSound(1, 192);
				levelIndex = cursor;
				if (gameMode == 2) {
					// Mode 2 tracks follow the nine regular tracks.
					levelIndex += 9;
				}
				enterScene(2);
			}
			repaint();
			break;
		case 30:
			if ((keys & KEY_ACTION) == 0L && (keys & KEY_START) == 0L) {
				break;
			}
			if (gameMode == 1) {
				if (tierUnlocked) {
					enterScene(38);
					break;
				}
				enterScene(1);
				break;
			}
			enterScene(37);
			break;
		default:
			break;
		}
	}

	/**
	 * In race mode, winning a track for the first time sets its bit in raceWins. When every
	 * unlocked track is won, two more tracks unlock, up to nine. For example, unlockedTracks 3
	 * with raceWins 0b111 unlocks up to 5.
	 */
	public void finishRace() {
		if (gameMode == 0 && finishedCount == 1) {
			if ((save.raceWins & (1 << levelIndex)) == 0) {
				save.raceWins |= 1 << levelIndex;
				if (save.raceWins == (1 << save.unlockedTracks) - 1 && save.unlockedTracks < 9) {
					trackUnlocked = true;
					save.unlockedTracks = Math.min(9, save.unlockedTracks + 2);
				}
				midlet.saveProgress();
			}
		} else if (gameMode == 1 && elapsedMs < bestTime) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bout);
				out.writeInt(recordCount);
				for (int i = 0; i < recordCount; i++) {
					out.writeInt(recordData[i]);
				}
				out.writeInt(elapsedMs);
				this.midlet.saveData("GHOST" + levelIndex, bout.toByteArray());
			} catch (Exception e) {
			}
			if ((save.timeTrialWins & (1 << levelIndex)) == 0) {
				save.timeTrialWins |= 1 << levelIndex;
				int bits = save.timeTrialWins;
				int wins = 0;
				// bits &= bits - 1 clears the lowest set bit, so wins counts the tracks won. Every
				// 3 wins opens another difficulty, up to 3: 3 wins give 3 / 3 + 1 = 2.
				while (bits != 0) {
					bits &= bits - 1;
					wins++;
				}
				if (wins / 3 + 1 > save.unlockedDifficulties && save.unlockedDifficulties < 3) {
					save.unlockedDifficulties++;
					tierUnlocked = true;
				}
				midlet.saveProgress();
			}
		}
		// Example: second place, 12 s under bestTime, level 4 at difficulty 0 gives 4000 + 12 * 50
		// + rankBonuses[1] = 5600. With finishedCount 0, score keeps its old value.
		if (finishedCount > 0) {
			score = placeScores[finishedCount - 1] + Math.max(0, (bestTime - elapsedMs) / 1000) * 50
					+ rankBonuses[Math.max(0, levelIndex / 3 - save.difficulty)];
		}
		enterScene(30);
	}

	void drawList(Graphics g, int color, boolean flush, int x, int baseline, int enabledCount, int arrowFrame) {
		// Allows as many rows as fit on screen minus two, for the header and footer.
		drawListItems(g, color, flush, x, baseline, getHeight() / lineHeight - 2, enabledCount, arrowFrame);
	}

	void drawListItems(Graphics g, int color, boolean flush, int x, int baseline, int visibleRows, int enabledCount,
			int arrowFrame) {
		// With flush false, only the selected label is drawn, centred between two arrows. With
		// flush true, a column is drawn, scrolled to keep the cursor centred. For example, 9
		// labels, 6 rows and cursor 7 give offset min(3, 4) = 3, showing labels 3..8. Labels at or
		// beyond enabledCount are drawn grey.
		int labelWidth = smallFont.stringWidth(menuLabels[cursor]);
		g.setFont(smallFont);
		if (!flush) {
			if (cursor < enabledCount) {
				g.setColor(color);
			} else {
				g.setColor(0xA0A0A0);
			}
			g.drawString(menuLabels[cursor], x, baseline, Graphics.HCENTER | Graphics.BOTTOM);
			int arrowY = baseline - (lineHeight / 2 + 2);
			arrowSprite.setCurrentIndex(arrowFrame);
			arrowSprite.paint(this, g, x - labelWidth / 2 - 8, arrowY);
			arrowSprite.setCurrentIndex(arrowFrame + 1);
			arrowSprite.paint(this, g, x + labelWidth / 2 + 3, arrowY);
		} else {
			int offset = Math.max(0, Math.min(menuLabels.length - visibleRows, cursor - visibleRows / 2));
			for (int y = 0; y < Math.min(visibleRows, menuLabels.length); y++, baseline += lineHeight) {
				if (y + offset < enabledCount) {
					g.setColor(0);
				} else {
					g.setColor(0xA0A0A0);
				}
				g.drawString(menuLabels[y + offset], x + arrowSprite.getFrameWidth() + 2, baseline, Graphics.LEFT | Graphics.BOTTOM);
				if (y + offset == cursor) {
					arrowSprite.setCurrentIndex(1);
					arrowSprite.paint(this, g, x, baseline - lineHeight / 2 - 3);
				}
			}
		}
	}

	/**
	 * Grey bar across the bottom, with the left label aligned to textMargin and the right label
	 * aligned to the right edge.
	 */
	void drawFooter(Graphics g, int softLeft, int softRight) {
		int y = getHeight() - 1;
		g.setColor(0x999999);
		g.fillRect(0, y - footerHeight, getWidth(), footerHeight + 1);
		g.setColor(-1);
		if (softLeft != -1) {
			g.drawString(midlet.getText(softLeft), textMargin, y, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (softRight != -1) {
			String s = midlet.getText(softRight);
			int w = smallFont.stringWidth(s);
			g.drawString(s, getWidth() - textMargin + 1, y, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * The race draws directly on top of the previous frame. Other scenes clear to white, draw the
	 * header and then either the footer or the load bar, and clip the body between the header row
	 * and the footer.
	 */
	public void paintScene(Graphics g) {
		try {
			int w = getWidth();
			int h = getHeight();
			int state = getSceneState();
			if (state == 2) {
				try {
					drawRace(g);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(-1);
			g.fillRect(0, 0, w, h);
			if (headerText != null) {
				g.setColor(0x999999);
				g.setFont(titleFont);
				g.drawString(headerText, textMargin, 1, Graphics.LEFT | Graphics.TOP);
			}
			g.setFont(smallFont);
			if (state != 7 && state != 1) {
				if (loadProgress == 0) {
					// The left footer label is hidden when the selected row is scrolled out of
					// view, except on panel scenes.
					drawFooter(g, state != 25 && state != 20 && !isItemVisible(0) ? -1 : textOrigin[0], textOrigin[1]);
				} else {
					g.setColor(0x999999);
					g.fillRect(0, h - lineHeight - 3, getWidth(), lineHeight + 4);
					g.setColor(0x3399);
					g.fillRect(2, h - lineHeight - 1, (getWidth() - 4) * loadProgress / 100, lineHeight - 1);
				}
				g.setClip(0, lineHeight, getWidth(), getHeight() - lineHeight - footerHeight - 1);
			}
			if (state != 25 && state != 16 && state != 18) {
				if (state == 19) {
					g.drawImage(panelImages[0], w / 2 + panelOffsetX, lineHeight + 2 + panelOffsetY - scrollY, Graphics.TOP | Graphics.HCENTER);
					g.drawImage(panelImages[1], w / 2, lineHeight + 2 - scrollY, Graphics.TOP | Graphics.HCENTER);
				} else if ((state == 7 || state == 1) && loadingImage != null) {
					g.drawImage(loadingImage, (w - loadingImage.getWidth()) / 2, (h - loadingImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawImage(carSprites[0], w / 2, lineHeight + 2 + topPad - scrollY, Graphics.TOP | Graphics.HCENTER);
				// Index 1 is the single tinted frame, or, with several colours, the frame tinted
				// for the selected car.
				g.drawImage(carSprites[singleCarImage ? 1 : 1 + save.selectedCar], w / 2 + carOffsetX, lineHeight + 2 + carOffsetY + topPad - scrollY,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (state == 25) {
				int yOffset = lineHeight * 2 + carSprites[0].getHeight() + lineGap;
				drawTextArea(g, textMargin, yOffset, -1);
			} else if (state == 18) {
				int cellSize = 14;
				// Swatches are 10-pixel squares on a 14-pixel pitch, centred, with a frame around
				// the cursor's swatch.
				int startX = (w - carColors.length * cellSize) / 2;
				int startY = listY - scrollY;
				for (int i = 0; i < carColors.length; i++) {
					g.setColor(carColors[i]);
					g.fillRect(startX + i * cellSize, startY, cellSize - 4, cellSize - 4);
					g.setColor(0);
					if (i == cursor) {
						g.drawRect(startX + i * cellSize - 2, startY - 2, cellSize - 1, cellSize - 1);
					}
				}
				drawList(g, 0, false, w / 2, listY + cellSize - 2 + lineHeight - scrollY, carColors.length, 0);
			} else if (state == 19) {
				int yOffset = listY;
				drawList(g, 0, false, w / 2, yOffset - scrollY, save.unlockedDifficulties, 0);
				drawTextArea(g, textMargin, yOffset + 2, -1);
			}
			if (state == 20 || state == 34) {
				drawTextArea(g, textMargin, lineHeight * 2 + gapB, -1);
			}
			if (state == 1) {
				drawList(g, -1, mainMenuList, w / 2, h - 1, 100, 5);
			} else if (state == 16) {
				g.setColor(0);
				int listY2 = listY - lineHeight * 2 - scrollY;
				g.drawString(midlet.getText(20 + save.difficulty), getWidth() / 2, listY2, Graphics.TOP | Graphics.HCENTER);
				drawList(g, 0, true, textMargin, listY2 + lineHeight * 2, 100, 0);
			}
			if (state == 6) {
				drawList(g, 0, true, 1, lineHeight * 3, 100, 0);
				g.setColor(0x3399);
				if (soundOptionIndex != -1) {
					g.drawString(midlet.getText(midlet.soundEnabled ? 30 : 31), w - 10, (3 + soundOptionIndex) * lineHeight, Graphics.RIGHT | Graphics.BOTTOM);
				}
				if (vibrateOptionIndex != -1) {
					g.drawString(midlet.getText(midlet.vibrationEnabled ? 30 : 31), w - 10, (3 + vibrateOptionIndex) * lineHeight,
							Graphics.RIGHT | Graphics.BOTTOM);
				}
			} else if (state == 29) {
				int yOffset = lineHeight * 2 + gapB;
				drawList(g, 0, true, 1, yOffset + lineHeight, save.unlockedTracks, 0);
				int won = gameMode == 0 ? save.raceWins : save.timeTrialWins;
				arrowSprite.setCurrentIndex(4);
				// A tick is drawn on each of the nine track rows whose bit is set in the mode's
				// win mask.
				for (int x = 0; x < 9; x++, yOffset += lineHeight) {
					if ((won & (1 << x)) != 0) {
						arrowSprite.paint(this, g, w - 7, yOffset + 2);
					}
				}
			} else if (state == 30) {
				drawTextArea(g, textMargin, lineHeight * 2 + gapB, -1);
			} else if (state == 35) {
				int yOffset = lineHeight * 2 + gapB - scrollY;
				g.setColor(0);
				g.drawString(midlet.getText(33 + levelIndex), textMargin, yOffset, Graphics.LEFT | Graphics.TOP);
				yOffset += lineHeight * 2;
				for (int i = 0; i < save.scoreCounts[levelIndex]; i++) {
					g.setColor(0);
					g.drawString((i + 1) + ". " + save.scoreNames[levelIndex][i], textMargin, yOffset, Graphics.LEFT | Graphics.TOP);
					g.setColor(0x3399);
					g.drawString("" + save.scoreValues[levelIndex][i], w - textMargin, yOffset, Graphics.RIGHT | Graphics.TOP);
					yOffset += lineHeight;
				}
			} else if (state == 8) {
				drawList(g, 0, true, 1, lineHeight * 3 + gapB, 100, 0);
			}
			if (contentHeight > viewHeight) {
				int lx = getWidth() - arrowSprite.getFrameWidth() - 1;
				arrowSprite.setCurrentIndex(3);
				arrowSprite.paint(g, lx, lineHeight);
				arrowSprite.setCurrentIndex(2);
				arrowSprite.paint(g, lx, getHeight() - 1 - footerHeight - arrowSprite.getFrameHeight());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Send needs a name of at least 3 characters and a non-empty contact; save needs only the
	 * name. Either one stores the score and saves progress, then shows the upload (34) or the
	 * local table (35). Otherwise message scene 36 is shown.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			enterScene(1);
		} else if (command == sendCommand || command == saveCommand) {
			if (nameField.getString().length() >= 3 && (command != sendCommand || contactField.getString().length() != 0)) {
				save.playerName = nameField.getString();
				save.playerPhone = contactField.getString();
				save.addScore(levelIndex, score, elapsedMs);
				try {
					save.saveProgress();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (command == sendCommand) {
					enterScene(34);
				} else {
					enterScene(35);
				}
			} else {
				enterScene(36);
			}
		}
	}

	public void showSaveMessage(boolean sent) {
		// Acts only while scene 34 is still current, so a result that arrives after the player has
		// left is dropped.
		if (getSceneState() == 34) {
			if (sent) {
				showMessage(midlet.getText(45), 170, 35);
			} else {
				showMessage(midlet.getText(45), 180, 35);
			}
		}
	}

	public void initSegments() throws IOException {
		if (segmentPos == null) {
			this.segmentPos = new int[segments];
			this.segmentStep = new int[segments];
			this.segmentY = new int[segments];
			for (int i = 0; i < segments; i++) {
				// Row r takes distance 65536 * segments / (segmentStart + segments - 1 - r), and
				// segmentStep is its reciprocal. For example, segments 4 and segmentStart 1 give
				// positions 65536, 87381, 131072, 262144 and steps 65536, 49152, 32768, 16384.
				segmentPos[segments - i - 1] = 65536 * segments / (i + segmentStart);
				segmentStep[segments - i - 1] = (i + segmentStart) * 65536 / segments;
				segmentY[i] = topScale - (topScale - bottomScale) * i / segments;
			}
			// Covers every distance up to the farthest row. In the example above it has 1025
			// entries: distances up to 256 map to row 0, and up to 341 to row 1.
			this.lookupTable = new byte[(segmentPos[segments - 1] >> 8) + 1];
			for (int i = 0, lookupIdx = 0; i < segments; i++) {
				for (int j = segmentPos[i] >> 8; lookupIdx <= j; lookupIdx++) {
					lookupTable[lookupIdx] = (byte) i;
				}
			}
		}
	}

	short[] loadShorts(int resId) throws IOException {
		byte[] data = GameMidlet.loadResource(resId);
		int offset = 0;
		// Reads big-endian pairs; an odd trailing byte is ignored.
		short[] out = new short[data.length >> 1];
		for (int i = 0; i < out.length; i++) {
			out[i] = (short) (((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF));
			offset += 2;
		}
		return out;
	}

	void setProgress(int percent) {
		this.loadProgress = percent;
		// The synchronous refresh shows the bar while loading continues on the same thread.
		refresh();
	}

	public void loadTrack(int resId) throws IOException {
		int p = 0;
		// trackData[0] names the theme resource. The theme is read strictly in order: tile image,
		// tile and map sizes, map tiles, sky and ground colours, sprite groups, road palettes,
		// then sprite sets.
		short[] trackData = loadShorts(resId);
		this.themeId = trackData[0];
		short[] res = loadShorts(themeId);
		setProgress(10);
		Image tilesImage = loadImage(res[p++]);
		short tileWidth = res[p++];
		short tileHeight = res[p++];
		short mapWidth = res[p++];
		short mapHeight = res[p++];
		this.track = new TileLayer(mapWidth, mapHeight, tilesImage, tileWidth, tileHeight);
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				track.setTile(x, y, res[p++]);
			}
		}
		setProgress(20);
		skyColor = res[p++] << 16 | res[p++] << 8 | res[p++];
		// A white ground makes groundColor -1, which skips the fog palettes and makes drawRace use
		// palette directly.
		groundColor = 0xFF000000 | res[p++] << 16 | res[p++] << 8 | res[p++];
		short spriteGroups = res[p++];
		trackSprites = new Image[spriteGroups][];
		spriteFrames = new int[spriteGroups];
		for (int i = 0; i < spriteGroups; i++) {
			short resource = res[p++];
			try {
				Image image = loadImage(resource);
				// Image groups read a frame count and skip two shorts. If the first image fails to
				// load, the group is instead a Sprite resource scaled into a count of frames
				// between the two scales stored in those shorts.
				short frames = res[p++];
				trackSprites[i] = new Image[frames];
				trackSprites[i][0] = image;
				for (int j = 1; j < frames; j++) {
					trackSprites[i][j] = loadImage(resource + j);
				}
				p += 2;
			} catch (Exception e) {
				Sprite sprite = Sprite.load(this, resource);
				trackSprites[i] = buildFrames(sprite, res[p++], res[p++], res[p++]);
			}
			// Frames per row in 8.8 format: 4 frames over 16 rows gives 64, so row 10 uses frame
			// 640 >> 8 = 2.
			spriteFrames[i] = (trackSprites[i].length << 8) / segments;
			setProgress(20 + i * 30 / spriteGroups);
		}
		short colors = res[p++];
		this.palette = new int[2][colors];
		for (int i = 0; i < colors; i++) {
			palette[0][i] = res[p++] << 16 | res[p++] << 8 | res[p++];
			palette[1][i] = res[p++] << 16 | res[p++] << 8 | res[p++];
		}
		if (groundColor != -1) {
			// Blend road colors towards the fog color with distance
			this.tintedPalette = new int[2][segments][colors];
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < segments; j++) {
					for (int c = 0; c < colors; c++) {
						// The fog share rises with the row. With 16 segments, row 0 gets 262144 /
						// 20, about 20% ground colour, and row 15 gets 262144 / 5, about 80%.
						int fog = 262144 / (segments + 4 - j);
						int fogInv = 65536 - fog;
						int r = (groundColor & 0xFF0000) >> 16;
						int r2 = (palette[i][c] & 0xFF0000) >> 16;
						int g = (groundColor & 0xFF00) >> 8;
						int g2 = (palette[i][c] & 0xFF00) >> 8;
						int b = groundColor & 0xFF;
						int b2 = palette[i][c] & 0xFF;
						tintedPalette[i][j][c] = ((r * fog + r2 * fogInv >> 16 & 0xFF) << 16)
								+ ((g * fog + g2 * fogInv >> 16 & 0xFF) << 8) + (b * fog + b2 * fogInv >> 16 & 0xFF);
					}
				}
			}
		}
		short spriteSets = res[p++];
		this.spriteRefs = new int[spriteSets][][];
		this.spriteLayers = new int[spriteSets][][];
		for (int i = 0; i < spriteSets; i++) {
			short layers = res[p++];
			// Each layer has two refs. Each entry has six ints, used by drawRace as sprite group,
			// distance offset, spacing shift, x and y in 1/256 of road width, and draw anchor.
			spriteRefs[i] = new int[layers][2];
			for (int l = 0; l < layers; l++) {
				for (int j = 0; j < 2; j++) {
					spriteRefs[i][l][j] = res[p++];
				}
			}
			short spriteEntries = res[p++];
			spriteLayers[i] = new int[spriteEntries][6];
			for (int e = 0; e < spriteEntries; e++) {
				for (int j = 0; j < 6; j++) {
					spriteLayers[i][e][j] = res[p++];
				}
			}
		}
		setProgress(50);
		try {
			byte[] png = GameMidlet.loadResource(21);
			int[] sourcePalette = decodePalette(png);
			int[] transformedPalette = new int[sourcePalette.length];
			System.arraycopy(sourcePalette, 0, transformedPalette, 0, sourcePalette.length);
			// Palette entries 1..54 are tinted toward the opponent's colour; the rest keep the
			// source colours.
			tintPixels(sourcePalette, transformedPalette, opponentCar, 1, 54, 256, false);
			loadImage(21);
			this.opponentImages = new Image[7];
			for (int i = 0; i < opponentImages.length; i++) {
				if (i > 0) {
					png = GameMidlet.loadResource(21 + i);
				}
				opponentImages[i] = buildPng(png, transformedPalette, 0, transformedPalette.length, true, 255);
				setProgress(50 + i * 40 / opponentImages.length);
			}
		} catch (Exception e1) {
			// Fallback when the PNG resources fail: a single Sprite is scaled into four images,
			// from scale 224 down in steps of 50.
			Sprite srcSprite = Sprite.load(this, 9);
			srcSprite.palette[0] &= 0xFFF;
			this.opponentImages = new Image[4];
			if (gameMode == 1) {
				srcSprite.applyTint(128);
			}
			for (int pass = 0; pass < 4; pass++) {
				try {
					srcSprite.setScale(224 - pass * 50);
					opponentImages[pass] = srcSprite.createImage();
					setProgress(50 + pass * 40 / opponentImages.length);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			srcSprite = null;
		}
		// Images per distance unit in 16.16. drawRace multiplies a row's distance by this value so
		// the image list spans the whole view depth.
		this.opponentScale = (opponentImages.length << 16) / (segmentPos[segments - 1] >> 8);
		this.warningImage = loadImage(4);
		if (hasSteeringWheel) {
			Image steeringWheelImage = loadImage(130);
			// The steering wheel image holds three frames stacked vertically; frame 1 is the
			// starting pose.
			this.steeringWheel = new Sprite(steeringWheelImage, steeringWheelImage.getWidth(), steeringWheelImage.getHeight() / 3);
			steeringWheel.setCurrentIndex(1);
		}
		try {
			this.skyImage = loadImage(128);
		} catch (Exception e3) {
		}
		this.roadImage = loadImage(129);
		setProgress(90);
		int index = 1;
		// The track's target time is stored in seconds.
		this.bestTime = trackData[index++] * 1000;
		short segmentCount = trackData[index++];
		this.trackSegments = new short[segmentCount][6];
		trackLength = 0;
		for (int j = 0; j < segmentCount; j++) {
			for (int k = 0; k < 4; k++) {
				trackSegments[j][k] = trackData[index++];
			}
			// [4] holds the curve per unit of length in 8.8 before [2] is itself shifted by 8. For
			// example, curve 10 over length 100 gives [4] = 6553 and [2] = 2560.
			trackSegments[j][4] = (short) ((trackSegments[j][2] << 16) / trackSegments[j][1]);
			trackSegments[j][2] <<= 8;
			// Chosen so that over the whole segment, state[2] * [5] >> 16 grows to about 64.
			trackSegments[j][5] = (short) (0x400000 / trackSegments[j][1]);
			trackLength += trackSegments[j][1];
		}
	}

	public void releaseTrack() {
		track = null;
		trackSprites = null;
		spriteFrames = null;
		palette = null;
		tintedPalette = null;
		spriteRefs = null;
		spriteLayers = null;
		skyImage = null;
		roadImage = null;
		steeringWheel = null;
		opponentImages = null;
		trackSegments = null;
		recordData = null;
		ghostData = null;
	}

	/**
	 * Places car 0 at worldX -256; the others alternate between -256 and 256, each 512 further
	 * along the track. The opponents all share one colour drawn at random.
	 */
	public void createCars(int playerCount) {
		warningOn = false;
		countdownMs = 2999;
		finishDelay = 0;
		if (gameMode == 1) {
			opponentCar = save.selectedCar;
		} else {
			opponentCar = (save.selectedCar + 1 + GameMidlet.random(carColors.length - 1)) % carColors.length;
		}
		cars = new Vehicle[playerCount];
		position = playerCount;
		for (int i = 0; i < playerCount; i++) {
			cars[i] = new Vehicle(this, i, i == 0 ? save.difficulty : levelIndex / 3);
			cars[i].color = carColors[i == 0 ? save.selectedCar : opponentCar];
			cars[i].worldX = -256 + (i & 1) * 512;
			cars[i].worldY = i * 512;
			if (i > 0) {
				// Each opponent's top speed is scaled to 50% plus 2% per level plus up to 20% more
				// at random.
				cars[i].topSpeed = cars[i].topSpeed * (50 + levelIndex * 2 + GameMidlet.random(20)) / 100;
			}
		}
		if (cars.length > 1 && gameMode == 1) {
			// The ghost starts on the player's spot and interpolates from there.
			cars[1].worldX = cars[1].ghostFromX = cars[0].worldX;
			cars[1].worldY = cars[1].ghostFromY = cars[0].worldY;
		}
	}

	// Moves a track cursor forward and updates its curve offset and height
	final void advanceCar(int[] state, int distance) {
		// State layout: [0] total distance, [1] segment index, [2] distance into the segment, [3]
		// curve offset, [4] curve offset at segment start, [5] height, [6] height at segment
		// start.
		state[0] += distance;
		state[2] += distance;
		// Loops so that one call can cross several segments. After the last segment the index
		// wraps to 0.
		while (state[2] > trackSegments[state[1]][1]) {
			state[2] -= trackSegments[state[1]][1];
			state[4] += trackSegments[state[1]][2];
			state[6] += trackSegments[state[1]][3];
			state[1] = (state[1] + 1) % trackSegments.length;
		}
		// The curve grows linearly within a segment. The height follows the sine table over the
		// segment, scaled by the segment's height change.
		state[3] = state[4] + (state[2] * trackSegments[state[1]][4] >> 8);
		state[5] = state[6]
				+ (sineTable[Math.max(0, Math.min(255, state[2] * trackSegments[state[1]][5] >> 16))] * trackSegments[state[1]][3] >> 7);
	}

	Image[] buildFrames(Sprite source, int count, int startScale, int endScale) {
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			// Frame 0 gets endScale and later frames move toward startScale. For example, 4 frames
			// from 100 to 200 give 200, 175, 150, 125.
			source.setScale(startScale + (endScale - startScale) * (count - i) / count);
			images[i] = source.createImage();
		}
		return images;
	}

	public void updateRace(long elapsed) {
		// Order within a frame: finish delay, countdown sounds, race clock, car updates, ghost or
		// opponents, finish detection, recording, then position.
		int interval = (int) elapsed;
		int previousCountdown = countdownMs;
		countdownMs -= interval;
		// Once the finish delay runs out, the race ends before anything else moves.
		if (finishDelay > 0 && (finishDelay -= interval) <= 0) {
			finishRace();
			return;
		}
		// Starting from 2999, a tick sounds as the countdown crosses 2000 and 1000, and a
		// different sound plays when it reaches 0.
		if (countdownMs > 0 && previousCountdown / 1000 != countdownMs / 1000) {
			playSound(1, 193);
		} else if (previousCountdown > 0 && countdownMs <= 0) {
			playSound(1, 194);
		}
		if (countdownMs <= 0) {
			int prev = elapsedMs;
			if (finishDelay <= 0) {
				elapsedMs += interval;
			}
			// A time trial gives up 3 s after the target time passes.
			if (gameMode == 1 && elapsedMs > bestTime + 3000) {
				finishRace();
				return;
			}
			for (int i = 0; i < cars.length; i++) {
				for (int j = 0; j < cars.length; j++) {
					cars[i].collided[j] = false;
				}
			}
			boolean wasOffRoad = cars[0].offRoad;
			cars[0].update(interval, getHeldKeys());
			if (cars[0].offRoad && !wasOffRoad) {
				playSound(1, 196 + GameMidlet.random(2));
			}
			if (hasSteeringWheel) {
				// Maps steering to frame 0..2; a steering value of 0 selects frame 1.
				steeringWheel.setCurrentIndex((cars[0].steering + 128) / 86);
			}
			if (gameMode == 0) {
				for (int i = 1; i < cars.length; i++) {
					cars[i].update(interval, cars[i].getOpponentKeys());
				}
			} else if (ghostData != null && ghostIndex < ghostCount) {
				// Replay the recorded ghost, one sample per second
				if (elapsedMs / 1000 > prev / 1000) {
					cars[1].ghostFromX = ghostData[ghostIndex];
					cars[1].ghostFromY = ghostData[ghostIndex + 1];
					ghostIndex += 2;
				}
				if (ghostIndex < ghostCount) {
					int ratio = elapsedMs % 1000;
					cars[1].worldX = cars[1].ghostFromX + ratio * (ghostData[ghostIndex] - cars[1].ghostFromX) / 1000;
					cars[1].worldY = cars[1].ghostFromY + ratio * (ghostData[ghostIndex + 1] - cars[1].ghostFromY) / 1000;
				}
			}
			if (cars[0].offRoad) {
				// Alternates every 100 ms while off the road, vibrating on the even half.
				shakeY = elapsedMs / 100 & 1;
				if (shakeY == 0) {
					vibrate(200L);
				}
			} else {
				shakeY = 0;
			}
			// The skid warning needs a speed above 56 (14336 >> 8) and steering beyond a limit
			// that falls with speed. At speed 100 the limit is 10000 / 105 = 95.
			warningOn = Math.abs(cars[0].steering) > 10000 / ((cars[0].speed >> 8) + 5) & cars[0].speed > 14336;
			if (finishDelay == 0) {
				for (int i = 0; i < cars.length; i++) {
					if (cars[i].worldY >= trackLength && !cars[i].finished) {
						cars[i].finished = true;
						finishedCount++;
					}
				}
				if (cars[0].finished) {
					playSound(1, 195);
					finishDelay = 3000;
				} else if (finishedCount == cars.length) {
					finishDelay = 3000;
				}
			}
			// One x, y pair per second, until the 400 slots (200 seconds) are full.
			if (recordData != null && elapsedMs / 1000 > prev / 1000 && recordCount < 400) {
				recordData[recordCount++] = cars[0].worldX;
				recordData[recordCount++] = cars[0].worldY;
			}
			// While racing, the place is 1 plus every car that has finished or is ahead; once
			// finished, it is the finishing order.
			position = 1;
			if (cars[0].finished) {
				position = finishedCount;
			} else {
				for (int i = 1; i < cars.length; i++) {
					if (cars[i].finished || cars[i].worldY > cars[0].worldY) {
						position++;
					}
				}
			}
		}
	}

	/**
	 * First projects every road row from near to far into screen x, y, width and sprite set. It
	 * then paints the sky and scenery strip, fills rows from far to near with their sprites and
	 * opponents, and finally draws the cockpit, gauges and text.
	 */
	public void drawRace(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		int rot = -(cars[0].worldX / 2 + 512) * tiltScale >> 10;
		int lastY = 0;
		System.arraycopy(cars[0].trackState, 0, viewState, 0, cars[0].trackState.length);
		int depth = segmentPos[0];
		int half = w >> 1;
		int f = -cars[0].heading >> 8;
		int playerY = cars[0].trackState[0];
		// Project each road segment onto the screen
		for (int i = 0; i < segments; i++) {
			int advance = segmentStep[i];
			int lastDepth = depth;
			depth = segmentPos[i];
			// Row 0 uses the player's own track state; each later row advances the copy by the
			// distance gap to the previous row.
			advanceCar(viewState, depth - lastDepth >> 8);
			int playerX = viewState[3] - cars[0].trackState[3] >> 8;
			int ir = viewState[5] - cars[0].trackState[5];
			// Adds the heading skew, the camera's sideways offset scaled by the row's 1/distance,
			// and the curve offset relative to the player scaled by the row's distance.
			screenX[i] = half + (f * i >> 5) + (rot * advance + playerX * depth >> 16);
			screenY[i] = segmentY[i] - (ir * advance >> 16);
			// Road width in pixels shrinks with 1/distance.
			screenScale[i] = tiltScale * advance >> 16;
			screenSprite[i] = trackSegments[viewState[1]][0];
		}
		for (int i = 0; i < cars.length; i++) {
			// Cars outside the visible depth are hidden before any row is drawn.
			cars[i].hidden = cars[i].worldY < playerY || cars[i].worldY > playerY + (segmentPos[segments - 1] >> 8);
		}
		g.setClip(0, 0, w, h);
		// The sky fills down to where the scenery strip sits, just above the farthest row.
		int tH = screenY[segments - 1] - track.getPixelHeight();
		g.setColor(skyColor);
		g.fillRect(0, 0, w, tH);
		// Draw scenery strip
		int dx = -((cars[0].heading >> 9) - (cars[0].trackState[3] >> 6)) % track.getPixelWidth();
		track.paint(g, dx, tH);
		if (dx > 0) {
			track.paint(g, dx - track.getPixelWidth(), tH);
		} else if (dx < -track.getPixelWidth() + w) {
			track.paint(g, dx + track.getPixelWidth(), tH);
		}
		// Draw segments back to front
		for (int i = segments - 1; i >= 0; i--) {
			int xs = screenX[i];
			int ys = screenY[i];
			int sc = screenScale[i];
			int spriteMap = screenSprite[i];
			// Stripe colours alternate every 64 distance units, which makes the road appear to
			// move.
			int c = playerY + (segmentPos[i] >> 8) >> 6 & 1;
			int[] segpal;
			if (groundColor != -1) {
				segpal = tintedPalette[c][i];
			} else {
				segpal = palette[c];
			}
			// The farthest row only sets lastY; each nearer row fills from the previous row's y
			// down to its own. This also keeps segmentPos[i + 1] in range, because the farthest
			// row never gets here.
			if (lastY > 0) {
				int len = ys - lastY;
				// Themes 160 and 161 use their own banding of verge, edge, road and centre line;
				// other themes use the default bands.
				if (themeId == 160) {
					int road = sc >> 4;
					g.setColor(segpal[0]);
					g.fillRect(0, lastY, xs - road, len);
					g.setColor(segpal[1]);
					g.fillRect(xs - road, lastY, road, len);
					int border = road >> 1;
					g.setColor(segpal[2]);
					g.fillRect(xs, lastY, border, len);
					g.fillRect(xs + sc - border, lastY, border, len);
					g.setColor(segpal[3]);
					g.fillRect(xs + border, lastY, sc - border - border, len);
					g.setColor(segpal[1]);
					g.fillRect(xs + sc, lastY, w - xs - sc, len);
					g.setColor(segpal[4]);
					g.fillRect(xs + (sc - border >> 1), lastY, border, len);
				} else if (themeId == 161) {
					int road = sc >> 1;
					g.setColor(segpal[0]);
					g.fillRect(0, lastY, xs - road, len);
					g.setColor(segpal[1]);
					g.fillRect(xs - road, lastY, road, len);
					g.fillRect(xs + sc, lastY, road, len);
					g.setColor(segpal[2]);
					g.fillRect(xs + sc + road, lastY, w - xs - sc - road, len);
					g.setColor(segpal[3]);
					g.fillRect(xs, lastY, sc, len);
					int border = road >> 4;
					g.fillRect(xs + sc - border, lastY, border, len);
					g.setColor(segpal[4]);
					g.fillRect(xs + (sc - border >> 1), lastY, border, len);
				} else {
					int road = sc >> 4;
					g.setColor(segpal[0]);
					g.fillRect(0, lastY, xs, len);
					g.fillRect(xs + sc, lastY, w - xs - sc, len);
					g.setColor(segpal[2]);
					g.fillRect(xs, lastY, sc, len);
					g.setColor(segpal[1]);
					g.fillRect(xs, lastY, road, len);
					g.fillRect(xs + sc - road, lastY, road, len);
					int border = road >> 1;
					g.setColor(segpal[3]);
					g.fillRect(xs + (sc - border >> 1), lastY, border, len);
				}
				int y1 = playerY + (segmentPos[i] >> 8);
				int y2 = playerY + (segmentPos[i + 1] >> 8);
				for (int sa = 0; sa < spriteLayers[spriteMap].length; sa++) {
					int[] sl = spriteLayers[spriteMap][sa];
					// Entry values sl[1] and sl[2] set a repeat spacing of 2^sl[2]. A sprite is
					// drawn in the row where distance plus sl[1] crosses a multiple of it; a shift
					// of 6 places one every 64 units.
					if (y1 + sl[1] >> sl[2] < y2 + sl[1] >> sl[2]) {
						int idx = spriteFrames[sl[0]] * i >> 8;
						g.drawImage(trackSprites[sl[0]][idx], xs + (sl[3] * sc >> 8), lastY - (sl[4] * sc >> 8), sl[5]);
					}
				}
				for (int o = 1; o < cars.length; o++) {
					if (!cars[o].hidden && y1 < cars[o].worldY) {
						// The index grows with row distance, from 1 up to the last image; index 0
						// is never chosen here.
						int imageIndex = Math.min(opponentImages.length - 1, ((segmentPos[i] >> 8) * opponentScale >> 16) + 1);
						// worldX from -750 to 750 maps across the row's road width, so 0 lands at
						// its middle.
						g.drawImage(opponentImages[imageIndex], xs + (cars[o].worldX + 750) * sc / 1500, lastY + 2, Graphics.BOTTOM | Graphics.HCENTER);
						// The car is drawn in the farthest row that starts before it, then marked
						// hidden so nearer rows skip it.
						cars[o].hidden = true;
					}
				}
			}
			// lastY only grows, so a row that projects above the one before it, behind a crest,
			// fills nothing.
			if (ys > lastY) {
				lastY = ys;
			}
		}
		// Cockpit and gauges
		g.setColor(-1);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		if (skyImage != null) {
			g.drawImage(skyImage, 0, -1 + shakeY, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(roadImage, 0, this.getHeight() + shakeY, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(0x800000);
		// The needle angle runs from 32 at standstill to 224 at top speed. The x part reads the
		// table at the angle, and the y part reads it a quarter turn (64) later.
		int speedAngle = (cars[0].speed >> 8) * 192 / cars[0].topSpeed + 32;
		g.drawLine(gaugeX, gaugeY + shakeY, gaugeX - (gaugeLen * sineTable[speedAngle & 255] >> 7),
				gaugeY + shakeY + (gaugeSinAmp * sineTable[speedAngle + 64 & 255] >> 7));
		// The rev needle uses the same angle range, with 10000 rpm at full scale.
		int rpmAngle = cars[0].rpm * 192 / 10000 + 32;
		g.drawLine(gauge2X, gauge2Y + shakeY, gauge2X - (gauge2Len * sineTable[rpmAngle & 255] >> 7),
				gauge2Y + shakeY + (gauge2Cos * sineTable[rpmAngle + 64 & 255] >> 7));
		if (hasSteeringWheel) {
			this.steeringWheel.paint(this, g, 0, this.getHeight() + shakeY + 10 - steeringWheel.getFrameHeight());
		}
		g.setFont(bigFont);
		if (countdownMs > 0) {
			// countdownMs 2999 shows "3", and the display changes at each whole second.
			drawShadowText(g, "" + (countdownMs / 1000 + 1), w / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER, -1);
		} else if (finishDelay > 0 && cars[0].finished && (finishDelay / 200 & 1) == 0) {
			// FINISH blinks at 200 ms intervals while the finish delay runs.
			drawShadowText(g, "FINISH", w / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER, -1);
		}
		int fly;
		if (singleCarImage) {
			g.setFont(smallFont);
			fly = smallFont.getHeight() + 1;
		} else {
			fly = bigFont.getHeight() + 1;
		}
		drawShadowText(g, formatTime(elapsedMs), 1, 1, Graphics.TOP | Graphics.LEFT, -1);
		if (gameMode == 1) {
			// The target time stays steady until within 10 s of it, then blinks.
			if (elapsedMs < bestTime - 10000 || (elapsedMs / 200 & 1) == 0) {
				drawShadowText(g, formatTime(bestTime), 1, 2 + fly, Graphics.TOP | Graphics.LEFT, -1);
			}
		} else {
			drawShadowText(g, "" + position, 1, 2 + fly, Graphics.TOP | Graphics.LEFT, -1);
		}
		drawShadowText(g, (cars[0].speed >> 8) + " km/h", w - 2, 1, Graphics.TOP | Graphics.RIGHT, -1);
		if (gameMode == 2) {
			g.setFont(smallFont);
			drawShadowText(g, formatTime(bestTime), 1, 3 + fly, Graphics.TOP | Graphics.LEFT, -1);
		}
		drawProgressBar(g, 5, getHeight() / 5 + 8, 8, getHeight() * 3 / 5);
		if (warningOn && (elapsedMs / 300 & 1) == 0) {
			g.drawImage(warningImage, w - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	void drawShadowText(Graphics g, String str, int x, int y, int anchor, int color) {
		g.setColor(0);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	void drawProgressBar(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y + h, x + w, y + h);
		int centerX = x + w / 2;
		g.drawLine(centerX, y, centerX, y + h);
		// Dots rise from the start at the bottom to the finish at the top. Car 0 is drawn last so
		// it stays on top.
		for (int i = cars.length - 1; i >= 0; i--) {
			int py = y + h - Math.min(trackLength, cars[i].worldY) * h / trackLength;
			g.setColor(0);
			g.fillArc(centerX - 2, py - 2, 5, 5, 0, 360);
			g.setColor(cars[i].color);
			g.fillArc(centerX - 1, py - 1, 3, 3, 0, 360);
		}
	}

	// PNG utilities

	public static int findChunk(byte[] b, int offset) {
		// Compares the 4 bytes at offset with each known chunk type and returns its index, or 99
		// when none match.
		for (int i = 0; i < PNG_CHUNK_TYPES.length; i++) {
			int n = 0;
			for (; n < 4; n++) {
				if (b[offset + n] != PNG_CHUNK_TYPES[i][n]) {
					break;
				}
			}
			if (n == 4) {
				return i;
			}
		}
		return 99;
	}

	public static int readInt32(byte[] pb, int offset) {
		// Big-endian, as PNG stores chunk lengths and CRCs.
		return ((pb[offset + 0] << 24) & 0xFF000000) | ((pb[offset + 1] << 16) & 0xFF0000) | ((pb[offset + 2] << 8) & 0xFF00)
				| (pb[offset + 3] << 0 & 0xFF);
	}

	/**
	 * Walks the chunks after the 8-byte signature, each taking 12 + length bytes (length, type,
	 * data, CRC). It returns the first palette found, or null when the end chunk comes first.
	 */
	public static int[] decodePalette(byte[] uncompressedStream) throws IOException {
		int pos = 8, type = -1;
		int csize;
		while (type != 3) {
			csize = readInt32(uncompressedStream, pos);
			type = findChunk(uncompressedStream, pos + 4);
			if (type == 1) {
				return readPalette(uncompressedStream, pos + 8, csize);
			}
			pos += 12 + csize;
			if (type == -1) {
				break;
			}
		}
		return null;
	}

	// Rewrites the PLTE chunk (and optionally adds a tRNS chunk) of a PNG
	public static Image buildPng(byte[] uncompressedStream, int[] newPal, int palOffset, int palLength, boolean copy, int alpha)
			throws IOException {
		// Replaces the palette of a PNG with newPal and fixes its CRC. With copy false, the input
		// array is changed in place and decoded whole. With copy true, chunks are copied into a
		// new array with a transparency chunk inserted after the palette. The 268 spare bytes
		// cover up to 256 alpha entries plus 12 bytes of length, type and CRC.
		if (CRC_TABLE == null) {
			initCrcTable();
		}
		int pos = 8, type = -1;
		int csize;
		int numColors = 0;
		byte[] newPng;
		int inpos;
		if (copy) {
			newPng = new byte[uncompressedStream.length + 268];
			System.arraycopy(uncompressedStream, 0, newPng, 0, 8);
			inpos = 8;
		} else {
			newPng = uncompressedStream;
			inpos = uncompressedStream.length;
		}
		while (type != 3) {
			csize = readInt32(uncompressedStream, pos);
			type = findChunk(uncompressedStream, pos + 4);
			if (type == 1) {
				numColors = csize / 3;
				writePalette(uncompressedStream, pos + 8, csize, newPal, palOffset, palLength);
				// The CRC covers the type and data, as PNG requires, starting from -1.
				writeInt32(uncompressedStream, pos + 8 + csize, crc32(uncompressedStream, pos + 4, csize + 4, -1));
			}
			if (copy) {
				// Copy chunk
				System.arraycopy(uncompressedStream, pos, newPng, inpos, csize + 12);
				inpos += csize + 12;
				if (type == 1) {
					int crcs = inpos;
					int np;
					// With alpha 255, only two entries are written: index 0 fully transparent and
					// index 1 opaque. Palette entries past the chunk stay opaque under PNG rules.
					if (alpha == 255) {
						np = 2;
					} else {
						np = numColors;
					}
					writeInt32(newPng, inpos, np);
					inpos += 4;
					System.arraycopy(PNG_CHUNK_TYPES[4], 0, newPng, inpos, 4);
					inpos += 4;
					for (int i = 0; i < np; i++) {
						newPng[inpos++] = (byte) (i == 0 ? 0 : alpha);
					}
					writeInt32(newPng, inpos, crc32(newPng, crcs + 4, np + 4, -1));
					inpos += 4;
				}
			}
			pos += 12 + csize;
			if (type == -1) {
				break;
			}
		}
		// inpos marks the end of the written data. Without copy it is simply the original length.
		return Image.createImage(newPng, 0, inpos);
	}

	protected static int[] readPalette(byte[] src, int offset, int length) {
		// Returns null unless the chunk length is a whole number of 3-byte entries.
		if ((length % 3) != 0) {
			return null;
		}
		int[] pal = new int[length / 3];
		for (int i = 0; i < pal.length; i++) {
			pal[i] = ((src[offset + i * 3 + 0] << 16) & 0xFF0000) | ((src[offset + i * 3 + 1] << 8) & 0xFF00)
					| ((src[offset + i * 3 + 2] << 0) & 0xFF);
		}
		return pal;
	}

	protected static void writePalette(byte[] src, int offset, int length, int[] newPal, int palOffset, int palLength) {
		// Entries past palLength are written as black.
		for (int i = palOffset, j = offset; j < offset + length; j += 3) {
			if (i < palOffset + palLength) {
				src[j + 0] = (byte) (0xFF & newPal[i] >> 16);
				src[j + 1] = (byte) (0xFF & newPal[i] >> 8);
				src[j + 2] = (byte) (0xFF & newPal[i]);
			} else {
				src[j + 0] = (byte) 0;
				src[j + 1] = (byte) 0;
				src[j + 2] = (byte) 0;
			}
			i++;
		}
	}

	protected final static void writeInt32(byte[] pb, int offset, int value) {
		pb[offset + 0] = (byte) (value >> 24);
		pb[offset + 1] = (byte) (value >> 16);
		pb[offset + 2] = (byte) (value >> 8);
		pb[offset + 3] = (byte) value;
	}

	/**
	 * Builds the standard reflected CRC-32 table used by PNG, one entry per byte value.
	 */
	public static void initCrcTable() {
		int poly = -306674912;
		CRC_TABLE = new int[256];
		for (int n = 0; n <= 255; n++) {
			int c = n;
			for (int k = 8; k > 0; k--) {
				if ((c & 1) == 1) {
					c = c >>> 1 ^ 0xEDB88320;
				} else {
					c >>>= 1;
				}
			}
			CRC_TABLE[n] = c;
		}
	}

	public static int crc32(byte[] buffer, int offset, int length, int current) {
		// Callers pass -1 to start. The result comes back already inverted, so it cannot be fed
		// back as current to continue a run.
		int crc = current;
		int p = offset;
		int len = length;
		while (len-- != 0) {
			crc = CRC_TABLE[(crc ^ buffer[p++]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}

	public RaceCanvas(GameMidlet save) throws IOException {
		initUi(save);
	}

	/**
	 * Builds a query of score, track, locale, name and contact. It XORs the bytes, encodes them as
	 * base64 without padding and URL-encodes the result into the p parameter.
	 */
	public String buildUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append("s=").append(score).append("&t=").append(levelIndex)
				.append("&c=").append(System.getProperty("microedition.locale"))
				.append("&n=").append(urlEncode(save.playerName))
				.append("&m=").append(urlEncode(save.playerPhone));
		String a = sb.toString();
		a = base64Encode(xorWithKey(a.getBytes()), false);
		sb = new StringBuffer();
		sb.append("http://highscores.example/hsc/s?").append("p=").append(urlEncode(a));
		return sb.toString();
	}

	public boolean isOkResponse(String reply) {
		return "OK".equals(reply);
	}

	byte[] xorWithKey(byte[] buffer) {
		final int k = 0xC0FFEE;
		for (int i = 0; i < buffer.length; i++) {
			// The key fits in 24 bits, so the shift for i & 3 == 3 gives 0 and every fourth byte
			// is unchanged. The buffer is changed in place.
			buffer[i] ^= (k >> ((i & 3) << 3)) & 0xFF;
		}
		return buffer;
	}

	/**
	 * Keeps letters, digits and ".-*_", turns space into '+', and percent-encodes the writeUTF
	 * bytes of anything else. For example, 'é' becomes %C3%A9.
	 */
	String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0, l = s.length(); i < l; i++) {
			char c = s.charAt(i);
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-*_".indexOf(c) != -1) {
				sb.append(c);
			} else if (c == 0x20) {
				sb.append('+');
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					dos.writeUTF(String.valueOf(c));
				} catch (Exception e) {
				}
				byte[] a = baos.toByteArray();
				// Skip the two-byte length prefix of writeUTF
				for (int j = 2; j < a.length; j++) {
					sb.append('%');
					sb.append("0123456789ABCDEF".charAt((a[j] & 0xff) >> 4));
					sb.append("0123456789ABCDEF".charAt(a[j] & 0x0F));
				}
			}
		}
		return sb.toString();
	}

	public static String base64Encode(byte[] data, boolean padding) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xFF) << 16;
			// a counts the output characters for this group: 2 for one byte, 3 for two, 4 for
			// three. So 4 input bytes give 6 characters without padding, or 8 with it.
			int a = 2;
			if (i < data.length - 1) {
				b |= (data[i + 1] & 0xFF) << 8;
				a++;
			}
			if (i < data.length - 2) {
				b |= data[i + 2] & 0xFF;
				a++;
			}
			for (int j = 0, k = 18; j < 4; j++, k -= 6) {
				if (j < a) {
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((b >> k) & 0x3F));
				} else if (padding) {
					sb.append('=');
				}
			}
		}
		return sb.toString();
	}
}
