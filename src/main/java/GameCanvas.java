/*
 * Runs the game on its own thread: run loads startup images, sprites, fonts, tables and tilesets,
 * builds and cross-links GameScreen, BattleBoard and Sprites, then loops updating and repainting
 * on a fixed time budget until running goes false, after which it stops sound and destroys the
 * midlet. gameState picks what paint draws: -2 a plain fill, 3 the title logos, 0 the menu, 1 play
 * and 2 the minimap. Key events become keypad action codes 0 to 11 in pendingKey, with hold and
 * release flags. Hide and show events set static pause flags that the game thread consumes between
 * frames, and promptText blocks its caller on a TextBox until commandAction records OK or cancel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
	/**
	 * The frame loop in run continues while this is true. It is set only once setup has finished,
	 * and stopGame clears it so the loop ends after the current frame.
	 */
	private boolean running;

	boolean playerInvulnerable;

	boolean mapRevealed;

	/**
	 * Time at which the current frame began, reset after each frame's sleep. run also uses it to
	 * seed the board and to detect long stalls.
	 */
	private long frameStartTime;

	private long frameEndTime;

	/**
	 * Time spent on update and repaint in this frame, subtracted from the frame budget to get the
	 * sleep.
	 */
	private long frameDuration;

	/**
	 * Start of the second half-frame when twoUpdatesPerFrame splits a play frame in two.
	 */
	private long sleepStart;

	/**
	 * Soft key codes compared by keyToAction. The defaults -6 and -7 are replaced in run by the
	 * LSK1, LSK2, RSK1 and RSK2 properties.
	 */
	private static int softKeyLeft = 0;

	private static int softKeyLeftAlt = 0;

	private static int softKeyRight = 0;

	private static int softKeyRightAlt = 0;

	static short screenHeight;

	/**
	 * Number of 20-pixel rows that cover the screen height, rounded up. run sizes the per-row cell
	 * head tables from it.
	 */
	static byte rowCount;

	/**
	 * Allocated in run with rowCount + 2 rows of 10 entries.
	 */
	short[][] projectileCellHeads;

	static short viewHeight;

	/**
	 * The larger of screenHeight and viewHeight. run sets both to the same value, so at that point
	 * it equals the screen height.
	 */
	static int screenSize;

	/**
	 * Reset to 0 after every paint that reaches the end of the general branch.
	 */
	int clipX;

	int clipY;

	Image[] images = new Image[3];

	/**
	 * paint stores its Graphics in slots 0 and 1 before it hands drawing to the screen.
	 */
	Graphics[] graphicsContext = new Graphics[3];

	/**
	 * run reads this from the PRODY property and clamps it between detailLevelMin and
	 * detailLevelMax. For example, PRODY 3 with PRODMAX 1 gives 1.
	 */
	byte detailLevel;

	public byte detailLevelMax;

	public byte detailLevelMin;

	/**
	 * Created lazily by startSound and dropped by stopSound, stopGame and the end of run. It is
	 * volatile because hideNotify reaches stopSound on the UI thread while the game thread also
	 * starts and stops it.
	 */
	private volatile Settings soundPlayer = null;

	/**
	 * During play, splits each 100 ms frame into two 50 ms halves, with an extra projectile move
	 * and render in the second half.
	 */
	boolean twoUpdatesPerFrame;

	boolean shadeSelectionBox;

	boolean transitionAnimations;

	boolean animateListScroll;

	boolean showHelp;

	boolean fullHeightView;

	/**
	 * Read once in run: values below 2 allocate fogLayers, 2 allocates fogRows, and higher values
	 * allocate neither.
	 */
	byte fogMode;

	byte[] tileDamageDivisors = new byte[2];

	byte[] dataBuffer;

	short[] dataOffsets;

	short[] dataShorts;

	short[] dataShortOffsets;

	/**
	 * Both boards are fixed at 128 by 128 cells.
	 */
	byte[][] groundTiles = new byte[128][128];

	short[][] boardMap = new short[128][128];

	int[][][] fogLayers;

	// The fog mask of fog mode 2: one word of column bits per row.
	int[] fogRows;

	byte[][] selectionGroups = new byte[5][51];

	byte frameViewX;

	byte frameViewY;

	byte[] unitAttributes = new byte[7272];

	byte[][] effects = new byte[7][50];

	byte[][] effectCellHeads;

	byte nextSerialTag;

	short[][] sideCounters = new short[2][11];

	byte gameState;

	byte[][] unitTypeStats = new byte[5][19];

	byte[][] weaponTypeStats = new byte[3][25];

	/**
	 * loadFile fills this from index 0 and leaves the byte count in fileLength.
	 */
	byte[] fileBuffer = new byte[20000];

	/**
	 * Number of valid bytes in fileBuffer after the last loadFile. A resource longer than the
	 * buffer stops filling at 20000, because the index exception is caught by the inner handler.
	 */
	private int fileLength;

	byte playerSide;

	/**
	 * Set to playerSide ^ 1 in the constructor, so side 0 faces 1 and side 1 faces 0. It is not
	 * recomputed if playerSide later changes.
	 */
	int enemySide;

	int levelTicks;

	/**
	 * The latest action code from keyToAction, or -1 when none is pending.
	 */
	byte pendingKey;

	/**
	 * False while the key in pendingKey is held down. handleKeyReleased sets it back to true.
	 */
	boolean pendingKeyReleased;

	/**
	 * Zeroed on each mapped key press. handleKeyReleased clears direction-style keys only once
	 * this is above zero.
	 */
	int keyHoldTicks;

	/**
	 * handleKeyPressed sets this to 3 when keypad 1, 3, 5, 7 or 9 is pressed during play from
	 * state 0, and to 4 otherwise.
	 */
	byte doublePressState;

	Image[][] spriteImages;

	short[][] tilesetSprites;

	short[][] tilesetRanges;

	byte[][] spriteBytes;

	short[][] spriteShorts;

	private GameMidlet midlet;

	private InputStream resourceStream;

	private DataInputStream dataStream;

	/**
	 * Only element 0 is read, by loadSpriteImages, as the number of image slots.
	 */
	private byte[] imageCounts = new byte[]{44, 44, 44};

	BattleBoard board;

	private Sprites textPanel;

	GameScreen screen;

	/**
	 * Required orientation from the ORIENT property: 1 rejects a canvas wider than it is tall, 2
	 * rejects one taller than it is wide, and any other value accepts both.
	 */
	private static volatile int orientation = 0;

	/**
	 * When true, paint only blacks out the canvas. checkOrientation recomputes it on every size
	 * change.
	 */
	private static volatile boolean wrongOrientation = false;

	private static volatile Image logoImage = null;

	private Image splashImage;

	private int backgroundColor;

	/**
	 * True while run is between its splash screen and the start of the frame loop. During that
	 * time paint draws only splashImage.
	 */
	private boolean showingSplash;

	private static volatile int canvasWidth = 0;

	private static volatile int canvasHeight = 0;

	public long startTime = System.currentTimeMillis();

	/**
	 * gameState as it was at the end of the previous frame. It starts at -2, so the stall check
	 * cannot fire on the first play frame.
	 */
	private byte lastGameState;

	private static Command softCommandLeft = null;

	private static Command softCommandRight = null;

	private TextBox inputBox;

	private Command okCommand;

	private Command cancelCommand;

	/**
	 * 0 while the prompt waits, 1 after OK with non-empty text, and 2 after cancel. It is volatile
	 * because promptText polls it while commandAction sets it on the event thread.
	 */
	private volatile int inputResult;

	private String inputText;

	private final String[] soundTypes;

	/**
	 * While true, the menu paint covers the screen with the logo and sound-question images. It is
	 * cleared once the title logo animation ends.
	 */
	private boolean showSoundPrompt;

	public static String appTitle = null;

	/**
	 * Set by pauseGame and cleared by the game thread in checkPauseRequest once it has opened the
	 * pause menu.
	 */
	private static boolean pausePending = false;

	/**
	 * True from a hide event until the next show event. checkPauseRequest waits on it.
	 */
	private static boolean pauseRequested = false;

	/**
	 * One third of the canvas width, or one third of the WW3 property when that is positive. It is
	 * set in loadStartupImages.
	 */
	public static int stepSize = 0;

	/**
	 * startThread multiplies this by 125, so it becomes 250 after one call and grows again on any
	 * further call.
	 */
	public static int speedScale = 2;

	/**
	 * The constructor overwrites entries 0, 2 and 9, run adjusts them once, and verifyHash
	 * increments entry 10 on each call.
	 */
	public static final long[] timers = new long[]{95, 34, -55, 39, 66, 454,
			95, -54, 565, 454, 0, -546767};

	/**
	 * Cached by verifyHash on its first call as the first element of the table it was given.
	 */
	private static Object hashKey = null;

	public static Object checkCode = new byte[]{'1', '8', '7'};

	public static final byte[][] messages = new byte[][]{
			new byte[]{0, 0},

			new byte[]{0, -69, 'T', 'H', 'A', 'N', 'K', ' ', 'Y', 'O', 'U', ' ', 'F', 'O', 'R', ' ', 'P', 'U', 'R', 'C', 'H', 'A', 'S', 'I', 'N', 'G', ' ', 'T', 'H', 'I', 'S', ' ', 'G', 'A', 'M',
					'E', ',', ' ', 'Y', 'O', 'U', ' ', 'W', 'I', 'L', 'L', ' ', 'F', 'I', 'N', 'D', ' ', 'A', ' ', 'D', 'O', 'W', 'N', 'L', 'O', 'A', 'D', ' ', 'L', 'I', 'N', 'K', ' ', 'I', 'N',
					' ', 'T', 'H', 'E', ' ', 'S', 'M', 'S', ' ', 'W', 'E', '\'', 'R', 'E', ' ', 'S', 'E', 'N', 'D', 'I', 'N', 'G', ' ', 'Y', 'O', 'U', ' ', 'N', 'O', 'W', '.', ' ', 'P', 'L',
					'E', 'A', 'S', 'E', ',', ' ', 'U', 'N', 'I', 'N', 'S', 'T', 'A', 'L', 'L', ' ', 'T', 'H', 'I', 'S', ' ', 'V', 'E', 'R', 'S', 'I', 'O', 'N', ' ', 'O', 'F', ' ', 'T', 'H',
					'E', ' ', 'G', 'A', 'M', 'E', ' ', 'B', 'E', 'F', 'O', 'R', 'E', ' ', 'D', 'O', 'W', 'N', 'L', 'O', 'A', 'D', 'I', 'N', 'G', ' ', 'A', 'N', 'D', ' ', 'I', 'N', 'S', 'T',
					'A', 'L', 'L', 'I', 'N', 'G', ' ', 'A', ' ', 'N', 'E', 'W', ' ', 'O', 'N', 'E', '.'},

			new byte[]{0, 127, 'I', '\'', 'M', ' ', 'A', ' ', 'P', 'I', 'R', 'A', 'T', 'E', 'D', ' ', 'C', 'O', 'P', 'Y', ',', ' ', 'I', ' ', 'W', 'O', 'N', '\'', 'T', ' ', 'W', 'O', 'R', 'K',
					' ', 'A', 'N', 'Y', ' ', 'M', 'O', 'R', 'E', ',', ' ', 'P', 'L', 'E', 'A', 'S', 'E', ' ', 'U', 'N', 'I', 'N', 'S', 'T', 'A', 'L', 'L', ' ', 'T', 'H', 'I', 'S', ' ', 'V',
					'E', 'R', 'S', 'I', 'O', 'N', ' ', 'A', 'N', 'D', ' ', 'B', 'U', 'Y', ' ', 'A', ' ', 'L', 'E', 'G', 'A', 'L', ' ', 'V', 'E', 'R', 'S', 'I', 'O', 'N', ' ', 'O', 'F', ' ',
					'M', 'E', ' ', 'F', 'R', 'O', 'M', ' ', 'T', 'H', 'E', ' ', 'A', 'N', 'D', 'R', 'O', 'I', 'D', ' ', 'M', 'A', 'R', 'K', 'E', 'T', '.'},

			new byte[]{0, 2, 'O', 'K'}};

	/**
	 * gameState starts at -2, so paint only fills the background colour until run moves the state
	 * on.
	 */
	public GameCanvas(GameMidlet midlet) {
		System.currentTimeMillis();
		this.lastGameState = -2;
		this.inputBox = null;
		this.okCommand = null;
		this.cancelCommand = null;
		this.inputResult = 0;
		this.inputText = null;
		this.soundTypes = new String[]{"s0"};
		this.showSoundPrompt = true;

		this.setFullScreenMode(true);

		this.midlet = midlet;
		

		this.running = false;
		this.playerInvulnerable = false;
		this.mapRevealed = false;
		this.frameStartTime = 0L;
		this.frameEndTime = 0L;

		this.clipX = 0;
		this.clipY = 0;

		this.detailLevel = 2;
		this.twoUpdatesPerFrame = true;
		this.shadeSelectionBox = true;
		this.transitionAnimations = true;
		this.animateListScroll = true;
		this.showHelp = true;
		this.fullHeightView = true;
		this.fogMode = 0;

		this.frameViewX = 0;
		this.frameViewY = 0;

		this.nextSerialTag = 0;

		this.gameState = -2;

		this.fileLength = 0;
		this.playerSide = 0;
		this.enemySide = this.playerSide ^ 1;
		this.levelTicks = 0;

		this.pendingKey = -1;
		this.pendingKeyReleased = true;
		this.keyHoldTicks = 0;
		this.doublePressState = 0;

		timers[0] = 0;
		timers[2] = 11L;
		timers[9] = 10L;
	}

	/**
	 * The thread runs run at maximum priority.
	 */
	public final void startThread() {
		Thread thread;
		(thread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
		speedScale *= 125;

		thread.start();
	}

	/**
	 * Only signals the loop to stop. Shutdown and midlet destruction happen at the end of run.
	 */
	public final void stopGame(String reason) {
		this.running = false;

		if (this.soundPlayer != null) {
			this.soundPlayer.stop();
			this.soundPlayer = null;
		}
	}

	/**
	 * Sets gameState to -1, computes stepSize, and fades the background colour towards each logo's
	 * colour from the ProvColor property. It then clears the splash to black and stores a value in
	 * Fonts.fontTable[0].
	 */
	private void loadStartupImages() {
		Platform.verifyProperty(new String(GameScreen.titleBytes), "-99857");

		Fonts.fontTable[4] = -9064;

		stepSize = canvasWidth / 3;

		String key;

		if (Platform.getIntProperty(key = new String(new byte[]{'W', 'W',
				'3'}), 0) > 0) {
			stepSize = Platform.getIntProperty(key, 0) / 3;
		}

		int fromColor;

		int i;

		int red;

		int toRed;

		int toGreen;

		int toBlue;

		int green;

		int blue;

		String[] logos = new String[]{"/logo/gameLogo.png"};

		int[] colors = new int[]{Platform.getIntProperty("ProvColor", 0)};

		this.gameState = -1;
		fromColor = this.backgroundColor;

		// fromColor carries the last logo's colour forward, so each later logo fades from the
		// colour before it.
		for (i = 0; i < logos.length; i++) {
			Image image = null;
			this.splashImage = null;

			try {
				image = Image.createImage(logos[i]);
			} catch (IOException ex) {

			}

			if (image != null) {
				if (fromColor > -1) {
					// Fade the background in 15 steps from the current color to the logo's color.
					toRed = (colors[i] >> 16) & 255;
					toGreen = (colors[i] >> 8) & 255;

					toBlue = colors[i] & 255;
					red = (fromColor >> 16) & 255;
					green = (fromColor >> 8) & 255;
					blue = fromColor & 255;

					int dr = (toRed - red);
					int dg = (toGreen - green);
					int db = (toBlue - blue);

					dr /= 15;
					dg /= 15;
					db /= 15;

					for (int step = 0; step < 15; step++) {
						this.backgroundColor = red << 16 | green << 8 | blue;

						this.repaintFrame();
						red += dr;
						green += dg;
						blue += db;
					}
				} else {
					this.backgroundColor = colors[i];
					this.repaintFrame();
				}

				this.splashImage = image;
				this.backgroundColor = colors[i];
				this.repaintFrame();
				Platform.sleep(0L);
				fromColor = this.backgroundColor;
			}
		}

		this.splashImage = null;
		this.backgroundColor = 0;

		this.repaintFrame();

		Platform.tick();

		Fonts.fontTable[0] = GameScreen.verifyAndStore(this.midlet,
				Platform.propertyTable, new String(Fonts.fontBytes), stepSize);
	}

	/**
	 * Fills dataBuffer with byte blocks and dataShorts with short groups. dataOffsets[i] is where
	 * block i starts and dataOffsets[i + 1] where it ends. Any read error is swallowed, leaving
	 * the tables partly filled.
	 */
	private void loadDataTables() {
		Platform.tick();

		this.dataBuffer = new byte[5500];

		this.dataOffsets = new short[142];

		this.dataShorts = new short[1000];

		this.dataShortOffsets = new short[9];

		this.dataStream = null;

		try {
			this.dataStream = Platform
					.openDataStream(Platform.openResource("/a"));

			if (this.dataStream != null) {
				this.dataOffsets[0] = 0;

				// Each block is prefixed by a little-endian 16-bit length.
				for (int i = 0; i < 139; i++) {
					int length = (this.dataStream.read() & 255 | (this.dataStream
							.read() & 255) << 8);

					// Offsets accumulate. Lengths 10, 0 and 5 give offsets 0, 10, 10 and 15, so an
					// empty block starts where the next one does.
					this.dataOffsets[i + 1] = (short) (this.dataOffsets[i] + length);

					if (length > 0) {
						this.dataStream.readFully(this.dataBuffer,
								this.dataOffsets[i], length);
					}
				}

				this.dataBuffer[this.dataOffsets[82] + 1] = 0;

				for (int c = 0; c < 9; c++) {
					int count = (this.dataStream.read() & 255
							| (this.dataStream.read() & 255) << 8);

					// dataShortOffsets holds 9 starts, so the end of the last group is never
					// stored. Its start comes from group 7's count.
					if (c < 8) {
						this.dataShortOffsets[c + 1] = (short) (this.dataShortOffsets[c] + count);
					}

					for (int j = 0; j < count; j++) {
						// Values here are little-endian, low byte first, unlike the big-endian
						// readShort used by loadSpriteTables and loadTilesets. Mixing the two readers
						// would byte-swap every value.
						this.dataShorts[this.dataShortOffsets[c] + j] = (short) (this.dataStream
								.read() & 255 | (this.dataStream.read() & 255) << 8);
					}
				}

				this.dataStream.close();
			}

			this.dataStream = null;
			this.dataStream = Platform.openDataStream(Platform
					.openResource("/d"));

			if (this.dataStream != null) {
				int i;

				// Skips a 4-byte header of the /d resource.
				for (i = 0; i < 4; i++) {
					this.dataStream.read();
				}

				// Blocks 139 to 141 have fixed lengths of 33, 32 and 95 bytes. Each start after
				// 139 leaves a 10-byte gap, so dataOffsets[140] = dataOffsets[139] + 43.
				for (i = 139; i < 142; i++) {
					int length = 33;

					switch (i) {
					case 140:
						length = 32;
						break;
					case 141:
						length = 95;
					}

					if (i < 141) {
						this.dataOffsets[i + 1] = (short) (this.dataOffsets[i] + length + 10);
					}

					this.dataStream.readFully(this.dataBuffer,
							this.dataOffsets[i], length);
				}

				this.dataStream.close();
			}

			this.dataStream = null;
		} catch (Throwable _ex) {

		}

		// Reached with a stream still open only when an exception skipped the normal close.
		if (this.dataStream != null) {
			try {
				this.dataStream.close();
			} catch (Exception _ex) {

			}

			this.dataStream = null;
		}

		Platform.tick();
	}

	/**
	 * Reads the whole resource one byte at a time into fileBuffer. A missing resource leaves
	 * fileBuffer and fileLength untouched.
	 */
	final void loadFile(String path) {
		Platform.tick();
		this.resourceStream = null;

		try {
			this.resourceStream = Platform.openResource(path);

			if (this.resourceStream != null) {
				try {
					this.fileLength = 0;

					int value;

					while ((value = this.resourceStream.read()) != -1) {
						this.fileBuffer[this.fileLength] = (byte) value;
						this.fileLength++;
					}
				} catch (Exception _ex) {

				}

				this.resourceStream.close();
			}

			this.resourceStream = null;
		} catch (IOException _ex) {

		}

		if (this.resourceStream != null) {
			try {
				this.resourceStream.close();
			} catch (Exception _ex) {

			}

			this.resourceStream = null;
		}

		Platform.tick();
	}

	/**
	 * Setup order matters: a store init failure throws and ends the thread before anything loads.
	 * Images, fonts and tables are loaded before the three game objects that read them are
	 * created. Any exception inside the main try, during setup or any frame, falls through to the
	 * shutdown steps at the end.
	 */
	public final void run() {
		Thread.yield();

		try {
			Platform.initStore("/sn8p", true, "SO");
		} catch (IOException _ex) {
			throw new RuntimeException("stm init er!");
		}

		if (!Display.getDisplay(this.midlet).equals(Platform.propertyTable)) {
			Platform.verifyProperty(
					new String(GameScreen.errorBytes),
					"" + -GameScreen.nextRandomSeed());
		}

		this.sizeChanged(this.getWidth(), this.getHeight());
		this.loadStartupImages();
		Platform.tick();


		softKeyLeft = Platform.getIntProperty("LSK1", -6);
		softKeyLeftAlt = Platform.getIntProperty("LSK2", -6);
		softKeyRight = Platform.getIntProperty("RSK1", -7);
		softKeyRightAlt = Platform.getIntProperty("RSK2", -7);

		this.detailLevel = (byte) Platform.getIntProperty("PRODY", 0);
		this.detailLevelMax = (byte) Platform.getIntProperty("PRODMAX", 1);
		this.detailLevelMin = (byte) Platform.getIntProperty("PRODMIN", 0);

		if (this.detailLevel > this.detailLevelMax) {
			this.detailLevel = this.detailLevelMax;
		} else if (this.detailLevel < this.detailLevelMin) {
			this.detailLevel = this.detailLevelMin;
		}

		orientation = Platform.getIntProperty("ORIENT", 0);
		checkOrientation();


		// Rounds up: a height of 320 gives 319 / 20 + 1 = 16 rows, and 321 gives 17.
		rowCount = (byte) (((screenHeight = (short) this.getHeight()) - 1)
				/ 20 + 1);

		viewHeight = screenHeight;
		screenSize = screenHeight > viewHeight ? screenHeight : viewHeight;

		this.projectileCellHeads = new short[rowCount + 2][10];
		this.effectCellHeads = new byte[rowCount + 2][11];

		timers[0] = timers[0] + 1L;
		timers[2] = timers[2] - timers[9];
		timers[9] = timers[9] + timers[0];
		this.pendingKey = -1;

		try {
			this.showingSplash = true;


			Fonts.fontTable[1] = checkLicense(this.midlet,
					Platform.propertyTable, new String(Fonts.splashName),
					stepSize);

			try {
				this.splashImage = Image.createImage("/l2");
			} catch (IOException _ex) {

			}

			this.backgroundColor = 0;
			this.repaintFrame();

			if (!Platform.getBoolProperty("KPSPLSH", false)) {
				this.splashImage = null;
			}

			this.gameState = 0;
			Platform.tick();
			Platform.reset();

			Fonts.fontTable[2] = Sprites.loadSprites(this.midlet,
					Platform.propertyTable, new String(Fonts.spriteName),
					stepSize);
			Platform.tick();


			loadSpriteImages();
			Platform.tick();
			loadFonts();
			Platform.tick();

			if (BattleBoard.menuNames == null) {
				BattleBoard.menuNames = new String[]{
						new String(GameScreen.propertyKeyBytes),
						new String(GameScreen.sysPropertyBytes),
						new String(GameScreen.menuEntryBytes),
						new String(GameScreen.menuExtraBytes),
						new String(GameScreen.titleBytes),
						new String(GameScreen.errorBytes)};
			}

			this.loadSpriteTables();
			Platform.tick();
			this.loadTilesets();
			Platform.tick();

			// fogMode still holds its constructor value here unless something earlier in run
			// changed it.
			if (this.fogMode < 2) {
				this.fogLayers = new int[2][4][128];
			} else if (this.fogMode < 3) {
				this.fogRows = new int[128];
			}

			Platform.prepare();
			Platform.flush();
			this.loadDataTables();
			this.screen = new GameScreen(this);
			this.board = new BattleBoard(this);
			this.textPanel = new Sprites(this);
			Settings.enabled = false;
			this.startSound();


			// The three objects must be linked to each other before loadProfile runs, which is
			// why they are built in this order.
			this.screen.board = this.board;
			this.screen.textPanel = this.textPanel;
			this.board.screen = this.screen;

			this.screen.loadProfile();
			Platform.tick();
			this.running = true;
			this.splashImage = null;
			Platform.tick();
			this.showingSplash = false;
			this.pendingKey = -1;
			this.frameStartTime = System.currentTimeMillis();

			while (this.running) {
				// Board randomness is reseeded each frame from half the frame start time.
				this.board.seed = this.frameStartTime >> 1;

				// Runs first, so a hide event is handled before any update and can block this
				// thread until the canvas is shown again.
				this.checkPauseRequest();

				// Snapshot of the board view taken before updates, so the whole frame works from
				// one position.
				this.frameViewX = this.board.viewX;
				this.frameViewY = this.board.viewY;

				this.screen.update();

				if (this.gameState == 1) {
					this.board.update();
				}

				this.repaintFrame();
				this.frameEndTime = System.currentTimeMillis();
				this.frameDuration = this.frameEndTime - this.frameStartTime;

				// While playing, run two half-length updates per frame.
				if (this.twoUpdatesPerFrame && this.gameState == 1) {
					// A frame whose update and repaint took 30 ms sleeps 20 ms here. The second
					// half then measures its own work against its own 50 ms.
					Platform.sleep(50L - this.frameDuration);

					this.sleepStart = System.currentTimeMillis();

					this.board.moveProjectiles(false);
					this.board.rebuildCellLists();
					this.screen.render(true);
					this.repaintFrame();
					Platform.sleep(50L
							- (System.currentTimeMillis() - this.sleepStart));
				} else {
					// Outside play, or with one update per frame, the budget is 100 ms. A 30 ms
					// frame sleeps 70 ms.
					Platform.sleep(100L - this.frameDuration);
				}

				// A gap over 3 s, as after a suspended process, opens the pause menu. This only
				// happens when play was active on this frame and the previous one.
				if (this.gameState == 1 && this.lastGameState == 1
						&& System.currentTimeMillis() - this.frameStartTime > 3000L) {
					this.screen.openPauseMenu();
				}

				this.frameStartTime = System.currentTimeMillis();
				this.lastGameState = this.gameState;
			}
		} catch (Exception _ex) {

		}

		if (this.soundPlayer != null) {
			this.soundPlayer.stop();
			this.soundPlayer = null;
		}

		if (Platform.debugEnabled) {
			Platform.sleep(3000L);
		}

		// Shutdown runs whether the loop ended normally or by an exception.
		Platform.shutdown();
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

	/**
	 * Runs on the display thread, so it branches on state the game thread may be changing.
	 * Orientation is checked before the title, menu and play states, and an exit prompt overrides
	 * the splash and game views.
	 */
	protected final void paint(Graphics graphics) {
		int w;

		int h;

		Image image;

		if (this.gameState == -2) {
			try {
				// Doubling the reported size makes sure the fill covers the whole canvas.
				w = this.getWidth() << 1;
				h = this.getHeight() << 1;

				graphics.setClip(0, 0, w, h);
				graphics.setColor(this.backgroundColor);
				graphics.fillRect(0, 0, w, h);
			} catch (Throwable _ex) {

			}
		} else if (wrongOrientation) {
			try {
				w = canvasWidth;
				h = canvasHeight;

				graphics.setColor(0);
				graphics.setClip(0, 0, w, h);
				graphics.fillRect(0, 0, w, h);
			} catch (Throwable _ex) {

			}
		} else if (this.gameState == 3) {
			this.screen.paintTitleLogos(graphics);
			// Each paint advances the logo animation one frame. At frame 33 it returns to the menu
			// state, starts sound if enabled, and releases the logo images.
			GameScreen.advanceLogoFrame();

			if (GameScreen.logoFrame >= 33) {
				GameScreen.logoFrame = 33;
				this.gameState = 0;

				if (Settings.enabled) {
					this.enableSound();
				}

				this.showSoundPrompt = false;
				this.screen.releaseImages();
			}
		} else {
			if (this.screen != null && this.screen.exitRequested) {
				this.screen.paintExitPrompt(graphics);
				return;
			}

			if (this.showingSplash) {
				if (this.splashImage != null) {
					if (this.backgroundColor > -1) {
						graphics.setColor(this.backgroundColor);
						graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					}

					// Anchor 3 is HCENTER | VCENTER, which centres the splash on the canvas.
					graphics.drawImage(this.splashImage, canvasWidth >> 1, canvasHeight >> 1, 3);
				}
			} else if (this.screen != null) {
				this.graphicsContext[1] = graphics;
				this.graphicsContext[0] = graphics;

				this.screen.redrawMode = 4;

				switch (this.gameState) {
				case 0:
					this.screen.paintMenu();

					if (this.showSoundPrompt) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, canvasWidth, canvasHeight);

						try {
							// Both images are decoded again on every paint while the sound prompt
							// is shown. Anchor 36 is BOTTOM | LEFT, placing the question image at
							// the lower left.
							image = Image
									.createImage("/logo/gameLogo.png");
							graphics.drawImage(
									Image.createImage("/logo/soundAsk.png"),
									0, canvasHeight, 36);
							graphics.drawImage(image, canvasWidth >> 1, canvasHeight >> 1, 3);
						} catch (IOException _ex) {
							_ex.printStackTrace();
						}
					}
					break;

				case 1:
					try {
						// Exceptions while rendering play are swallowed so a bad frame does not
						// propagate into the display thread.
						this.screen.render(true);
					} catch (Exception ex) {

					}
					break;

				case 2:
					this.screen.renderMinimap();
					break;
				}
			}

			this.clipY = 0;
			this.clipX = 0;
		}
	}

	/**
	 * Keys that map to no action restore the previous pendingKey, so an unrelated key does not
	 * cancel one still being held.
	 */
	protected final void handleKeyPressed(int keyCode) {
		byte savedKey = this.pendingKey;
		this.pendingKey = this.keyToAction(keyCode);

		if (this.gameState == 1) {
			this.screen.handleCheatKeys();
		}

		// Keypad 1, 3, 5, 7 or 9 during play moves doublePressState from 0 to 3, and from any other
		// value to 4.
		if ((this.pendingKey == 5 || this.pendingKey == 1
				|| this.pendingKey == 3 || this.pendingKey == 7 || this.pendingKey == 9)
				&& this.gameState == 1) {
			if (this.doublePressState == 0) {
				this.doublePressState = 3;
			} else {
				this.doublePressState = 4;
			}
		}

		if (this.pendingKey != -1) {
			this.pendingKeyReleased = false;
			this.keyHoldTicks = 0;
		} else {
			this.pendingKey = savedKey;
		}
	}

	/**
	 * 0xeaa has bits 1, 3, 5, 7, 9, 10 and 11 set. Releasing 0, 2, 4, 6 or 8 after at least one
	 * hold tick clears pendingKey, while the other keys stay pending after release. A release
	 * before any tick keeps the key, so a quick tap is not lost.
	 */
	protected final void handleKeyReleased(int keyCode) {
		if (this.pendingKey == this.keyToAction(keyCode)) {
			this.pendingKeyReleased = true;

			if (this.keyHoldTicks > 0
					&& this.pendingKey != -1
					&& (0xeaa & 1 << this.pendingKey) == 0) {
				this.pendingKey = -1;
			}
		}
	}

	/**
	 * Soft keys are checked first, then digit characters, then the device's game actions mapped
	 * onto keypad positions (fire to 5, up to 2, down to 8, left to 4, right to 6). It returns -1
	 * for anything else.
	 */
	private byte keyToAction(int keyCode) {
		int action = -1;

		if (keyCode == softKeyLeft || keyCode == softKeyLeftAlt) {
			action = 10;
		} else if (keyCode == softKeyRight || keyCode == softKeyRightAlt) {
			action = 11;
		} else {
			switch (keyCode) {
			case '0':
				action = 0;
				break;

			case '1':
				action = 1;
				break;

			case '2':
				action = 2;
				break;

			case '3':
				action = 3;
				break;

			case '4':
				action = 4;
				break;

			case '5':
				action = 5;
				break;

			case '6':
				action = 6;
				break;

			case '7':
				action = 7;
				break;

			case '8':
				action = 8;
				break;

			case '9':
				action = 9;
				break;
			}

			// Map game actions (fire and directions) onto the keypad layout.
			if (action == -1) {
				try {
					int gameAction;

					if ((gameAction = this.getGameAction(keyCode)) == FIRE) {
						action = 5;
					} else if (gameAction == UP) {
						action = 2;
					} else if (gameAction == DOWN) {
						action = 8;
					} else if (gameAction == LEFT) {
						action = 4;
					} else if (gameAction == RIGHT) {
						action = 6;
					}
				} catch (Exception _ex) {
					action = -1;
				}
			}
		}

		return (byte) action;
	}

	/**
	 * For the prompt box, OK with blank or whitespace-only text changes nothing, so the box stays
	 * open and promptText keeps waiting.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == this.inputBox) {
			if (command == this.okCommand) {
				this.inputText = this.inputBox.getString().trim();

				if (this.inputText.length() > 0) {
					this.inputResult = 1;
					return;
				}
			} else if (command == this.cancelCommand) {
				this.inputText = null;
				this.inputResult = 2;
				return;
			}
		} else {
			if (command == null) {
				this.keyPressed(softKeyLeft);
				return;
			}

			if (command == null) {
				this.keyPressed(softKeyRight);
			}
		}
	}

	/**
	 * Loads one font per slot from /f0, /f1 and so on. The vertical offset depends on whether font
	 * 0 is taller than 18 pixels. With system fonts every font is shifted and four get fixed
	 * colours. Otherwise only the first two are shifted.
	 */
	private static void loadFonts() {
		int i;

		for (i = 0; i < Sprites.fonts.length; i++) {
			Sprites.fonts[i] = Fonts.loadFont("/f" + i, 0, 2);
		}

		if (Fonts.useSystemFont) {
			i = Sprites.fonts[0].height() > 18 ? 7 : 5;

			for (int i2 = 0; i2 < Sprites.fonts.length; i2++) {
				Sprites.fonts[i2].offsetY = -i;
			}

			Sprites.fonts[0].color = 12845055;
			Sprites.fonts[1].color = 16766251;
			Sprites.fonts[2].color = 51677;
			Sprites.fonts[3].color = 16766251;
		} else {
			i = Sprites.fonts[0].height() > 18 ? 1 : 3;
			Sprites.fonts[0].offsetY = -i;
			Sprites.fonts[1].offsetY = -i;
		}
	}

	/**
	 * Reads /i0 as entries of a big-endian 24-bit length and data, up to twice the slot count or
	 * until a 255 marker. Only even entries become images, stored in slot entry / 2. Entry 6 fills
	 * slot 3 and entry 7 is read and discarded.
	 */
	private void loadSpriteImages() {
		int count = this.imageCounts[0];
		this.spriteImages = new Image[1][count];
		byte[] buffer = new byte[33000];
		int i = 0;

		for (int i2 = 0; i2 < 1; i2++) {
			DataInputStream stream = null;

			try {
				stream = Platform.openDataStream(Platform
						.openResource("/i" + i2));

				int high;

				// Entries are a 24-bit length followed by the image data; 255 ends the list.
				for (int i4 = 0; i4 < count << 1; i4++) {
					if ((high = stream.readByte() & 255) == 255) {
						break;
					}

					int length;

					if ((length = high << 16 | ((stream.readByte() & 255) << 8)
							| (stream.readByte() & 255)) > 0) {
						stream.readFully(buffer, 0, length);
					}

					try {
						// Slots 17, 20, 32 to 35 and 39 are never decoded and stay null. So does
						// any slot whose entry had zero length or failed to decode.
						if (i / 2 != 32 && i / 2 != 33 && i / 2 != 34
								&& i / 2 != 35 && i / 2 != 39 && i / 2 != 17
								&& i / 2 != 20 && length > 0 && (i & 1) == 0) {
							this.spriteImages[0][i >> 1] = Image
									.createImage(buffer, 0, length);
						}
					} catch (Exception ex) {

					}

					System.gc();
					Thread.yield();
					i++;
				}

				Platform.tick();
			} catch (Exception ex) {

			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ex) {

					}
				}

			}

			System.gc();
		}
	}

	/**
	 * Reads 26 byte tables and then 18 short tables, each prefixed by a big-endian length from
	 * readShort. An error or a negative length ends loading, leaving the later tables null.
	 */
	private void loadSpriteTables() {
		DataInputStream stream = null;

		try {
			stream = Platform.openDataStream(Platform
					.openResource("/d0"));

			this.spriteBytes = new byte[26][];
			this.spriteShorts = new short[18][];

			short length;

			for (int i = 0; i < 26; i++) {
				length = stream.readShort();
				this.spriteBytes[i] = new byte[length];
				for (int i2 = 0; i2 < length; i2++) {
					this.spriteBytes[i][i2] = stream.readByte();
				}
			}

			for (int i = 0; i < 18; i++) {
				length = stream.readShort();
				this.spriteShorts[i] = new short[length];
				for (int i2 = 0; i2 < length; i2++) {
					this.spriteShorts[i][i2] = stream.readShort();
				}
			}

			Thread.yield();
		} catch (Exception _ex) {

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException _ex) {

				}
			}

		}
	}

	private void loadTilesets() {
		DataInputStream stream = null;

		try {
			stream = Platform.openDataStream(Platform
					.openResource("/ml"));
			// The table count is a signed byte, and each tilesetRanges row always holds exactly 30
			// values.
			byte tableCount = stream.readByte();

			this.tilesetSprites = new short[tableCount][];
			this.tilesetRanges = new short[tableCount][30];

			for (int i = 0; i < tableCount; i++) {
				// Each table is a frame count, that many sprite indices, then the 30 range values.
				short frameCount = stream.readShort();

				this.tilesetSprites[i] = new short[frameCount];

				for (int i2 = 0; i2 < frameCount; i2++) {
					this.tilesetSprites[i][i2] = stream.readShort();
				}

				for (int i2 = 0; i2 < 30; i2++) {
					this.tilesetRanges[i][i2] = stream.readShort();
				}
			}
		} catch (Exception _ex) {

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException _ex) {

				}
			}
		}

		Platform.tick();
	}

	public final void hideNotify() {
		this.pauseGame();
	}

	public final void showNotify() {
		this.resumeGame();
	}

	/**
	 * Runs on the display thread. It stops sound at once and clears any pending key, so a key held
	 * at hide time does not carry over.
	 */
	public final void pauseGame() {
		// Repeated hide events pause only once. pausePending is consumed by the game thread in
		// checkPauseRequest.
		if (!pausePending && !pauseRequested) {
			pauseRequested = true;
			this.stopSound();
			this.pendingKey = -1;
			pausePending = true;
		}
	}

	/**
	 * Clearing pauseRequested releases the wait loop in checkPauseRequest.
	 */
	public final void resumeGame() {
		this.pendingKey = -1;
		pauseRequested = false;
	}

	final void enableSound() {
		Settings.enabled = true;
		this.startSound();
	}

	final void pauseSound() {
		if (this.soundPlayer != null) {
			this.soundPlayer.pause();
		}
	}

	/**
	 * Creates the player only when none exists, setting its priority and, when SMLEVEL is given,
	 * its level. It then plays only if sound is enabled and nothing is playing. Failures are
	 * swallowed, leaving the game silent.
	 */
	final void startSound() {
		try {
			if (this.soundPlayer == null) {
				this.soundPlayer = new Settings(this.soundTypes,
						Platform.getIntProperty("SMTYPE", 0));

				Thread.yield();
				this.soundPlayer.setPriority(Platform.getIntProperty("SMPRIOR"));

				int level;

				if ((level = Platform.getIntProperty("SMLEVEL", -1)) > -1) {
					this.soundPlayer.setLevel(level);
				}
			}

			if (Settings.enabled && !this.soundPlayer.isPlaying()) {
				this.soundPlayer.play(0, -1);
			}
		} catch (Exception _ex) {

		}
	}

	/**
	 * Nulling the player makes the next startSound build a fresh one.
	 */
	final void stopSound() {
		if (this.soundPlayer != null) {
			try {
				this.soundPlayer.stop();
				this.soundPlayer = null;
				Platform.tick();
			} catch (Exception _ex) {

			}
		}
	}

	/**
	 * Runs on the game thread at the start of each frame. It opens the pause menu, silences sound,
	 * and blocks until a show event. If another hide arrives during the 300 ms settle, sound stays
	 * off and the next frame handles that pause.
	 */
	private void checkPauseRequest() {
		if (pausePending) {
			pausePending = false;
			this.screen.openPauseMenu();
			this.stopSound();

			// Wait until the canvas is shown again.
			while (pauseRequested) {
				Platform.sleep(30L);
			}

			Platform.sleep(300L);

			if (!pausePending) {
				this.startSound();
			}

			this.pendingKey = -1;
		}
	}

	protected final void pointerPressed(int x, int y) {

	}

	protected final void pointerReleased(int x, int y) {

	}

	protected final void pointerDragged(int x, int y) {

	}

	/**
	 * Any size change can flip wrongOrientation. With orientation 1, a 240 by 320 canvas is
	 * accepted and 320 by 240 is not.
	 */
	protected final void sizeChanged(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;

		checkOrientation();
	}

	private static final void checkOrientation() {
		if (orientation == 1 && canvasWidth > canvasHeight || orientation == 2 && canvasHeight > canvasWidth) {
			wrongOrientation = true;
			return;
		}

		wrongOrientation = false;
	}

	/**
	 * Blocks the calling thread, polling every 30 ms until commandAction sets the result. Input is
	 * limited to 12 characters of phone-number style text. gameState is -2 while the box is shown
	 * and is restored afterwards. It returns the trimmed text, or null after cancel.
	 */
	public final String promptText() {
		this.inputResult = 0;

		this.inputBox = new TextBox(Sprites.texts[3][4], "", 12, TextField.PHONENUMBER);

		this.okCommand = new Command(Sprites.texts[3][2], Command.OK, 1);
		this.cancelCommand = new Command(Sprites.texts[3][3], Command.CANCEL, 2);

		this.inputBox.addCommand(this.okCommand);
		this.inputBox.addCommand(this.cancelCommand);

		this.inputBox.setCommandListener(this);

		byte savedState = this.gameState;
		this.gameState = -2;
		this.midlet.display.setCurrent(this.inputBox);

		// Block until commandAction reports OK or cancel.
		while (this.inputResult == 0) {
			Platform.sleep(30L);
		}

		this.midlet.display.setCurrent(this);
		this.inputBox = null;
		this.cancelCommand = null;
		this.okCommand = null;

		Platform.tick();
		this.gameState = savedState;

		return this.inputText;
	}

	/**
	 * Starts from a score from GameScreen.nextRandomSeed. When Platform.propertyTable has no entry
	 * for key, it stores the negated score in hashtable under the system property name and returns
	 * it. When an entry exists, the score is returned unchanged, as it is after any exception.
	 */
	private static int checkLicense(MIDlet dlet, Hashtable hashtable,
			String key, int level) {
		String value;

		String savedValue;

		String appValue;

		String[] ss;

		int i;

		int score = GameScreen.nextRandomSeed();

		try {
			value = System.getProperty(new String(GameScreen.sysPropertyBytes));
			appValue = dlet.getAppProperty(new String(GameScreen.appPropertyKeyBytes));

			boolean found = false;

			if (value == null) {
				value = appValue;
			}

			// No stored value for the key: record a negated score.
			if ((savedValue = (String) Platform.propertyTable.get(key)) == null) {
				score = -score;
				hashtable.put(new String(GameScreen.sysPropertyBytes), ""
						+ score);
				return score;
			}

			if (savedValue != null) {
				return score;
			}

			ss = Platform.split(new String(Crypto.decode(savedValue, level,
					false)), '@');

			for (i = 0; i < ss.length - 1; i++) {
				if (value.startsWith(ss[i])) {
					found = true;
					break;
				}
			}

			if (!found) {
				for (i = 0; i < ss.length; i++) {
					if (ss[i].equals(value)) {
						found = true;
						break;
					}
				}
			}

			if (found) {
				score = found ? -score : score;
				hashtable
						.put(new String(GameScreen.sysPropertyBytes), ""
								+ score);
			}

			if (value.equals(dlet
					.getAppProperty(new String(GameScreen.licenseKeyBytes)))) {
				return GameScreen.nextRandomSeed();
			}

			hashtable.put(appValue, "" + score);
			return score;
		} catch (Exception ex) {

		}

		return score;
	}

	/**
	 * The first call caches the first element of the given table, turning an empty table into a
	 * RuntimeException, and waits for Platform.propertyTable to exist. Every call stores the
	 * incremented timers[10] under that cached key. A normal return is always false, since the
	 * table has been used by then and cannot be null.
	 */
	public static boolean verifyHash(Object o) {
		if (hashKey == null) {
			try {
				hashKey = ((Hashtable) o).elements().nextElement();
			} catch (NoSuchElementException ex) {
				throw new RuntimeException(ex + " "
						+ GameScreen.nextCounter());
			}

			while (Platform.propertyTable == null) {
				Platform.sleep(40L);
			}
		}

		((Hashtable) o).put(hashKey,
				new Long(timers[10] += 1L));

		return (o == null && hashKey == null);
	}

	/**
	 * Checks the board signature only for a non-zero kind with a positive count.
	 */
	public final void onGameEvent(int kind, int count, boolean flag) {
		if (kind != 0 && count > 0) {
			BattleBoard.checkSignature();
		}
	}

	/**
	 * State 3 makes paint run the title logo animation, which returns the state to 0 when it
	 * finishes.
	 */
	public final void showTitleLogos(byte code) {
		this.gameState = 3;
	}
}
