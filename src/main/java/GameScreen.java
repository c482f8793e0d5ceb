import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Per-screen game state. It keeps its own fields but shares its large tables with the GameCanvas
 * passed in. Static fields are shared by every instance, and lineHeight, tagLabel and rowStride
 * are rewritten by each constructor.
 */
public final class GameScreen {
  int boardWidth;
  private int cursorX2;
  private int currentIndex;
  private int previousIndex;
  int currentSlot;
  private int delayTicks;
  private int pauseTicks;
  private int bestScore;
  private int penaltyCount;
	int scrollX;
	private boolean bossDefeated;
	private boolean gameOver;
	private int mode;
	int currentProgress;
	int bonusLevel;
	int lastStage;
  private boolean canMove;
  boolean deathFlag;
  private byte lastKey;
  private byte lastAction;
  byte phase;
  byte cursorX;
  byte cursorY;
	private byte targetX;
	private byte targetY;
  private byte attackPower;
	short currentPos;
  private short prevTile;
  private short animFrame;
	private short actionFrame; 
  private int offsetX;
  private int offsetY2;
  private byte animFrame2;
  private byte attackModifier;
  private byte actionTicks;
  byte focusIndex2;
  private boolean blockWalls;
  private short enemyIndex;
	byte activeLayer;
	short focusIndex; 
	short hoverCol; 
	private byte hintTimer;
  private boolean active;
  private short cursorRow;
  private int cursorX3;
  private int cursorY2;
  private int baseX;
  private int aPos;
  private short carryItem;
	byte[] keyBuffer; 
	byte[] digitBuffer; 
  private int activeSlot;
	int hitPoints; 
	int cellIndex; 
	private int animOffset;
  private int animLimit;
  private int animStep;
  private int pageStart;
	private int pageSpan;
	private int itemWidth;
  private int iPos;
	int holdTicks;
  private int tickCount;
	private int scrollTicks;
  private int lPos;
  private int lastArgA;
  private int lastOpB;
  private int lastArgB;
  byte[] buffer2; 
  private static byte actionBase;
	private static byte selectAction;
	private static byte BACK_ACTION;
	private static byte CANCEL_ACTION;
	private static byte OK_ACTION;
	private static byte loadState;
  private static byte modePurchase;
  private static byte bonusCode;
  private static byte modeSelect;
  private static byte modeDetail;
  private static byte stateExit;
  private static byte modeCost;
  private static byte exitState;
  private static String[] labels;
  private static int[] intTable;
  private static String dynamicTitle;
	private static int currentMode;
  private static boolean unlockedFlag;
  private static boolean checkedFlag;
	private int currentState;
	private boolean needsLayout;
  private static byte lineHeight;
  private boolean canSelect;
	private int shakeTicks;
	private int popupY;
  boolean needsRedraw;
  private int dragStartX;
  private int dragStartY;
  private int dragDeltaX;
  private int dragDeltaY;
  private int itemId;
  private short[] cellSprites;
  private short[] rangeTable;
  byte chargeTimer;
  private byte nextSub;
  private byte selectLabel;
  int focusIndex3; 
  byte animPhase;
  byte[] sprites; 
  byte[] dataBuffer; 
  byte[] auxIndices; 
  boolean cellActive;
  private byte bonusOffset;
  int extraX;
  int offsetY;
  private int panelHeight;
  private int panelWidth;
  private int viewX;
  private int viewY;
  private int scrollCol;
  private int scrollRow;
  private int focusCol;
  private int focusRow;
  private int agCount;
  private boolean isScrolling;
	byte[] healthBarLen; 
  byte currentRow;
  private byte segmentIndex;
	private byte moveCounter;
	byte speedLimit;
  byte currentPlayer;
	byte activeVariant;
	private int bitPos;
  private int anchorX;
  private int anchorY;
  private String buffer;
  private short[] counters;
  private byte[] byteBuffer;
	private String[][] columnLabels;
	private byte repeatTicks;
  private static int rowStride;
  private short[][] portraitLines;
  private int bitIndex;
  private int bitValue;
  private int bitCount;
  private int bitMask;
  private long bitBuffer;
  private RecordStore recordStore;
	private DataOutputStream outputStream;
	private DataInputStream recordIn;
  private boolean started;
  private int anchorY2;
  private byte frameIndex;
  private GameCanvas gameData;
  BattleBoard viewport;
  Sprites canvasPanel;
  private byte[] tileData; 
  private short[] dataOffsets; 
  private short[] costTable; 
  private short[] indexTable; 
  private Graphics[] graphics; 
  private byte[] cellFlags; 
	private byte[][] boardPieces;
	private byte[][] boardFlags;
	private byte[][] effectList;
	private byte[][] queueGrid;
	private byte[][] pieceMap;
  private short[][] cellMap;
	boolean isPaused;
	boolean isOver;
  boolean isWon;
  boolean isLoaded;
  private boolean[] flagArray;
	private Vector eventQueue;
  private String playerName;
	private String[][] itemTable;
	private static String checkMark;
	private static String closeBrush;
	private static String captionText;
	private static String ampersand;
  private boolean dirty;
  public static long startTime;
	private static long elapsedBase;
	private String commandText;
	private String itemText;
  private int returnState;
	private boolean leftPressed;
  private boolean rightPressed;
	private int lastState;
	private boolean allowRepeat;
	private byte previousState;
  private Object lock;
  private static boolean hasSaved;
  private int firstItemIndex;
	private int gamesIndex;
	private int helpIndex;
  private int highlightHeight;
  private String currentLabel;
  private int elapsed;
  private int sessionTicks;
  private boolean isAnimating;
  private int pendingCell;
  boolean isGameOver;
  private Vector itemList;
  private Vector menuList;
  private Vector messageQueue;
  private int renderMinX;
  private int renderMaxX;
  private int renderMinY;
  private int renderMaxY;
  private int tileOffset;
  private String separator;
  private Image image;
  private Image noIcon;
  private Image yesIcon;
  private Image backgroundImage;
  private Image[] imageList;
  private static int defaultLimit;
  public static int scoreCounter;
  private int[] columnX;
  private int[] speeds;
  private int[] deltas;
  private int[][] levelTable;
  private static Image exitImage;
  private final static byte[] emptyPair = {0, 0};
  private static final byte[] blankBytes = new byte[15];
  private static String pendingName;
  private static String pendingHash;
  private static String pendingTitle;
  private static int slotCount;
  private int actionCode;
  static byte[] propertyKeyBytes;
  static byte[] versionPropBytes;
  private static byte[] versionKeyBytes;
  static byte[] platformKeyBytes;
  static byte[] midletVersionBytes;
  private static byte[] altVersionKeyBytes;
  static byte[] jarSizeKeyBytes;
  static byte[] jarUrlKeyBytes;
  static byte[] midpKeyBytes;
  static final byte[] checkSeedBytes;
  static byte[] manifestPathBytes;
  static byte[] fileSchemeBytes;
  static byte[] httpSchemeBytes;
  static byte[] httpsSchemeBytes;
  static byte[] acdfnBytes;
  private static Random random;
  private int repeatCount;
  private static String tagLabel;
  private static int[] codes;
  private Object recordKey;
  public static Hashtable cache;
  private int statIndex;
  private int confirmState;
  private static final int initialSeed;
  private static final int[] seedPair;
  static {
    // Action codes are numbered from 100 upward; 106 is skipped.
    actionBase = 100; actionBase = (byte)(actionBase + 1); selectAction = 100;
    // Post-increment hands out the current value before bumping it. actionBase is already 101
    // here, so BACK_ACTION = 101, CANCEL_ACTION = 102, OK_ACTION = 103, loadState = 104 and
    // modePurchase = 105.
    BACK_ACTION = actionBase++;
    CANCEL_ACTION = actionBase++;
    OK_ACTION = actionBase++;
    loadState = actionBase++;
    modePurchase = actionBase++;
    actionBase++;
    bonusCode = actionBase++; 
		// Continues after the skipped code: modeSelect = 108 through exitState = 112, all within
		// byte range.
		modeSelect = actionBase++; modeDetail = actionBase++; stateExit = actionBase++; modeCost = actionBase++; exitState = actionBase++;
    labels = null; intTable = null; dynamicTitle = null; currentMode = 0; unlockedFlag = false; checkedFlag = false;
    lineHeight = 12;
    checkMark = "{"; closeBrush = "}"; captionText = "\u5e90"; ampersand = "&";
    startTime = 0L; elapsedBase = 0L; hasSaved = false;
    defaultLimit = 40;
    scoreCounter = 0; exitImage = null;
    pendingName = null; pendingHash = null; pendingTitle = null; slotCount = 0;
    byte[] tmpBytes2 = { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x48, 0x65, 0x61, 0x70, 0x2d, 0x53, 0x69, 0x7a, 0x65 }; propertyKeyBytes = new byte[] { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x56, 0x65, 0x6e, 0x64, 0x6f, 0x72 }; versionPropBytes = new byte[] { 0x4d, 0x69, 0x63, 0x72, 0x6f, 0x45, 0x64, 0x69, 0x74, 0x69, 0x6f, 0x6e, 0x2e, 0x56, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e }; versionKeyBytes = new byte[] { 0x4d, 0x69, 0x63, 0x72, 0x6f, 0x45, 0x64, 0x69, 0x74, 0x69, 0x6f, 0x6e, 0x2e, 0x53, 0x44, 0x4b }; platformKeyBytes = new byte[] { 0x6d, 0x69, 0x63, 0x72, 0x6f, 0x65, 0x64, 0x69, 0x74, 0x69, 0x6f, 0x6e, 0x2e, 0x70, 0x6c, 0x61, 0x74, 0x66, 0x6f, 0x72, 0x6d }; midletVersionBytes = new byte[] { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x56, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e }; altVersionKeyBytes = new byte[] { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x43, 0x4c, 0x44, 0x43 }; jarSizeKeyBytes = new byte[] { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x4a, 0x61, 0x72, 0x2d, 0x53, 0x69, 0x7a, 0x65 }; jarUrlKeyBytes = new byte[] { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x4a, 0x61, 0x72, 0x2d, 0x55, 0x52, 0x4c }; midpKeyBytes = new byte[] { 0x4d, 0x49, 0x44, 0x6c, 0x65, 0x74, 0x2d, 0x4d, 0x49, 0x44, 0x50 }; checkSeedBytes = new byte[] { 0x0f, 0x12, 0x51, 0x09, 0x0e, 0x15, 0x22, 0x1e, 0x61, 0x11 }; manifestPathBytes = new byte[] { 0x2f, 0x4d, 0x45, 0x54, 0x41, 0x2d, 0x49, 0x4e, 0x46, 0x2f, 0x4d, 0x41, 0x4e, 0x49, 0x46, 0x45, 0x53, 0x54, 0x2e, 0x4d, 0x46 }; fileSchemeBytes = new byte[] { 0x66, 0x69, 0x6c, 0x65, 0x3a, 0x2f, 0x2f }; httpSchemeBytes = new byte[] { 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f }; httpsSchemeBytes = new byte[] { 0x68, 0x74, 0x74, 0x70, 0x73, 0x3a, 0x2f, 0x2f }; acdfnBytes = new byte[] { 0x41, 0x43, 0x44, 0x46, 0x4e };
    // Static initializers run in textual order, so random is already assigned when
    // nextRandomSeed() is called below.
    random = new Random(System.currentTimeMillis());
    tagLabel = "XYZ"; codes = new int[] { 0x1572, 0xd6a, 0x6e, 0x1327 };
    cache = null;
    // initialSeed and seedPair are static finals, so each must be assigned exactly once inside
    // this block. Both seedPair entries start equal to initialSeed.
    int seed = nextRandomSeed(); initialSeed = seed; seedPair = new int[] { seed, seed };
  }

	/**
	 * Sets defaults, then aliases the canvas tables, then runs the property checks. gamecanvas
	 * must be non-null.
	 */
	public GameScreen(GameCanvas gamecanvas) {
    keyBuffer = new byte[16];
    digitBuffer = new byte[6];
    buffer2 = new byte[5];
    healthBarLen = new byte[2];
    sprites = new byte[7];
    dataBuffer = new byte[16];
    auxIndices = new byte[2];
    buffer = "";
    counters = new short[100];
    byteBuffer = new byte[100];
    // Three rows of 100 labels, all null until filled.
    columnLabels = new String[3][100];
    portraitLines = new short[2][7];
    byte[] tmpIndex = { 0x38, 0x75, 0x17, 0x62, 0x29, 0x6f, 0x3c, 0x56 };
    started = false;
    anchorY2 = -1000;
    frameIndex = 0;
    isPaused = false;
    isOver = false;
    isWon = false;
    isLoaded = false;
		flagArray = new boolean[7];
		// 15 and 4 are initial capacities only. Both vectors start empty and grow as needed.
		eventQueue = new Vector(15);
    playerName = null;
    itemTable = null;
    dirty = false;
		commandText = null; itemText = null;
    // returnState and lastState start at -1, unlike most int fields, which start at 0.
    returnState = -1;
		leftPressed = false;
    rightPressed = false;
		lastState = -1;
		allowRepeat = true;
		previousState = 0;
    lock = null;
    firstItemIndex = 0; gamesIndex = 0; helpIndex = 0; highlightHeight = 0;
    currentLabel = null;
    elapsed = 0;
    isAnimating = true;
    pendingCell = -1;
    itemList = new Vector(4);
    separator = "/";
    image = null; noIcon = null; yesIcon = null; backgroundImage = null;
    columnX = new int[] { 35, 88, 140 };
    speeds = new int[] { 16, 14, 5, 1, -3, -2, 2 }; deltas = new int[] { 18, 15, -2, 0 };
    int[] stepOffsets = { 16, 12, 2, -8, -12 };
    // Each entry copies the int value of speeds[] or deltas[] at construction, so later writes to
    // those arrays do not change this table. Row 0 is {2, 2, 0, 2, 1, 2, 500}, because speeds[6]
    // is 2. Most rows have seven entries. Rows 3 and 10 carry an eighth (2 and 1), so code reading
    // index 7 must check the row length. The last value in each row is 40 (defaultLimit), except
    // 500 in the first row and 1000 in the last.
    levelTable = new int[][] { { 2, speeds[6], 0, speeds[6], 1, speeds[6], 500 }, { 2, speeds[2], 0, speeds[2], 1, speeds[2], defaultLimit }, { 2, speeds[1], 0, speeds[1], 1, speeds[1], defaultLimit }, { 2, speeds[0], 0, speeds[0], 1, speeds[0], defaultLimit, 2 }, { -1, deltas[0], -1, deltas[0], -1, deltas[0], defaultLimit }, { -1, deltas[0], 5, deltas[0], -1, deltas[0], defaultLimit }, { -1, deltas[0], 5, deltas[1], -1, deltas[0], defaultLimit }, { -1, deltas[0], 5, deltas[2], -1, deltas[0], defaultLimit }, { -1, deltas[0], 5, deltas[3], -1, deltas[0], defaultLimit }, { -1, deltas[0], 5, deltas[0], -1, deltas[0], defaultLimit }, { -1, deltas[0], 5, deltas[1], 5, deltas[0], defaultLimit, 1 }, { -1, deltas[0], 5, deltas[2], 5, deltas[1], defaultLimit }, { 5, deltas[0], 5, deltas[3], 5, deltas[2], defaultLimit }, { 5, deltas[1], 5, deltas[0], 5, deltas[3], defaultLimit }, { 5, deltas[2], 5, deltas[1], 5, deltas[0], defaultLimit }, { 5, deltas[3], 5, deltas[2], 5, deltas[1], defaultLimit }, { 5, deltas[0], 5, deltas[3], 5, deltas[2], defaultLimit }, { 5, deltas[1], 5, deltas[0], 5, deltas[3], defaultLimit }, { 5, deltas[2], 2, speeds[0], 5, deltas[0], defaultLimit }, { 5, deltas[3], 2, speeds[1], 5, deltas[1], defaultLimit }, { 5, deltas[0], 2, speeds[2], 5, deltas[2], defaultLimit }, { 5, deltas[1], 2, speeds[3], 5, deltas[3], defaultLimit }, { 5, deltas[2], 2, speeds[4], 5, deltas[0], defaultLimit }, { 5, deltas[3], 2, speeds[5], 5, deltas[1], defaultLimit }, { 3, speeds[0], 2, speeds[6], 5, deltas[2], defaultLimit }, { 3, speeds[1], 2, speeds[6], 5, deltas[3], defaultLimit }, { 3, speeds[2], 2, speeds[6], 5, deltas[0], defaultLimit }, { 3, speeds[3], 2, speeds[6], 5, deltas[1], defaultLimit }, { 3, speeds[4], 2, speeds[6], 5, deltas[2], defaultLimit }, { 3, speeds[5], 2, speeds[6], 5, deltas[3], defaultLimit }, { 4, speeds[0], 2, speeds[6], 3, speeds[6], defaultLimit }, { 4, speeds[1], 2, speeds[6], 3, speeds[6], defaultLimit }, { 4, speeds[2], 2, speeds[6], 3, speeds[6], defaultLimit }, { 4, speeds[6], 2, speeds[6], 3, speeds[6], 1000 } };
    // statIndex is set to 10 further down, so the 3 here never survives construction. recordKey
    // starts as "186" only so it can be incremented below.
    actionCode = 0; repeatCount = 0; recordKey = "186"; statIndex = 3;
		gameData = gamecanvas;
    // lineHeight is static, so this reads whatever value it holds when the constructor runs, not
    // always 12. On a first construction with a 13-pixel default font the result is max(14, 13) =
    // 14.
    if (Fonts.useSystemFont) { lineHeight = (byte)Math.max(lineHeight + 2, Font.getDefaultFont().getHeight()); }
    // Replaces the static "XYZ" from the static initializer. Every construction rewrites this
    // shared value, using the platform default encoding.
    tagLabel = new String(acdfnBytes);
    // Rounds (screenHeight - 1) down to a multiple of 40, so a 320-pixel screen gives 319 / 40 =
    // 7, times 40 = 280. Any height of 40 or less gives 0. The field is static, so the last
    // constructed screen sets it for all instances.
    rowStride = ((GameCanvas.screenHeight - 1) / 40) * 40;
    boardWidth = 0; cursorX2 = 0; currentIndex = 0; previousIndex = 0; currentSlot = 0; delayTicks = 0; pauseTicks = 0; bestScore = 0; penaltyCount = 0; scrollX = 0; bossDefeated = false; mode = 0; currentProgress = 0; bonusLevel = 0; lastStage = 0;
    canMove = true; deathFlag = false; lastKey = -1;
    lastAction = 0;
    statIndex = 10;
    phase = 4; cursorX = 0; cursorY = 0; targetX = 0; targetY = 0; attackPower = 0; currentPos = 0; prevTile = 0; animFrame = 0; actionFrame = 0;
    offsetX = 0; offsetY2 = 0;
    animFrame2 = 0;
    attackModifier = 0; actionTicks = 0;
    focusIndex2 = 0; blockWalls = false; enemyIndex = 0; activeLayer = 0; focusIndex = 0; hoverCol = 0; hintTimer = 0;
    active = false;
    cursorRow = -1; cursorX3 = 0; cursorY2 = 0; baseX = 0; aPos = 0; carryItem = 0; activeSlot = 0; hitPoints = 0; cellIndex = 0; animOffset = 0; animLimit = 0; animStep = 0; pageStart = 0; pageSpan = 0; itemWidth = 0; iPos = -1; holdTicks = -1; tickCount = 0; scrollTicks = 0; lPos = 0; lastArgA = 0; lastOpB = 0; lastArgB = 0;
		// The screen starts in state 27, not 0.
		currentState = 27;
    needsLayout = true;
    canSelect = true;
		shakeTicks = 0;
		popupY = 0;
    needsRedraw = true;
    dragStartX = 0; dragStartY = 0; dragDeltaX = 0; dragDeltaY = 0;
    itemId = 0;
    chargeTimer = 0;
    nextSub = 0; selectLabel = 0;
    focusIndex3 = 0;
    animPhase = 0;
    cellActive = false;
    bonusOffset = 0; extraX = 0; offsetY = 0; panelHeight = 0; panelWidth = 0; viewX = 0; viewY = 0; scrollCol = 0; scrollRow = 0; focusCol = 0; focusRow = 0; agCount = 2;
    isScrolling = true;
    currentRow = 0; segmentIndex = 0; moveCounter = 0; speedLimit = 0; currentPlayer = 0; activeVariant = 0;
    buffer = ""; bitPos = 0; anchorX = 0; anchorY = 0;
    buffer = ""; repeatTicks = 0; bitIndex = 0; bitValue = 0; bitCount = 0; bitMask = 0; bitBuffer = 0L;
    // Parses recordKey and adds one, so "186" becomes "187". The cast needs recordKey to hold a
    // String at this point. A non-numeric value would make parseInt throw NumberFormatException.
    recordKey = (new StringBuffer()).append("").append(1 + Integer.parseInt((String)this.recordKey)).toString();
		// These fields share the GameCanvas arrays by reference, not by copy. Writes through them
		// are seen by gameData and the reverse. They depend on gameData being set above, and a
		// null gamecanvas fails here with NullPointerException.
		tileData = gameData.dataBuffer;
    dataOffsets = gameData.dataOffsets;
    costTable = gameData.dataShorts;
    indexTable = gameData.dataShortOffsets;
    Platform.cached = null;
    graphics = gameData.graphicsContext;
    cellFlags = gameData.mapData;
    boardPieces = gameData.pieceData;
    effectList = gameData.levelMaps;
    queueGrid = gameData.rowCache;
    boardFlags = gameData.itemData;
    pieceMap = gameData.mapLayers;
    cellMap = gameData.cellTable;
    // Runtime checks on system and MIDlet properties; each result is logged.
    isPaused = true;
    System.out.println((new StringBuffer()).append("aDEFENCE1").append(isPaused).toString());
    // Each flag is true only when checkProperty returns a positive value. Each call draws a fresh
    // seed.
    isOver = Platform.checkProperty((new String(platformKeyBytes)), nextRandomSeed()) > 0;
    System.out.println((new StringBuffer()).append("iDEFENCE2").append(isOver).toString());
    // All 16 key slots start at -1 rather than Java's default 0.
    for(int i = 0; i < keyBuffer.length; i++)
      keyBuffer[i] = -1;
    // The seed is shifted left once, which doubles it and can push a high bit into the sign.
    isWon = Platform.checkProperty((new String(jarSizeKeyBytes)), nextRandomSeed() << 1) > 0;
    System.out.println((new StringBuffer()).append("zDEFENCE3").append(isWon).toString());
    itemId = 20;
    // The || short-circuits, so the check with checkSeedBytes runs only when the first check
    // returns zero or less.
    isLoaded = Platform.checkProperty((new String(jarUrlKeyBytes)), 99999) > 0 || Platform.checkProperty((new String(checkSeedBytes)), 9843) > 0;
    System.out.println((new StringBuffer()).append("sDEFENCE4").append(isLoaded).toString());
	}

}
