import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.midlet.MIDlet;

/**
 * Per-screen game state. It keeps its own fields but shares its large tables with the GameCanvas
 * passed in. Static fields are shared by every instance, and lineHeight, tagLabel and minimapMaxHeight
 * are rewritten by each constructor.
 */
public final class GameScreen {
  int boardWidth;
  private int cursorX2;
  private int unlockedSlot;
  private int savedCustomSlot;
  int currentSlot;
  private int campaignDifficulty;
  private int customDifficulty;
  private int lastPlayTick;
  private int penaltyCount;
	int scrollX;
	private boolean limitHintShown;
	private boolean targetInfoShown;
	private int mode;
	int currentDifficulty;
	int bonusLevel;
	int scoreGoal;
  private boolean canMove;
  boolean hintsEnabled;
  private byte introFrame;
  private byte introStage;
  byte redrawMode;
  byte cursorX;
  byte cursorY;
	private byte targetX;
	private byte targetY;
  private byte targetMarkerFrame;
	short targetId;
  private short previousTargetId;
  private short cursorAnimation;
	private short targetMarkerAnim; 
  private int offsetX;
  private int offsetY2;
  private byte orderEffectX;
  private byte orderEffectY;
  private byte orderEffectFrame;
  byte placementType;
  private boolean inBuildRange;
  private short orderEffectAnim;
	byte activeLayer;
	short openPanel; 
	short parentPanel; 
	private byte transitionAnimFrame;
  private boolean messageBoxMode;
  private short transitionAnim;
  private int cursorX3;
  private int cursorY2;
  private int baseX;
  private int aPos;
  private short rallyPointBuilding;
	/**
	 * Per-slot animation frames used by paintLayout. A negative entry means the matching sprite is
	 * not drawn at all, so every read is guarded by a check for zero or above.
	 */
	byte[] feedbackFrames; 
	byte[] techLevels; 
  private int panelCategory;
	int appliedStatus; 
	int cellIndex; 
	private int panelItemCount;
  private int extraOrderCount;
  private int animStep;
  private int pageStart;
	private int pageSpan;
	private int itemWidth;
  private int backState;
	int backIndex;
  private int tickCount;
	private int scrollTicks;
  private int openerScreen;
  private int openerIndex;
  private int outerOpenerScreen;
  private int outerOpenerIndex;
  byte[] productionCounts; 
  private static byte actionBase;
	private static byte firstActionCode;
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
  private boolean menuOutsideGame;
	private int shakeTicks;
	private int popupY;
  boolean needsRedraw;
  private int textBoxX;
  private int textBoxY;
  private int textBoxWidth;
  private int textBoxHeight;
  private int messageTextId;
  private short[] cellSprites;
  private short[] rangeTable;
  byte selectionStartX;
  private byte selectionStartY;
  private byte rectUnitCount;
  int activeGroup; 
  byte animPhase;
  byte[] unitIconOffsets; 
  byte[] buildingIconOffsets; 
  byte[] structureTypeBase; 
  boolean cellActive;
  private byte bonusOffset;
  int extraX;
  int offsetY;
  private int minimapHeight;
  private int minimapWidth;
  private int viewX;
  private int viewY;
  private int scrollCol;
  private int scrollRow;
  private int focusCol;
  private int focusRow;
  private int minimapScale;
  private boolean recenterMinimap;
	byte[] buildRadius; 
  byte currentStory;
  private byte storyPageIndex;
	private byte storyPageAnim;
	byte levelStoryBase;
  byte victoryStory;
	byte queuedStory;
	private int readPosition;
  private int anchorX;
  private int anchorY;
  private String listTitle;
  private short[] rowCounts;
  private byte[] rowStatus;
	private String[][] columnLabels;
	private byte keySequenceProgress;
  private static int minimapMaxHeight;
  private short[][] portraitLines;
  private int bitIndex;
  private int bitValue;
  private int bitCount;
  private int bitMask;
  /**
     * The bit buffer and bitsBuffered keep leftover bits between readPackedValues calls, so
     * consecutive calls read one continuous bit stream.
     */
  private long bitBuffer;
  private RecordStore recordStore;
	private DataOutputStream outputStream;
	private DataInputStream recordIn;
  private boolean started;
  private int anchorY2;
  private byte frameIndex;
  // Parent container reference
  private GameCanvas canvas;
  BattleBoard board;
  Sprites textPanel;
  private byte[] tileData; 
  private short[] dataOffsets; 
  private short[] dataShorts; 
  private short[] dataShortOffsets; 
  private Graphics[] graphics; 
  private byte[] unitAttributes; 
	private byte[][] selectionGroups;
	private byte[][] unitTypeStats;
	private byte[][] effects;
	private byte[][] effectCellHeads;
	private byte[][] groundTiles;
  private short[][] boardMap;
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
  /**
     * lock holds an Integer for mode 4 dialogs and a String id for mode 6 dialogs.
     */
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
  private Vector stateHistory;
  private Vector menuList;
  private Vector messageQueue;
  private int renderMinX;
  private int renderMaxX;
  private int renderMinY;
  private int renderMaxY;
  private int tileOffset;
  private String separator;
  private Image menuImage;
  private Image noIcon;
  private Image yesIcon;
  private Image backgroundImage;
  private Image[] logoImages;
  private static int defaultLimit;
  public static int scoreCounter;
  private int[] columnX;
  private int[] logoOffsets;
  private int[] logoImageCodes;
  private int[][] logoLayouts;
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
  // Licence/property key names used by GameCanvas and BattleBoard. Their data is not part of this
  // build: each array is a distinct one-byte placeholder (no text), so no two checks share a key,
  // the keys match no property and the checks run as they do when the property is absent.
  static byte[] sysPropertyBytes = {1}, appPropertyKeyBytes = {2}, licenseKeyBytes = {3};
  static byte[] titleBytes = {4}, errorBytes = {5}, menuEntryBytes = {6}, menuExtraBytes = {7};
  static byte[] recordName = {8};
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
    actionBase = 100; actionBase = (byte)(actionBase + 1); firstActionCode = 100;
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
    // The profile's two flag blocks: flagsA holds the
    // campaign-done and all-maps-done flags, mapDoneFlags one flag per downloaded map (slot 7 is entry 0).
    // The code fixes only flagsA's size; 20 map slots is a chosen limit.
    flagsA = new byte[2]; mapDoneFlags = new byte[20];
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
    feedbackFrames = new byte[16];
    techLevels = new byte[6];
    productionCounts = new byte[5];
    buildRadius = new byte[2];
    unitIconOffsets = new byte[7];
    buildingIconOffsets = new byte[16];
    structureTypeBase = new byte[2];
    listTitle = "";
    rowCounts = new short[100];
    rowStatus = new byte[100];
    // Three rows of 100 labels, all null until filled.
    columnLabels = new String[3][100];
    portraitLines = new short[2][7];
    byte[] tmpIndex = { 0x38, 0x75, 0x17, 0x62, 0x29, 0x6f, 0x3c, 0x56 };
    started = false;
    pivotX = -1000;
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
    stateHistory = new Vector(4);
    separator = "/";
    menuImage = null; noIcon = null; yesIcon = null; backgroundImage = null;
    columnX = new int[] { 35, 88, 140 };
    logoOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 }; logoImageCodes = new int[] { 18, 15, -2, 0 };
    int[] stepOffsets = { 16, 12, 2, -8, -12 };
    // Each entry copies the int value of logoOffsets[] or logoImageCodes[] at construction, so later writes to
    // those arrays do not change this table. Row 0 is {2, 2, 0, 2, 1, 2, 500}, because logoOffsets[6]
    // is 2. Most rows have seven entries. Rows 3 and 10 carry an eighth (2 and 1), so code reading
    // index 7 must check the row length. The last value in each row is 40 (defaultLimit), except
    // 500 in the first row and 1000 in the last.
    logoLayouts = new int[][] { { 2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], 500 }, { 2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2], defaultLimit }, { 2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1], defaultLimit }, { 2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0], defaultLimit, 2 }, { -1, logoImageCodes[0], -1, logoImageCodes[0], -1, logoImageCodes[0], defaultLimit }, { -1, logoImageCodes[0], 5, logoImageCodes[0], -1, logoImageCodes[0], defaultLimit }, { -1, logoImageCodes[0], 5, logoImageCodes[1], -1, logoImageCodes[0], defaultLimit }, { -1, logoImageCodes[0], 5, logoImageCodes[2], -1, logoImageCodes[0], defaultLimit }, { -1, logoImageCodes[0], 5, logoImageCodes[3], -1, logoImageCodes[0], defaultLimit }, { -1, logoImageCodes[0], 5, logoImageCodes[0], -1, logoImageCodes[0], defaultLimit }, { -1, logoImageCodes[0], 5, logoImageCodes[1], 5, logoImageCodes[0], defaultLimit, 1 }, { -1, logoImageCodes[0], 5, logoImageCodes[2], 5, logoImageCodes[1], defaultLimit }, { 5, logoImageCodes[0], 5, logoImageCodes[3], 5, logoImageCodes[2], defaultLimit }, { 5, logoImageCodes[1], 5, logoImageCodes[0], 5, logoImageCodes[3], defaultLimit }, { 5, logoImageCodes[2], 5, logoImageCodes[1], 5, logoImageCodes[0], defaultLimit }, { 5, logoImageCodes[3], 5, logoImageCodes[2], 5, logoImageCodes[1], defaultLimit }, { 5, logoImageCodes[0], 5, logoImageCodes[3], 5, logoImageCodes[2], defaultLimit }, { 5, logoImageCodes[1], 5, logoImageCodes[0], 5, logoImageCodes[3], defaultLimit }, { 5, logoImageCodes[2], 2, logoOffsets[0], 5, logoImageCodes[0], defaultLimit }, { 5, logoImageCodes[3], 2, logoOffsets[1], 5, logoImageCodes[1], defaultLimit }, { 5, logoImageCodes[0], 2, logoOffsets[2], 5, logoImageCodes[2], defaultLimit }, { 5, logoImageCodes[1], 2, logoOffsets[3], 5, logoImageCodes[3], defaultLimit }, { 5, logoImageCodes[2], 2, logoOffsets[4], 5, logoImageCodes[0], defaultLimit }, { 5, logoImageCodes[3], 2, logoOffsets[5], 5, logoImageCodes[1], defaultLimit }, { 3, logoOffsets[0], 2, logoOffsets[6], 5, logoImageCodes[2], defaultLimit }, { 3, logoOffsets[1], 2, logoOffsets[6], 5, logoImageCodes[3], defaultLimit }, { 3, logoOffsets[2], 2, logoOffsets[6], 5, logoImageCodes[0], defaultLimit }, { 3, logoOffsets[3], 2, logoOffsets[6], 5, logoImageCodes[1], defaultLimit }, { 3, logoOffsets[4], 2, logoOffsets[6], 5, logoImageCodes[2], defaultLimit }, { 3, logoOffsets[5], 2, logoOffsets[6], 5, logoImageCodes[3], defaultLimit }, { 4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], defaultLimit }, { 4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], defaultLimit }, { 4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], defaultLimit }, { 4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000 } };
    // statIndex is set to 10 further down, so the 3 here never survives construction. recordKey
    // starts as "186" only so it can be incremented below.
    actionCode = 0; repeatCount = 0; recordKey = "186"; statIndex = 3;
		canvas = gamecanvas;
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
    minimapMaxHeight = ((GameCanvas.screenHeight - 1) / 40) * 40;
    boardWidth = 0; savedSlot = 0; unlockedSlot = 0; savedCustomSlot = 0; currentSlot = 0; campaignDifficulty = 0; customDifficulty = 0; lastPlayTick = 0; penaltyCount = 0; scrollX = 0; limitHintShown = false; mode = 0; currentDifficulty = 0; bonusLevel = 0; scoreGoal = 0;
    canMove = true; hintsEnabled = false; introFrame = -1;
    introStage = 0;
    statIndex = 10;
    redrawMode = 4; cursorX = 0; cursorY = 0; targetX = 0; targetY = 0; targetMarkerFrame = 0; targetId = 0; previousTargetId = 0; cursorAnimation = 0; targetMarkerAnim = 0;
    offsetX = 0; offsetY2 = 0;
    orderEffectX = 0;
    orderEffectY = 0; orderEffectFrame = 0;
    placementType = 0; inBuildRange = false; orderEffectAnim = 0; activeLayer = 0; openPanel = 0; parentPanel = 0; transitionAnimFrame = 0;
    messageBoxMode = false;
    transitionAnim = -1; cursorX3 = 0; cursorY2 = 0; baseX = 0; aPos = 0; rallyPointBuilding = 0; panelCategory = 0; appliedStatus = 0; cellIndex = 0; panelItemCount = 0; extraOrderCount = 0; animStep = 0; pageStart = 0; pageSpan = 0; itemWidth = 0; backState = -1; backIndex = -1; tickCount = 0; scrollTicks = 0; openerScreen = 0; openerIndex = 0; outerOpenerScreen = 0; outerOpenerIndex = 0;
		// The screen starts in state 27, not 0.
		currentState = 27;
    needsLayout = true;
    menuOutsideGame = true;
		shakeTicks = 0;
		popupY = 0;
    needsRedraw = true;
    textBoxX = 0; textBoxY = 0; textBoxWidth = 0; textBoxHeight = 0;
    messageTextId = 0;
    selectionStartX = 0;
    selectionStartY = 0; rectUnitCount = 0;
    activeGroup = 0;
    animPhase = 0;
    cellActive = false;
    bonusOffset = 0; extraX = 0; offsetY = 0; minimapHeight = 0; minimapWidth = 0; viewX = 0; viewY = 0; scrollCol = 0; scrollRow = 0; focusCol = 0; focusRow = 0; minimapScale = 2;
    recenterMinimap = true;
    currentStory = 0; storyPageIndex = 0; storyPageAnim = 0; levelStoryBase = 0; victoryStory = 0; queuedStory = 0;
    listTitle = ""; readPosition = 0; anchorX = 0; anchorY = 0;
    listTitle = ""; keySequenceProgress = 0; bitIndex = 0; bitValue = 0; bitCount = 0; bitMask = 0; bitBuffer = 0L;
    // Parses recordKey and adds one, so "186" becomes "187". The cast needs recordKey to hold a
    // String at this point. A non-numeric value would make parseInt throw NumberFormatException.
    recordKey = (new StringBuffer()).append("").append(1 + Integer.parseInt((String)this.recordKey)).toString();
    // The level loader keeps its record under this key: GameCanvas.timers, named by GameCanvas.checkCode.
    cache = new Hashtable();
    cache.put(new String((byte[]) GameCanvas.checkCode), GameCanvas.timers);
		// These fields share the GameCanvas arrays by reference, not by copy. Writes through them
		// are seen by canvas and the reverse. They depend on canvas being set above, and a
		// null gamecanvas fails here with NullPointerException.
		tileData = canvas.dataBuffer;
    dataOffsets = canvas.dataOffsets;
    dataShorts = canvas.dataShorts;
    dataShortOffsets = canvas.dataShortOffsets;
    Platform.cache = null;
    graphics = canvas.graphicsContext;
    unitAttributes = canvas.unitAttributes;
    selectionGroups = canvas.selectionGroups;
    effects = canvas.effects;
    effectCellHeads = canvas.effectCellHeads;
    unitTypeStats = canvas.unitTypeStats;
    groundTiles = canvas.groundTiles;
    boardMap = canvas.boardMap;
    // Runtime checks on system and MIDlet properties; each result is logged.
    isPaused = true;
    System.out.println((new StringBuffer()).append("aDEFENCE1").append(isPaused).toString());
    // Each flag is true only when checkProperty returns a positive value. Each call draws a fresh
    // seed.
    isOver = Platform.checkProperty((new String(platformKeyBytes)), nextRandomSeed()) > 0;
    System.out.println((new StringBuffer()).append("iDEFENCE2").append(isOver).toString());
    // All 16 key slots start at -1 rather than Java's default 0.
    for(int i = 0; i < feedbackFrames.length; i++)
      feedbackFrames[i] = -1;
    // The seed is shifted left once, which doubles it and can push a high bit into the sign.
    isWon = Platform.checkProperty((new String(jarSizeKeyBytes)), nextRandomSeed() << 1) > 0;
    System.out.println((new StringBuffer()).append("zDEFENCE3").append(isWon).toString());
    messageTextId = 20;
    // The || short-circuits, so the check with checkSeedBytes runs only when the first check
    // returns zero or less.
    isLoaded = Platform.checkProperty((new String(jarUrlKeyBytes)), 99999) > 0 || Platform.checkProperty((new String(checkSeedBytes)), 9843) > 0;
    System.out.println((new StringBuffer()).append("sDEFENCE4").append(isLoaded).toString());
	}

  private static final byte LAST_BUNDLED_LEVEL = 6;

  /**
   * Resets per-level state and loads currentSlot. If loading fails it shows a dialog and returns
   * false. elapsed must be set before loadLevel, which adjusts it.
   */
  private boolean initLevel() {
    board.initBoard();
    elapsed = 5;
    if ( !loadLevel ( currentSlot ) ) {
      showDialog ( Sprites.texts[3][18], ( "10" + codes[2] ),
        0, false, true, 0, false, true );
      return false;
    }
    // consistency check: on failure the game state is forced to 5 and the game data is dropped
    if ( startTime > nextTick && ( ( Platform.cache != null || isPaused ||
		isOver || isLoaded || isLocked || BattleBoard.menuNames == null ) ) ) {
       canvas.pendingKey = 5;
       canvas.gameState = 5;
       canvas = null;
    }
    // Slots above 7 all share table entry 7.
    techLevels[0] = tileData[dataOffsets[129] + Math.min ( currentSlot, 7 )];
    for ( int i = 1; i < techLevels.length; ++i ) techLevels[i] = 0;
    appliedStatus = 0;
    for ( int i = 0; i < unitIconOffsets.length; ++i ) unitIconOffsets[i] = tileData[dataOffsets[124] + i];
    for ( int i = 0; i < buildingIconOffsets.length; ++i ) buildingIconOffsets[i] = tileData[dataOffsets[125] + i];
    maxLives = 2;
    lives = 2;
    scoreGoal = -1;
    targetMarkerFrame = -1;
    targetMarkerAnim = -1;
    previousTargetId = 0;
    targetId = 0;
    activeGroup = 0;
    openPanel = -1;
    transitionAnim = -1;
    placementType = -1;
    cursorX = unitAttributes[5253];
    cursorY = unitAttributes[5354];
    centerViewport();
    selectionStartX = -1;
    for ( int i = 0; i < feedbackFrames.length; ++i ) feedbackFrames[i] = -1;
    rallyPointBuilding = 0;
    animPhase = -1;
    canvas.sideCounters[canvas.playerSide][4] = 1000;
    queuedStory = -1;
    victoryStory = -1;
    currentStory = -1;
    parentPanel = -1;
    buildRadius[ 1 ] = buildRadius[0] = 20;
    structureTypeBase[0] = 15;
    structureTypeBase[1] = 25;
    if ( isNewGame ) {
      // Applies a rule for each set bit among the low 48 bits of researchedMask.
      for ( int i = 0; i < 48; ++i ) {
        if ( ( board.researchedMask & ( 1L << i ) ) != 0 ) board.applyRule ( i );
      }
    }
    // Slots 7 and above all get the top limit of 32.
    switch ( currentSlot ) {
      case 0 : {
        levelStoryBase = 1; break;
      }
      case 1 : {
        levelStoryBase = 11; break;
      }
      case 2 : {
        levelStoryBase = 15; break;
      }
      case 3 : {
        levelStoryBase = 18; break;
      }
      case 4 : {
        levelStoryBase = 20; break;
      }
      case 5 : {
        levelStoryBase = 26; break;
      }
      case 6 : {
        levelStoryBase = 28; break;
      }
      default : {
        levelStoryBase = 32;
      }
    }
    limitHintShown = false;
    if ( startTime > nextTick && ( Counters.values[0] > 0 || Counters.values[1] > 0 || Counters.values[2] > 0 || Counters.values[3] > 0 ) ) {
      canvas = null;
      board = null;
    }
    canvas.levelTicks = 0;
    return true;
  }

  private boolean loadLevel ( final int LEVEL_NUM ) {
    nextTick = ( ( nextRandomSeed() << 1 ) );
    // elapsed starts at 5 from initLevel. For level 8 above the stored record it becomes 5 + 22 =
    // 27; otherwise it becomes 0. The result is added to the stat at statIndex.
    if ( LEVEL_NUM > ( ( long[] ) cache.get ( recordKey ) )[2] ) {
      elapsed += ( ( LEVEL_NUM + 14 ) );
    } else {
      elapsed -= ( 5 );
    }
    // Levels up to 6, including 0, come from the bundled "mi" files; higher levels go through
    // loadMapRecord.
    if ( LEVEL_NUM <= LAST_BUNDLED_LEVEL )
      canvas.loadFile ( "mi" + LEVEL_NUM );
    else
      if ( !loadMapRecord ( LEVEL_NUM ) ) return false;
    ( ( long[] ) cache.get ( recordKey ) )[statIndex] += elapsed;
    Platform.flush();
    readPosition = 0;//read position in fileBuffer
    // The byte is cast to signed, so values 128 to 255 come out negative and mean the tiles are
    // stored inline in this file.
    final byte tileFile = ( byte ) ( readBigEndian ( 1 ) );
    // Any exception in here, such as a read past the end of fileBuffer, makes the load return
    // false.
    try {
      if ( tileFile >= 0 ) {
        // tiles come from the "m" file, the rest of the level from the "mi" file
        canvas.loadFile ( "m" + tileFile );
        readPosition = 0;
        readTiles();
        canvas.loadFile ( "mi" + LEVEL_NUM );
        // The reload puts readPosition back to 0, so this skips the first byte, which was already read
        // as tileFile.
        readPosition = 1;
      } else {
        readTiles();
      }
      final int COORD_ITEMS_NUM = readBigEndian ( 1 );//number of placed objects
      // Up to 50 entries per row; index 50 of row 0 holds the count.
      final byte[][] ownObjects = new byte[4][51];
      ownObjects[0][50] = 0;//count of stored entries
      int coordX;
      int coordY;
      int coordNumber;
      for ( int i = 0; i < COORD_ITEMS_NUM; ++i ) {
        coordNumber = readBigEndian ( 1 );
        coordX = readBigEndian ( 1 );
        coordY = readBigEndian ( 1 );
        int extra = readBigEndian ( 1 );
        // Objects placed outside the map are skipped entirely, including from the ownObjects list.
        if ( coordX >= 0 && coordY >= 0 && coordX < board.width && coordY < board.height ) {
          if ( isNewGame ) {
            if ( coordNumber >= 15 ) {
              // Example: coordNumber 27 gives 12, so 1001 + 100 * 1 + 2 * 20 = 1141.
              boardMap[coordY][coordX] = ( short ) ( 1001 + ( 100 * ( ( coordNumber - 15 ) / 10 ) ) + ( ( coordNumber - 15 ) % 5 * 20 ) );
            } else {
              placeUnit ( ( byte ) coordNumber, coordX, coordY,
						coordNumber / 8,
						extra, true );
            }
          }
          if ( coordNumber < 15 ) {
            //store item data only player related
            if ( coordNumber / 8 == canvas.enemySide ) {
              ownObjects[0][( ownObjects[0][50] )] = ( byte ) ( coordNumber );
              ownObjects[1][( ownObjects[0][50] )] = ( byte ) coordX;
              ownObjects[2][( ownObjects[0][50] )] = ( byte ) coordY;
              ownObjects[3][( ownObjects[0][50] )] = ( byte ) extra;
              ++ownObjects[0][50];
            }
          }
        }
      }
      for ( int i = 0; i < 2; ++i ) {
        for ( int j = 0; j < 3; ++j ) {
          // Each rectangle takes 4 bytes at k * 4, and the count sits at index 20, after room for
          // five rectangles.
          board.spawnRects[i][j][20] = ( byte ) readBigEndian ( 1 );//rectangle count
          for ( int k = 0; k < board.spawnRects[i][j][20]; ++k ) {
            for ( int l = 0; l < 4; ++l ) board.spawnRects[i][j][( k << 2 ) + l] = ( byte ) readBigEndian ( 1 );
          }
        }
      }
      final byte[] firstList = board.waveUnitTypes[0];
      final byte[] secondList = board.waveUnitTypes[1];
      // Clears the entry counts kept at index 50 of all three sequence lists.
      board.waveUnitTypes[2][50] = secondList[50] = ( firstList[50] = ( byte ) 0 );
      int rectSet;
      // rectSet selects the rectangle set for the object type. The object joins the sequence list named
      // by its extra value, at the first rectangle containing it.
      for ( int i = 0; i < ownObjects[0][50]; ++i ) {
        rectSet = tileData[dataOffsets[109] + ownObjects[0][i]];
        int j;
        // find the rectangle (x, y, w, h) that holds the object
        for ( j = 0; j < board.spawnRects[rectSet][ownObjects[3][i]][20]; ++j ) {
          if (ownObjects[1][i] >= board.spawnRects[rectSet][ownObjects[3][i]][j<<2] && ownObjects[2][i] >= board.spawnRects[rectSet][ownObjects[3][i]][( j << 2 ) + 1] &&
            ownObjects[1][i] < board.spawnRects[rectSet][ownObjects[3][i]][( j << 2 )] + board.spawnRects[rectSet][ownObjects[3][i]][( j << 2 ) + 2] &&
            ownObjects[2][i] < board.spawnRects[rectSet][ownObjects[3][i]][( j << 2 ) + 1] + board.spawnRects[rectSet][ownObjects[3][i]][( j << 2 ) + 3] ) {
            board.waveUnitTypes[ownObjects[3][i]][board.waveUnitTypes[ownObjects[3][i]][50]] = ownObjects[0][i];
            ++board.waveUnitTypes[ownObjects[3][i]][50];
            break;
          }
        }
        // A type 1 object that lies in no rectangle gets its flag set to 3.
        if ( rectSet == 1 && isNewGame && j >= board.spawnRects[rectSet][ownObjects[3][i]][20] )
          unitAttributes[i + 6666 + 50 * canvas.enemySide + 1] = 3;
      }
      for ( int i = 0; i < 3; ++i ) {
        // The count sits at index 40, after room for ten 4-byte rectangles.
        board.randomBlockRects[i][40] = ( byte ) readBigEndian ( 1 );
        for ( int j = 0; j < board.randomBlockRects[i][40]; ++j ) {
          for ( int k = 0; k < 4; ++k ) board.randomBlockRects[i][( j << 2 ) + k] = ( byte ) readBigEndian ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        board.regionRects[i][40] = ( byte ) readBigEndian ( 1 );
        for ( int j = 0; j < board.regionRects[i][40]; ++j ) {
          for ( int k = 0; k < 4; ++k ) board.regionRects[i][( j << 2 ) + k] = ( byte ) readBigEndian ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        board.patrolPathCounts[i] = ( byte ) readBigEndian ( 1 );
        final int m = readBigEndian ( 1 );
        for ( int j = 0; j < m; ++j ) board.patrolPathPoints[i][j] = ( byte ) readBigEndian ( 1 );
        // Reads one offset more than patrolPathCounts, so each shape has a start and an end.
        for ( int j = 0; j < board.patrolPathCounts[i] + 1; ++j ) {
          board.patrolPathOffsets[i][j] = ( byte ) readBigEndian ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        // The count sits at index 8, after room for four 2-byte entries.
        board.rallyPoints[i][8] = ( byte ) readBigEndian ( 1 );
        for ( int j = 0; j < board.rallyPoints[i][8]; ++j ) {
          for ( int k = 0; k < 2; ++k ) board.rallyPoints[i][( j << 1 ) + k] = ( byte ) readBigEndian ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        board.guardRects[i][8] = ( byte ) readBigEndian ( 1 );
        for ( int j = 0; j < board.guardRects[i][8]; ++j ) {
          for ( int k = 0; k < 4; ++k ) board.guardRects[i][( j << 2 ) + k] = ( byte ) readBigEndian ( 1 );
        }
      }
      board.eventCount = readBigEndian ( 1 );
      // Stored column-wise: byte j of event i goes to eventScript[j][i].
      for ( int i = 0; i < board.eventCount; ++i ) {
        for ( int j = 0; j < 6; ++j ) {
          board.eventScript[j][i] = ( byte ) readBigEndian ( 1 );
        }
      }
      if ( LEVEL_NUM > LAST_BUNDLED_LEVEL ) {
        final int storyCount = readBigEndian ( 2 );
        final int messageCount = readBigEndian ( 2 );
        // Entries are biased by 95, and this list holds one entry more than the count read.
        for ( int i = 0; i < storyCount + 1; ++i ) tileData[dataOffsets[139] + 32 + i] = ( byte ) ( 95 + ( readBigEndian ( 1 ) ) );
        for ( int i = 0; i < storyCount; ++i ) tileData[dataOffsets[140] + 32 + i] = ( byte ) readBigEndian ( 1 );
        for ( int i = 0; i < messageCount; ++i ) tileData[dataOffsets[141] + 95 + i] = ( byte ) readBigEndian ( 1 );
      }
      return true;
    }
    catch ( Exception e ) { return false; }
  }

  private void readTiles() {
    board.width = ( byte ) readBigEndian ( 1 );
    board.height = ( byte ) readBigEndian ( 1 );
    for ( int i = 0; i < board.height; ++i ) {
      for ( int j = 0; j < board.width; ++j ) {
        // Every cell starts as 124 with piece 0 before the runs overwrite it.
        boardMap[i][j] = 124;
        groundTiles[i][j] = 0;
      }
    }
    final int ANIM_NUM = readBigEndian ( 1 );
    cellSprites = canvas.tilesetSprites[ANIM_NUM];
    rangeTable = canvas.tilesetRanges[ANIM_NUM];
    final int runCount = readBigEndian ( 2 );
    int COORD_X = 0;
    int COORD_Y = 0;
    // run-length encoded tiles: each run is a length followed by a tile value
    for ( int i = 0; i < runCount; ++i ) {
      final int runLength = readBigEndian ( 1 );
      final int tile = readBigEndian ( 1 );
      for ( int j = 0; j < runLength; ++j ) {
        groundTiles[COORD_Y][COORD_X] = ( byte ) tile;
        for ( int k = 0; k < 5; ++k ) {
          // A tile inside range k of rangeTable is swapped for a random tile from the same range.
          // The & 0xffff keeps the value non-negative before the modulo.
          if ( groundTiles[COORD_Y][COORD_X] >= rangeTable[k] && groundTiles[COORD_Y][COORD_X] < rangeTable[k + 1] ) {
            groundTiles[COORD_Y][COORD_X] = ( byte ) ( rangeTable[k] +
			( board.random.nextInt() & 0xffff ) % ( rangeTable[k + 1] - rangeTable[k] ) );//random tile within the range
            break;
          }
        }
        // Tiles at or above rangeTable[13] mark the cell as 126.
        if ( groundTiles[COORD_Y][COORD_X] >= rangeTable[13] ) boardMap[COORD_Y][COORD_X] = 126;
        ++COORD_X;
        // Runs wrap onto the next row at the map width.
        if ( COORD_X >= board.width ) { COORD_X -= board.width; ++COORD_Y; }
      }
    }
    int spriteCount = readBigEndian( 2 );
    for ( int i = 0; i < spriteCount; ++i ) {
      int sprite = readBigEndian ( 1 );//sprite number
      final int COL = readBigEndian ( 1 );
      final int ROW = readBigEndian ( 1 );
      sprite += ( rangeTable[14] );
      if ( COL >= 0 && ROW >= 0 && COL < board.width && ROW < board.height ) {
        // Fills the sprite footprint, taking width from spriteBytes[18] and height from
        // spriteBytes[19]. The origin cell then keeps the sprite number plus 128.
        for ( int j = COL; j < COL + canvas.spriteBytes[18][cellSprites[sprite]]; ++j ) {
          for ( int k = ROW; k < ROW + canvas.spriteBytes[19][cellSprites[sprite]]; ++k ) {
            boardMap[k][j] = ( sprite >= rangeTable[13] ) ? ( sprite < rangeTable[15] ? ( short ) 126 : ( short ) 125 ) : ( short ) 125;
          }
        }
        boardMap[ROW][COL] = ( short ) ( sprite + 128 );
      }
    }
    // Example: width 40 gives (39 / 32) + 1 = 2 values per row.
    final int rowMaxLen = ( board.width - 1 ) / 32 + 1;
    // one visibility bit per cell, 32 cells per value
    for ( int i = 0; i < board.height; ++i ) {
      for ( int j = 0; j < rowMaxLen; ++j ) {
        int x;
        final int rowBits = readBigEndian ( 4 );
        for ( x = ( j << 5 ); x < ( j+1 << 5 ) && x < board.width; ++x ) {
          // The first cell of each group of 32 maps to the most significant bit. A clear bit
          // resets only cells holding 101 to 1000.
          if ( ( rowBits & ( 1 << (j+1 << 5) - 1 - x ) ) == 0 ) {
            if ( boardMap[i][x] > 100 && boardMap[i][x] < 1001 ) boardMap[i][x] = 0;
          }
        }
      }
    }
  }

  // reads a big-endian value of the given number of bytes from the file buffer
  private int readBigEndian ( final int max ) {
    int v = 0;
    for ( int i = 0; i < max; ++i )
      v += ( ( ( canvas.fileBuffer[readPosition + i] ) & 0xff ) << ( ( max - 1 - i ) << 3 ) );
    readPosition += max;
    return v;
  }
  int status;
  int lives;
  int maxLives;
  private boolean isNewGame;
  private short[] auxOffsets;
  boolean isLocked;
  private boolean[] flags;
  private Vector items;
  private String message;
  private static long nextTick;
  private Object handle;

    /**
     * Drives the menu (canvas.gameState 0), game (1) and minimap (2) input and the screen transitions
     * between them.
     */

    int rating;
    private int lastLevel;
    private int unlockedLevel;
    private int pickedLevel;
    int level;
    private int turnCount;
    private int turnLimit;
    private int lastSaveTick;
    private int moveCount;
    int difficulty;
    private boolean confirmMode;
    private int gameMode;
    int unitCount;
    int enemyCount;
    private boolean levelReady;
    boolean resumable;
    private byte introTimer;
    private byte introPhase;
    byte scrollHint;
    private byte unitX;
    private byte unitY;
    short selectedId;
    private short lastUnitId;
    private short lastTargetId;
    private int frameCount;
    private int idleFrames;
    byte placingType;
    private boolean placed;
    short panel;
    short returnPanel;
    private byte transitionFrame;
    private boolean panelChanged;
    private short transition;
    // Position of the first element of groups 1789-1802, recorded while drawing
    private int markerX;
    private int markerY;
    private int markerType;
    private short movingId;
    byte[] feedbackTimers = new byte[16];
    byte[] tabSelection = new byte[6];
    private int tab;
    int menuIndex;
    private int menuCount;
    private int scrollTop;
    private int visibleRows;
    private int backScreen;
    int exitStep;
    private int scrollMotion;
    private int savedSelection;
    private int savedMenuIndex;
    private int previousSelection;
    private int previousMenuIndex;
    byte[] allocations = new byte[5];
    private static byte softKeyScreen;
    private static byte exitScreen;
    private static byte commandScreen;
    private static String[] screenTitles;
    private static int[] lookupTable;
    private static String resourceName;
    private int screen;
    private boolean openedFromGame;
    private int messageId;
    byte selectedX;
    private byte selectedY;
    int lastDirection;
    byte playerColor;
    byte[] markerPair = new byte[2];
    private int mapPixelWidth;
    private int mapPixelHeight;
    private int minimapLeft;
    private int minimapTop;
    private int minimapX;
    private int minimapY;
    private int minimapZoom;
    private boolean leftMinimap;
    byte storyId;
    private byte storyPage;
    private byte storyAnim;
    byte storyChapter;
    byte nextStoryId;
    private GameCanvas engine;
    Sprites textBox;
    private byte[] data;
    private short[] offsets;
    private short[] values;
    private short[] valueOffsets;
    private byte[] unitData;
    private byte[][] selection;
    private short[][] tiles;
    private String statusText;
    private int launchScreen;
    private int moreGamesPos;
    private int linkPos;
    private int extrasPos;
    private boolean placementValid;
    private int savedMenuPos;
    boolean exitRequested;
    private Vector pending;
    private static String specialKey;
    private int exitMode;

    // Play time in seconds: the time since initBoard stored startTime (milliseconds after the
    // canvas started), plus elapsedBase.
    int playTime() {
        return (int) ((System.currentTimeMillis() - canvas.startTime - startTime + elapsedBase) / 1000L);
    }

    // Per-frame update: timers and animations, then key handling for the current game state.
    final void update() {
        elapsed = playTime();
        for (int idx = 0; idx < BattleBoard.menuNames.length; idx++) {
            int left;
            // Each named counter loses 100 per update call, except while the soft-key screen
            // (launch modes 2 and 14) or the exit screen is up in the menu state. For example, 350
            // is stored back as 250, while 100 drops to 0 and ends the session.
            if ((left = Platform.checkProperty(BattleBoard.menuNames[idx], elapsed)) > 0 && (dialogMode != 2 && dialogMode != 14 || canvas.gameState != 0 || currentState != BACK_ACTION) && (canvas.gameState != 0 || currentState != CANCEL_ACTION)) {
                if ((left -= 100) > 0) {
                    Platform.propertyTable.put(BattleBoard.menuNames[idx], new StringBuffer().append("").append(left).toString());
                } else {
                    BattleBoard.statusShown = true;
                    // Taken before the dialog and the 499 ms sleep, so those do not add to the
                    // score. It is play time shifted right by two, so 400 gives 100.
                    int score = playTime() >> 2;
                    canvas.gameState = 0;
                    currentState = -1;
                    try {
                        if (BattleBoard.menuNames[idx].equals(specialKey) && Platform.account == null) {
                            // A fresh String[6] holds only nulls, so the dialog gets null texts
                            // and both flag arguments are false.
                            Platform.account = new String[6];
                        }
                        showDialog(Platform.account[0], Platform.account[1], -1, Platform.account[4] != null, Platform.account[5] != null, BattleBoard.menuNames[idx].equals(specialKey) ? 14 : 2, true, true);
                    } catch (Throwable ex) {
                        changeState(CANCEL_ACTION, true);
                    }
                    Platform.sleep(499L);
                    canvas.pendingKey = -1;
                    Platform.propertyTable.put(BattleBoard.menuNames[idx], new StringBuffer().append("").append(score).toString());
                    Platform.text = Platform.buildText(Platform.textSeed);
                    // Ends the frame here: no timers, transitions or key handling run after the
                    // session ends.
                    return;
                }
            }
        }
        // Phases 1..3 count down. Phase 4 stays until a game-state handler consumes it.
        if (canvas.doublePressState > 0 && this.canvas.doublePressState < 4) {
            this.canvas.doublePressState--;
        }
        if (this.transitionAnim >= 0) {
            this.transitionAnimFrame++;
            // A transition lasts as many frames as its animation spans (end frame in row 6 minus
            // start frame in row 5). With frames 10 to 14 the span is 4, and the transition ends
            // on its fifth frame.
            if (this.transitionAnimFrame > this.canvas.spriteShorts[6][this.transitionAnim] - this.canvas.spriteShorts[5][this.transitionAnim]) {
                // Only transition 260 ending in the menu state hands control to the game state. It
                // restores the panel, selection and list index saved when the panel was closed.
                if (this.canvas.gameState == 0 && this.transitionAnim == 260) {
                    this.canvas.gameState = 1;
                    this.redrawMode = 4;
                    if (this.parentPanel >= 0) {
                        if (this.canvas.transitionAnimations) {
                            this.transitionAnim = 259;
                            this.transitionAnimFrame = 0;
                        }
                        this.openPanel = this.parentPanel;
                        this.parentPanel = -1;
                        this.targetId = (short) this.openerScreen;
                        this.cellIndex = this.openerIndex;
                        if (this.openPanel == 137)
                            this.needsRedraw = true;
                    }
                    // Drops the key that closed the menu so it is not handled again by the game
                    // state.
                    this.canvas.pendingKey = -1;
                }
                this.transitionAnim = -1;
            }
        }
        // lastSaveTick follows the tick on each multiple of 300 in the game state.
        if (this.canvas.gameState == 1 && this.canvas.levelTicks % 300 == 0) {
            this.lastPlayTick = this.canvas.levelTicks;
        }
        // After a round outcome, settling waits 50 game-state frames.
        if (board.battleResult != 0 && canvas.gameState == 1) {
            board.resultFrames++;
            if (board.resultFrames >= 50)
                settleRound();
        }
        // Only slots 10..15 are advanced here. Each runs from 0 up to its length in table 126 and
        // then rests at -1. The key handlers start them by setting 0.
        for (int idx = 10; idx < feedbackFrames.length; idx++) {
            if (feedbackFrames[idx] >= 0) {
                feedbackFrames[idx]++;
                if (feedbackFrames[idx] >= tileData[dataOffsets[126] + idx])
                    feedbackFrames[idx] = -1;
            }
        }
        mainSwitch: switch (canvas.gameState) {
            case 0:
                {
                    // storyAnim below zero is a page-out count that grows more negative each
                    // frame, and -storyAnim - 1 is the frames played. Above zero it is a page-in
                    // count. Zero means no page animation.
                    if (storyPageAnim != 0) {
                        if (storyPageAnim < 0) {
                            this.storyPageAnim--;
                            if (-this.storyPageAnim - 1 > this.canvas.spriteShorts[6][275] - this.canvas.spriteShorts[5][275]) {
                                this.storyPageIndex++;
                                // Table 139 holds each story's first message, so its page count is
                                // the next entry minus its own. Story 2 with entries 7 and 10 has
                                // three pages, messages 7 to 9.
                                if (this.storyPageIndex < this.tileData[this.dataOffsets[139] + this.currentStory + 1] - this.tileData[this.dataOffsets[139] + this.currentStory]) {
                                    this.storyPageAnim = 1;
                                    this.messageTextId = this.tileData[this.dataOffsets[139] + this.currentStory] + this.storyPageIndex;
                                    this.needsRedraw = true;
                                } else if (this.queuedStory >= 0) {
                                    this.currentStory = this.queuedStory;
                                    this.queuedStory = -1;
                                    this.currentState = -1;
                                    this.changeState(17, true);
                                    this.needsRedraw = true;
                                    this.storyPageAnim = 0;
                                } else if (this.board.resultFrames >= 50) {
                                    // Outcome screens are consecutive from 25: outcome 1 opens 25,
                                    // and 2 opens 26.
                                    this.changeState(25 + this.board.battleResult - 1, true);
                                    this.currentStory = -1;
                                    this.storyPageAnim = 0;
                                } else {
                                    if (this.canvas.transitionAnimations) {
                                        this.transitionAnim = 260;
                                        this.transitionAnimFrame = 0;
                                    } else {
                                        this.canvas.gameState = 1;
                                        this.redrawMode = 4;
                                        if (this.parentPanel >= 0) {
                                            this.openPanel = this.parentPanel;
                                            this.parentPanel = -1;
                                            this.targetId = (short) this.openerScreen;
                                            this.cellIndex = this.openerIndex;
                                        }
                                    }
                                    this.currentStory = -1;
                                    this.storyPageAnim = 0;
                                }
                            }
                        } else {
                            this.storyPageAnim++;
                            if (this.storyPageAnim - 1 > this.canvas.spriteShorts[6][279] - this.canvas.spriteShorts[5][279])
                                this.storyPageAnim = 0;
                        }
                    }
                    GameScreen self = this;
                    boolean skip;
                    fieldBlock: {
                        // While introFrame is not negative the intro plays. Stage 0 runs animation
                        // 283. Levels 0, 3 and 5 then play one of 284..286 (stage level/2+1, so
                        // 0→1, 3→2, 5→3), and the other levels go straight to stage 4. Stage 4
                        // loops animation 287+level by restarting its timer, and it never ends
                        // here.
                        if (self.introFrame >= 0) {
                            self.introFrame++;
                            switch (self.introStage) {
                                case 0:
                                    if (self.introFrame > self.canvas.spriteShorts[6][283] - self.canvas.spriteShorts[5][283]) {
                                        self.introFrame = 0;
                                        if (self.currentSlot != 0 && self.currentSlot != 3 && self.currentSlot != 5) {
                                            self.introStage = 4;
                                        } else {
                                            self.introStage = (byte) (self.currentSlot / 2 + 1);
                                        }
                                        self.changeState(16, true);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (self.introFrame > self.canvas.spriteShorts[6][284 + self.introStage - 1] - self.canvas.spriteShorts[5][284 + self.introStage - 1]) {
                                        self.introFrame = 0;
                                        self.introStage = 4;
                                    }
                                    break;
                                case 4:
                                    if (self.introFrame > self.canvas.spriteShorts[6][287 + self.currentSlot] - self.canvas.spriteShorts[5][287 + self.currentSlot]) {
                                        self.introFrame = 0;
                                    }
                                    break;
                                    default:
                            }
                            // Before stage 4 every key is swallowed.
                            if (self.introStage < 4) {
                                self.canvas.pendingKey = -1;
                                skip = true;
                                break fieldBlock;
                            }
                        }
                        // A smooth-scroll step takes one frame without input. The key stays set,
                        // so it is handled on a later frame.
                        if (self.scrollMotion != 0) {
                            self.scrollMotion = 0;
                            skip = true;
                        } else if (self.transitionAnim >= 0) {
                            self.canvas.pendingKey = -1;
                            skip = true;
                        } else {
                            // Screen 18 ignores keys while a story page is animating.
                            if (self.currentState != 18 || self.storyPageAnim == 0) {
                                skip = false;
                            } else {
                                self.canvas.pendingKey = -1;
                                skip = true;
                            }
                        }
                    }
                    // Held-key gate: keyHoldTicks 1 and 2 are ignored, so a key acts on its first
                    // frame (0) and then repeats from the third held frame on. Held down, it fires
                    // on frames 0, 3, 4, 5 and so on.
                    if (!skip && (self.canvas.keyHoldTicks < 1 || self.canvas.keyHoldTicks > 2)) {
                        // 1 when the screen's entry list in table 81 is non-empty. The count is
                        // the next screen's start minus this one's.
                        int hasEntries = (self.tileData[self.dataOffsets[81] + self.currentState + 1] - self.tileData[self.dataOffsets[81] + self.currentState]) > 0 ? 1 : 0;
                        // Bit (screen & 7) of byte (screen >> 3) in table 89. Screen 18, for
                        // example, tests bit 2 of byte 2. A set bit makes up/down scroll the text
                        // box instead of moving the list selection.
                        int textScreen = (self.tileData[self.dataOffsets[89] + (self.currentState >> 3)] & 1 << (self.currentState & 7)) != 0 ? 1 : 0;
                        switch (self.canvas.pendingKey) {
                            case 2:
                                if (textScreen == 0) {
                                    if (self.cellIndex > 0) {
                                        self.cellIndex--;
                                        if (self.cellIndex < self.pageStart)
                                            self.pageStart = self.cellIndex;
                                        self.scrollMotion = self.canvas.animateListScroll ? 1 : 0;
                                    }
                                } else if (!self.textPanel.atTop) {
                                    self.textPanel.scrollOffset--;
                                }
                                self.feedbackFrames[12] = 0;
                                break mainSwitch;
                            case 3:
                            case 7:
                            case 9:
                                self.canvas.pendingKey = -1;
                                break mainSwitch;
                            case 5:
                            case 10:
                                {
                                    self.feedbackFrames[14] = 0;
                                    if (self.currentState == OK_ACTION) {
                                        self.onMenuKey(true);
                                        break mainSwitch;
                                    }
                                    if (self.currentState == BACK_ACTION) {
                                        self.handleSoftKey(true);
                                        break mainSwitch;
                                    }
                                    if (self.currentState == CANCEL_ACTION) {
                                        self.canvas.stopGame(null);
                                        break mainSwitch;
                                    }
                                    // The main-menu index is shifted below to skip optional
                                    // entries. The raw index is kept here and put back afterwards,
                                    // so the highlight does not jump.
                                    self.pendingCell = self.currentState == 0 ? self.cellIndex : -1;
                                    // Tested against the raw index, before any shift is applied.
                                    if (self.pendingCell == self.itemCount - 1)
                                        self.exitRequested = true;
                                    int menuActive = 0;
                                    if (self.currentState == 0) {
                                        // Each optional entry shown (more games, link, extras)
                                        // that sits above the choice moves the index down by one,
                                        // so it lines up with the fixed entry table. With extras
                                        // at 2 and index 5 picked, the table row used is 4. When
                                        // the last row is picked, one is added back.
                                        int shift = 0;
                                        if (Platform.firstExtra != null) {
                                            if (self.cellIndex == self.firstExtraIndex) {
                                                System.out.println("menu_pos == iHCMenuMoreGamesPos");
                                                menuActive = 1;
                                                if (Platform.platformRequest("http://wap.portal.example/?from=game\n")) {
                                                    self.canvas.stopGame(null);
                                                }
                                                self.canvas.stopGame(null);
                                            } else if (self.cellIndex > self.firstExtraIndex) {
                                                shift--;
                                            }
                                        }
                                        if (Platform.secondExtra != null) {
                                            if (self.cellIndex == self.secondExtraIndex) {
                                                menuActive = 1;
                                                self.beginPendingAction(Sprites.texts[3][1], "", Platform.secondExtra, 2);
                                            } else if (self.cellIndex > self.secondExtraIndex) {
                                                shift--;
                                            }
                                        }
                                        if (Crypto.isAvailable()) {
                                            if (self.cellIndex == self.thirdExtraIndex) {
                                                menuActive = 1;
                                                self.startAction(2);
                                            } else if (self.cellIndex > self.thirdExtraIndex) {
                                                shift--;
                                            }
                                        }
                                        if (menuActive == 0) {
                                            if (self.cellIndex == self.itemCount - 1) {
                                                shift++;
                                            }
                                            self.cellIndex += shift;
                                        }
                                    }
                                    if (menuActive != 0)
                                        self.canvas.pendingKey = -1;
                                    if (menuActive != 0) {
                                        if (self.pendingCell != -1 && self.currentState == 0)
                                            self.cellIndex = self.pendingCell;
                                        self.pendingCell = -1;
                                        break mainSwitch;
                                    }
                                    if (self.handleCommand()) {
                                        if (self.pendingCell != -1 && self.currentState == 0)
                                            self.cellIndex = self.pendingCell;
                                        self.pendingCell = -1;
                                        break mainSwitch;
                                    }
                                    if (hasEntries != 0) {
                                        // The entry id comes from table 80 at this screen's start
                                        // plus the list index. Table 83 then gives its target: a
                                        // screen number if zero or more, otherwise an action code.
                                        // An action also runs when that screen cannot be shown.
                                        byte entry = self.tileData[self.dataOffsets[80] + self.tileData[self.dataOffsets[81] + self.currentState] + self.cellIndex];
                                        if (self.tileData[self.dataOffsets[83] + entry] < 0 || !self.changeState(self.tileData[self.dataOffsets[83] + entry], true)) {
                                            byte action = self.tileData[self.dataOffsets[80] + self.tileData[self.dataOffsets[81] + self.currentState] + self.cellIndex];
                                            // Negative action codes: -18..-8 (not -16) are move
                                            // operations, -7 resumes play, -2 starts a level, and
                                            // -6..-3 are save operations. Other codes do nothing.
                                            switch (self.tileData[self.dataOffsets[83] + action]) {
                                                case -18:
                                                case -17:
                                                case -15:
                                                case -14:
                                                case -13:
                                                case -12:
                                                case -11:
                                                case -10:
                                                case -9:
                                                case -8:
                                                    self.handleMoveOp(action);
                                                    break;
                                                case -7:
                                                case -2:
                                                    {
                                                        if (Settings.enabled && Platform.getBoolProperty("PSNDSTP", false)) {
                                                            self.canvas.enableSound();
                                                        }
                                                        switch (self.tileData[self.dataOffsets[83] + action]) {
                                                            case -7:
                                                                self.currentStory = -1;
                                                                self.needsRedraw = true;
                                                                if (self.canvas.transitionAnimations) {
                                                                    self.transitionAnim = 260;
                                                                    self.transitionAnimFrame = 0;
                                                                } else {
                                                                    self.canvas.gameState = 1;
                                                                    self.redrawMode = 4;
                                                                    self.menuOutsideGame = false;
                                                                    if (self.parentPanel >= 0) {
                                                                        self.openPanel = self.parentPanel;
                                                                        self.parentPanel = -1;
                                                                        self.targetId = (short) self.openerScreen;
                                                                        self.cellIndex = self.openerIndex;
                                                                    }
                                                                }
                                                                self.canvas.pendingKey = -1;
                                                                break;
                                                            case -2:
                                                                // Campaign mode (0) opens screen 9 with message 0
                                                                // when a higher level has been unlocked, instead of
                                                                // starting. Otherwise it restarts lastLevel. Other
                                                                // modes need a picked level and show the same screen
                                                                // when none is picked.
                                                                if (self.mode == 0) {
                                                                    if (self.unlockedSlot > self.savedSlot) {
                                                                        self.currentSlot = self.unlockedSlot;
                                                                        self.messageTextId = 0;
                                                                        self.changeState(9, true);
                                                                        break;
                                                                    }
                                                                    self.currentSlot = self.savedSlot;
                                                                    self.isNewGame = false;
                                                                    // If the level fails to set up, the menu stays open
                                                                    // and the state is left unchanged.
                                                                    if (!self.initLevel()) {
                                                                        break;
                                                                    }
                                                                    self.loadGame();
                                                                } else {
                                                                    if (self.savedCustomSlot < 0) {
                                                                        self.messageTextId = 0;
                                                                        self.changeState(9, true);
                                                                        break;
                                                                    }
                                                                    self.currentSlot = self.savedCustomSlot;
                                                                    self.isNewGame = false;
                                                                    if (!self.initLevel()) {
                                                                        break;
                                                                    }
                                                                    self.loadGame();
                                                                }
                                                                self.canvas.gameState = 1;
                                                                self.menuOutsideGame = false;
                                                                self.redrawMode = 4;
                                                                break;
                                                                default:
                                                        }
                                                    }
                                                    break;
                                                case -6:
                                                case -5:
                                                case -4:
                                                case -3:
                                                    self.handleSaveOp(action);
                                                    break;
                                                    default:
                                            }
                                        }
                                    }
                                    if (self.currentState == 18) {
                                        // Table 141 groups pages. If the next page is in the same
                                        // group as this one, it is shown at once. Otherwise the
                                        // page-out animation starts, and its end moves on.
                                        if (self.storyPageIndex + 1 < self.tileData[self.dataOffsets[139] + self.currentStory + 1] - self.tileData[self.dataOffsets[139] + self.currentStory] && self.tileData[self.dataOffsets[141] + self.tileData[self.dataOffsets[139] + self.currentStory] + self.storyPageIndex] == self.tileData[self.dataOffsets[141] + self.tileData[self.dataOffsets[139] + self.currentStory] + self.storyPageIndex + 1]) {
                                            self.storyPageIndex++;
                                            self.messageTextId = self.tileData[self.dataOffsets[139] + self.currentStory] + self.storyPageIndex;
                                            self.needsRedraw = true;
                                        } else
                                            self.storyPageAnim = -1;
                                    }
                                    if (self.pendingCell != -1 && self.currentState == 0)
                                        self.cellIndex = self.pendingCell;
                                    self.pendingCell = -1;
                                    break;
                                }
                            case 8:
                                if (textScreen == 0) {
                                    if (self.cellIndex < self.itemCount - 1) {
                                        self.cellIndex++;
                                        if (self.cellIndex >= self.pageStart + self.visibleCount)
                                            self.pageStart = self.cellIndex - self.visibleCount + 1;
                                        self.scrollMotion = self.canvas.animateListScroll ? -1 : 0;
                                    }
                                } else if (!self.textPanel.atBottom) {
                                    self.textPanel.scrollOffset++;
                                }
                                self.feedbackFrames[13] = 0;
                                break mainSwitch;
                            case 11:
                                {
                                    self.feedbackFrames[15] = 0;
                                    if (self.currentState == OK_ACTION) {
                                        self.onMenuKey(false);
                                        break mainSwitch;
                                    }
                                    if (self.currentState == BACK_ACTION) {
                                        self.handleSoftKey(false);
                                        break mainSwitch;
                                    }
                                    if (self.currentState == CANCEL_ACTION) {
                                        self.canvas.stopGame(null);
                                        break mainSwitch;
                                    }
                                    // Screen 27 sets up the end screen, then still falls through
                                    // to the generic back handling below.
                                    if (self.currentState == 27) {
                                        Settings.enabled = false;
                                        self.loadImages();
                                        self.canvas.showTitleLogos((byte) 3);
                                    }
                                    if (self.currentState == 20) {
                                        if (self.confirmState == 1) {
                                            self.canvas.stopGame(null);
                                        } else {
                                            self.exitRequested = false;
                                        }
                                    }
                                    if (self.currentState == 28) {
                                        self.hintsEnabled = false;
                                        self.saveProfile();
                                    }
                                    if (self.currentState == 14 && !self.menuOutsideGame) {
                                        self.backState = 1;
                                        self.backIndex = 5;
                                    }
                                    // Table 85 gives each screen's back target. -20 goes to screen
                                    // 61. -12 returns to the opener: a negative savedSelection
                                    // means a game panel opened it, and savedMenuIndex then holds
                                    // that panel number.
                                    if (self.tileData[self.dataOffsets[85] + self.currentState] == -20) {
                                        self.changeState(61, false);
                                        self.cellIndex = 0;
                                    } else if (self.tileData[self.dataOffsets[85] + self.currentState] == -12) {
                                        if (self.openerScreen < 0) {
                                            self.openPanel = (short) self.openerIndex;
                                            self.canvas.gameState = 1;
                                            self.redrawMode = 4;
                                        } else {
                                            self.changeState(self.openerScreen, false);
                                            self.cellIndex = self.openerIndex;
                                        }
                                    } else if (self.tileData[self.dataOffsets[85] + self.currentState] >= -2 && self.backState >= 0) {
                                        self.changeState(self.backState, false);
                                    } else if (self.tileData[self.dataOffsets[85] + self.currentState] == -2) {
                                        if (self.queuedStory >= 0) {
                                            self.currentStory = self.queuedStory;
                                            self.queuedStory = -1;
                                            self.currentState = -1;
                                            self.changeState(17, true);
                                            self.needsRedraw = true;
                                        } else {
                                            if (self.currentState != 18 || self.board.resultFrames < 50) {
                                                // Messages from 85 come from the in-game panel help
                                                // (keys 0 below). Returning from them restores the
                                                // list index and skips the transition animation.
                                                if (self.currentState == 2 && self.messageTextId >= 85)
                                                    self.cellIndex = self.openerIndex;
                                                if (self.currentState == 1 && Settings.enabled && Platform.getBoolProperty("PSNDSTP", false)) {
                                                    self.canvas.enableSound();
                                                }
                                                if (self.canvas.transitionAnimations && (self.currentState != 2 || self.messageTextId < 85)) {
                                                    self.transitionAnim = 260;
                                                    self.transitionAnimFrame = 0;
                                                } else {
                                                    self.canvas.gameState = 1;
                                                    self.redrawMode = 4;
                                                    if (self.parentPanel >= 0) {
                                                        self.openPanel = self.parentPanel;
                                                        self.parentPanel = -1;
                                                        self.targetId = (short) self.openerScreen;
                                                        self.cellIndex = self.openerIndex;
                                                    }
                                                }
                                                self.currentStory = -1;
                                                self.storyPageAnim = 0;
                                                self.needsRedraw = true;
                                            } else {
                                                self.changeState(25 + self.board.battleResult - 1, true);
                                            }
                                        }
                                    } else if (self.tileData[self.dataOffsets[85] + self.currentState] >= 0) {
                                        self.changeState(self.tileData[self.dataOffsets[85] + self.currentState], false);
                                    }
                                    break;
                                }
                            default:
                                break mainSwitch;
                        }
                        // Only select and back reach here. Up and down leave the key set, so a
                        // held key repeats.
                        self.canvas.pendingKey = -1;
                    }
                    break;
                }
            case 1:
                updateTimers();
                // A pending story first closes any open panel. It remembers the panel, selection
                // and index so they come back after the story. An open confirm dialog is dropped
                // in favour of its parent panel.
                if (currentStory >= 0) {
                    if (transitionAnim < 0 && this.openPanel >= 0) {
                        if (this.confirmMode) {
                            if (this.parentPanel >= 0) {
                                this.openPanel = this.parentPanel;
                            } else {
                                this.openPanel = -1;
                            }
                            this.confirmMode = false;
                        }
                        if (this.openPanel >= 0) {
                            this.parentPanel = this.openPanel;
                            this.outerOpenerScreen = this.openerScreen = this.targetId;
                            this.outerOpenerIndex = this.openerIndex = this.cellIndex;
                            if (this.canvas.transitionAnimations) {
                                this.transitionAnim = 260;
                                this.transitionAnimFrame = 0;
                            }
                            this.openPanel = -1;
                        }
                    }
                    // The story starts only when no transition runs and no panel is open. Ids
                    // below 50 use the paged screen 18 from page 0, and others use screen 17.
                    if (this.transitionAnim < 0 && this.openPanel < 0) {
                        this.canvas.gameState = 0;
                        this.currentState = -1;
                        if (this.currentStory < 50) {
                            this.changeState(18, true);
                            this.storyPageIndex = 0;
                            this.storyPageAnim = 1;
                            this.messageTextId = this.tileData[this.dataOffsets[139] + this.currentStory];
                        } else {
                            this.changeState(17, true);
                        }
                        if (this.canvas.transitionAnimations) {
                            this.transitionAnim = 259;
                            this.transitionAnimFrame = 0;
                        }
                        this.needsRedraw = true;
                    }
                    // Every key is swallowed while a story is pending.
                    canvas.pendingKey = -1;
                    break;
                }
                if (transitionAnim < 0) {
                    if (openPanel == -1) {
                        switch (canvas.pendingKey) {
                            case -1:
                                break;
                            case 2:
                                this.moveCursorUp();
                                this.countCellsInRange();
                                break;
                            case 4:
                                this.moveCursorLeft();
                                this.countCellsInRange();
                                break;
                            case 6:
                                this.moveCursorRight();
                                this.countCellsInRange();
                                break;
                            case 8:
                                this.moveCursorDown();
                                this.countCellsInRange();
                                break;
                            case 1:
                            case 3:
                            case 7:
                            case 9:
                                // Diagonals act only when nothing is being moved, placed or
                                // selected. A touch gesture (phase 4) clears a line if it matches
                                // the key's direction from table 67. A hold of four frames or more
                                // shifts along one axis, and pointer input shifts along the other.
                                // A short keypad press keeps the key set until it counts as held.
                                if (this.rallyPointBuilding == 0 && this.placementType < 0 && this.selectionStartX < 0) {
                                    if (this.canvas.doublePressState == 4) {
                                        if (this.activeGroup == this.tileData[this.dataOffsets[67] + this.canvas.pendingKey])
                                            this.snapToCentroid();
                                        this.canvas.doublePressState = 0;
                                        this.canvas.pendingKey = -1;
                                    } else if (this.canvas.keyHoldTicks >= 4) {
                                        this.copyPieces(0, this.tileData[this.dataOffsets[67] + this.canvas.pendingKey]);
                                        this.canvas.pendingKey = -1;
                                    } else if (this.canvas.pendingKeyReleased) {
                                        this.copyPieces(this.tileData[this.dataOffsets[67] + this.canvas.pendingKey], 0);
                                        this.canvas.pendingKey = -1;
                                    }
                                } else {
                                    this.canvas.doublePressState = 0;
                                    this.canvas.pendingKey = -1;
                                }
                                break;
                            case 5:
                                {
                                    if (this.placementType < 0 && this.rallyPointBuilding == 0) {
                                        if (this.selectionStartX == -1 && !this.canvas.pendingKeyReleased) {
                                            this.openCommandPopup();
                                            break;
                                        }
                                        if (this.selectionStartX != -1) {
                                            this.markRange(this.selectionStartX, this.selectionStartY, this.cursorX, this.cursorY);
                                            this.selectionStartX = -1;
                                            this.canvas.doublePressState = 0;
                                        } else if (this.targetId > this.canvas.playerSide * 50 && this.targetId <= (this.canvas.playerSide + 1) * 50) {
                                            this.markRange(this.targetX, this.targetY, this.targetX, this.targetY);
                                            // When the unit is one cell off the cursor, the view
                                            // is nudged one step on that axis.
                                            if (this.targetX - this.cursorX == -1) {
                                                this.moveCursorLeft();
                                            } else if (this.targetX - this.cursorX == 1) {
                                                this.moveCursorRight();
                                            }
                                            if (this.targetY - this.cursorY == -1) {
                                                this.moveCursorUp();
                                            } else if (this.targetY - this.cursorY == 1) {
                                                this.moveCursorDown();
                                            }
                                        } else if (-this.targetId > this.canvas.playerSide * 50 && -this.targetId <= (this.canvas.playerSide + 1) * 50) {
                                            this.openBuildingPanel();
                                        } else if (this.selectionGroups[0][50] > 0) {
                                            this.orderSelectionToTarget();
                                        }
                                        if (this.canvas.doublePressState == 4) {
                                            if (this.openPanel < 0)
                                                this.markRange(this.board.viewX, this.board.viewY, this.board.viewX + 8 - 1, this.board.viewY + this.board.viewRows - 1);
                                            this.canvas.doublePressState = 0;
                                        }
                                        this.canvas.pendingKey = -1;
                                        break;
                                    }
                                    if (this.rallyPointBuilding != 0) {
                                        // Unit records are read at a fixed base minus the id. For
                                        // id 1, the x is at 6160 and the y at 6261.
                                        this.unitAttributes[6161 - this.rallyPointBuilding] = this.cursorX;
                                        this.unitAttributes[6262 - this.rallyPointBuilding] = this.cursorY;
                                        this.targetId = this.rallyPointBuilding;
                                        this.rallyPointBuilding = 0;
                                        this.openPanel = 135;
                                        if (this.canvas.transitionAnimations) {
                                            this.transitionAnim = 259;
                                            this.transitionAnimFrame = 0;
                                        }
                                        this.canvas.pendingKey = -1;
                                        break;
                                    }
                                    if (this.placementType >= 0) {
                                        // Types below 15 are units and stop once stat 1 reaches
                                        // 50. Higher types are tiles.
                                        if (this.canvas.sideCounters[this.canvas.playerSide][1] >= 50 && this.placementType < 15) {
                                            this.canvas.pendingKey = -1;
                                            break;
                                        }
                                        // Stat 4 pays the cost from value table 6. A shortfall
                                        // starts feedback timer 5 and places nothing.
                                        if (this.canvas.sideCounters[this.canvas.playerSide][4] >= this.dataShorts[this.dataShortOffsets[6] + this.placementType]) {
                                            if (this.isAreaFree(this.cursorX, this.cursorY, this.placementType)) {
                                                this.canvas.sideCounters[this.canvas.playerSide][4] -= this.dataShorts[this.dataShortOffsets[6] + this.placementType];
                                                if (this.placementType < 15) {
                                                    this.placeUnit(this.placementType, this.cursorX, this.cursorY, 0, 0, false);
                                                } else {
                                                    // The tile value encodes the owner: player 0 writes
                                                    // 1001, and player 1 writes 1101. placingType is
                                                    // left set, so placement mode stays on for another
                                                    // placement.
                                                    this.boardMap[this.cursorY][this.cursorX] = (short) (1001 + this.canvas.playerSide * 100);
                                                    this.redrawMode = 4;
                                                }
                                            }
                                        } else {
                                            this.feedbackFrames[5] = 0;
                                        }
                                        this.canvas.pendingKey = -1;
                                    }
                                }
                                break;
                            case 10:
                                this.canvas.gameState = 2;
                                this.redrawMode = 4;
                                this.canvas.pendingKey = -1;
                                break;
                            case 11:
                                {
                                    // Back unwinds one layer at a time: a move in progress, then
                                    // placement, then a selection. Only with none of these does it
                                    // save progress and open screen 1.
                                    if (this.rallyPointBuilding != 0) {
                                        // Cancelling a move reopens panel 135 without writing the
                                        // new position.
                                        this.targetId = this.rallyPointBuilding;
                                        this.rallyPointBuilding = 0;
                                        this.openPanel = 135;
                                        if (this.canvas.transitionAnimations) {
                                            this.transitionAnim = 259;
                                            this.transitionAnimFrame = 0;
                                        }
                                        this.canvas.pendingKey = -1;
                                        break;
                                    }
                                    if (this.placementType >= 0) {
                                        this.placementType = -1;
                                        this.canvas.pendingKey = -1;
                                    } else if (this.selectionStartX >= 0 || this.selectionGroups[0][50] > 0) {
                                        this.selectionStartX = -1;
                                        this.clearPieces(0);
                                        this.canvas.pendingKey = -1;
                                    } else {
                                        this.lastPlayTick = this.canvas.levelTicks;
                                        this.saveBestRecord();
                                        this.canvas.gameState = 0;
                                        this.currentState = -1;
                                        this.changeState(1, true);
                                        if (this.canvas.transitionAnimations) {
                                            this.transitionAnim = 259;
                                            this.transitionAnimFrame = 0;
                                        }
                                        this.canvas.pendingKey = -1;
                                    }
                                }
                                break;
                                default:
                        }
                        // Panning leaves canvas.pendingKey set, so this check sees it. A new view
                        // position means the enemy check must rerun and the previous placement
                        // result no longer holds.
                        if (this.placementType >= 0 && (this.canvas.pendingKey == 4 || this.canvas.pendingKey == 6 || this.canvas.pendingKey == 2 || this.canvas.pendingKey == 8)) {
                            this.checkBuildRange();
                            this.placementValid = false;
                        }
                        break;
                    }
                    GameScreen self = this;
                    // Same repeat gate as the menu state: frames 1 and 2 of a held key are skipped
                    // while a panel is open.
                    if (canvas.keyHoldTicks >= 1 && self.canvas.keyHoldTicks <= 2)
                        break;
                    stateBlock: {
                        moveBlock: {
                            actionBlock: {
                                switch (self.canvas.pendingKey) {
                                    case 0:
                                        {
                                            self.messageTextId = -1;
                                            // The highlighted item id is read through the tab's
                                            // table pair, 95+2*tab and 96+2*tab. Tab 1, for
                                            // example, uses tables 97 and 98, starting at the
                                            // tab's chosen group, plus the list index.
                                            byte item = self.tileData[self.dataOffsets[95 + (self.panelCategory << 1)] + self.tileData[self.dataOffsets[96 + (self.panelCategory << 1)] + self.techLevels[self.panelCategory]] + self.cellIndex];
                                            // Help message per panel: 135 gives id+94, 136 gives
                                            // 85..93 (id capped at 8), and 137 gives index+101.
                                            // Other panels keep -1, and nothing opens.
                                            switch (self.openPanel) {
                                                case 135:
                                                    self.messageTextId = item + 94;
                                                    break;
                                                case 136:
                                                    self.messageTextId = Math.min(item, 8) + 85;
                                                    break;
                                                case 137:
                                                    self.messageTextId = self.cellIndex + 101;
                                                    break;
                                                    default:
                                            }
                                            self.currentState = -1;
                                            if (self.messageTextId >= 0) {
                                                self.parentPanel = self.openPanel;
                                                self.openerIndex = self.cellIndex;
                                                self.openerScreen = self.targetId;
                                                self.currentState = -1;
                                                self.needsRedraw = true;
                                                self.messageBoxMode = true;
                                                self.changeState(2, true);
                                                self.canvas.gameState = 0;
                                            }
                                            self.canvas.pendingKey = -1;
                                            break mainSwitch;
                                        }
                                    case 1:
                                        if (self.openPanel == 135) {
                                            self.rallyPointBuilding = self.targetId;
                                            self.canvas.pendingKey = -1;
                                            if (self.canvas.transitionAnimations) {
                                                self.transitionAnim = 260;
                                                self.transitionAnimFrame = 0;
                                            }
                                            self.openPanel = -1;
                                            break mainSwitch;
                                        }
                                        break moveBlock;
                                    case 2:
                                        if (!self.textPanel.atTop) {
                                            self.textPanel.scrollOffset--;
                                        }
                                        // The allocation rises up to the limit set by difficulty
                                        // in table 130. Key 8 below lowers it to no less than 0.
                                        if (self.openPanel == 135 && self.productionCounts[self.cellIndex] < self.tileData[self.dataOffsets[130] + self.scrollX]) {
                                            self.productionCounts[self.cellIndex]++;
                                        }
                                        self.feedbackFrames[12] = 0;
                                        break mainSwitch;
                                    case 3:
                                        break moveBlock;
                                    case 4:
                                        if (self.openPanel == 137) {
                                            // A unit with no slot (negative value at 6868-id)
                                            // steps to the next free slot, found by findFreeSlot. A
                                            // negative result leaves the index unchanged.
                                            if (self.unitAttributes[6868 - self.targetId] < 0 && self.findFreeSlot(self.cellIndex, -1) >= 0) {
                                                self.cellIndex = self.findFreeSlot(self.cellIndex, -1);
                                                self.needsRedraw = true;
                                            }
                                        } else if (!self.confirmMode && self.openPanel >= 0 && self.cellIndex > 0) {
                                            self.cellIndex--;
                                        }
                                        self.feedbackFrames[10] = 0;
                                        break mainSwitch;
                                    // Outside confirm mode, select falls through to the action
                                    // path, and panel 145 first takes the next choice. In confirm
                                    // mode it does nothing.
                                    case 5:
                                        if (!self.confirmMode) {
                                            if (self.openPanel == 145) {
                                                self.applyPopupCommand();
                                            }
                                            break;
                                        }
                                        break mainSwitch;
                                    case 6:
                                        if (self.openPanel == 137) {
                                            if (self.unitAttributes[6868 - self.targetId] < 0 && self.findFreeSlot(self.cellIndex, 1) >= 0) {
                                                self.cellIndex = self.findFreeSlot(self.cellIndex, 1);
                                                self.needsRedraw = true;
                                            }
                                        } else if (!self.confirmMode && self.openPanel >= 0 && self.cellIndex < self.panelItemCount - 1) {
                                            self.cellIndex++;
                                        }
                                        self.feedbackFrames[11] = 0;
                                        break mainSwitch;
                                    // Keys 7 and 9 skip to the number shortcut at the end.
                                    case 7:
                                    case 9:
                                        break stateBlock;
                                    case 8:
                                        if (!self.textPanel.atBottom) {
                                            self.textPanel.scrollOffset++;
                                        }
                                        if (self.openPanel == 135 && self.productionCounts[self.cellIndex] > 0) {
                                            self.productionCounts[self.cellIndex]--;
                                        }
                                        self.feedbackFrames[13] = 0;
                                        break mainSwitch;
                                    case 10:
                                        break;
                                    case 11:
                                        break actionBlock;
                                    default:
                                        break mainSwitch;
                                }
                                if (self.confirmMode) {
                                    // Confirmed: the slot is set from the unit record, read
                                    // unsigned (0..255). Clearing returnPanel makes the close path
                                    // shut the whole panel rather than return to the parent.
                                    self.board.damageBuilding((byte) (-self.targetId), self.unitAttributes[5454 - self.targetId] & 255);
                                    self.parentPanel = -1;
                                }
                                boolean skipAction;
                                if (self.openPanel == 136) {
                                    self.placementType = self.board.buildingTypeByKind[self.tileData[self.dataOffsets[95 + (self.panelCategory << 1)] + self.tileData[self.dataOffsets[96 + (self.panelCategory << 1)] + self.techLevels[self.panelCategory]] + self.cellIndex]];
                                    // The difficulty cap from table 131 is checked before the hard
                                    // cap of 50 and shows message 30. It records 136 as the panel
                                    // to return to.
                                    if (self.placementType < 15 && self.canvas.sideCounters[self.canvas.playerSide][1] >= self.tileData[self.dataOffsets[131] + self.scrollX]) {
                                        self.placementType = -1;
                                        self.messageBoxMode = true;
                                        self.currentState = -1;
                                        self.openPanel = 139;
                                        self.messageTextId = 30;
                                        self.openerIndex = 136;
                                        self.outerOpenerIndex = 136;
                                        self.needsRedraw = true;
                                        skipAction = true;
                                    } else if (self.placementType < 15 && self.canvas.sideCounters[self.canvas.playerSide][1] >= 50) {
                                        self.placementType = -1;
                                        self.messageBoxMode = true;
                                        self.currentState = -1;
                                        self.openPanel = 139;
                                        self.messageTextId = 37;
                                        self.needsRedraw = true;
                                        skipAction = true;
                                    } else {
                                        self.unitAttributes[6868 - self.targetId] = (byte) self.cellIndex;
                                        self.inBuildRange = true;
                                        // The cursor is clamped so the footprint (widths in sprite
                                        // row 18, heights in row 19) fits inside the view, with a
                                        // one-cell margin. With viewX 10 and width 2 it stays in
                                        // 11..15.
                                        self.cursorX = (byte) BattleBoard.clamp(self.cursorX, self.board.viewX + 1, self.board.viewX + 8 - self.canvas.spriteBytes[18][self.placementType] - 1);
                                        self.cursorY = (byte) BattleBoard.clamp(self.cursorY, self.board.viewY + 1, self.board.viewY + self.board.viewRows - self.canvas.spriteBytes[19][self.placementType] - 1);
                                        skipAction = false;
                                    }
                                } else {
                                    skipAction = false;
                                }
                                // True from applyItem keeps the panel open. False closes it
                                // below.
                                if (skipAction || self.applyItem())
                                    break mainSwitch;
                            }
                            // A unit that still has no slot gets the highlighted index stored in
                            // its record at 6565-id.
                            if (self.openPanel == 137 && self.unitAttributes[6868 - self.targetId] < 0) {
                                self.unitAttributes[6565 - self.targetId] = (byte) self.cellIndex;
                            }
                            // A nested panel returns to its parent. Coming back from message panel
                            // 139 to 135 outside confirm mode resets the list to the top.
                            if (self.parentPanel >= 0) {
                                if (self.openPanel == 139 && self.parentPanel == 135 && !self.confirmMode)
                                    self.cellIndex = 0;
                                self.openPanel = self.parentPanel;
                                self.parentPanel = -1;
                                self.needsRedraw = true;
                                self.confirmMode = false;
                                self.canvas.pendingKey = -1;
                                self.canvas.pendingKey = -1;
                                break mainSwitch;
                            }
                            // Panel 145 closes at once. Other panels close with the outgoing
                            // transition when animations are on.
                            if (self.openPanel != 145) {
                                if (self.canvas.transitionAnimations) {
                                    self.transitionAnim = 260;
                                    self.transitionAnimFrame = 0;
                                }
                                self.confirmMode = false;
                            }
                            self.openPanel = -1;
                            self.canvas.pendingKey = -1;
                            break mainSwitch;
                        }
                        // Key 3 in panels 135..137 opens confirm dialog 139 with message 125 on
                        // top of the current panel.
                        if (self.canvas.pendingKey == 3 && (self.openPanel == 135 || self.openPanel == 136 || self.openPanel == 137)) {
                            self.messageBoxMode = true;
                            self.currentState = -1;
                            self.parentPanel = self.openPanel;
                            self.openPanel = 139;
                            self.messageTextId = 125;
                            self.outerOpenerIndex = self.openerIndex = self.openPanel;
                            self.confirmMode = true;
                            self.needsRedraw = true;
                            self.canvas.pendingKey = -1;
                            break mainSwitch;
                        }
                    }
                    // Table 67 maps the key to a number, and a value within the list picks that
                    // row. A value of 3 selects index 2 and then closes panel 145.
                    if (self.openPanel == 145 && self.tileData[self.dataOffsets[67] + self.canvas.pendingKey] <= self.panelItemCount) {
                        self.cellIndex = self.tileData[self.dataOffsets[67] + self.canvas.pendingKey] - 1;
                        self.applyPopupCommand();
                        self.openPanel = -1;
                    }
                    self.canvas.pendingKey = -1;
                }
                break;
            case 2:
                {
                    switch (canvas.pendingKey) {
                        case 1:
                        case 3:
                            // Keys 1 and 3 set the zoom to 1 and 2.
                            this.minimapScale = (this.canvas.pendingKey + 1) / 2;
                            this.redrawMode = 4;
                            this.canvas.pendingKey = -1;
                            break mainSwitch;
                        case 2:
                            if (this.focusRow > 0) {
                                // A move is one cell on the first frame and two while held. The
                                // minimap window scrolls 20 cells when the cursor comes within 5
                                // cells of its edge.
                                this.focusRow = Math.max(this.focusRow - (this.canvas.keyHoldTicks == 0 ? 1 : 2), 0);
                                if (this.scrollRow > 0 && this.focusRow - this.scrollRow < 5) {
                                    this.scrollRow -= 20;
                                    this.redrawMode = 2;
                                }
                            }
                            break mainSwitch;
                        case 4:
                            if (this.focusCol > 0) {
                                this.focusCol = Math.max(this.focusCol - (this.canvas.keyHoldTicks == 0 ? 1 : 2), 0);
                                if (this.scrollCol > 0 && this.focusCol - this.scrollCol < 5) {
                                    this.scrollCol -= 20;
                                    this.redrawMode = 0;
                                }
                            }
                            break mainSwitch;
                        case 5:
                        case 10:
                            {
                                this.cursorX = (byte) this.focusCol;
                                this.cursorY = (byte) this.focusRow;
                                byte oldViewX = this.board.viewX;
                                byte oldViewY = this.board.viewY;
                                // The view is centred on the chosen cell and kept on the map. With
                                // width 40, cursor 30 gives viewX 26 and cursor 38 gives 32.
                                this.board.viewX = (byte) BattleBoard.clamp(this.cursorX - 4, 0, this.board.width - 8);
                                this.board.viewY = (byte) BattleBoard.clamp(this.cursorY - this.board.viewRows / 2, 0, this.board.height - this.board.viewRows);
                                this.shiftViewport(this.board.viewX - oldViewX, this.board.viewY - oldViewY);
                                this.countCellsInRange();
                                if (this.placementType >= 0) {
                                    this.checkBuildRange();
                                }
                                // The jump then leaves the minimap through the shared exit below,
                                // like key 11.
                                break;
                            }
                        case 6:
                            if (this.focusCol < this.board.width - 1) {
                                this.focusCol = Math.min(this.focusCol + (this.canvas.keyHoldTicks == 0 ? 1 : 2), this.board.width - 1);
                                // minimapWidth / minimapScale is the number of cells visible. At
                                // zoom 2 a width of 160 shows 80.
                                if (this.scrollCol < this.board.width - this.minimapWidth / this.minimapScale && this.scrollCol + this.minimapWidth / this.minimapScale - this.focusCol < 5) {
                                    this.scrollCol += 20;
                                    this.redrawMode = 1;
                                }
                            }
                            break mainSwitch;
                        case 8:
                            if (this.focusRow < this.board.height - 1) {
                                this.focusRow = Math.min(this.focusRow + (this.canvas.keyHoldTicks == 0 ? 1 : 2), this.board.height - 1);
                                if (this.scrollRow < this.board.height - this.minimapHeight / this.minimapScale && this.scrollRow + this.minimapHeight / this.minimapScale - this.focusRow < 5) {
                                    this.scrollRow += 20;
                                    this.redrawMode = 3;
                                }
                            }
                            break mainSwitch;
                        case 11:
                            break;
                            default:
                            break mainSwitch;
                    }
                    this.redrawMode = 4;
                    this.canvas.gameState = 1;
                    this.recenterMinimap = true;
                    this.canvas.pendingKey = -1;
                }
                break;
                default:
        }
        // The board reference is dropped only after this frame's handling is done.
        if (board.elapsedTicks > 0L)
            board = null;
        // A key still set after handling counts as held, and keyHoldTicks drives the repeat gates
        // and the long press on diagonals. The up/down, pan and minimap handlers leave canvas.pendingKey
        // set for this reason, so holding them repeats. Select and back clear it instead. With
        // pointer input the key is dropped every frame, so a touch never repeats.
        if (canvas.pendingKey != -1) {
            canvas.keyHoldTicks++;
            if (canvas.pendingKeyReleased)
                canvas.pendingKey = -1;
        }
    }

    private DataOutputStream dataOut;
    /**
     * Pending flags. Entries 0 and 1 are labelled by texts 37 and 38.
     */
    private static final byte[] flagsA, mapDoneFlags;

    /**
     * Converts the round result into the score in stat 9. This only runs when battleResult is 1,
     * and it resets redrawMode, the state and the redraw flag.
     */
    private void settleRound(){
        if (board.battleResult == 1) {
            // Each unit of stat 6 adds 10 and each unit of stat 8 takes off 5. For example, 3 and
            // 2 give +20.
            canvas.sideCounters[canvas.playerSide][9] += canvas.sideCounters[canvas.playerSide][6] * 10 - canvas.sideCounters[canvas.playerSide][8] * 5;
            // The cap is scoreGoal*100 when a bonus level is active, otherwise 100000. scoreGoal
            // must be nonzero in the bonus case because the line below divides by it.
            int score = BattleBoard.clamp(canvas.sideCounters[canvas.playerSide][9], 0, bonusLevel > 0 ? scoreGoal * 100 : 100000);
            // Starts at 500 per bonus level, minus levelTicks/20, and never goes below zero. For
            // example, level 2 with levelTicks 4000 gives 1000-200 = 800.
            int bonus = Math.max(bonusLevel * 500 - canvas.levelTicks / 20, 0);
            canvas.onGameEvent(- (currentSlot + 10), currentSlot, true);
            if (penaltyCount > 0) {
                // Each penalty cuts 10% with integer truncation: 800 becomes 720, then 648.
                for (int t = 0; t < penaltyCount; ++t) {
                    bonus = bonus * 9 / 10;
                }
            }
            if (bonusLevel > 0) {
                // Dividing by 2-currentDifficulty halves the result when currentDifficulty is 0 and
                // keeps it whole when it is 1. A value of 2 would divide by zero. The cast to
                // short truncates totals above 32767.
                canvas.sideCounters[canvas.playerSide][9] = (short) ((bonus + score * (bonus / 2) / (scoreGoal * 100))
                        / (2 - currentDifficulty));
            } else {
                canvas.sideCounters[canvas.playerSide][9] = (short) (score / (2 - currentDifficulty));
            }

            if (mode == 0) {
                canvas.sideCounters[canvas.playerSide][10] += canvas.sideCounters[canvas.playerSide][9];
            } else if (currentSlot > LAST_BUNDLED_LEVEL) {
                saveProfile();
            }

            lastPlayTick = 0;
            penaltyCount = 0;

            saveBestRecord();
        }

        if (board.battleResult == 1 && mode == 0) {
            flagArray[currentSlot] = true;
            // Empty-bodied loop. It advances scrollX while the table entry is below currentSlot+1,
            // stops at 2, and sets dirty on every step.
            for (; tileData[dataOffsets[132] + scrollX] < currentSlot + 1 && scrollX < 2; scrollX++, dirty = true)
                ;
            // Slots run up to 6. Past that, slot, index and savedSlot all go to -1.
            if (currentSlot < LAST_BUNDLED_LEVEL) {
                currentSlot++;
                unlockedSlot = currentSlot;
            } else {
                currentSlot = unlockedSlot = savedSlot = -1;
            }

            saveProfile();
        }

        canvas.gameState = 0;
        redrawMode = 4;
        currentState = -1;

        if ((victoryStory >= 0) && (board.battleResult == 1)) {
            changeState(18, true);
            storyPageIndex = 0;
            storyPageAnim = 1;
            currentStory = victoryStory;
            messageTextId = tileData[dataOffsets[139] + victoryStory];
            // Cleared so the pending player is consumed only once.
            victoryStory = -1;
        } else {
            // With battleResult 1 this enters phase 25.
            changeState(25 + board.battleResult - 1, true);
        }

        if (canvas.transitionAnimations) {
            transitionAnim = 259;
            transitionAnimFrame = 0;
        }

        needsRedraw = true;
    }

    private void updateTimers() {
        if (this.orderEffectAnim >= 0) {
            this.orderEffectFrame++;

            // The enemy action lasts as many ticks as the span between spriteShorts rows 5 and 6
            // for that entry. After that, -1 marks it idle.
            if (this.orderEffectFrame > this.canvas.spriteShorts[6][this.orderEffectAnim]
                    - this.canvas.spriteShorts[5][this.orderEffectAnim]) {
                this.orderEffectAnim = -1;
            }
        }

        if (this.currentState == CANCEL_ACTION) {
            this.canvas.stopGame((String) null);
            this.canvas = null;
        }

        // Counts 0 to 4, then returns to -1, which means idle.
        if (this.animPhase >= 0) {
            this.animPhase++;

            if (this.animPhase >= 5) {
                this.animPhase = -1;
            }
        }

        // Only the first 10 of the 16 slots count. Each one runs until it reaches its own limit
        // from tileData, then drops to -1.
        for (int i = 0; i < 10; i++) {
            if (this.feedbackFrames[i] >= 0) {
                this.feedbackFrames[i]++;

                if (this.feedbackFrames[i] >= this.tileData[this.dataOffsets[126] + i]) {
                    this.feedbackFrames[i] = -1;
                }
            }
        }

        if ((this.targetMarkerFrame >= 0) && (this.targetMarkerAnim >= 0)) {
            this.targetMarkerFrame++;

            // When the frame span ends, positive targets step the frame back by 4. Negative ones
            // switch to 1944, or to 1952 unless the frame was 250.
            if (this.targetMarkerFrame > this.canvas.spriteShorts[6][this.targetMarkerAnim]
                    - this.canvas.spriteShorts[5][this.targetMarkerAnim]) {
                this.targetMarkerFrame = -1;
                this.targetMarkerAnim = ((short) (this.targetId > 0 ? this.targetMarkerAnim - 4
                        : this.targetMarkerAnim == 250 ? 1944 : 1952));
            }
        }

        boolean ownTarget = true;
        // The target is picked again only when nothing is carried, focused or charging.
        if (this.rallyPointBuilding == 0 && this.placementType < 0 && this.selectionStartX < 0 && this.openPanel == -1) {
            this.targetId = 0;
            this.targetX = this.cursorX;
            this.targetY = this.cursorY;
            // Take the piece under the cursor, otherwise the nearest one around it
            search: {
                short cell = this.boardMap[this.cursorY][this.cursorX];
                // fogLayers packs columns 32 to an int. x>>5 selects the word and x&0x1f selects
                // the bit.
                if (this.canvas.fogMode < 2
                        && (this.canvas.fogLayers[0][this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                        || this.canvas.fogMode == 2
                        && (this.canvas.fogRows[this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                        || this.canvas.fogMode > 2) {
                    // Cells between -100 and 100 (excluding 0) are pieces. Each side owns 50 ids:
                    // side 0 owns 1..50 and side 1 owns 51..100. Negative cells use the same
                    // ranges on -cell.
                    if (-cell <= 100 && cell <= 100 && cell != 0) {
                        boolean positive = cell > 0;
                        boolean ownPiece = positive
                                ? cell > this.canvas.playerSide * 50 && cell <= (this.canvas.playerSide + 1) * 50
                                : -cell > this.canvas.playerSide * 50 && -cell <= (this.canvas.playerSide + 1) * 50;
                        boolean alive = positive ? this.unitAttributes[1616 + cell] > 0
                                : (this.unitAttributes[5454 - cell] + 1 & 0xff) > 1;
                        if (alive) {
                            if (this.canvas.fogMode >= 2) {
                                this.targetId = cell;
                                ownTarget = ownPiece;
                                break search;
                            }
                            if ((this.canvas.fogLayers[1][this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                                    || !positive && (this.unitAttributes[6060 - cell] & 2) != 0) {
                                this.targetId = cell;
                                ownTarget = ownPiece;
                                break search;
                            }
                        }
                    }
                    // Opponent ids start at 1001+side*100. For side 1 that is 1101..1200. These
                    // count only while selectionGroups[0][50] is positive.
                    if (this.selectionGroups[0][50] > 0 && cell >= 1001 + (this.canvas.playerSide ^ 1) * 100
                            && cell < 1001 + ((this.canvas.playerSide ^ 1) + 1) * 100) {
                        this.targetId = cell;
                        ownTarget = false;
                        break search;
                    }
                }

                // This searches the player's own pieces unless selectionGroups[0][50] is positive, in
                // which case it searches the opponent's.
                int side = this.selectionGroups[0][50] <= 0 ? this.canvas.playerSide : this.canvas.playerSide ^ 1;
                int bestDistance = 10000;
                int bestX = 0;
                int bestY = 0;
                short nearest = 0;
                // The scan covers the 3x3 cells around the cursor, clipped to the board edges.
                for (int row = Math.max(this.cursorY - 1, 0); row <= Math.min(this.cursorY + 1,
                        this.board.height - 1); row++) {
                    for (int col = Math.max(this.cursorX - 1, 0); col <= Math.min(this.cursorX + 1,
                            this.board.width - 1); col++) {
                        if ((this.canvas.fogMode >= 2
                                || (this.canvas.fogLayers[1][col >> 5][row] >> (col & 0x1f) & 1) != 0)
                                && (this.canvas.fogMode != 2 || (this.canvas.fogRows[row] >> (col & 0x1f) & 1) != 0)
                                && this.boardMap[row][col] > side * 50 && this.boardMap[row][col] <= (side + 1) * 50
                                && this.unitAttributes[1616 + this.boardMap[row][col]] > 0) {
                            // One column weighs 30 and one row weighs 20, plus the per-piece
                            // offsets. Squared distance is enough to compare, so no root is taken.
                            // For example, one column right with offset -5 gives dx 25 and a
                            // distance of 625.
                            int dx = (col - this.cursorX) * 30 + this.unitAttributes[202 + this.boardMap[row][col]];
                            int dy = (row - this.cursorY) * 20 + this.unitAttributes[303 + this.boardMap[row][col]];
                            int distance = dx * dx + dy * dy;
                            // The strict comparison keeps the first piece found in row-major order
                            // when distances tie.
                            if (bestDistance > distance) {
                                bestDistance = distance;
                                nearest = this.boardMap[row][col];
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }

                if (nearest > 0) {
                    this.targetId = nearest;
                    this.targetX = (byte) bestX;
                    this.targetY = (byte) bestY;
                    ownTarget = side == this.canvas.playerSide;
                } else {
                    // When no piece is found, the cursor counts as over the player's own ground.
                    ownTarget = true;
                }
            }
        }

        this.cursorAnimation = this.rallyPointBuilding != 0 ? (short) 238
                : ownTarget ? this.selectionGroups[0][50] > 0 ? (short) 240 : (short) 239 : (short) 241;

        // The action animation restarts only when the target changes. previousTargetId remembers the last
        // target.
        if (this.previousTargetId != this.targetId) {
            if (this.targetId != 0 && (ownTarget || this.selectionGroups[0][50] > 0)) {
                // Adds 1 for positive targets whose type bit is outside mask 0x403f, which covers
                // bits 0 to 5 and 14. The int shift uses only the low 5 bits of the type.
                this.targetMarkerAnim = (short) ((this.targetId > 0 && (0x403f & 1 << this.unitAttributes[2323 + this.targetId]) == 0 ? 1 : 0)
                        + (this.targetId < 0 ? ownTarget ? 250 : 254 : ownTarget ? 246 : 248));
                this.targetMarkerFrame = 0;
            } else {
                this.targetMarkerFrame = -1;
                this.targetMarkerAnim = -1;
            }

            this.previousTargetId = this.targetId;
        }
    }

    /**
     * Sets inBuildRange when any qualifying own piece lies within a radius of buildRadius[canvas.playerSide]
     * of the centre of the focused sprite's footprint. The loop stops at the first hit.
     */
    private void checkBuildRange() {
        inBuildRange = false;
        for (int unit = canvas.playerSide * 50 + 1; unit <= (canvas.playerSide + 1) * 50
                && !inBuildRange; unit++) {
            if ((unitAttributes[unit + 5454] + 1 & 0xff) > 1
                    && (unitAttributes[unit + 6060] & 1) == 0 && tileData[dataOffsets[94] + unitAttributes[unit + 5656]] % 3 == 0) {
                // This compares squared distances. For example, a cursor at (4,6) with a 2x2
                // sprite has its centre at (5,7). A piece at (8,7) gives 9, which is within radius
                // 3.
                inBuildRange = (cursorX + canvas.spriteBytes[18][placementType] / 2 -
                        unitAttributes[unit + 5252])
                        * (cursorX + canvas.spriteBytes[18][placementType] / 2 -
                        unitAttributes[unit + 5252])
                        + (cursorY + canvas.spriteBytes[19][placementType] / 2
                        - unitAttributes[unit + 5353])
                        * (cursorY + canvas.spriteBytes[19][placementType] / 2
                        - unitAttributes[unit + 5353]) <=
                        buildRadius[canvas.playerSide] * buildRadius[canvas.playerSide];
            }
        }
    }

    final void openPauseMenu() {
        // Only acts in game state 1. levelTicks is kept as lastPlayTick before saveBestRecord runs.
        if (canvas.gameState == 1) {
            lastPlayTick = canvas.levelTicks;
            saveBestRecord();
            canvas.gameState = 0;
            currentState = -1;
            parentPanel = -1;
            openPanel = -1;
            targetInfoShown = false;
            changeState(1, true);
        }
    }

    /**
     * Moves the cursor one column toward 0. When the cursor comes within one column of the view's
     * left edge, the 11-column effectCellHeads scrolls.
     */
    private void moveCursorLeft(){
        if (cursorX > 0) {
            cursorX--;
            if (cursorX < (board.viewX + 1) && board.viewX > 0) {
                board.viewX--;
                // The copy runs from the high column down, so each column is read before it is
                // overwritten. Column 0 is then cleared.
                for (int x = 10; x > 0; x--) {
                    for (int y = 0; y < GameCanvas.rowCount + 2; y++) {
                        effectCellHeads[y ][x] = effectCellHeads[y][x - 1];
                    }
                }
                for (int y = 0; y < GameCanvas.rowCount + 2; y++) {
                    effectCellHeads[y][0] = -1;
                }

                for (int i = 0; i < 50; i++) {
                    if(effects[1][i] != -1) {
                        // Effects shift with the grid, and any that leave the 11 columns are
                        // dropped.
                        effects[2][i]++;
                        if (effects[2][i] >= 11) {
                            effects[1][i] = effects[6][i] = -1;
                        }
                    }
                }

                if (canvas.twoUpdatesPerFrame) {
                    canvas.clipX = -15;
                }
                // A redrawMode of -1 becomes the direction code 0. Any other value becomes 4.
                redrawMode = (redrawMode == -1) ? (byte) 0 : (byte) 4;
            }
            if (canvas.twoUpdatesPerFrame) {
                offsetX = -15;
            }
        }
    }

    private void moveCursorRight(){
       // The right edge of the focused sprite's footprint must stay on the board.
       if (cursorX+ (placementType>=0?canvas.spriteBytes[18][placementType]-1:0) < board.width-1) {
                cursorX++;
                // Scrolls when that edge reaches the last of the 8 visible columns, as long as the
                // view is not already at the board's end.
                if (cursorX + (placementType>=0?canvas.spriteBytes[18][placementType]-1:0) >= (board.viewX + 8 - 1)
                        && (board.viewX + 8) < (board.width)) {
                    board.viewX++;
                    // Ascending copy, so each source column is read before it is replaced.
                    for (int x = 0; x < 10; x++) {
                        for (int row = 0; row < GameCanvas.rowCount + 2; row++) {
                            effectCellHeads[row][x] = effectCellHeads[row][x + 1];
                        }
                    }
                    for (int y = 0; y < GameCanvas.rowCount + 2; y++) {
                        effectCellHeads[y][10] = -1;
                    }
                    for (int i = 0; i < 50; i++) {
                        if (effects[1][i] != -1) {
                            effects[2][i]--;

                            if (effects[2][i] < 0) {
                                effects[1][i] = effects[6][i] = -1;
                            }
                        }
                    }
                    if (canvas.twoUpdatesPerFrame) {
                        canvas.clipX = 15;
                    }
                    redrawMode = (redrawMode == -1) ? (byte) 1 : (byte) 4;
                }
                if (canvas.twoUpdatesPerFrame) {
                    offsetX = 15;
                }
            }
    }

    private void moveCursorUp(){
            if (cursorY > 0) {
                cursorY--;
                // Keeps a margin of 3 rows above the cursor. Rows shift down from the bottom so
                // none is read after being overwritten.
                if (cursorY < (board.viewY + 3) && board.viewY > 0) {
                    board.viewY--;
                    for (int x = 0; x < 11; x++) {
                        for (int y = GameCanvas.rowCount + 2 - 1; y > 0; y--) {
                            effectCellHeads[y ][x] = effectCellHeads[y - 1][x];
                        }
                    }
                    for (int x = 0; x < 11; x++) {
                        effectCellHeads[0][x] = -1;
                    }
                    for (int i = 0; i < 50; i++) {
                        if (effects[1][i] != -1) {
                            effects[3][i]++;

                            if (effects[3][i] >= GameCanvas.rowCount + 2) {
                                effects[1][i] = effects[6][i] = -1;
                            }
                        }
                    }
                    if (canvas.twoUpdatesPerFrame) {
                        canvas.clipY = -10;
                    }
                    redrawMode = (redrawMode == -1) ? (byte) 2 : (byte) 4;
                }
                if (canvas.twoUpdatesPerFrame) {
                    offsetY2 = -10;
                }
            }
    }

    private void moveCursorDown(){
        if (cursorY+( (placementType>=0)?canvas.spriteBytes[19][placementType]-1:0)<board.height-1) {
                cursorY++;
                // Scrolls when the footprint's bottom comes within 2 rows of the view height and
                // the board still extends below.
                if ((cursorY+ (placementType>=0?canvas.spriteBytes[19][placementType]-1:0)) >= (board.viewY + board.viewRows - 2)
                        && (board.viewY + board.viewRows) < (board.height)) {
                    board.viewY++;
                    for (int x = 0; x < 11; x++) {
                        for (int y2 = 0; y2 < GameCanvas.rowCount + 2 - 1; y2++) {
                            effectCellHeads[y2][x] = effectCellHeads[y2 + 1][x];
                        }
                    }
                    for (int x = 0; x < 11; x++) {
                        effectCellHeads[GameCanvas.rowCount + 2 - 1][x] = -1;
                    }
                    for (int i = 0; i < 50; i++) {

                        if (effects[1][i] != -1) {
                            effects[3][i]--;

                            if (effects[3][i] < 0) {
                                effects[1][i] = effects[6][i] = -1;
                            }

                        }
                    }
                    if (canvas.twoUpdatesPerFrame) {
                        canvas.clipY = 10;
                    }
                    redrawMode = (redrawMode == -1) ? (byte) 3 : (byte) 4;
                }
                if (canvas.twoUpdatesPerFrame) {
                    offsetY2 = 10;
                }
            }
    }

    private boolean applyItem() {
        if (this.openPanel == 135) {
            // Frees the run of productionOwner slots owned by this piece. The run starts at the
            // recorded index and ends at the first foreign entry or at slot 60.
            if (this.unitAttributes[6767 - this.targetId] >= 0) {
                for (int slot = this.unitAttributes[6767 - this.targetId]; (slot < 60)
                        && (this.board.productionOwner[slot] == (-this.targetId)); ++slot) {
                    this.board.productionOwner[slot] = 0;
                }

                this.unitAttributes[6767 - this.targetId] = -1;
            }

            int selected = 0;

            for (int i = 0; i < this.panelItemCount; ++i) {
                if (this.productionCounts[i] > 0) {
                    ++selected;
                }
            }

            if (selected > 0) {
                // Needs one contiguous free run per selected entry. A negative start leaves the
                // piece with no slots and its marker at -1.
                byte start = this.board.findFreeSlots(selected);

                if (start >= 0) {
                    int offset = 0;

                    for (byte item = 0; item < this.panelItemCount; ++item) {
                        if (this.productionCounts[item] > 0) {
                            // Slots store the piece as -targetId. productionItem holds the productionCounts
                            // index and productionCount holds its count.
                            this.board.productionOwner[start + offset] = (byte) (-this.targetId);
                            this.board.productionItem[start + offset] = item;
                            this.board.productionCount[start + offset] = this.productionCounts[item];
                            ++offset;
                        }
                    }

                    this.unitAttributes[6767 - this.targetId] = start;
                }
            } else {
                byte start;

                // With nothing selected, a single slot holds the chosen item with a count of 0.
                if (this.unitAttributes[6868 - this.targetId] >= 0) {
                    start = this.board.findFreeSlots(1);

                    if (start >= 0) {
                        this.board.productionOwner[start] = (byte) (-this.targetId);
                        this.board.productionItem[start] = this.unitAttributes[6868 - this.targetId];
                        this.board.productionCount[start] = 0;
                        this.unitAttributes[6767 - this.targetId] = start;
                    }
                }
            }
        }

        if (this.openPanel == 137) {
            // A long shift uses cellIndex modulo 64. An entry that is already taken, or not
            // available, ends the method with true.
            if ((this.board.researchedMask & 1L << this.cellIndex) != 0L
                    || (this.board.availableMask & 1L << this.cellIndex) == 0L) {
                return true;
            }

            if (this.canvas.sideCounters[this.canvas.playerSide][4] < this.dataShorts[this.dataShortOffsets[7]
                    + this.cellIndex]) {
                // When the cost exceeds stat 4, this starts the timer in key slot 5 and nothing is
                // bought.
                this.feedbackFrames[5] = 0;
                return true;
            }

            this.unitAttributes[6868 - this.targetId] = ((byte) this.cellIndex);
            this.unitAttributes[6767 - this.targetId] = 100;
            this.unitAttributes[6565 - this.targetId] = 0;
            this.board.researchedMask |= 1L << this.cellIndex;
            // The cost is deducted only after the item, the markers and the taken bit have been
            // recorded.
            this.canvas.sideCounters[this.canvas.playerSide][4] = ((short) (this.canvas.sideCounters[this.canvas.playerSide][4] -
                    this.dataShorts[this.dataShortOffsets[7] + this.cellIndex]));
        }

        return false;
    }

    private boolean handleCommand() {
        if (currentState==28) {
            hintsEnabled=true;
            saveProfile();
        }

        if(currentState == 0) {
            // Only 0 and 1 are accepted as a mode.
            if(cellIndex <= 1) {
                mode = cellIndex;
            }
        }

        if ( currentState==57) {
            openerScreen=57;
            openerIndex=cellIndex;
            changeState( 58, true);
            canvas.pendingKey=-1;
            return true;
        }

        if (currentState==8) {
            // An empty counter leads to phase 59. Otherwise rowStatus picks phase 54 or 55.
            if (rowCounts[cellIndex]==0) {
                changeState(59, true);
            } else {
                outerOpenerScreen=8;
                openerScreen=8;
                openerIndex=outerOpenerIndex=cellIndex;
                changeState(rowStatus[cellIndex]<2 ? 54 : 55, true);
            }
            canvas.pendingKey=-1;
            return true;
        }

        // States 59 and 48 absorb the command without clearing pendingKey.
        if (currentState==59 ) {
            return true;
        }

        if (currentState==48 ) {
            return true;
        }

        if (currentState==15) {
            // Advances messageTextId up to one below the table limit. At the limit, handling falls
            // through.
            if (messageTextId<tileData[dataOffsets[139]+ 1]-1) {
                messageTextId++;
                needsRedraw=true;
                canvas.pendingKey=-1;
                return true;
            }
        }

        if (currentState==63) {
            if (messageTextId!=51) {
                messageTextId=51;
                needsRedraw=true;
                canvas.pendingKey=-1;
                return true;
            }
        }

        if (currentState==27) {
            Settings.enabled = true;
            loadImages();
            canvas.showTitleLogos((byte) 3);
        }

        if ( currentState == 10 ) {
            currentDifficulty = cellIndex;
            if (mode == 0) {
                campaignDifficulty = currentDifficulty;
            } else
                customDifficulty = currentDifficulty;
            saveProfile();
        }

        if(currentState == 12) {
            // Because && binds tighter than ||, this reads as (mode 0 with no slot) or slot above
            // 6.
            if(mode == 0 && currentSlot < 0  || currentSlot > LAST_BUNDLED_LEVEL) {
                currentState = 0;
                openerScreen = outerOpenerScreen = outerOpenerIndex = openerIndex = 0;
                byte tile_index;
                boolean was_endgame = false;
                if( mode != 0 ) {
                    // Slot 7 maps to mapDoneFlags[0].
                    tile_index = (byte) (currentSlot -6 );
                    changeState(33, true);
                    mapDoneFlags[tile_index - 1 ] = 1;
                    saveProfile();

                    boolean all_done = true;

                    // An all-set mapDoneFlags marks flagsA[1] and resets every flag. An empty array also
                    // counts as all set.
                    for (int j=0; j < mapDoneFlags.length; j++) {
                        all_done = all_done && (mapDoneFlags[j] != 0);
                    }

                    if( all_done ) {
                        flagsA[1] = 1;
                        for (int j=0; j < mapDoneFlags.length; j++) {
                            mapDoneFlags[j] = 0;
                        }
                        saveProfile();
                        was_endgame = true;
                    }
                } else {
                    changeState( 47 , true );
                    flagsA[0] = 1;
                    saveProfile();
                    was_endgame = true;
                }
                // checkKey runs first, so it is called even when was_endgame is false.
                if (Crypto.checkKey() && was_endgame)
                    showDialog(null, Sprites.texts[3][42], bonusCode, true, true, 9, false, true);
                canvas.pendingKey=-1;
                return true;
            }

            if( mode == 1) {
                currentState = -1;
                changeState(0, true);
                canvas.pendingKey=-1;
                return true;
            }
        }

        return false;
    }

    private int savedSlot;
    private int pendingCount;
    private int requestCounter;
    private byte moveSpeed;
    private static int[] valueTable;
    private int popupX;
    byte savedCursorX;
    private byte savedCursorY;
    int extraY2;
    public static int sharedState;

    private void handleMoveOp(final byte action) {
        switch (this.tileData[this.dataOffsets[83] + action]) {
            case -17: {
                break;
            }
            case -15: {
                break;
            }
            case -14: {
                if (this.outerOpenerScreen < 0) {
                    this.openPanel = (short)this.outerOpenerIndex;
                    this.canvas.gameState = 1;
                    this.redrawMode = 4;
                    this.menuOutsideGame = false;
                    break;
                }
                this.changeState(this.outerOpenerScreen, false);
                this.cellIndex = this.outerOpenerIndex;
                break;
            }
            case -13: {
                break;
            }
            case -12: {
                if (this.openerScreen < 0) {
                    this.openPanel = (short)this.openerIndex;
                    this.canvas.gameState = 1;
                    this.redrawMode = 4;
                    this.menuOutsideGame = false;
                    break;
                }
                this.changeState(this.openerScreen, false);
                this.cellIndex = this.openerIndex;
                break;
            }
            case -11: {
                break;
            }
            case -10: {
                break;
            }
            case -9: {
                // Advance to the next production level inside the allowed range
                byte k;
                // The loop steps through 0, 1, 2 cyclically, starting after the current level, and
                // stops at the first value within detailLevelMin..detailLevelMax. For example, level
                // 2 with min 0 and max 1 gives 0. At least one of 0..2 must lie in that range, or
                // the loop does not end.
                for (k = (byte)((this.canvas.detailLevel + 1) % 3); k > this.canvas.detailLevelMax || k < this.canvas.detailLevelMin; k = (byte)((k + 1) % 3)) {}
                this.applyDetailLevel(this.canvas.detailLevel, k);
                this.saveProfile();
                break;
            }
            case -8: {
                // The assignment flips the setting before the test, so the branch sees the new
                // value: turning sound on calls enableSound and turning it off calls pauseSound.
                if (Settings.enabled = !Settings.enabled) {
                    this.canvas.enableSound();
                    break;
                }
                this.canvas.pauseSound();
                break;
            }
        }
    }

    private void handleSaveOp(final byte action) {
        switch (this.tileData[this.dataOffsets[83] + action]) {
            case -3: {
                try {
                    int nameIndex = 0;
                    while (true) {
                        if (nameIndex >= BattleBoard.menuNames.length) {
                            try {
                                // Deleting the store before reopening it leaves exactly the one
                                // record added below. A failed delete, such as when no store
                                // exists yet, is ignored. The mode selects which of the two stores
                                // is written.
                                RecordStore.deleteRecordStore((this.mode == 0) ? "aow211" : "aow214");
                            }
                            catch (Exception ex) {}
                            this.recordStore = RecordStore.openRecordStore((this.mode == 0) ? "aow211" : "aow214", true);
                            final ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
                            this.outputStream = new DataOutputStream(recordStream);
                            // The order and width of these writes is the record layout. A reader
                            // must use the same types in the same order, so inserting, moving or
                            // resizing a field changes the format.
                            this.outputStream.writeByte(this.canvas.nextSerialTag);
                            this.outputStream.writeInt(this.canvas.levelTicks);
                            this.outputStream.writeByte(this.canvas.playerSide);
                            this.outputStream.writeInt(this.board.projectileStart);
                            this.outputStream.writeInt(this.board.projectileCount);
                            this.outputStream.writeByte(this.board.eventPointer);
                            this.outputStream.writeByte(this.board.enemyLossRule);
                            this.outputStream.writeByte(this.bonusLevel);
                            this.outputStream.writeByte(this.scoreGoal);
                            this.outputStream.writeByte(this.board.playerLossRule);
                            this.outputStream.writeByte(this.board.paramLevel);
                            this.outputStream.writeInt(this.board.lastTick);
                            this.outputStream.writeInt(this.board.scriptLoopCount);
                            this.outputStream.writeByte(this.board.skipCount);
                            this.outputStream.writeByte(this.board.viewX);
                            this.outputStream.writeByte(this.board.viewY);
                            this.outputStream.writeLong(this.board.researchedMask);
                            this.outputStream.writeByte(this.board.battleResult);
                            this.outputStream.writeByte(this.board.resultFrames);
                            this.outputStream.writeByte(this.board.playerSpawnScale);
                            this.outputStream.writeByte(this.board.enemySpawnScale);
                            this.outputStream.writeByte(this.cursorX);
                            this.outputStream.writeByte(this.cursorY);
                            this.outputStream.writeByte(this.minimapScale);
                            this.outputStream.writeByte(this.victoryStory);
                            // Each bitmap block is 4 × 128 ints, or 2048 bytes. Levels from 3 up
                            // write no block, so the record length depends on fogMode.
                            if (this.canvas.fogMode < 2) {
                                for (int side = 0; side < 4; ++side) {
                                    for (int j = 0; j < 128; ++j) {
                                        this.outputStream.writeInt(this.canvas.fogLayers[0][side][j]);
                                    }
                                }
                            }
                            else if (this.canvas.fogMode < 3) {
                                for (int side = 0; side < 4; ++side) {
                                    for (int j = 0; j < 128; ++j) {
                                        this.outputStream.writeInt(this.canvas.fogRows[j]);
                                    }
                                }
                            }
                            // Cells with codes 121..123 are stored as a count followed by (col,
                            // row, code − 121) triples, so the stored code is 0..2. The count must
                            // come first, which is why the map is walked twice. writeByte keeps
                            // only the low 8 bits of col and row.
                            int n = 0;
                            for (int row = 0; row < this.board.height; ++row) {
                                for (int col = 0; col < this.board.width; ++col) {
                                    if (this.boardMap[row][col] >= 121 && this.boardMap[row][col] <= 123) {
                                        ++n;
                                    }
                                }
                            }
                            this.outputStream.writeInt(n);
                            for (int i = 0; i < this.board.height; ++i) {
                                for (int col = 0; col < this.board.width; ++col) {
                                    if (this.boardMap[i][col] >= 121 && this.boardMap[i][col] <= 123) {
                                        this.outputStream.writeByte(col);
                                        this.outputStream.writeByte(i);
                                        this.outputStream.writeByte(this.boardMap[i][col] - 121);
                                    }
                                }
                            }
                            // Codes 1001..1200 are stored the same way as 0..199. Values above 127
                            // come back negative unless they are read as unsigned.
                            n = 0;
                            for (int i = 0; i < this.board.height; ++i) {
                                for (int col = 0; col < this.board.width; ++col) {
                                    if (this.boardMap[i][col] >= 1001 && this.boardMap[i][col] <= 1200) {
                                        ++n;
                                    }
                                }
                            }
                            this.outputStream.writeInt(n);
                            for (int i = 0; i < this.board.height; ++i) {
                                for (int col = 0; col < this.board.width; ++col) {
                                    if (this.boardMap[i][col] >= 1001 && this.boardMap[i][col] <= 1200) {
                                        this.outputStream.writeByte(col);
                                        this.outputStream.writeByte(i);
                                        this.outputStream.writeByte(this.boardMap[i][col] - 1001);
                                    }
                                }
                            }
                            // Resetting bitCount starts a fresh bit stream. Every writeBits call
                            // below shares bitBuffer and bitCount, so their order and arguments
                            // fix the packed layout.
                            this.bitCount = 0;
                            this.writeBits(null, null, this.canvas.sideCounters[0], null, 18, 0, 10, 65536);
                            this.writeBits(null, null, this.canvas.sideCounters[1], null, 18, 0, 10, 65536);
                            for (int i = 1; i <= 4; ++i) {
                                this.writeBits(null, this.selectionGroups[i], null, null, 7, 0, 51, 0);
                            }
                            int entryBase = 0;
                            // entryBase advances by 101 for every one of the 72 entries, including
                            // skipped ones, so entry k always starts at unitAttributes index 101·k + 1.
                            // For example, k = 2 starts at 203.
                            for (int k = 0; k < 72; ++k) {
                                if (this.tileData[this.dataOffsets[8] + k] > 0) {
                                    this.writeBits(null, this.unitAttributes, null, null, this.tileData[this.dataOffsets[8] + k], entryBase + 1, 100, this.tileData[this.dataOffsets[9] + k] & 0xFF);
                                }
                                entryBase += 101;
                            }
                            this.writeBits(null, this.board.productionItem, null, null, 5, 0, 60, 1);
                            this.writeBits(null, this.board.productionCount, null, null, 6, 0, 60, 1);
                            this.writeBits(null, this.board.productionOwner, null, null, 7, 0, 60, 1);
                            this.writeBits(null, this.board.projectileX, null, null, 7, 0, 400, 0);
                            this.writeBits(null, this.board.projectileY, null, null, 7, 0, 400, 0);
                            this.writeBits(null, this.board.fineX, null, null, 5, 0, 400, 16);
                            this.writeBits(null, this.board.fineY, null, null, 5, 0, 400, 16);
                            this.writeBits(null, this.board.projectileSource, null, null, 8, 0, 400, 128);
                            this.writeBits(null, this.board.projectileTarget, null, null, 8, 0, 400, 128);
                            this.writeBits(null, this.board.projectileTargetTag, null, null, 8, 0, 400, 128);
                            this.writeBits(null, this.board.projectileStepX, null, null, 8, 0, 400, 128);
                            this.writeBits(null, this.board.projectileStepY, null, null, 8, 0, 400, 128);
                            this.writeBits(null, this.board.projectileDirection, null, null, 5, 0, 400, 0);
                            this.writeBits(null, this.board.age, null, null, 5, 0, 400, 1);
                            this.writeBits(null, this.board.projectileDuration, null, null, 5, 0, 400, 1);
                            this.writeBits(null, this.board.projectileArc, null, null, 5, 0, 400, 1);
                            this.writeBits(null, this.board.kind, null, null, 5, 0, 400, 1);
                            this.writeBits(this.board.waveAssembled, null, null, null, 1, 0, 3, 0);
                            this.writeBits(null, this.board.phaseIndex, null, null, 5, 0, 3, 0);
                            this.writeBits(null, this.board.groupCounts, null, null, 5, 0, 3, 0);
                            this.writeBits(this.board.triggered, null, null, null, 1, 0, 3, 0);
                            this.writeBits(this.board.blocked, null, null, null, 1, 0, 3, 0);
                            this.writeBits(null, this.board.reinforcementLevels[0], null, null, 5, 0, 3, 1);
                            this.writeBits(null, this.board.reinforcementLevels[1], null, null, 5, 0, 3, 1);
                            this.writeBits(null, this.board.patrolPeriods, null, null, 5, 0, 3, 1);
                            this.writeBits(null, null, null, this.board.nextPatrolTicks, 24, 0, 3, 1);
                            this.writeBits(null, null, null, this.board.patrolArrivalTicks, 24, 0, 3, 1);
                            this.writeBits(null, null, null, this.board.nextReinforcementTicks, 24, 0, 3, 1);
                            // Flush the remaining bits as one left-aligned byte
                            if (this.bitCount > 0) {
                                // The shift is 8 − bitCount, because subtraction binds tighter
                                // than the shift. With 3 pending bits 101 the shift is 5, giving
                                // 10100000, and the low zero bits are padding a reader must skip.
                                this.outputStream.write((int)(this.bitBuffer << 8 - this.bitCount));
                            }
                            this.outputStream.writeByte(this.appliedStatus);
                            this.outputStream.writeByte(this.board.forceFlag);
                            final byte[] recordBytes = recordStream.toByteArray();
                            this.outputStream.close();
                            this.recordStore.addRecord(recordBytes, 0, recordBytes.length);
                            this.recordStore.closeRecordStore();
                            break;
                        }
                        // A matching name skips the save
                        if (Platform.checkProperty(BattleBoard.menuNames[nameIndex], 1) > 0) {
                            break;
                        }
                        ++nameIndex;
                    }
                }
                catch (Exception ex2) {}
                // This runs whether the save finished, was skipped by a name match, or threw part
                // way through.
                if (this.mode == 0) {
                    this.savedSlot = this.currentSlot;
                }
                else {
                    this.savedCustomSlot = this.currentSlot;
                }
                this.saveProfile();
                this.changeState(this.backState, true);
                break;
            }
            case -6: {
                // With no name list the game stops instead of starting a level.
                if (BattleBoard.menuNames == null) {
                    this.canvas.stopGame(null);
                    break;
                }
                for (int l = 0; l < BattleBoard.menuNames.length; ++l) {
                    // Only the first match changes the current item, because the loop exits there.
                    if (Platform.checkProperty(BattleBoard.menuNames[l], nextRandomSeed()) > 0) {
                        Platform.lastName = null;
                        Platform.text = Platform.buildText(Platform.textSeed);
                        break;
                    }
                }
                if (this.mode == 0) {
                    // Slot 0 starts from a clean record: score, penalties, pending count and the
                    // player's entry 10 are zeroed and saved. Any other slot loads instead, and a
                    // leftover positive lastPlayTick is charged as one penalty and cleared, so it is
                    // charged only once.
                    if (this.currentSlot == 0) {
                        this.lastPlayTick = 0;
                        this.penaltyCount = 0;
                        this.unlockedSlot = 0;
                        this.savedSlot = -1;
                        this.canvas.sideCounters[this.canvas.playerSide][10] = 0;
                        this.saveProfile();
                        this.saveBestRecord();
                    }
                    else {
                        this.loadBestRecord();
                        if (this.lastPlayTick > 0) {
                            ++this.penaltyCount;
                            this.lastPlayTick = 0;
                            this.saveBestRecord();
                        }
                    }
                }
                else {
                    this.lastPlayTick = 0;
                    this.penaltyCount = 0;
                    this.savedCustomSlot = -1;
                    this.saveBestRecord();
                }
                this.introFrame = -1;
                this.isNewGame = true;
                // The screen switches to state 1 and redrawMode 4 only when initLevel succeeds.
                if (this.initLevel()) {
                    this.canvas.gameState = 1;
                    this.menuOutsideGame = false;
                    this.redrawMode = 4;
                    if (Settings.enabled && Platform.getBoolProperty("PSNDSTP", false)) {
                        this.canvas.enableSound();
                    }
                    this.canvas.pendingKey = -1;
                    break;
                }
                break;
            }
            case -5: {
                // Two presses are needed: the first only arms confirmState, and the second leaves
                // the game. Any other confirmState value does nothing.
                if (this.confirmState == 0) {
                    this.confirmState = 1;
                    break;
                }
                if (this.confirmState == 1) {
                    Platform.platformRequest("http://wap.shouji.com.cn/?from=game\n");
                    this.canvas.stopGame(null);
                    break;
                }
                break;
            }
            case -4: {
                break;
            }
        }
    }

    private void openCommandPopup() {
        // This acts only when keyHoldTicks is exactly 4.
        if (this.canvas.keyHoldTicks == 4) {
            // Entry 50 holds the number of pieces in entries 0..49 and is the loop bound below.
            if (this.selectionGroups[0][50] > 0) {
                this.openPanel = 145;
                this.cellIndex = 0;
                this.extraOrderCount = 0;
                this.bonusOffset = 1;
                for (int i = 0; i < this.selectionGroups[0][50]; ++i) {
                    // extraOrderCount ends as the largest table-58 value over the pieces. bonusOffset
                    // drops to 0 if any piece's table-52 value is non-negative and greater than
                    // that piece's own unitAttributes value.
                    if (this.tileData[this.dataOffsets[58] + this.unitAttributes[2323 + this.selectionGroups[0][i]]] > this.extraOrderCount) {
                        this.extraOrderCount = this.tileData[this.dataOffsets[58] + this.unitAttributes[2323 + this.selectionGroups[0][i]]];
                    }
                    if (this.tileData[this.dataOffsets[52] + this.unitAttributes[2323 + this.selectionGroups[0][i]]] >= 0 && this.tileData[this.dataOffsets[52] + this.unitAttributes[2323 + this.selectionGroups[0][i]]] > this.unitAttributes[2323 + this.selectionGroups[0][i]]) {
                        this.bonusOffset = 0;
                    }
                }
                this.panelItemCount = this.extraOrderCount + 2;
                // The popup is 27 px per column for extraOrderCount + 2 columns and is clamped inside a
                // 240 px width. For example, extraOrderCount 3 gives a width of 135, so x is at most
                // 105. Cells are 30 px wide and 20 px high, and the popup sits one row below the
                // cursor.
                this.popupX = BattleBoard.clamp((this.cursorX - this.board.viewX) * 30, 0, 240 - 27 * (this.extraOrderCount + 2));
                this.popupY = BattleBoard.clamp((this.cursorY - this.board.viewY + 1) * 20, 0, GameCanvas.screenHeight - 21);
            }
            else {
                // Without pieces, the cursor position is kept in savedCursorX and savedCursorY
                // before input is reset.
                this.savedCursorX = this.cursorX;
                this.savedCursorY = this.cursorY;
                this.countCellsInRange();
            }
            // Clearing pendingKey in both branches consumes the key once.
            this.canvas.pendingKey = -1;
        }
    }

    private void openBuildingPanel() {
        this.savedCursorX = -1;
        if (this.canvas.transitionAnimations) {
            this.transitionAnim = 259;
            this.transitionAnimFrame = 0;
        }
        // The tables here are indexed by base − targetId. A clear bit 0 together with either a
        // non-negative table-94 value or kind 4 or 12 opens a panel. Anything else ends the game
        // with item 125.
        if ((this.unitAttributes[6060 - this.targetId] & 0x1) == 0 && (this.tileData[this.dataOffsets[94] + this.unitAttributes[5656 - this.targetId]] >= 0 || this.unitAttributes[5656 - this.targetId] == 4 || this.unitAttributes[5656 - this.targetId] == 12)) {
            if (this.unitAttributes[5656 - this.targetId] != 4 && this.unitAttributes[5656 - this.targetId] != 12) {
                this.messageBoxMode = false;
                // kind & 7 is 0..7, so openPanel is 136..133. For example, kind 3 gives 135.
                this.openPanel = (short)(136 - (this.unitAttributes[5656 - this.targetId] & 0x7) / 2);
                this.panelCategory = this.tileData[this.dataOffsets[94] + this.unitAttributes[5656 - this.targetId]];
                // panelItemCount is the difference of two consecutive entries in the slot's table (96
                // + 2·slot), that is, the length of entry techLevels[slot]. For example, entries
                // 4 and 7 give 3.
                this.panelItemCount = this.tileData[this.dataOffsets[96 + (this.panelCategory << 1)] + this.techLevels[this.panelCategory] + 1] - this.tileData[this.dataOffsets[96 + (this.panelCategory << 1)] + this.techLevels[this.panelCategory]];
                if (this.openPanel == 135) {
                    // limitHintShown makes this prompt fire at most once, and only while scrollX is
                    // below 2 and the player's score 0 reaches the threshold.
                    if (!this.limitHintShown && this.canvas.sideCounters[this.canvas.playerSide][0] >= this.tileData[this.dataOffsets[130] + this.scrollX] && this.scrollX < 2) {
                        this.messageBoxMode = true;
                        this.currentState = -1;
                        this.openPanel = 139;
                        this.parentPanel = 135;
                        this.messageTextId = 30;
                        this.openerIndex = -1;
                        this.outerOpenerIndex = -1;
                        this.needsRedraw = true;
                        this.limitHintShown = true;
                    }
                    int n = 0;
                    for (int i = 0; i < this.panelItemCount; ++i) {
                        // n advances only on a hit, so stored entries must be in ascending
                        // productionItem order to be found. productionCounts holds 5 bytes, so panelItemCount must
                        // not exceed 5.
                        if (this.unitAttributes[6767 - this.targetId] >= 0 && this.board.productionItem[this.unitAttributes[6767 - this.targetId] + n] == i && this.board.productionOwner[this.unitAttributes[6767 - this.targetId] + n] == -this.targetId) {
                            this.productionCounts[i] = this.board.productionCount[this.unitAttributes[6767 - this.targetId] + n++];
                        }
                        else {
                            this.productionCounts[i] = 0;
                        }
                    }
                }
                if (this.openPanel != 139) {
                    // Negative table values are clamped to 0.
                    this.cellIndex = Math.max(this.unitAttributes[6868 - this.targetId], 0);
                }
            }
            else {
                this.messageBoxMode = false;
                this.openPanel = 137;
                this.cellIndex = this.unitAttributes[6868 - this.targetId];
                // When the 6868 entry is negative, the 6565 entry is used instead.
                if (this.cellIndex < 0) {
                    this.cellIndex = this.unitAttributes[6565 - this.targetId];
                }
                this.needsRedraw = true;
            }
        }
        else {
            this.currentState = -1;
            this.openPanel = 139;
            this.messageTextId = 125;
            this.messageBoxMode = true;
            this.targetInfoShown = true;
            this.needsRedraw = true;
        }
    }

    private void orderSelectionToTarget() {
        // 1: own range of the opponent, 2: negated range, 3: building range, 0: none
        final int targetKind = (this.targetId > (this.canvas.playerSide ^ 0x1) * 50 && this.targetId <= ((this.canvas.playerSide ^ 0x1) + 1) * 50) ? 1 : ((-this.targetId > (this.canvas.playerSide ^ 0x1) * 50 && -this.targetId <= ((this.canvas.playerSide ^ 0x1) + 1) * 50) ? 2 : ((this.targetId >= 1001 + (this.canvas.playerSide ^ 0x1) * 100 && this.targetId < 1001 + ((this.canvas.playerSide ^ 0x1) + 1) * 100) ? 3 : 0));
        for (int i = 0; i < this.selectionGroups[0][50]; ++i) {
            // Only pieces with both 0x60 flag bits clear are updated.
            if ((this.unitAttributes[2929 + this.selectionGroups[0][i]] & 0x60) == 0x0) {
                // For targetKind == 2, the target is either a fixed cell (when unitTypeStats[3] > 1) or the
                // piece's own position clamped into the target's footprint. Otherwise it is
                // targetX and targetY. For example, an origin of 10 and a width of 2 clamp to
                // 10..11.
                this.unitAttributes[1717 + this.selectionGroups[0][i]] = (byte)((targetKind == 2) ? ((this.unitTypeStats[3][this.unitAttributes[2323 + this.selectionGroups[0][i]]] > 1) ? this.unitAttributes[5252 - this.targetId] : BattleBoard.clamp(this.unitAttributes[0 + this.selectionGroups[0][i]], this.unitAttributes[6363 - this.targetId], this.unitAttributes[6363 - this.targetId] + this.canvas.spriteBytes[18][this.unitAttributes[5656 - this.targetId]] - 1)) : this.targetX);
                this.unitAttributes[1818 + this.selectionGroups[0][i]] = (byte)((targetKind == 2) ? ((this.unitTypeStats[3][this.unitAttributes[2323 + this.selectionGroups[0][i]]] > 1) ? this.unitAttributes[5353 - this.targetId] : BattleBoard.clamp(this.unitAttributes[101 + this.selectionGroups[0][i]], this.unitAttributes[6464 - this.targetId], this.unitAttributes[6464 - this.targetId] + this.canvas.spriteBytes[19][this.unitAttributes[5656 - this.targetId]] - 1)) : this.targetY);
                this.unitAttributes[1111 + this.selectionGroups[0][i]] = 0;
                this.unitAttributes[4545 + this.selectionGroups[0][i]] = 0;
                // The bitmap bit is word targetX >> 5, bit targetX & 31; for example, x 37 gives
                // word 1, bit 5. Below level 2 the bit must be set in fogLayers[1], or in
                // fogLayers[0] when targetKind ≥ 2. The result is targetId for targetKind 1 or 2, 126 for targetKind 3,
                // and 0 otherwise.
                final short targetCell = (this.canvas.fogMode < 2) ? ((targetKind > 0 && this.unitTypeStats[3][this.unitAttributes[2323 + this.selectionGroups[0][i]]] > 0 && ((this.canvas.fogLayers[1][this.targetX >> 5][this.targetY] >> (this.targetX & 0x1F) & 0x1) != 0x0 || (this.canvas.fogLayers[0][this.targetX >> 5][this.targetY] >> (this.targetX & 0x1F) & 0x1) != 0x0 && targetKind >= 2)) ? ((targetKind <= 2) ? this.targetId : 126) : 0) : ((this.canvas.fogMode == 2) ? ((targetKind > 0 && this.unitTypeStats[3][this.unitAttributes[2323 + this.selectionGroups[0][i]]] > 0 && (this.canvas.fogRows[this.targetY] >> (this.targetX & 0x1F) & 0x1) != 0x0) ? ((targetKind <= 2) ? this.targetId : 126) : 0) : ((targetKind > 0 && this.unitTypeStats[3][this.unitAttributes[2323 + this.selectionGroups[0][i]]] > 0) ? ((targetKind <= 2) ? this.targetId : 126) : 0));
                this.unitAttributes[1919 + this.selectionGroups[0][i]] = (byte)targetCell;
                // targetKind = 1 reads the table at a positive offset (3030 + pos), while other non-zero
                // cases read 5858 − pos.
                this.unitAttributes[3131 + this.selectionGroups[0][i]] = ((targetKind == 3) ? 0 : ((targetKind == 1) ? this.unitAttributes[3030 + this.targetId] : this.unitAttributes[5858 - this.targetId]));
                this.unitAttributes[707 + this.selectionGroups[0][i]] = this.unitAttributes[404 + this.selectionGroups[0][i]];
                this.unitAttributes[1515 + this.selectionGroups[0][i]] = 1;
                // Effect 237 plays when targetKind is non-zero and 235 otherwise, once for each updated
                // piece.
                this.startOrderAnimation((short)((targetKind > 0) ? 237 : 235));
            }
        }
        this.canvas.doublePressState = 0;
    }

    int stateCounter;
    int extraCounter;
    private byte baseAnim;
    private byte baseAttack;
    private int savedPage;
    private static byte modeLimit;
    private static byte listState;
    private static byte accountState;
    private static byte catalogState;
    private static byte ownedListState;
    private static byte entryListState;
    private static byte hubState;
    private static byte featureState;
    private static byte profileState;
    private static boolean listReady;
    private static boolean titleReady;
    private static String closeBrace;
    private static boolean helpShown;

    private void applyPopupCommand() {
        switch (this.cellIndex) {
            case 0:
                this.clearPieces(0);
                this.selectionStartX = this.cursorX;
                this.selectionStartY = this.cursorY;
                this.countCellsInRange();
                break;
            case 1:
                // selectionGroups[layer][50] holds the group's piece count, so each group holds at
                // most 50 pieces in slots 0 to 49.
                for (int idx = 0; idx < this.selectionGroups[0][50]; idx++) {
                    byte level;
                    // unitAttributes is a flat table of per-piece fields, each 101 bytes apart and
                    // indexed by piece id (x at 0, y at 101, flags at 2929, waypoint count at
                    // 4545). Flag bits 32 and 64 exclude a piece from every order here. Bits 1 to
                    // 16 mark membership in groups 0 to 4.
                    if ((this.unitAttributes[2929 + this.selectionGroups[0][idx]] & 96) == 0
                            && (level = this.unitAttributes[4545 + this.selectionGroups[0][idx]]) < 5) {
                        // Starting a fresh route (no waypoints yet) resets the field at 4646 to -1
                        // before the first point is stored.
                        if (level == 0) {
                            this.unitAttributes[4646 + this.selectionGroups[0][idx]] = -1;
                        }
                        // Waypoints interleave x and y in 202-byte strides. For level 2 the x goes
                        // to 3535 + 404 and the y to 3636 + 404. Capping level below 5 keeps the
                        // fifth pair (4343 and 4444) below the count field at 4545.
                        this.unitAttributes[3535 + (level * 101 << 1) + this.selectionGroups[0][idx]] = this.cursorX;
                        this.unitAttributes[3636 + (level * 101 << 1) + this.selectionGroups[0][idx]] = this.cursorY;
                        this.unitAttributes[4545 + this.selectionGroups[0][idx]]++;
                    }
                }
                this.startOrderAnimation((short) 235);
                break;
            case 2:
                for (int idx = 0; idx < this.selectionGroups[0][50]; idx++) {
                    // With bonusOffset 0, a piece is flagged only when its table entry is above
                    // its current value. With bonusOffset 1, only when it is below. A negative
                    // entry never flags.
                    if ((this.unitAttributes[2929 + this.selectionGroups[0][idx]] & 96) == 0 && this.tileData[this.dataOffsets[52] + this.unitAttributes[2323 + this.selectionGroups[0][idx]]] >= 0 && (this.bonusOffset == 0 && this.tileData[this.dataOffsets[52] + this.unitAttributes[2323 + this.selectionGroups[0][idx]]] > this.unitAttributes[2323 + this.selectionGroups[0][idx]] || this.bonusOffset == 1 && this.tileData[this.dataOffsets[52] + this.unitAttributes[2323 + this.selectionGroups[0][idx]]] < this.unitAttributes[2323 + this.selectionGroups[0][idx]])) {
                        this.unitAttributes[2929 + this.selectionGroups[0][idx]] |= 32;
                    }
                }
                break;
            case 3:
                for (int idx = 0; idx < this.selectionGroups[0][50]; idx++) {
                    if ((this.unitAttributes[2929 + this.selectionGroups[0][idx]] & 96) == 0 && this.tileData[this.dataOffsets[58] + this.unitAttributes[2323 + this.selectionGroups[0][idx]]] >= 2) {
                        this.unitAttributes[1717 + this.selectionGroups[0][idx]] = this.cursorX;
                        this.unitAttributes[1818 + this.selectionGroups[0][idx]] = this.cursorY;
                        this.unitAttributes[1919 + this.selectionGroups[0][idx]] = 127;
                        this.unitAttributes[1111 + this.selectionGroups[0][idx]] = 0;
                        this.unitAttributes[4545 + this.selectionGroups[0][idx]] = 0;
                        this.unitAttributes[707 + this.selectionGroups[0][idx]] = this.unitAttributes[404 + this.selectionGroups[0][idx]];
                        this.unitAttributes[1515 + this.selectionGroups[0][idx]] = 1;
                        this.startOrderAnimation((short) 237);
                    }
                }
                break;
            default:
                break;
        }
        // The key is consumed whatever cellIndex was, so the same press cannot trigger a rule
        // twice.
        this.canvas.pendingKey = -1;
    }

    final int findFreeSlot(int start, int step) {
        int slot = start + step;
        // Side 0 owns slots 0 to 23 and the other side 24 to 47. The start slot itself is never
        // tested, and -1 means no free slot lies in that direction before the side's edge.
        while (slot >= (this.canvas.playerSide == 0 ? 0 : 24) && slot < (this.canvas.playerSide == 0 ? 24 : 48)) {
            if ((this.board.blockedMask & 1L << slot) == 0L) {
                return slot;
            }
            slot += step;
        }
        return -1;
    }

    private boolean changeState(int state, boolean save) {
        // States 7 and 57 become the owned and entry lists. State 6, and state 5 when
        // savedCustomSlot is negative, become the hub. Asking for the list state means going back to
        // whichever mode the list is showing.
        if (state == 7) {
            state = modeSelect;
        } else if (state == 57) {
            state = modeDetail;
        } else if (state != 6 && (state != 5 || this.savedCustomSlot >= 0)) {
            if (state == OK_ACTION) {
                state = currentMode;
            }
        } else {
            state = stateExit;
        }
        // stateHistory is the state history, each entry being {state, cell, page}
        synchronized (this.stateHistory) {
            if (save) {
                int savedState = this.currentState == OK_ACTION ? currentMode : this.currentState;
                int savedCell = this.pendingCell != -1 ? this.pendingCell : this.cellIndex;
                this.stateHistory.addElement(new int[]{savedState, savedCell, this.pageStart});
            } else {
                int size;
                if ((size = this.stateHistory.size()) > 0) {
                    // Entries are popped from the top until one matches the target state. The
                    // matched entry is removed too, and its cell and page are restored. If nothing
                    // matches, the history ends up empty and the oldest entry's values are kept.
                    for (int idx = size - 1; idx >= 0; idx--) {
                        int[] entry = (int[]) this.stateHistory.elementAt(idx);
                        this.stateHistory.removeElementAt(idx);
                        int entryState = entry[0];
                        this.backIndex = entry[1];
                        this.savedPage = entry[2];
                        // bonusCode means go back one step: the top entry is popped and its state
                        // becomes the target.
                        if (state == bonusCode) {
                            state = entry[0];
                            break;
                        }
                        if (entryState == state) {
                            break;
                        }
                    }
                }
            }
            // States 0 and 1 are roots, so the history is dropped entirely on reaching them.
            if (state == 0 || state == 1) {
                if (state == 1 && Settings.enabled && Platform.getBoolProperty("PSNDSTP", false)) {
                    this.canvas.pauseSound();
                } else if (state == 0 && Settings.enabled && Platform.getBoolProperty("PSNDSTP", false)) {
                    this.canvas.enableSound();
                }
                this.stateHistory.removeAllElements();
                Platform.freeMemory();
            }
        }
        if (state == stateExit) {
            Crypto.refresh();
            Platform.freeMemory();
            this.menuList = new Vector();
            this.messageQueue = new Vector();
            this.menuList.addElement(Sprites.texts[0][14]);
            // menuList and messageQueue are filled in step so that labels[i] leads to intTable[i].
            // The account item opens the profile when a session is active.
            this.messageQueue.addElement(new Integer(modeSelect));
            if (Crypto.isAvailable()) {
                this.menuList.addElement(Sprites.texts[0][13]);
                this.actionCode = 0;
                this.messageQueue.addElement(new Integer(Crypto.isActive() ? (int) exitState : (int) loadState));
            }
            if (Platform.extraService != null) {
                this.menuList.addElement(Sprites.texts[3][20]);
                this.messageQueue.addElement(new Integer(modeCost));
            }
            if (Crypto.isAvailable()) {
                this.menuList.addElement(Sprites.texts[0][40]);
                this.messageQueue.addElement(new Integer(modeDetail));
            }
            labels = Platform.toStringArray(this.menuList);
            intTable = Platform.toIntArray(this.messageQueue);
            dynamicTitle = Sprites.texts[0][1];
            currentMode = state;
            listReady = true;
            titleReady = true;
            this.mode = 1;
            state = OK_ACTION;
            this.messageQueue = null;
            this.menuList = null;
            Platform.freeMemory();
        } else if (state == loadState) {
            labels = new String[]{Sprites.texts[3][14], Sprites.texts[3][15], Sprites.texts[3][46], Sprites.texts[0][2]};
            intTable = null;
            dynamicTitle = Sprites.texts[3][21];
            currentMode = state;
            listReady = true;
            titleReady = true;
            state = OK_ACTION;
        } else if (state == exitState) {
            this.menuList = new Vector();
            this.menuList.addElement(Sprites.texts[0][13]);
            this.menuList.addElement(Sprites.texts[3][32]);
            if (!Crypto.restricted) {
                this.menuList.addElement(Sprites.texts[3][33]);
            }
            labels = Platform.toStringArray(this.menuList);
            intTable = null;
            dynamicTitle = null;
            try {
                dynamicTitle = Sprites.texts[3][30] + ": " + Crypto.getInstance().getLabel(false);
            } catch (Crypto crypto) {
                // the title stays unset
            }
            currentMode = state;
            listReady = true;
            titleReady = true;
            this.menuList = null;
            state = OK_ACTION;
        } else if (state == modeSelect || state == modeDetail) {
            Vector<String> items = new Vector<String>();
            if (state == modeSelect) {
                for (int i = 0; i < this.flagArray.length; ++i) {
                    if (!this.flagArray[i]) continue;
                    items.addElement(Sprites.texts[0][i + 87]);
                }
            }
            for (int i = 0; i < this.eventQueue.size(); ++i) {
                items.addElement(((String[]) this.eventQueue.elementAt(i))[1] + (state == modeSelect ? captionText : ""));
            }
            int listed;
            // With nothing to list, the pushed history entry is undone and a dialog is shown
            // instead. false tells the caller no switch happened.
            if ((listed = items.size()) <= 0) {
                if (this.stateHistory.size() > 0 && save) {
                    this.stateHistory.removeElementAt(this.stateHistory.size() - 1);
                }
                this.showDialog(null, Sprites.texts[1][40], stateExit, false, true, 0, false, true);
                return false;
            }
            labels = Platform.toStringArray(items);
            intTable = null;
            int textIndex = state == modeSelect ? 14 : 40;
            dynamicTitle = Sprites.texts[0][textIndex];
            currentMode = state;
            listReady = true;
            titleReady = true;
            state = OK_ACTION;
            Platform.freeMemory();
        } else if (state == modeCost) {
            labels = new String[this.flagArray.length];
            for (int i = 0; i < this.flagArray.length; i++) {
                labels[i] = Sprites.texts[0][i + 87];
                if (this.flagArray[i]) {
                    labels[i] = labels[i] + checkMark;
                }
            }
            intTable = null;
            dynamicTitle = Sprites.texts[3][20];
            currentMode = state;
            listReady = true;
            titleReady = true;
            state = OK_ACTION;
        } else if (state == modePurchase) {
            labels = new String[this.itemTable[1].length];
            for (int i = 0; i < labels.length; i++) {
                try {
                    labels[i] = this.itemTable[1][i];
                    if (this.isLoaded(this.itemTable[0][i])) {
                        labels[i] = labels[i] + checkMark;
                    } else if (Integer.parseInt(this.itemTable[3][i]) > 0) {
                        labels[i] = labels[i] + closeBrush;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            intTable = null;
            dynamicTitle = Sprites.texts[0][13];
            currentMode = state;
            listReady = true;
            titleReady = true;
            state = OK_ACTION;
        } else if (this.currentState == OK_ACTION) {
            labels = null;
            intTable = null;
            dynamicTitle = null;
            Platform.freeMemory();
        }
        if (state == 12 && this.dirty) {
            this.dirty = false;
            helpShown = true;
            this.showDialog(null, Sprites.texts[3][12], 12, true, false, 0, false, false);
            this.canvas.pendingKey = -1;
            return true;
        }
        // This reduces to state 33, which is redirected to state 0 without saving history.
        if (state != 6 && (state != 5 || this.savedCustomSlot >= 0) && state == 33) {
            return this.changeState(0, false);
        }
        if (state == 30) {
            state = 31;
        }
        if (state == 4) {
            if (this.savedSlot < 0 && this.unlockedSlot <= 0) {
                this.mode = 0;
                this.currentState = 23;
                this.cellIndex = 0;
                state = 10;
            }
        } else {
            if (state == 16) {
                this.currentState = 16;
                this.cellIndex = 0;
                return false;
            }
            if (state == 28 && this.mode == 1) {
                this.currentState = 28;
                this.cellIndex = 0;
                state = 9;
            }
        }
        if (state == 0) {
            this.currentSlot = 0;
        }
        if (this.currentState == 14) {
            this.messageTextId = 1 + this.cellIndex;
            this.needsRedraw = true;
        }
        if (save) {
            // Only some transitions record a return point. Otherwise backState is -1 so nothing
            // restores from it.
            if (this.currentState < 19 && (state < 25 || state >= 29) || this.currentState >= firstActionCode) {
                this.backState = this.currentState == OK_ACTION ? currentMode : this.currentState;
                this.backIndex = this.cellIndex;
                if (this.pendingCell != -1) {
                    this.backIndex = this.pendingCell;
                }
                this.savedPage = this.pageStart;
            } else {
                this.backState = -1;
                this.savedPage = 0;
            }
            this.cellIndex = 0;
            this.pageStart = 0;
        } else {
            if (this.currentState != 28) {
                // Without a saved cell, the state's default cell comes from the table at offset
                // 86. On state 0, defaults past index 1 move down one row per optional entry
                // present, so the same entry stays selected.
                this.cellIndex = this.backIndex >= 0 ? this.backIndex : this.tileData[this.dataOffsets[86] + this.currentState];
                this.pageStart = this.savedPage;
                if (state == 0 && this.backIndex < 0 && this.currentState < 18 && this.cellIndex > 1) {
                    if (Platform.firstExtra != null) {
                        ++this.cellIndex;
                    }
                    if (Platform.secondExtra != null) {
                        ++this.cellIndex;
                    }
                    if (Crypto.isAvailable()) {
                        ++this.cellIndex;
                    }
                }
            } else {
                this.pageStart = 0;
                this.cellIndex = 0;
            }
            this.backIndex = -1;
            this.backState = -1;
            this.savedPage = 0;
        }
        // Bit (state & 7) of byte (state >> 3) in the table at offset 88 says whether the screen
        // can be kept. State 13 reads bit 5 of byte 1. A clear bit, or no previous state, forces
        // redrawMode 4.
        if (this.currentState < 0 || (this.tileData[this.dataOffsets[88] + (state >> 3)] & 1 << (state & 7)) == 0) {
            this.redrawMode = 4;
        }
        this.currentState = state;
        // CANCEL_ACTION borrows state 3's table entries for layout and item lookup, then is
        // restored below.
        if (state == CANCEL_ACTION) {
            this.currentState = 3;
        }
        this.needsLayout = true;
        if (this.currentState == 4) {
            this.mode = 0;
        } else if (this.currentState == 5) {
            this.mode = 1;
        }
        if (this.currentState == 9) {
            this.messageTextId = -1;
        }
        if (this.tileData[this.dataOffsets[84] + this.currentState] >= 0 || state == CANCEL_ACTION) {
            // A table value of 127 maps to 126, and states from 19 up read 12 items further on. A
            // value of 3 in state 20 gives 15.
            this.messageTextId = this.tileData[this.dataOffsets[84] + this.currentState] == 127 ? 126 : this.tileData[this.dataOffsets[84] + this.currentState] + (this.currentState >= 19 ? 12 : 0);
            this.needsRedraw = true;
        }
        if (this.currentState == 17) {
            this.messageTextId = this.tileData[this.dataOffsets[139] + this.levelStoryBase + this.board.paramLevel];
            this.needsRedraw = true;
        }
        if (state == CANCEL_ACTION) {
            this.currentState = CANCEL_ACTION;
        }
        if (this.currentState == OK_ACTION && currentMode == stateExit && this.dirty) {
            this.dirty = false;
            this.showDialog(null, Sprites.texts[3][12], bonusCode, false, true, 0, false, true);
        }
        if (this.currentState == 0 || this.currentState == 9) {
            this.menuOutsideGame = true;
        }
        return true;
    }

    private void markRange(int x1, int y1, int x2, int y2) {
        // Clearing first means each cell is visited once, so no piece is added twice.
        this.clearPieces(0);
        for (int i = Math.min(x1, x2); i <= Math.max(x1, x2); i++) {
            for (int j = Math.min(y1, y2); j <= Math.max(y1, y2); j++) {
                // Only cells holding one of the current side's pieces count. Side 0 owns ids 1 to
                // 50 and side 1 ids 51 to 100, and the piece's field at 1616 must be positive.
                // boardMap is indexed [y][x].
                if (this.boardMap[j][i] > this.canvas.playerSide * 50 && this.boardMap[j][i] <= (this.canvas.playerSide + 1) * 50 && this.unitAttributes[1616 + this.boardMap[j][i]] > 0) {
                    this.selectionGroups[0][this.selectionGroups[0][50]] = (byte) this.boardMap[j][i];
                    this.unitAttributes[2929 + this.boardMap[j][i]] |= 1;
                    this.selectionGroups[0][50]++;
                }
            }
        }
    }

    private void copyPieces(int from, int to) {
        // An empty source leaves the target untouched rather than cleared.
        if (this.selectionGroups[from][50] <= 0) {
            return;
        }
        this.clearPieces(to);
        for (int p = 0; p < this.selectionGroups[from][50]; p++) {
            // Groups 1 to 4 are exclusive: a piece copied into one is first taken out of the
            // others. Group 0 membership is kept.
            if (to > 0) {
                // take the piece out of every other group it belongs to
                for (int layer = 1; layer <= 4; layer++) {
                    if ((this.unitAttributes[2929 + this.selectionGroups[from][p]] & 1 << layer) != 0) {
                        this.unitAttributes[2929 + this.selectionGroups[from][p]] &= ~(1 << layer);
                        for (int i = 0; i < this.selectionGroups[layer][50]; i++) {
                            if (this.selectionGroups[layer][i] == this.selectionGroups[from][p]) {
                                // Later entries shift left to close the gap, so each group stays
                                // packed.
                                for (; i < this.selectionGroups[layer][50] - 1; i++) {
                                    this.selectionGroups[layer][i] = this.selectionGroups[layer][i + 1];
                                }
                                this.selectionGroups[layer][50]--;
                                break;
                            }
                        }
                    }
                }
            }
            this.selectionGroups[to][p] = this.selectionGroups[from][p];
            this.unitAttributes[2929 + this.selectionGroups[to][p]] |= 1 << to;
        }
        this.selectionGroups[to][50] = this.selectionGroups[from][50];
        this.activeGroup = Math.max(from, to);
    }

    private void clearPieces(int layer) {
        for (int p = 0; p < this.selectionGroups[layer][50]; p++) {
            this.unitAttributes[2929 + this.selectionGroups[layer][p]] &= ~(1 << layer);
        }
        this.selectionGroups[layer][50] = 0;
        this.activeGroup = 0;
    }

    private void countCellsInRange() {
        // A negative selectionStartX means no anchor has been set, and rectUnitCount keeps its old
        // value.
        if (this.selectionStartX < 0) {
            return;
        }
        this.rectUnitCount = 0;
        for (int i = Math.min(this.cursorX, this.selectionStartX); i <= Math.max(this.cursorX, this.selectionStartX); i++) {
            for (int j = Math.min(this.cursorY, this.selectionStartY); j <= Math.max(this.cursorY, this.selectionStartY); j++) {
                if (this.boardMap[j][i] > this.canvas.playerSide * 50 && this.boardMap[j][i] <= (this.canvas.playerSide + 1) * 50 && this.unitAttributes[1616 + this.boardMap[j][i]] > 0) {
                    this.rectUnitCount++;
                }
            }
        }
    }

    private void snapToCentroid() {
        if (this.selectionGroups[0][50] <= 0) {
            return;
        }
        int sumX = 0;
        int sumY = 0;
        int bestDist = 1000;
        byte bestPiece = 0;
        for (int i = 0; i < this.selectionGroups[0][50]; i++) {
            sumX += this.unitAttributes[0 + this.selectionGroups[0][i]];
            sumY += this.unitAttributes[101 + this.selectionGroups[0][i]];
        }
        // Integer division truncates. For x values 3, 4 and 6 the mean is 4. The piece nearest by
        // Manhattan distance wins, and on a tie the earlier piece.
        sumX /= this.selectionGroups[0][50];
        sumY /= this.selectionGroups[0][50];
        for (int j = 0; j < this.selectionGroups[0][50]; j++) {
            int dist;
            if ((dist = Math.abs(sumX - this.unitAttributes[0 + this.selectionGroups[0][j]]) + Math.abs(sumY - this.unitAttributes[101 + this.selectionGroups[0][j]])) < bestDist) {
                bestDist = dist;
                bestPiece = this.selectionGroups[0][j];
            }
        }
        this.cursorX = this.unitAttributes[bestPiece + 0];
        this.cursorY = this.unitAttributes[bestPiece + 101];
        this.centerViewport();
    }

    final void centerViewport() {
        byte oldX = this.board.viewX;
        byte oldY = this.board.viewY;
        // The 8-column window puts the cursor 4 columns in from the left edge. On a 20-wide board,
        // cursorX 10 gives 6, cursorX 2 gives 0, and cursorX 18 clamps to 12.
        this.board.viewX = (byte) BattleBoard.clamp(this.cursorX - 4, 0, this.board.width - 8);
        this.board.viewY = (byte) BattleBoard.clamp(this.cursorY - this.board.viewRows / 2, 0, this.board.height - this.board.viewRows);
        this.shiftViewport(this.board.viewX - oldX, this.board.viewY - oldY);
        this.redrawMode = 4;
    }

    private void shiftViewport(int dx, int dy) {
        // Walking against the shift direction reads each source cell before it is overwritten.
        // Cells that scroll in from outside become -1.
        int x = dx >= 0 ? 0 : 10;
        while (dx >= 0 && x < 11 || dx < 0 && x >= 0) {
            int y = dy >= 0 ? 0 : GameCanvas.rowCount + 2 - 1;
            while (dy >= 0 && y < GameCanvas.rowCount + 2 || dy < 0 && y >= 0) {
                if (x + dx >= 0 && y + dy >= 0 && x + dx < 11 && y + dy < GameCanvas.rowCount + 2) {
                    this.effectCellHeads[y][x] = this.effectCellHeads[y + dy][x + dx];
                } else {
                    this.effectCellHeads[y][x] = -1;
                }
                y += dy >= 0 ? 1 : -1;
            }
            x += dx >= 0 ? 1 : -1;
        }
        for (int i = 0; i < 50; i++) {
            if (this.effects[1][i] != -1) {
                this.effects[2][i] -= dx;
                this.effects[3][i] -= dy;
                // Effects move opposite to the view, and any that leave the 11-column grid are
                // switched off.
                if (this.effects[2][i] < 0 || this.effects[3][i] < 0 || this.effects[2][i] >= 11 || this.effects[3][i] >= GameCanvas.rowCount + 2) {
                    this.effects[6][i] = -1;
                    this.effects[1][i] = -1;
                }
            }
        }
    }

    private void startOrderAnimation(short enemyIndex) {
        this.orderEffectAnim = enemyIndex;
        this.orderEffectX = this.baseAnim;
        this.orderEffectY = this.baseAttack;
        this.orderEffectFrame = 0;
    }

    private void applyDetailLevel(int previous, int level) {
        this.canvas.detailLevel = (byte) level;
        this.canvas.twoUpdatesPerFrame = level >= 2;
        this.canvas.shadeSelectionBox = level >= 2;
        this.canvas.transitionAnimations = level >= 1;
        this.canvas.animateListScroll = level >= 1;
        this.canvas.showHelp = level >= 1;
        this.canvas.fullHeightView = level >= 1;
        this.canvas.fogMode = (byte) (level >= 1 ? 0 : 1);
        // Rescaling applies only when the saved state is 1, and only when crossing level 2.
        // Raising the level doubles each remaining count and halves the two rates: remaining 10
        // becomes 20. Lowering it gives back half: 20 becomes 10, while an odd 7 becomes 4.
        if (this.backState == 1) {
            if (previous <= 1 && level >= 2) {
                for (int i = 0; i < 400; i++) {
                    int delta;
                    if ((delta = this.board.projectileDuration[i] - this.board.age[i]) > 0) {
                        this.board.projectileDuration[i] += delta;
                        this.board.projectileStepX[i] /= 2;
                        this.board.projectileStepY[i] /= 2;
                    }
                }
            }
            if (previous == 2 && level <= 1) {
                for (int i = 0; i < 400; i++) {
                    int delta;
                    if ((delta = this.board.projectileDuration[i] - this.board.age[i]) > 0) {
                        this.board.projectileDuration[i] -= delta / 2;
                        this.board.projectileStepX[i] <<= 1;
                        this.board.projectileStepY[i] <<= 1;
                    }
                }
            }
        }
        if (level == 0) {
            this.board.viewRows = (byte) (GameCanvas.rowCount - BattleBoard.columnStep);
        }
        if (level >= 1) {
            this.board.viewRows = GameCanvas.rowCount;
            if (this.backState == 1) {
                // At full height the window may no longer fit, so its top row is pulled up to stay
                // on the board.
                this.board.viewY = (byte) Math.min(this.board.viewY, this.board.height - GameCanvas.rowCount);
            }
        }
    }

    private int delay;
    private int ticks;
    int total;
    boolean paused;
    private byte menuRow;
    private byte menuColumn;
    /**
     * -1 means no pending scroll; 0 to 3 pick which edge strip render redraws before clearing it
     * back to -1.
     */
    byte scrollDirection;
    private byte selectionAnimFrame;
    short selectedUnit;
    private short cursorAnim;
    private short selectionAnim;
    private int cursorOffsetX;
    private int cursorOffsetY;
    private byte effectX;
    private byte effectY;
    private byte effectFrame;
    /**
     * Building index being placed, or negative when none; it also indexes the footprint sizes and
     * the cost table.
     */
    byte placingBuilding;
    private short effectAnim;
    byte bufferIndex;
    short panelId;
    short panelArg;
    private byte popupFrame;
    private short popupAnim;
    private int barX;
    private int barY;
    private int barLength;
    private int barLevel;
    private short menuOption;
    int menuValue;
    byte[] slots = new byte[5];
    private static String[] texts;
    private int panelX;
    private int panelY;
    private short[] tileSprites;
    /**
     * Negative when no drag selection is in progress.
     */
    byte selectStartX;
    private byte selectStartY;
    private byte selectionCount;
    byte option;
    boolean drawingMap;
    /**
     * One range radius per player, indexed by canvas.playerSide.
     */
    byte[] rangeRadius = new byte[2];
    /**
     * Up to 7 trail sample points for one projectile: row 0 holds x, row 1 holds y.
     */
    private short[][] trailPoints = new short[2][7];
    private DataOutputStream output;
    private boolean drawingEnemy;
    BattleBoard map;
    Sprites text;
    private byte[] typeData;
    private short[] typeDataOffsets;
    private short[] tableData;
    private short[] tableOffsets;
    private byte[][] counts;
    private byte[][] effectGrid;
    private byte[][] tileMap;
    private short[][] unitMap;
    private int redrawMinX;
    private int redrawMaxX;
    private int redrawMinY;
    private int redrawMaxY;
    private int scrollStep;

    /**
     * Draws one frame of the map view, then the overlay panels. Cells are 30 pixels wide and 20
     * high, and the view spans 8 columns by board.viewRows rows. flag picks the buffer for
     * everything after the scrolled tile strip: buffer 1 when true, buffer 0 when false; popups
     * and panelId only show when it is true.
     */
    final void render(boolean flag) {
        graphics[0].setClip(0, 0, 1000, 1000);
        graphics[1].setClip(0, 0, 1000, 1000);
        offsetX = 0;
        // At the bottom edge of the map, shift up so the last row ends flush with the view, since
        // the view height need not be a multiple of 20. Inset views add 15. Example: fullHeightView
        // set, viewHeight 290: 290 % 20 = 10, so offsetY = -10; a multiple of 20 gives 0 through
        // the outer % 20.
        offsetY = -(board.viewY + board.viewRows == board.height
                ? (20 - (canvas.fullHeightView ? GameCanvas.viewHeight : GameCanvas.viewHeight - 15 - 15) % 20) % 20 : 0)
                + (canvas.fullHeightView ? 0 : 15);
        drawingMap = true;
        if (redrawMode != -1) {
            // Redraw the strip of tiles uncovered by scrolling
            bufferIndex = 0;
            // A partial row is visible when the height is not a multiple of 20, so two rows or
            // columns have to be repainted instead of one.
            scrollStep = GameCanvas.viewHeight % 20 != 0 ? 2 : 1;
            // Only the axis being scrolled is narrowed to the new strip; the other axis covers the
            // whole view plus a one-cell margin. Direction 1 repaints the right columns, 0 the
            // left, 3 the bottom rows, 2 the top.
            redrawMinX = redrawMode == 1 ? board.viewX + 8 - scrollStep : board.viewX - 1;
            redrawMaxX = redrawMode == 0 ? board.viewX + 1 : board.viewX + 8 + 1;
            redrawMinY = redrawMode == 3 ? board.viewY + board.viewRows - scrollStep : board.viewY - 1;
            redrawMaxY = redrawMode == 2 ? board.viewY + 1 : board.viewY + board.viewRows + 1;
            for (int row = redrawMinY; row < redrawMaxY; row++) {
                if (row >= 0 && row < board.height) {
                    for (int col = redrawMinX; col < redrawMaxX; col++) {
                        if (col >= 0 && col < board.width) {
                            // Tile ids are stored as signed bytes; masking gives 0..255 so ids
                            // above 127 still index cellSprites.
                            drawSpriteGroup(cellSprites[groundTiles[row][col] & 0xff], (col - board.viewX) * 30,
                                    (row - board.viewY) * 20);
                        }
                    }
                }
            }
            // Starts four cells above and left of the view, so cells outside it whose drawing
            // reaches into the view are included.
            for (int row = board.viewY - 4; row < board.viewY + board.viewRows + 2; row++) {
                if (row >= 0 && row < board.height) {
                    for (int col = board.viewX - 4; col < board.viewX + 8 + 1; col++) {
                        if (col >= 0 && col < board.width) {
                            drawCell(col, row, 0);
                        }
                    }
                }
            }
            // Cleared so the strip is repainted only once per scroll step.
            redrawMode = -1;
        }
        bufferIndex = 1;
        if (!flag) {
            bufferIndex = 0;
        }
        // Units, effects and projectiles
        for (int row = board.viewY - 4; row < board.viewY + board.viewRows + 2; row++) {
            if (row >= 0 && row < board.height) {
                for (int col = board.viewX - 4; col < board.viewX + 8 + 1; col++) {
                    if (col >= 0 && col < board.width) {
                        // Fog level 2 means the layer-0 bit is clear, 1 means only the layer-1 bit
                        // is clear, 0 means both are set. Bits are packed 32 columns per int:
                        // column 37 is word 1, bit 5. Outside the one-cell margin fog stays 0, and
                        // fogMode 3 or more ignores it.
                        int fog = 0;
                        if (col >= board.viewX - 1 && row >= board.viewY - 1 && col < board.viewX + 8 + 1
                                && row < board.viewY + board.viewRows + 1) {
                            fog = canvas.fogMode < 2 && (canvas.fogLayers[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                    || canvas.fogMode == 2 && (canvas.fogRows[row] >> (col & 0x1f) & 1) == 0 ? 2
                                    : canvas.fogMode < 2 && (canvas.fogLayers[1][col >> 5][row] >> (col & 0x1f) & 1) == 0 ? 1 : 0;
                        }
                        // boardMap values 1..100 are unit ids: 1..50 belong to player 0, 51..100 to
                        // player 1. Any other value goes to the overlay pass instead.
                        if (boardMap[row][col] >= 1 && boardMap[row][col] <= 100) {
                            if (col >= board.viewX - 1 && row >= board.viewY - 1 && col < board.viewX + 8 + 1
                                    && row < board.viewY + board.viewRows + 1 && (canvas.fogMode >= 3 || fog == 0)) {
                                short unit = boardMap[row][col];
                                int unitX = (col - board.viewX) * 30;
                                int unitY = (row - board.viewY) * 20;
                                // unitAttributes holds one 101-byte block per field, indexed by unit id,
                                // so field k of a unit is at k * 101 + unit.
                                int drawX = unitX + unitAttributes[unit + 202];
                                int drawY = unitY + unitAttributes[unit + 303];
                                if (unitAttributes[unit + 1616] > 0 && unit > canvas.playerSide * 50 && unit <= (canvas.playerSide + 1) * 50
                                        && (unitAttributes[unit + 2929] & 1) != 0) {
                                    drawSpriteGroup(1746 + (3 - tileData[dataOffsets[57] + unitAttributes[unit + 2323]]), drawX - 90,
                                            drawY - 60);
                                }
                                // States from 10 up map straight to animations from 231. Lower
                                // states come from the map's frame base plus the direction field,
                                // with 8 added for types 0..3 in state 0 when the low three bits
                                // of field 28 are set.
                                int animIndex = unitAttributes[unit + 1414] >= 10 ? 231 + unitAttributes[unit + 1414] - 10
                                        : board.unitStateAnimation(unitAttributes[unit + 2323], unitAttributes[unit + 1414]) + ((0xf
                                        & 1 << unitAttributes[unit + 2323]) != 0 && unitAttributes[unit + 1414] == 0
                                        && (unitAttributes[unit + 2828] & 7) != 0 ? 8 : 0) + unitAttributes[unit + 404];
                                int frameCount = canvas.spriteShorts[12][animIndex] - canvas.spriteShorts[11][animIndex] + 1;
                                // Own unit inside the drag selection rectangle
                                int selected = selectionStartX >= 0 && unit > canvas.playerSide * 50 && unit <= (canvas.playerSide + 1) * 50
                                        && Math.min(selectionStartX, cursorX) <= unitAttributes[unit + 0]
                                        && Math.max(selectionStartX, cursorX) >= unitAttributes[unit + 0]
                                        && Math.min(selectionStartY, cursorY) <= unitAttributes[unit + 101]
                                        && Math.max(selectionStartY, cursorY) >= unitAttributes[unit + 101] ? 1 : 0;
                                // Falls back to frame 0 when the stored frame counter runs past
                                // this animation's length.
                                int frame = canvas.spriteShorts[11][animIndex]
                                        + (unitAttributes[unit + 1313] < frameCount ? unitAttributes[unit + 1313] : 0);
                                short part = canvas.spriteShorts[13][frame];
                                int partX = drawX + canvas.spriteBytes[15][frame];
                                int partY = drawY + canvas.spriteBytes[16][frame];
                                // Layers 0..2 are always shown. Each of the three bits of field 28
                                // enables one more layer, taken from table 54 when the bit is
                                // clear and table 55 when it is set.
                                byte layerMask = 7;
                                drawingEnemy = unit >= 51;
                                for (int bit = 0; bit < 3; bit++) {
                                    layerMask |= 1 << tileData[dataOffsets[54 + (unitAttributes[unit + 2828] >> bit & 1)] + bit];
                                }
                                for (int piece = canvas.spriteShorts[8][part]; piece <= canvas.spriteShorts[9][part]; piece++) {
                                    if ((layerMask & 1 << canvas.spriteBytes[13][piece]) != 0) {
                                        int sprite = canvas.spriteShorts[10][piece];
                                        byte slot;
                                        // A positive slot means the piece follows an attached
                                        // part: its sprite is shifted by that part's direction
                                        // relative to the unit's. Type 17 skips such pieces.
                                        if ((slot = tileData[dataOffsets[53] + canvas.spriteBytes[13][piece]]) > 0) {
                                            if (unitAttributes[unit + 2323] == 17) {
                                                continue;
                                            }
                                            sprite += unitAttributes[404 + slot * 101 + unit] - unitAttributes[unit + 404];
                                        }
                                        // Piece mode 0 draws flipped and 1 draws plain. Otherwise,
                                        // layers 0..2 loop on the global counter plus the unit id,
                                        // so units do not animate in step. Other layers play once
                                        // on the slot's own frame while it is within the animation
                                        // length.
                                        if (canvas.spriteBytes[12][piece] == 0) {
                                            drawElement(sprite, partX + canvas.spriteBytes[10][piece],
                                                    partY + canvas.spriteBytes[11][piece]);
                                        } else if (canvas.spriteBytes[12][piece] == 1) {
                                            drawSpriteGroup(sprite, partX + canvas.spriteBytes[10][piece],
                                                    partY + canvas.spriteBytes[11][piece]);
                                        } else if (canvas.spriteBytes[13][piece] <= 2) {
                                            drawSprite(sprite, partX + canvas.spriteBytes[10][piece],
                                                    partY + canvas.spriteBytes[11][piece], canvas.levelTicks + unit, -1);
                                        } else if (unitAttributes[2525 + slot * 101 + unit]
                                                <= canvas.spriteShorts[6][sprite] - canvas.spriteShorts[5][sprite]) {
                                            // A layer that is playing its one-shot animation hides
                                            // later pieces mapped to it through table 54.
                                            layerMask &= ~(1 << tileData[dataOffsets[54] + canvas.spriteBytes[13][piece] - 3]);
                                            drawSprite(sprite, partX + canvas.spriteBytes[10][piece],
                                                    partY + canvas.spriteBytes[11][piece], unitAttributes[2525 + slot * 101 + unit], -1);
                                        }
                                    }
                                }
                                drawingEnemy = false;
                                // Health bar
                                if (unitAttributes[unit + 1616] > 0 && (unit - 1) / 50 == canvas.playerSide
                                        && ((unitAttributes[unit + 2929] & 1) != 0 || targetId == unit || selected != 0)) {
                                    // Bar frame size grows by one step per 12 points of maximum
                                    // health above 30.
                                    drawSpriteGroup(1789 + (tileData[dataOffsets[42] + unitAttributes[unit + 2323]] - 30) / 12, drawX - 90,
                                            drawY - 60);
                                    // Example: maximum health 54 gives step 2, so the full length
                                    // is 12 + 4 = 16; at 27 health the length is 16 * 27 / 54 = 8.
                                    segmentWidth = (12 + ((tileData[dataOffsets[42] + unitAttributes[unit + 2323]] - 30) / 12 << 1))
                                            * unitAttributes[unit + 1616] / tileData[dataOffsets[42] + unitAttributes[unit + 2323]];
                                    // Level is 0..2 for health 1..max. Example with max 54: health
                                    // 54 gives 159 / 54 = 2, health 1 gives 0.
                                    barLevel = (unitAttributes[unit + 1616] - 1) * 3 / tileData[dataOffsets[42] + unitAttributes[unit + 2323]];
                                    drawElement(1432 - barLevel, markerX, markerY);
                                }
                                if (unitAttributes[unit + 1616] > 0) {
                                    if (targetId == unit && targetMarkerAnim >= 0) {
                                        drawSprite(targetMarkerAnim, drawX, drawY, Math.max(targetMarkerFrame, 0), -1);
                                    }
                                    if (selected != 0) {
                                        // Types 0..5 and 14 (mask 0x403f) use selection animation
                                        // 242; all others use 243.
                                        drawSprite(242 + ((0x403f & 1 << unitAttributes[unit + 2323]) == 0 ? 1 : 0), drawX, drawY,
                                                Math.max(targetMarkerFrame, 0), -1);
                                    }
                                }
                            }
                        } else {
                            drawCell(col, row, 1);
                        }
                        if ((canvas.fogMode >= 3 || fog < 2) && col >= board.viewX - 3 && row >= board.viewY - 2
                                && col < board.viewX + 8 && row < board.viewY + board.viewRows) {
                            // effectCellHeads starts 2 rows and 3 columns before the view, hence the
                            // offsets. Effects in a cell form a list linked through effects[6] and
                            // ended by a negative index.
                            for (byte effect = effectCellHeads[row - board.viewY + 2][col - board.viewX + 3]; effect >= 0;
                                    effect = effects[6][effect]) {
                                drawSprite(effects[0][effect], (col - board.viewX) * 30 + effects[4][effect],
                                        (row - board.viewY) * 20 + effects[5][effect], effects[1][effect], -1);
                            }
                        }
                        if (col >= board.viewX - 1 && row >= board.viewY - 1 && col < board.viewX + 8 + 1
                                && row < board.viewY + board.viewRows + 1) {
                            if ((canvas.fogMode >= 3 || fog == 0) && col >= board.viewX - 1 && row >= board.viewY - 1
                                    && col <= board.viewX + 8 && row <= board.viewY + board.viewRows) {
                                int cellX = col - board.viewX;
                                int cellY = row - board.viewY;
                                // projectileCellHeads has a one-cell margin on each side. Each cell's
                                // list is linked through nextInCell and ended by a negative
                                // index.
                                for (short shot = board.projectileCellHeads[cellY + 1][cellX + 1]; shot >= 0; shot = board.nextInCell[shot]) {
                                    int shotX = cellX * 30 + board.fineX[shot] + 15 - 90;
                                    // The arc lift shrinks linearly to zero as age
                                    // reaches duration + 1. Example: arc 20, duration 9, time 4
                                    // gives 20 * 6 / 10 = 12 pixels up. The +15 and +10 move to
                                    // the cell centre.
                                    int shotY = cellY * 20 + board.fineY[shot]
                                            - board.projectileArc[shot] * (board.projectileDuration[shot] + 1 - board.age[shot])
                                            / (board.projectileDuration[shot] + 1)
                                            + 10 - 60 - 10;
                                    switch (tileData[dataOffsets[48] + board.kind[shot]]) {
                                        case 0:
                                            drawSpriteGroup(1277 + (tileData[dataOffsets[49] + board.kind[shot]] << 5)
                                                    + board.projectileDirection[shot], shotX, shotY);
                                            break;
                                        case 1:
                                            drawSpriteGroup(1341 + (tileData[dataOffsets[49] + board.kind[shot]] << 5)
                                                    + board.projectileDirection[shot], shotX, shotY);
                                            break;
                                        case 2:
                                            {
                                                if ((0 & 1 << board.kind[shot]) != 0) {
                                                    shotY -= tileData[dataOffsets[50] + 15 - board.projectileDuration[shot]
                                                            + (board.age[shot] << 1)]
                                                            - tileData[dataOffsets[50] + 15 - board.projectileDuration[shot]];
                                                }
                                                if (board.projectileTrail[1][0][shot] >= 0) {
                                                    drawSpriteGroup(1405 + (tileData[dataOffsets[49] + board.kind[shot]] << 4)
                                                            + board.projectileDirection[shot], shotX, shotY);
                                                }
                                                int pointX = shotX;
                                                int pointY = shotY;
                                                int stepSize;
                                                // Sample spacing is 4 sevenths of a segment with fullHeightView
                                                // set and 2 sevenths otherwise.
                                                int pos = stepSize = 4 / (canvas.fullHeightView ? 1 : 2);
                                                int count = 0;
                                                // Sample trail points along the path segments
                                                for (int segment = 0; segment < 4 && (board.projectileTrail[0][segment][shot] != 0
                                                        || board.projectileTrail[1][segment][shot] != 0); segment++) {
                                                    // pos carries across segments, so spacing stays even
                                                    // over bends. With step 2 the first segment is
                                                    // sampled at 2, 4 and 6 sevenths, the next at 1, 3
                                                    // and 5. At most 7 points are kept.
                                                    for (; pos < 7 && count < 7; pos += stepSize, count++) {
                                                        trailPoints[0][count] = (short) (pointX
                                                                + board.projectileTrail[0][segment][shot] * pos / 7);
                                                        trailPoints[1][count] = (short) (pointY
                                                                + board.projectileTrail[1][segment][shot] * pos / 7);
                                                    }
                                                    pos -= 7;
                                                    pointX += board.projectileTrail[0][segment][shot];
                                                    pointY += board.projectileTrail[1][segment][shot];
                                                }
                                                // When the first segment does not point upward, the
                                                // head is drawn first and the trail follows from
                                                // first to last point. Otherwise the trail is drawn
                                                // from last to first and the head goes on top.
                                                int index = board.projectileTrail[1][0][shot] >= 0 ? 0 : count - 1;
                                                while (true) {
                                                    if ((board.projectileTrail[1][0][shot] < 0 || index >= count)
                                                            && (board.projectileTrail[1][0][shot] >= 0 || index < 0)) {
                                                        break;
                                                    }
                                                    drawSpriteGroup(1440 + tileData[dataOffsets[49] + board.kind[shot]] * 7 + index,
                                                            trailPoints[0][index], trailPoints[1][index]);
                                                    index = index + (board.projectileTrail[1][0][shot] >= 0 ? 1 : -1);
                                                }
                                                if (board.projectileTrail[1][0][shot] < 0) {
                                                    drawSpriteGroup(1405 + (tileData[dataOffsets[49] + board.kind[shot]] << 4)
                                                            + board.projectileDirection[shot], shotX, shotY);
                                                }
                                                break;
                                            }
                                        case 3:
                                            drawSprite(48, cellX * 30 + board.fineX[shot], cellY * 20 + board.fineY[shot],
                                                    board.age[shot] - 1, shot);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (openPanel == 135 && unitAttributes[6161 - targetId] == col && unitAttributes[6262 - targetId] == row) {
                                drawSpriteGroup(1765, (col - board.viewX) * 30 - 90, (row - board.viewY) * 20 - 60);
                            }
                            if (canvas.fogMode < 2 && fog == 1) {
                                // Seen-before but not currently visible cells get a shade sprite
                                // chosen by fogMode 0 or 1.
                                drawSpriteGroup(1787 + canvas.fogMode, (col - board.viewX) * 30 - 90, (row - board.viewY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }
        // Range circles of own units while placing a building
        if (placementType >= 0) {
            // 65280 is pure green.
            graphics[bufferIndex].setColor(65280);
            for (int unit = canvas.playerSide * 50 + 1; unit <= (canvas.playerSide + 1) * 50; unit++) {
                // Field 54 + 1 masked to a byte is above 1 only when the field is neither 0 nor
                // -1.
                if ((unitAttributes[unit + 5454] + 1 & 0xff) > 1 && (unitAttributes[unit + 6060] & 1) == 0
                        && tileData[dataOffsets[94] + unitAttributes[unit + 5656]] % 3 == 0) {
                    // Twenty segments join consecutive (x, y) unit-circle points from table 8,
                    // scaled by radius / 20, so the table needs 42 values. offsetY is added here
                    // by hand because the lines go straight to Graphics.
                    for (int point = 0; point < 20; point++) {
                        drawLine(graphics[bufferIndex],
                                0 + (unitAttributes[unit + 5252] - board.viewX) * 30
                                + dataShorts[dataShortOffsets[8] + (point << 1)] * buildRadius[canvas.playerSide] / 20,
                                0 + offsetY + (unitAttributes[unit + 5353] - board.viewY) * 20
                                + dataShorts[dataShortOffsets[8] + (point << 1) + 1] * buildRadius[canvas.playerSide] / 20,
                                0 + (unitAttributes[unit + 5252] - board.viewX) * 30
                                + dataShorts[dataShortOffsets[8] + (point << 1) + 2] * buildRadius[canvas.playerSide] / 20,
                                0 + offsetY + (unitAttributes[unit + 5353] - board.viewY) * 20
                                + dataShorts[dataShortOffsets[8] + (point << 1) + 3] * buildRadius[canvas.playerSide] / 20);
                    }
                }
            }
        }
        if (canvas.fogMode < 3) {
            // Cover unexplored tiles with black runs
            int inRun = 0;
            int runStart = 0;
            for (int row = board.viewY - 1; row < board.viewY + board.viewRows + 1; row++) {
                if (row >= 0 && row < board.height) {
                    for (int col = board.viewX - 1; col < board.viewX + 8 + 1; col++) {
                        if (col >= 0) {
                            if (col >= board.width) {
                                if (inRun != 0) {
                                    int runLength = col - runStart + 1;
                                    graphics[bufferIndex].setColor(0);
                                    fillRect(graphics[bufferIndex], 0 + (runStart - board.viewX) * 30,
                                            0 + offsetY + (row - board.viewY) * 20, runLength * 30, 20);
                                    inRun = 0;
                                }
                            } else {
                                int fog;
                                if ((fog = canvas.fogMode < 2 && (canvas.fogLayers[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                        || canvas.fogMode == 2 && (canvas.fogRows[row] >> (col & 0x1f) & 1) == 0 ? 2
                                        : canvas.fogMode < 2 && (canvas.fogLayers[1][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                        ? 1 : 0) == 2 && inRun == 0) {
                                    inRun = 1;
                                    runStart = col;
                                }
                                if ((fog < 2 || col + 1 >= board.viewX + 8 + 1) && inRun != 0) {
                                    // At the last view column the current cell is counted in the
                                    // run only if it is itself unexplored.
                                    int runLength = col - runStart + (fog == 2 ? 1 : 0);
                                    graphics[bufferIndex].setColor(0);
                                    fillRect(graphics[bufferIndex], 0 + (runStart - board.viewX) * 30,
                                            0 + offsetY + (row - board.viewY) * 20, runLength * 30, 20);
                                    inRun = 0;
                                }
                            }
                        }
                    }
                }
            }
            // At fogMode 0, unexplored cells that touch an explored one on any of the four sides
            // get an edge mark.
            if (canvas.fogMode == 0) {
                // Edge marks on unexplored tiles next to explored ones
                for (int row = board.viewY - 1; row < board.viewY + board.viewRows + 1; row++) {
                    if (row >= 0 && row < board.height) {
                        for (int col = board.viewX - 1; col < board.viewX + 8 + 1; col++) {
                            if (col >= 0 && col < board.width && (canvas.fogLayers[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                    && (col > 0 && (canvas.fogLayers[0][col - 1 >> 5][row] >> (col - 1 & 0x1f) & 1) != 0 || col
                                    < board.width - 1
                                    && (canvas.fogLayers[0][col + 1 >> 5][row] >> (col + 1 & 0x1f) & 1) != 0
                                    || row > 0 && (canvas.fogLayers[0][col >> 5][row - 1] >> (col & 0x1f) & 1) != 0 || row
                                    < board.height - 1 && (canvas.fogLayers[0][col >> 5][row + 1] >> (col & 0x1f) & 1) != 0)) {
                                drawSpriteGroup(1786, (col - board.viewX) * 30 - 90, (row - board.viewY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }
        if (orderEffectAnim >= 0) {
            drawSprite(orderEffectAnim, (orderEffectX - board.viewX) * 30, (orderEffectY - board.viewY) * 20, orderEffectFrame, -1);
        }
        // Building placement footprint or cursor
        if (canvas.fullHeightView) {
            if (placementType >= 0) {
                // The footprint indexes boardMap without bounds checks, so the cursor must keep the
                // whole building (width in row 18, height in row 19) inside the map. A tile is
                // shown as free (1973) only if it is empty, in build range (inBuildRange) and fog allows
                // it; otherwise it shows 1974.
                for (int tileY = cursorY; tileY < cursorY + canvas.spriteBytes[19][placementType]; tileY++) {
                    for (int tileX = cursorX; tileX < cursorX + canvas.spriteBytes[18][placementType]; tileX++) {
                        drawSpriteGroup(boardMap[tileY][tileX] == 0 && inBuildRange && (canvas.fogMode >= 2 || (canvas.fogLayers[0][tileX >> 5][tileY]
                                >> (tileX & 0x1f) & 1) != 0 && (canvas.fogLayers[1][tileX >> 5][tileY] >> (tileX & 0x1f) & 1) != 0)
                                && (canvas.fogMode != 2 || (canvas.fogRows[tileY] >> (tileX & 0x1f) & 1) != 0) ? 1973 : 1974,
                                (tileX - board.viewX) * 30 - cursorOffsetX, (tileY - board.viewY) * 20 - cursorOffsetY);
                    }
                }
                drawSpriteGroup(1948, (cursorX - board.viewX) * 30 - cursorOffsetX, (cursorY - board.viewY) * 20 - cursorOffsetY);
                drawSpriteGroup(1949, (cursorX + canvas.spriteBytes[18][placementType] - 1 - board.viewX) * 30 - cursorOffsetX,
                        (cursorY - board.viewY) * 20 - cursorOffsetY);
                drawSpriteGroup(1950, (cursorX - board.viewX) * 30 - cursorOffsetX,
                        (cursorY + canvas.spriteBytes[19][placementType] - 1 - board.viewY) * 20 - cursorOffsetY);
                drawSpriteGroup(1951, (cursorX + canvas.spriteBytes[18][placementType] - 1 - board.viewX) * 30 - cursorOffsetX,
                        (cursorY + canvas.spriteBytes[19][placementType] - 1 - board.viewY) * 20 - cursorOffsetY);
                // Cost label from table 6, placed one row above the footprint.
                Sprites.drawText((cursorX - board.viewX) * 30 - cursorOffsetX + 2,
                        (cursorY - 1 - board.viewY) * 20 - cursorOffsetY + 9, 0,
                        new StringBuffer().append("").append(dataShorts[dataShortOffsets[6] + placementType]).append("$").toString(), 0);
                textPanel.paintOverlay(graphics[bufferIndex]);
            } else {
                drawSprite(cursorAnimation, (cursorX - board.viewX) * 30 - cursorOffsetX,
                        (cursorY - board.viewY) * 20 - cursorOffsetY, canvas.levelTicks, -1);
                // A count from selectionGroups[0][50] is shown beside the cursor only when positive.
                if (selectionGroups[0][50] > 0) {
                    Sprites.drawText((cursorX + 1 - board.viewX) * 30 - cursorOffsetX - 7,
                            (cursorY + 1 - board.viewY) * 20 - cursorOffsetY + 4, 0,
                            new StringBuffer().append("").append(selectionGroups[0][50]).toString(), 0);
                    textPanel.paintOverlay(graphics[bufferIndex]);
                }
            }
            // The touch cursor offset applies to one frame only and is cleared here.
            cursorOffsetY = 0;
            cursorOffsetX = 0;
        } else if (placementType >= 0) {
            for (int tileY = cursorY; tileY < cursorY + canvas.spriteBytes[19][placementType]; tileY++) {
                for (int tileX = cursorX; tileX < cursorX + canvas.spriteBytes[18][placementType]; tileX++) {
                    drawSpriteGroup(boardMap[tileY][tileX] == 0 && inBuildRange && (canvas.fogMode >= 2 || (canvas.fogLayers[0][tileX >> 5][tileY]
                            >> (tileX & 0x1f) & 1) != 0 && (canvas.fogLayers[1][tileX >> 5][tileY] >> (tileX & 0x1f) & 1) != 0)
                            && (canvas.fogMode != 2 || (canvas.fogRows[tileY] >> (tileX & 0x1f) & 1) != 0) ? 1973 : 1974,
                            (tileX - board.viewX) * 30, (tileY - board.viewY) * 20);
                }
            }
            drawSpriteGroup(1948, (cursorX - board.viewX) * 30, (cursorY - board.viewY) * 20);
            drawSpriteGroup(1949, (cursorX + canvas.spriteBytes[18][placementType] - 1 - board.viewX) * 30, (cursorY - board.viewY) * 20);
            drawSpriteGroup(1950, (cursorX - board.viewX) * 30, (cursorY + canvas.spriteBytes[19][placementType] - 1 - board.viewY) * 20);
            drawSpriteGroup(1951, (cursorX + canvas.spriteBytes[18][placementType] - 1 - board.viewX) * 30,
                    (cursorY + canvas.spriteBytes[19][placementType] - 1 - board.viewY) * 20);
            Sprites.drawText((cursorX - board.viewX) * 30 + 2, (cursorY - 1 - board.viewY) * 20 + 9, 0,
                    new StringBuffer().append("").append(dataShorts[dataShortOffsets[6] + placementType]).append("$").toString(), 0);
            textPanel.paintOverlay(graphics[bufferIndex]);
        } else {
            drawSprite(cursorAnimation, (cursorX - board.viewX) * 30, (cursorY - board.viewY) * 20, canvas.levelTicks, -1);
            if (selectionGroups[0][50] > 0) {
                Sprites.drawText((cursorX + 1 - board.viewX) * 30 - 7, (cursorY + 1 - board.viewY) * 20 + 4, 0,
                        new StringBuffer().append("").append(selectionGroups[0][50]).toString(), 0);
                textPanel.paintOverlay(graphics[bufferIndex]);
            }
        }
        // Drag selection rectangle
        if (selectionStartX >= 0) {
            // The drawn area is clamped to the view plus one cell. The edge and corner sprites
            // still use the unclamped rectangle bounds.
            int minX = Math.max(board.viewX - 1, Math.min(cursorX, selectionStartX));
            int maxX = Math.min(board.viewX + 8, Math.max(cursorX, selectionStartX));
            int minY = Math.max(board.viewY - 1, Math.min(cursorY, selectionStartY));
            int maxY = Math.min(board.viewY + board.viewRows, Math.max(cursorY, selectionStartY));
            if (canvas.shadeSelectionBox) {
                for (int tileX = minX; tileX <= maxX; tileX++) {
                    for (int tileY = minY; tileY <= maxY; tileY++) {
                        drawSpriteGroup(1972, (tileX - board.viewX) * 30, (tileY - board.viewY) * 20);
                    }
                }
            }
            for (int tileX = minX; tileX <= maxX; tileX++) {
                drawSpriteGroup(1968, (tileX - board.viewX) * 30, (Math.min(cursorY, selectionStartY) - board.viewY) * 20);
                drawSpriteGroup(1969, (tileX - board.viewX) * 30, (Math.max(cursorY, selectionStartY) - board.viewY) * 20);
            }
            for (int tileY = minY; tileY <= maxY; tileY++) {
                drawSpriteGroup(1970, (Math.min(cursorX, selectionStartX) - board.viewX) * 30, (tileY - board.viewY) * 20);
                drawSpriteGroup(1971, (Math.max(cursorX, selectionStartX) - board.viewX) * 30, (tileY - board.viewY) * 20);
            }
            drawSpriteGroup(1944, (Math.min(cursorX, selectionStartX) - board.viewX) * 30, (Math.min(cursorY, selectionStartY) - board.viewY) * 20);
            drawSpriteGroup(1945, (Math.max(cursorX, selectionStartX) - board.viewX) * 30, (Math.min(cursorY, selectionStartY) - board.viewY) * 20);
            drawSpriteGroup(1946, (Math.min(cursorX, selectionStartX) - board.viewX) * 30, (Math.max(cursorY, selectionStartY) - board.viewY) * 20);
            drawSpriteGroup(1947, (Math.max(cursorX, selectionStartX) - board.viewX) * 30, (Math.max(cursorY, selectionStartY) - board.viewY) * 20);
            Sprites.drawText((cursorX + 1 - board.viewX) * 30 - 7, (cursorY + 1 - board.viewY) * 20 + 4, 0,
                    new StringBuffer().append("").append(rectUnitCount).toString(), -1);
            textPanel.paintOverlay(graphics[bufferIndex]);
        }
        // Offsets are cleared so the panels below are positioned in screen coordinates.
        drawingMap = false;
        offsetY = 0;
        offsetX = 0;
        paintLayout(133, 0, 0, 1, 0);
        paintLayout(134, 0, GameCanvas.viewHeight, 1, 0);
        if (!flag) {
            if (canvas.detailLevel == 2) {
                // Layout mode 2 keeps the bottom 15 pixels free of the overlay sprite; the full
                // clip is restored afterwards.
                graphics[bufferIndex].setClip(0, 0, 240, GameCanvas.screenHeight - 15);
            }
            drawSpriteGroup(2062, 0, 0);
            graphics[bufferIndex].setClip(0, 0, 240, GameCanvas.screenHeight);
        }
        paintLayout(144, 0, GameCanvas.viewHeight, 1, 0);
        // An active popup replaces the panel for this frame.
        if (transitionAnim >= 0 && flag) {
            drawSprite(transitionAnim, 120, GameCanvas.viewHeight / 2, transitionAnimFrame, -1);
            return;
        }
        if (openPanel >= 0 && flag) {
            // Panel 145 has its own position; every other panel is centred at x 120, half of the
            // 240-pixel width.
            paintLayout(openPanel, openPanel != 145 ? 120 : popupX, openPanel != 145 ? GameCanvas.viewHeight / 2 : popupY, 1, 0);
        }
    }

    int stateValue;
    int modeValue;
    private byte selectionPalette;
    private short selectionFrame;
    private byte auxByte;
    byte drawLayer;
    private byte extraByte;
    private int x;
    private int y;
    private int segmentWidth;
    private int barFrame;
    private int optionGroup;
    int selectedIndex;
    private int itemCount;
    private int listTop;
    private int scrollOffset;
    private int visibleCount;
    private int highlightWidth;
    int counterValue;
    private int scrollShift;
    byte[] optionValues = new byte[5];
    private static byte customMenuId;
    private static String[] customMenuItems;
    private static String customMenuTitle;
    private int menuId;
    private boolean layoutDirty;
    private int menuAreaTop;
    private int menuAreaHeight;
    private short[] cellObjects;
    private short[] mapLimits;
    byte[] optionIconOffsets = new byte[7];
    byte[] structureBaseTypes = new byte[2];
    int scrollY;
    byte sideIndex;
    private GameCanvas world;
    BattleBoard view;
    private short[] unitDataOffsets;
    private short[] statData;
    private short[] statOffsets;
    private byte[] unitState;
    private byte[][] statTable;
    private int firstExtraIndex;
    private int secondExtraIndex;
    private int thirdExtraIndex;
    private int textWidth;

    // Cell codes: -1..-100 are units, 1001..1200 structures, 128 and above map objects.
    private void drawCell(int col, int row, int layer) {
        int isUnit = -boardMap[row][col] >= 1 && -boardMap[row][col] <= 100 ? 1 : 0;
        int isStructure = boardMap[row][col] >= 1001 && boardMap[row][col] <= 1200 ? 1 : 0;
        int isObject = boardMap[row][col] >= 128 ? 1 : 0;
        // Structure codes are also at or above 128, so the structure test must stay ahead of the
        // object test here and at the drawing branch below. Structures map to 15 or 16: code 1030
        // gives 15, code 1070 gives 16. Low object codes get -1.
        int type = isUnit != 0 ? unitAttributes[5656 - boardMap[row][col]]
                : isStructure != 0 ? 15 + (boardMap[row][col] - 1001) % 100 / 50
                : isObject != 0 && boardMap[row][col] - 128 >= rangeTable[14] ? cellSprites[boardMap[row][col] - 128] : -1;
        // Hiding applies only on layer 1. Visibility is packed 32 columns per int: column 37 reads
        // word 1, bit 5. A clear bit means hidden. For fogMode above 2, nothing is hidden.
        int hidden = layer == 1 && (canvas.fogMode < 2 && (canvas.fogLayers[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                || canvas.fogMode == 2 && (canvas.fogRows[row] >> (col & 0x1f) & 1) == 0) ? 1 : 0;
        // Draws within one cell of the view on the left, top and bottom. A typed sprite anchored
        // further left or up still draws if its width or height reaches into the view.
        if (col >= board.viewX - 1 && row >= board.viewY - 1 && row < board.viewY + board.viewRows + 1
                || type >= 0 && col >= board.viewX - canvas.spriteBytes[18][type] && row > board.viewY - canvas.spriteBytes[19][type]) {
            if (hidden != 0) {
                if (type < 0 || isStructure != 0) {
                    return;
                }
                // Stay hidden only if every cell under the sprite is hidden.
                for (int dx = 0; dx < canvas.spriteBytes[18][type] && hidden != 0; dx++) {
                    // Footprint is width spriteBytes[18] by height spriteBytes[19] from the anchor
                    // cell. On layer 1 the scan also starts one row above, except on row 0. It
                    // stops at the first visible cell.
                    int dy = row > 0 ? -layer : 0;
                    for (; dy < canvas.spriteBytes[19][type] && hidden != 0; hidden = canvas.fogMode < 2
                            && (canvas.fogLayers[0][col + dx >> 5][row + dy] >> (col + dx & 0x1f) & 1) == 0
                            || canvas.fogMode == 2 && (canvas.fogRows[row + dy] >> (col + dx & 0x1f) & 1) == 0 ? 1 : 0, dy++) {}
                }
                if (hidden != 0) {
                    return;
                }
            }
            if (isUnit != 0) {
                if (canvas.fogMode < 2 && (canvas.fogLayers[1][col >> 5][row] >> (col & 0x1f) & 1) != 0
                        || canvas.fogMode == 2 && (canvas.fogRows[row] >> (col & 0x1f) & 1) != 0 || canvas.fogMode > 2) {
                    // Unit data is read at a fixed base minus the cell code. Unit cells are
                    // negative, so for cell -3, 6363 - (-3) reads unitAttributes[6366], the unit's
                    // anchor column, and 6464 reads its anchor row.
                    if ((unitAttributes[6060 - boardMap[row][col]] & 2) == 0
                            && (unitAttributes[6363 - boardMap[row][col]] != col || unitAttributes[6464 - boardMap[row][col]] != row || layer != 0)) {
                        drawLayer = 0;
                        paintLayout(type, (unitAttributes[6363 - boardMap[row][col]] - board.viewX) * 30, (unitAttributes[6464 - boardMap[row][col]] - board.viewY) * 20 - scrollY,
                                0, -boardMap[row][col]);
                        drawLayer = (byte) layer;
                    }
                    // Bit 2 is set even when the unit was not drawn just above, so only the first
                    // visible cell of a unit draws it early. This method never clears the bit.
                    unitAttributes[6060 - boardMap[row][col]] |= 2;
                }
                if (unitAttributes[6363 - boardMap[row][col]] == col && unitAttributes[6464 - boardMap[row][col]] == row
                        && (unitAttributes[6060 - boardMap[row][col]] & 2) != 0) {
                    paintLayout(type, (col - this.board.viewX) * 30, (row - this.board.viewY) * 20, layer, -this.boardMap[row][col]);
                    // Byte values 0 and -1 both fail this test: (-1 + 1) & 0xff is 0 and (0 + 1)
                    // is 1. Bars then draw only for other values, and only on layer 1.
                    if (layer == 1 && (this.unitAttributes[5454 - this.boardMap[row][col]] + 1 & 0xff) > 1) {
                        int segment = 0;
                        // Bar length steps by 10 per 35 of the unsigned maximum above 100. A
                        // maximum of 170 gives 30 + 2 * 10 = 50. Below 100 the quotient truncates
                        // toward zero, so 66 still gives 30. Frame 1798 uses the same step.
                        int barLength = 30 + ((this.tileData[this.dataOffsets[59] + type] & 0xff) - 100) / 35 * 10;
                        int segmentSize = this.canvas.spriteBytes[3][1432] & 0xff;
                        // Player is (unit number - 1) / 50: units 1..50 are player 0 and 51..100
                        // player 1. A bar shows for the current player's selected unit or any unit
                        // with flag bit 1.
                        if (this.targetId == this.boardMap[row][col] && (-this.boardMap[row][col] - 1) / 50 == this.canvas.playerSide
                                || (this.unitAttributes[6060 - this.boardMap[row][col]] & 1) != 0) {
                            this.drawSpriteGroup(1798 + ((this.tileData[this.dataOffsets[59] + type] & 0xff) - 100) / 35,
                                    (col - this.board.viewX) * 30 + this.canvas.spriteBytes[18][type] * 15 - 90, (row - this.board.viewY) * 20 - 60);
                            // With bit 1 clear, (value - 1) * 3 / max is 0..2. For max 150, a
                            // value of 150 gives frame 1430 and a value of 1 gives 1432. Flag bit
                            // 1 forces 1434.
                            this.barFrame = (this.unitAttributes[6060 - this.boardMap[row][col]] & 1) == 0
                                    ? 1432 - ((this.unitAttributes[5454 - this.boardMap[row][col]] & 0xff) - 1) * 3
                                    / (this.tileData[this.dataOffsets[59] + type] & 0xff) : 1434;
                            // Example: length 50, value 75, max 150 gives 25 pixels. A max of 0
                            // throws ArithmeticException.
                            int filled = barLength * (this.unitAttributes[5454 - this.boardMap[row][col]] & 0xff) / (this.tileData[this.dataOffsets[59] + type] & 0xff);
                            this.segmentWidth = segmentSize;
                            for (; segment < filled / segmentSize; segment++) {
                                this.drawElement(this.barFrame, this.markerX + segment * this.segmentWidth, this.markerY);
                            }
                            this.segmentWidth = filled % segmentSize;
                            // segmentWidth now holds the remainder, so the last piece is placed
                            // with the full segmentSize step; using segmentWidth here would put it
                            // in the wrong place. Example: filled 25, size 8 gives three 8-pixel
                            // pieces at 0, 8 and 16, then a 1-pixel piece at 24.
                            this.drawElement(this.barFrame, this.markerX + segment * segmentSize, this.markerY);
                        }
                        if (this.unitAttributes[6868 - this.boardMap[row][col]] >= 0 && (-this.boardMap[row][col] - 1) / 50 == this.canvas.playerSide
                                && (this.tileData[this.dataOffsets[94] + type] > 0 || type == 4 || type == 12)) {
                            // Types 4 and 12 have no kind lookup. Their bar capacity comes from
                            // unitAttributes[6767 - cell] instead.
                            byte unitKind = type != 4 && type != 12
                                    ? this.board.unitTypeByKind[this.tileData[this.dataOffsets[95 + (this.tileData[this.dataOffsets[94] + type] << 1)] + this.tileData[this.dataOffsets[96
                                    + (this.tileData[this.dataOffsets[94] + type] << 1)] + this.techLevels[this.tileData[this.dataOffsets[94] + type]]]
                                    + this.unitAttributes[6868 - this.boardMap[row][col]]]] : 0;
                            // The same frame as the first bar is drawn 5 pixels lower, so the
                            // second bar sits below it.
                            this.drawSpriteGroup(1798 + ((this.tileData[this.dataOffsets[59] + type] & 0xff) - 100) / 35,
                                    (col - this.board.viewX) * 30 + this.canvas.spriteBytes[18][type] * 15 - 90,
                                    (row - this.board.viewY) * 20 - 60 + 5);
                            // Capacity is entry kind of table 42 scaled by buildTimeFactors / 10. For
                            // example, 40 * 15 / 10 = 60, and a value of 30 fills 25 of 50 pixels.
                            // Capacity must not be 0.
                            int filled = barLength * this.unitAttributes[6565 - this.boardMap[row][col]] / (type != 4 && type != 12
                                    ? this.tileData[this.dataOffsets[42] + unitKind] * this.board.buildTimeFactors[this.tileData[this.dataOffsets[94] + type]] / 10
                                    : this.unitAttributes[6767 - this.boardMap[row][col]]);
                            this.segmentWidth = segmentSize;
                            int seg;
                            for (seg = 0; seg < filled / segmentSize; seg++) {
                                this.drawElement(1433, this.markerX + seg * this.segmentWidth, this.markerY);
                            }
                            this.segmentWidth = filled % segmentSize;
                            this.drawElement(1433, this.markerX + seg * segmentSize, this.markerY);
                        }
                        // Marker is centred on the footprint: (width - 1) * 15 is half of (width -
                        // 1) cells of 30 pixels. Its frame is levelTicks plus the unit number.
                        if (this.unitAttributes[7171 - this.boardMap[row][col]] == 0) {
                            this.drawSprite(258,
                                    (this.unitAttributes[6363 - this.boardMap[row][col]] - this.board.viewX) * 30 + (this.canvas.spriteBytes[18][type] - 1) * 15,
                                    (this.unitAttributes[6464 - this.boardMap[row][col]] - this.board.viewY) * 20 + (this.canvas.spriteBytes[19][type] - 1) * 10,
                                    this.canvas.levelTicks - this.boardMap[row][col], -1);
                        }
                        // Selection corners around the selected unit.
                        if (this.targetId == this.boardMap[row][col] && this.targetMarkerAnim >= 0) {
                            // Corner frames are targetMarkerAnim + 0..3: top-left, top-right,
                            // bottom-left, bottom-right of the footprint. They are animated when
                            // targetMarkerFrame is 0 or more, and plain otherwise.
                            if (this.targetMarkerFrame >= 0) {
                                this.drawSprite(this.targetMarkerAnim, (this.unitAttributes[6363 - this.boardMap[row][col]] - this.board.viewX) * 30,
                                        (this.unitAttributes[6464 - this.boardMap[row][col]] - this.board.viewY) * 20, this.targetMarkerFrame, -1);
                                this.drawSprite(this.targetMarkerAnim + 1,
                                        (this.unitAttributes[6363 - this.boardMap[row][col]] + this.canvas.spriteBytes[18][type] - 1 - this.board.viewX) * 30,
                                        (this.unitAttributes[6464 - this.boardMap[row][col]] - this.board.viewY) * 20, this.targetMarkerFrame, -1);
                                this.drawSprite(this.targetMarkerAnim + 2, (this.unitAttributes[6363 - this.boardMap[row][col]] - this.board.viewX) * 30,
                                        (this.unitAttributes[6464 - this.boardMap[row][col]] + this.canvas.spriteBytes[19][type] - 1 - this.board.viewY) * 20,
                                        this.targetMarkerFrame, -1);
                                this.drawSprite(this.targetMarkerAnim + 3,
                                        (this.unitAttributes[6363 - this.boardMap[row][col]] + this.canvas.spriteBytes[18][type] - 1 - this.board.viewX) * 30,
                                        (this.unitAttributes[6464 - this.boardMap[row][col]] + this.canvas.spriteBytes[19][type] - 1 - this.board.viewY) * 20,
                                        this.targetMarkerFrame, -1);
                                return;
                            }
                            this.drawSpriteGroup(this.targetMarkerAnim, (this.unitAttributes[6363 - this.boardMap[row][col]] - this.board.viewX) * 30,
                                    (this.unitAttributes[6464 - this.boardMap[row][col]] - this.board.viewY) * 20);
                            this.drawSpriteGroup(this.targetMarkerAnim + 1,
                                    (this.unitAttributes[6363 - this.boardMap[row][col]] + this.canvas.spriteBytes[18][type] - 1 - this.board.viewX) * 30,
                                    (this.unitAttributes[6464 - this.boardMap[row][col]] - this.board.viewY) * 20);
                            this.drawSpriteGroup(this.targetMarkerAnim + 2, (this.unitAttributes[6363 - this.boardMap[row][col]] - this.board.viewX) * 30,
                                    (this.unitAttributes[6464 - this.boardMap[row][col]] + this.canvas.spriteBytes[19][type] - 1 - this.board.viewY) * 20);
                            this.drawSpriteGroup(this.targetMarkerAnim + 3,
                                    (this.unitAttributes[6363 - this.boardMap[row][col]] + this.canvas.spriteBytes[18][type] - 1 - this.board.viewX) * 30,
                                    (this.unitAttributes[6464 - this.boardMap[row][col]] + this.canvas.spriteBytes[19][type] - 1 - this.board.viewY) * 20);
                        }
                    }
                    return;
                }
            } else {
                if (isStructure != 0) {
                    // Codes 1001..1100 use structureTypeBase[0] and 1101..1200 use [1]. (code -
                    // 1001) % 100 / 20 adds 0..4, so code 1145 gives base[1] + 2.
                    paintLayout(structureTypeBase[boardMap[row][col] / 1101] + (boardMap[row][col] - 1001) % 100 / 20, (col - board.viewX) * 30,
                            (row - board.viewY) * 20, layer, 0);
                    return;
                }
                if (isObject != 0) {
                    // Object codes below 128 + rangeTable[14] are plain frames drawn only on layer
                    // 1. Higher ones are typed objects drawn on every layer.
                    if (boardMap[row][col] - 128 < rangeTable[14]) {
                        if (layer == 1) {
                            drawSpriteGroup(cellSprites[boardMap[row][col] - 128], (col - board.viewX) * 30, (row - board.viewY) * 20);
                            return;
                        }
                    } else {
                        paintLayout(cellSprites[boardMap[row][col] - 128], (col - board.viewX) * 30, (row - board.viewY) * 20, layer, 0);
                    }
                }
            }
            return;
        }
    }

    private void drawOptionElement(int element, int part, int frame, int x, int y) {
        // The kind is looked up for every element, so the table indexes must be valid even for
        // elements that do not use it.
        byte unitKind = tileData[dataOffsets[95 + (panelCategory << 1)] + tileData[dataOffsets[96 + (panelCategory << 1)] + techLevels[panelCategory]] + cellIndex];
        byte unitType = board.unitTypeByKind[unitKind];
        switch (element) {
            case 0:
                if (cellIndex > 0) {
                    if (part == 0) {
                        drawSpriteGroup(frame, x, y);
                        return;
                    }
                    // Part 0 draws the plain frame. Part 1 adds a tint from feedbackFrames[10..13] only
                    // when that entry is 0 or more. Arrows appear only when a move is possible,
                    // and values stay within 0..50.
                    if (feedbackFrames[10] >= 0) {
                        drawSprite(frame, x, y, feedbackFrames[10], -1);
                    }
                }
                return;
            case 1:
                if (cellIndex < panelItemCount - 1) {
                    if (part == 0) {
                        drawSpriteGroup(frame, x, y);
                        return;
                    }
                    if (feedbackFrames[11] >= 0) {
                        drawSprite(frame, x, y, feedbackFrames[11], -1);
                    }
                }
                return;
            case 2:
                if (productionCounts[cellIndex] < 50) {
                    if (part == 0) {
                        drawSpriteGroup(frame, x, y);
                        return;
                    }
                    if (feedbackFrames[12] >= 0) {
                        drawSprite(frame, x, y, feedbackFrames[12], -1);
                    }
                }
                return;
            case 3:
                if (productionCounts[cellIndex] > 0) {
                    if (part == 0) {
                        drawSpriteGroup(frame, x, y);
                        return;
                    }
                    if (feedbackFrames[13] >= 0) {
                        drawSprite(frame, x, y, feedbackFrames[13], -1);
                    }
                }
                return;
            case 4:
                Sprites.drawTextId(x, y, 1, unitKind + 49);
                return;
            case 5:
                drawSpriteGroup(frame + unitIconOffsets[tileData[dataOffsets[95 + (panelCategory << 1)] + tileData[dataOffsets[96 + (panelCategory << 1)] + techLevels[panelCategory]] + cellIndex]], x, y);
                return;
            case 6:
                Sprites.drawText(x, y, 1, new StringBuffer().append("").append(productionCounts[cellIndex]).toString(), -1);
                return;
            case 7:
                Sprites.drawText(x, y, 1, new StringBuffer().append("").append(unitTypeStats[4][unitType]).toString(), -1);
                return;
            case 8:
                Sprites.drawText(x, y, 1, new StringBuffer().append("").append(unitTypeStats[2][unitType]).toString(), -1);
                return;
            case 9:
                // A lower stored value displays higher: a stored 3 shows as 7.
                Sprites.drawText(x, y, 1, new StringBuffer().append("").append(10 - unitTypeStats[0][unitType]).toString(), -1);
                return;
            case 10:
                Sprites.drawText(x, y, 1, new StringBuffer().append("").append(dataShorts[dataShortOffsets[5] + unitType] * board.priceFactors[0] / 10).toString(), -1);
                return;
            case 11:
                // targetId is a negative cell code, so 6868 - targetId reads the selected
                // unit's current slot. Only the option in that slot shows this bar.
                if (cellIndex == unitAttributes[6868 - targetId]) {
                    if (part == 0) {
                        drawSpriteGroup(frame, x, y);
                        return;
                    }
                    int seg = 0;
                    int capacity = tileData[dataOffsets[42] + unitType] * board.buildTimeFactors[tileData[dataOffsets[94] + unitAttributes[5656 - targetId]]] / 10;
                    // Fixed 52-pixel bar. A value of 30 with capacity 60 fills 26 pixels. A
                    // capacity of 0 throws ArithmeticException.
                    int filled = 52 * unitAttributes[6565 - targetId] / capacity;
                    for (; seg < filled / (canvas.spriteBytes[3][1435] & 0xff); seg++) {
                        segmentWidth = canvas.spriteBytes[3][1435] & 0xff;
                        drawElement(frame, x + seg * segmentWidth, y);
                    }
                    segmentWidth = filled % (canvas.spriteBytes[3][1435] & 0xff);
                    // The position uses the raw segment size because segmentWidth was just set to
                    // the remainder.
                    drawElement(frame, x + seg * (canvas.spriteBytes[3][1435] & 0xff), y);
                }
                return;
            default:
                return;
        }
    }

    private void drawMenuElement(int element, int part, int frame, int x, int y) {
        switch (element) {
            case 0:
                if (tileData[dataOffsets[82] + currentState] >= 0) {
                    switch (part) {
                        case 0:
                            if (currentState == OK_ACTION) {
                                if (dynamicTitle != null) {
                                    Sprites.drawText(x, y, 1, dynamicTitle, -1);
                                    return;
                                }
                                break;
                            }
                            if (currentState == 1) {
                                Sprites.drawSymbol(x, y, 1, 51);
                                return;
                            }
                            Sprites.drawTextId(x, y, 1, 0 + tileData[dataOffsets[82] + currentState]);
                            return;
                        case 1:
                            drawSpriteGroup(frame, x, y);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 1:
                // menuAreaTop is recorded only while needsLayout, and element 2 clears the flag.
                // Element 1 must therefore be drawn before element 2 in the same pass.
                if (needsLayout) {
                    if (currentState == OK_ACTION && dynamicTitle != null) {
                        menuAreaTop = y;
                    }
                    if (tileData[dataOffsets[82] + currentState] >= 0 && part == 1 || tileData[dataOffsets[82] + currentState] < 0 && part == 0) {
                        menuAreaTop = y;
                    }
                }
                return;
            case 2:
                {
                    // Recompute the list layout once after the menu changed.
                    if (needsLayout) {
                        menuAreaHeight = y - menuAreaTop;
                        if (currentState == 11) {
                            itemCount = 1;
                        } else if (currentState == OK_ACTION) {
                            itemCount = labels.length;
                        } else {
                            // The item count is the gap between consecutive start offsets. Starts
                            // of 5 and 9 give 4 items.
                            itemCount = tileData[dataOffsets[81] + currentState + 1] - tileData[dataOffsets[81] + currentState];
                            if (currentState == 0) {
                                // One table entry is dropped here. The drawing loop skips it just
                                // before the last row. Extras take rows from index 2 up: with only
                                // the secondary extra, secondExtraIndex is 2.
                                itemCount--;
                                int extraCount = 0;
                                System.out.println(Platform.firstExtra);
                                if (Platform.firstExtra != null) {
                                    itemCount++;
                                    firstExtraIndex = 2;
                                    extraCount++;
                                }
                                if (Platform.secondExtra != null) {
                                    secondExtraIndex = extraCount + 2;
                                    itemCount++;
                                    extraCount++;
                                }
                                if (Crypto.isAvailable()) {
                                    itemCount++;
                                    thirdExtraIndex = extraCount + 2;
                                }
                            }
                        }
                        // The list is centred when it fits. Example: area 100, 4 lines of 16 gives
                        // 59, so the list starts at menuAreaTop + 20 + 2. Otherwise it starts at
                        // the top and shows as many whole lines as fit, possibly 0.
                        listTop = itemCount * lineHeight - 5;
                        if (listTop > menuAreaHeight) {
                            listTop = menuAreaTop + 2;
                            visibleCount = menuAreaHeight / lineHeight;
                        } else {
                            listTop = menuAreaTop + (menuAreaHeight - listTop) / 2 + 2;
                            visibleCount = itemCount;
                        }
                        // Clamps selection and scroll so the selected item stays within the
                        // visible window.
                        if (cellIndex >= itemCount) {
                            cellIndex = 0;
                        }
                        if (pageStart > cellIndex) {
                            pageStart = cellIndex;
                        }
                        if (pageStart + visibleCount > itemCount) {
                            pageStart = Math.max(0, itemCount - visibleCount);
                        }
                        needsLayout = false;
                    }
                    byte lineShift = 4;
                    int itemOffset = 0;
                    // itemOffset + scrollOffset indexes the item table. Each extra row scrolled
                    // past steps it back, so no table item is skipped.
                    if (currentState == 0) {
                        if (Platform.firstExtra != null && pageStart > firstExtraIndex) {
                            itemOffset--;
                        }
                        if (Platform.secondExtra != null && pageStart > secondExtraIndex) {
                            itemOffset--;
                        }
                        if (Crypto.isAvailable() && pageStart > thirdExtraIndex) {
                            itemOffset--;
                        }
                    }
                    int row = 0;
                    for (int line = 0; line < visibleCount; line++) {
                        // lineShift drops by 2 at the selected line and at the line after it (4,
                        // 2, 0). Lines from the selection on are pushed down to make room for the
                        // highlight.
                        if (cellIndex == line + pageStart || cellIndex == line + pageStart - 1) {
                            lineShift -= 2;
                        }
                        int lineY = listTop + lineHeight * row - lineShift - (scrollMotion != 0 && (cellIndex == row + pageStart || cellIndex + scrollMotion == row + pageStart) ? scrollMotion : 0);
                        if (currentState == 0 && Platform.firstExtra != null && line + pageStart == firstExtraIndex) {
                            Sprites.drawTextId(120, lineY, 1, 4);
                            if (row + pageStart == cellIndex) {
                                textWidth = Sprites.fonts[0].stringWidth(Sprites.texts[0][4]);
                            }
                        } else if (currentState == 0 && Platform.secondExtra != null && line + pageStart == secondExtraIndex) {
                            Sprites.drawSymbol(120, lineY, 1, 0);
                            if (row + pageStart == cellIndex) {
                                textWidth = Sprites.fonts[0].stringWidth(Sprites.texts[3][0]);
                            }
                        } else if (currentState == 0 && Crypto.isAvailable() && line + pageStart == thirdExtraIndex) {
                            Sprites.drawSymbol(120, lineY, 1, 35);
                            if (row + pageStart == cellIndex) {
                                textWidth = Sprites.fonts[0].stringWidth(Sprites.texts[3][35]);
                            }
                        } else {
                            // Skips the table entry left out by the itemCount decrement, so the
                            // last row shows the entry after it.
                            if (currentState == 0 && line + pageStart == itemCount - 1) {
                                itemOffset++;
                            }
                            itemText = null;
                            int stringId = -1;
                            if (currentState == OK_ACTION) {
                                itemText = labels[itemOffset + pageStart];
                            } else {
                                // For menu 11, the first item's string is offset by 1 when
                                // Settings.enabled is set. Other items are offset by
                                // canvas.detailLevel.
                                stringId = 0 + tileData[dataOffsets[80] + tileData[dataOffsets[81] + currentState] + itemOffset + pageStart]
                                        + (currentState == 11 ? itemOffset == 0 ? Settings.enabled ? 1 : 0 : canvas.detailLevel : 0);
                            }
                            if (itemText != null) {
                                Sprites.drawText(120, lineY, 1, itemText, -1);
                                if (row + pageStart == cellIndex) {
                                    textWidth = Sprites.fonts[0].stringWidth(itemText);
                                }
                                itemText = null;
                            } else if (stringId > -1) {
                                Sprites.drawTextId(120, lineY, 1, stringId);
                                if (row + pageStart == cellIndex) {
                                    textWidth = Sprites.fonts[0].stringWidth(Sprites.texts[0][stringId]);
                                }
                            }
                            itemOffset++;
                        }
                        if (row + pageStart == cellIndex) {
                            if (scrollMotion != 0) {
                                // While scrolling, the highlight moves halfway toward the new text
                                // width each pass. The width is capped at 139.
                                highlightWidth = (textWidth + highlightWidth) / 2;
                            } else {
                                highlightWidth = textWidth;
                            }
                            if (highlightWidth > 139) {
                                highlightWidth = 139;
                            }
                        }
                        row++;
                    }
                    // Highlight frame steps by width: a width of 95 gives 1831 + 5, and widths
                    // under 50 give 1831.
                    drawSpriteGroup(1831 + Math.max((highlightWidth - 40) / 10, 0), 30, listTop + (cellIndex - pageStart) * lineHeight + lineHeight / 2 * scrollMotion + 3 - 2 - 60);
                    return;
                }
            case 3:
                // Element 3 shows when items lie below the window, element 4 when scrolled down.
                // Their tints use feedbackFrames[13] and [12].
                if (pageStart + visibleCount < itemCount) {
                    if (part == 0) {
                        drawElement(frame, x, y);
                        return;
                    }
                    if (feedbackFrames[13] >= 0) {
                        drawSprite(frame, x, y, feedbackFrames[13], -1);
                    }
                }
                return;
            case 4:
                if (pageStart > 0) {
                    if (part == 0) {
                        drawElement(frame, x, y);
                        return;
                    }
                    if (feedbackFrames[12] >= 0) {
                        drawSprite(frame, x, y, feedbackFrames[12], -1);
                    }
                }
                return;
            default:
                return;
        }
    }

    private short prevRow;

    byte[] scratchBytes = new byte[16];

    private static int panelHeight2;

    final void renderMinimap() {
        // Phase -1 means the map layer is up to date. Any other value rebuilds layer 0, while the
        // cursor on layer 1 is redrawn on every call.
        if (redrawMode != -1) {
            activeLayer = 0;
            
            redrawMode = 4;
            
            if (redrawMode != 4) {
                graphics[1].drawImage(canvas.images[0], tileData[dataOffsets[12] + (redrawMode << 1)] * 20,
                                      tileData[dataOffsets[12] + (redrawMode << 1) + 1] * 20, 0);
                graphics[0].drawImage(canvas.images[1], 0, 0, 0);
            } else {
                render(false);
                redrawMode = 4;
                if (recenterMinimap) {
                    // This centres the focus on the 8-column window, the same width placeUnit
                    // tests.
                    focusCol = board.viewX + 4;
                    focusRow = board.viewY + board.viewRows / 2;
                    recenterMinimap = false;
                }
                // A map narrower than 200 px is shown whole. Otherwise the scroll is clamped so
                // the panel never passes the map edge. With minimapScale 2 and board.width 160, the
                // panel spans 100 cells, and the start ranges from 0 to 60.
                if (board.width * minimapScale < 200) {
                    minimapWidth = board.width * minimapScale;
                    scrollCol = 0;
                } else {
                    minimapWidth = 200;
                    scrollCol = BattleBoard.clamp(focusCol - minimapWidth / 2 / minimapScale, 0, board.width - minimapWidth / minimapScale);
                }
                if (board.height * minimapScale < minimapMaxHeight) {
                    minimapHeight = board.height * minimapScale;
                    scrollRow = 0;
                } else {
                    minimapHeight = minimapMaxHeight;
                    scrollRow = BattleBoard.clamp(focusRow - minimapHeight / 2 / minimapScale, 0, board.height - minimapHeight / minimapScale);
                }
                // This centres the panel on the 240-pixel-wide screen.
                viewX = (240 - minimapWidth) / 2;
                viewY = (GameCanvas.screenHeight - minimapHeight) / 2;
                drawSpriteGroup(1992, viewX - 90, viewY - 60);
                drawSpriteGroup(1993, viewX + minimapWidth - 90, viewY - 60);
                drawSpriteGroup(1994, viewX + minimapWidth - 90, viewY + minimapHeight - 60);
                drawSpriteGroup(1995, viewX - 90, viewY + minimapHeight - 60);

                // Edges are tiled every 20 px. The last piece overhangs when the size is not a
                // multiple of 20.
                for (int off = 0; off < minimapWidth; off += 20) {
                    drawSpriteGroup( 1996, viewX + off - 90, viewY - 60);
                }
                for (int off = 0; off < minimapHeight; off += 20) {
                    drawSpriteGroup( 1997, viewX + minimapWidth - 90, viewY + off - 60);
                }
                for (int off = 0; off < minimapWidth; off += 20) {
                    drawSpriteGroup( 1998, viewX + off - 90, viewY + minimapHeight - 60);
                }
                for (int off = 0; off < minimapHeight; off += 20) {
                    drawSpriteGroup( 1999, viewX - 90, viewY + off - 60);
                }
                graphics[activeLayer].setColor( 1825);
                fillRect(graphics[activeLayer], 0 + viewX, 0 + offsetY + viewY, minimapWidth, minimapHeight);
            }
            setClip(graphics[activeLayer], 0 + viewX, 0 + offsetY + viewY, minimapWidth, minimapHeight);
            
            int startX = (redrawMode == 1) ? (viewX + minimapWidth - 20) : viewX;
            int endX = (redrawMode == 0) ? (viewX + 20) : (viewX + minimapWidth);
            int startY = (redrawMode == 3) ? (viewY + minimapHeight - 20) : viewY;
            int endY = (redrawMode == 2) ? (viewY + 1) : (viewY + minimapHeight);
            // cells of a row that share a colour are filled as one run
            int runStart = 0;
            int runLength = 0;
            byte runTile = -1;
            int runMode = -1;
            // Each step of minimapScale pixels covers one map cell.
            for (int py = startY; py < endY; py += minimapScale) {
                for (int px = startX; px < endX; px += minimapScale) {
                    short tile = boardMap[scrollRow + (py - viewY) / minimapScale][scrollCol + (px - viewX) / minimapScale];
                    int mode = 0;
                    // Occupancy packs 32 columns per int: word col >> 5, bit col & 31. Column 37
                    // is word 1, bit 5. A clear bit in layer 0 marks the cell with -101, which
                    // lies outside the unit tags -1 to -100.
                    if (canvas.fogMode < 2) {
                        if ((canvas.fogLayers[0][(scrollCol + (px - viewX) / minimapScale) >> 5][scrollRow + (py - viewY) / minimapScale] >> ((scrollCol + (px - viewX) / minimapScale) & 0x1f) & 1) == 0) {
                            tile = -101;
                        } else {
                            if ((canvas.fogLayers[1][(scrollCol + (px - viewX) / minimapScale) >> 5][scrollRow + (py - viewY) / minimapScale] >> ((scrollCol + (px - viewX) / minimapScale) & 0x1f) & 1) == 0) {
                                // A tile of -1 to -100 is a unit tag, -slot, so unitAttributes[6060 -
                                // tile] reads that slot's field at 6060. Mode 3 switches to the
                                // second set of colour tables.
                                if (-tile >= 1 && -tile <= 100 && (unitAttributes[6060 - tile] >> 1 & 1) == 0) {
                                    tile = 0;
                                }
                                mode = 3;
                            }
                        }
                    }
                    if (canvas.fogMode == 2) {
                        if ((canvas.fogRows[scrollRow + (py - viewY) / minimapScale] >> ((scrollCol + (px - viewX) / minimapScale) & 0x1f) & 1) == 0) {
                            tile = -101;
                        }
                    }
                    // This takes the first of 15 thresholds the tile does not exceed, so the
                    // thresholds must ascend. A tile above all of them is not drawn.
                    for (int index = 0; index < 15; index++) {
                        if (tile <= dataShorts[dataShortOffsets[3] + index]) {
                            // The last cell of a row always flushes the pending run. Clearing
                            // runTile afterwards makes the next row start a new run.
                            if (px >= endX - minimapScale) {
                                if (runTile == tileData[dataOffsets[79] + index] && runMode == mode) {
                                    runLength++;
                                    fillRect(graphics[activeLayer], runStart + 0, 0 + offsetY + py, runLength * minimapScale, minimapScale);
                                } else {
                                    // The pending run is filled before setColor, so it keeps its
                                    // own colour.
                                    fillRect(graphics[activeLayer], runStart + 0, 0 + offsetY + py, runLength * minimapScale, minimapScale);
                                    // & 255 reads the signed table bytes as 0 to 255 colour
                                    // components.
                                    graphics[activeLayer].setColor( tileData[dataOffsets[mode + 73] + index] & 255,  tileData[dataOffsets[mode + 74] + index] & 255,  tileData[dataOffsets[mode + 75] + index] & 255);
                                    fillRect(graphics[activeLayer], px + 0, 0 + offsetY + py, minimapScale, minimapScale);
                                }
                                runLength = 0;
                                runTile = -1;
                            } else if (runTile != tileData[dataOffsets[79] + index] || runMode != mode) {
                                // setColor affects every later fill, so the old run must be drawn
                                // before the colour changes.
                                if (runLength > 0) {
                                    fillRect(graphics[activeLayer], runStart + 0, 0 + offsetY + py, runLength * minimapScale, minimapScale);
                                }
                                runLength = 1;
                                runTile = tileData[dataOffsets[79] + index];
                                runStart = px;
                                runMode = mode;
                                graphics[activeLayer].setColor( tileData[dataOffsets[mode + 73] + index] & 255,  tileData[dataOffsets[mode + 74] + index] & 255,  tileData[dataOffsets[mode + 75] + index] & 255);
                            } else {
                                runLength++;
                            }
                            break;
                        }
                    }
                }
            }
            // The grid starts up to 20 px before the panel so its lines stay fixed to map cells
            // while scrolling. With scrollCol 7 and minimapScale 2 it starts 14 px left of the panel.
            // The clip rectangle hides the overhang.
            int py = startY - scrollRow * minimapScale % 20;
            while (py < endY) {
                int px = startX - scrollCol * minimapScale % 20;
                while (px < endX) {
                    drawSpriteGroup( 2000, px, py);
                    px += 20;
                }
                py += 20;
            }
            // This restores the full-screen clip for later drawing.
            setClip(graphics[activeLayer], 0, 0, 240, GameCanvas.screenSize);
            redrawMode = -1;
        }
        activeLayer = 1;
        setClip(graphics[activeLayer], 0 + viewX, 0 + offsetY + viewY, minimapWidth, minimapHeight);
        drawSpriteGroup(1991, viewX + (focusCol - scrollCol) * minimapScale - 200, viewY + (focusRow - scrollRow) * minimapScale - 200);
        setClip(graphics[activeLayer], 0, 0, 240, GameCanvas.screenSize);
    }

    private void loadImages() {
        try {
            backgroundImage = Image.createImage("/logo/bg.png");
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
            noIcon = Image.createImage("/logo/logo51.png");
            yesIcon = Image.createImage("/logo/logo52.png");
        } catch (Exception ex) {
            System.out.println("there is a error when init");
        }
    }

    public static int logoFrame = 0;

    public static void advanceLogoFrame() {
        logoFrame++;
    }
    public final void paintTitleLogos(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
        graphics.drawImage(backgroundImage, 120, GameCanvas.screenHeight >> 1, 3);
        for (int index = 0; index < 3; index++) {
            // Each row of logoLayouts holds a (kind, offset) pair per column, and -1 skips the
            // column. Counter must stay below the table's length.
            if (logoLayouts[logoFrame][index << 1] != -1) {
                int x = columnX[index] + 32;
                if (logoLayouts[logoFrame][index << 1] == 3) {
                    x = columnX[0] + 32;
                } else if (logoLayouts[logoFrame][index << 1] == 4) {
                    x = columnX[2] + 32;
                }

                // Kind 5 shows one of three images, depending on which logoImageCodes entry the offset
                // matches.
                if (logoLayouts[logoFrame][index << 1] == 5) {
                    int[] nudge = {0, -1, -1};
                    if (logoLayouts[logoFrame][(index << 1) + 1] == logoImageCodes[0]) {
                        graphics.drawImage(noIcon, x + nudge[index], 129, 17);
                    } else if (logoLayouts[logoFrame][(index << 1) + 1] == logoImageCodes[1]) {
                        graphics.drawImage(logoImages[logoLayouts[logoFrame][index << 1]], x, 156, 3);
                    } else if (logoLayouts[logoFrame][(index << 1) + 1] == logoImageCodes[2]) {
                        graphics.drawImage(yesIcon, x + nudge[index], 128, 17);
                    }
                } else {
                    // Anchor 3 is HCENTER|VCENTER, and 17 above is HCENTER|TOP.
                    graphics.drawImage(logoImages[logoLayouts[logoFrame][index << 1]], x, logoLayouts[logoFrame][(index << 1) + 1] + 100 + 56, 3);
                }
            }
        }
    }

    /**
     * After this, loadImages must run again before paintTitleLogos.
     */
    public final void releaseImages() {
        backgroundImage = null;
        logoImages = null;
        noIcon = null;
        yesIcon = null;
    }

    final void paintExitPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
        if (confirmState == 1) {
            // exitImage is static, so it is loaded once and shared by every instance.
            if (exitImage == null) {
                try { exitImage = Image.createImage("/logo/exit.png"); } catch (IOException e) { e.printStackTrace(); }
            }
            graphics.drawImage(exitImage, 120, GameCanvas.screenHeight >> 1, 3);
            graphics.setColor(255, 255, 255);
            graphics.drawString( "确定", 5, GameCanvas.screenHeight - 20, 0);
            graphics.drawString( "退出", 240 - Font.getDefaultFont().stringWidth("退出"), GameCanvas.screenHeight - 20, 0);
        } else {
            graphics.setColor( 16777215);
            graphics.drawString("确定退出？", (240 - Font.getDefaultFont().stringWidth("确定退出？")) >> 1, GameCanvas.screenHeight >> 1, 0);
            graphics.drawString( "是", 5, GameCanvas.screenHeight - 20, 0);
            graphics.drawString( "否", 240 - Font.getDefaultFont().stringWidth("否"), GameCanvas.screenHeight - 20, 0);
        }
    }

    final void paintMenu() {
        // A cancel is drawn as state 3. The return below restores CANCEL_ACTION and skips the
        // bottom bar.
        if (currentState == CANCEL_ACTION) {
            repeatCount++;
            currentState = 3;
        } else {
            repeatCount = 0;
        }
        if (redrawMode != -1) {
            activeLayer = 0;
            if (menuOutsideGame || (currentState == BACK_ACTION && allowRepeat) || currentState == 11 || currentState == OK_ACTION) {
                graphics[activeLayer].setClip(0, 0, 240, GameCanvas.screenSize);
                graphics[activeLayer].setColor( 778);
                graphics[activeLayer].fillRect(0, 0, 240, GameCanvas.screenSize);
                if (menuImage == null) {
                    try { menuImage = Image.createImage("/menu.png"); } catch (IOException e) { e.printStackTrace(); }
                }
                // Shift binds looser than minus, so this is (240 - width) / 2. A width of 176
                // gives 32.
                graphics[activeLayer].drawImage(menuImage, 240 - menuImage.getWidth() >> 1, 0, 20);
            } else {
                render(false);
            }
            redrawMode = -1;
        }
        activeLayer = 1;
        if (transitionAnim >= 0) {
            drawSprite(transitionAnim, 120, GameCanvas.screenHeight / 2, transitionAnimFrame, -1);
        } else {
            int extra = 0;
            if (menuOutsideGame) {
                // On 208- and 180-pixel screens the content is nudged down by 5 or 15 px.
                if (GameCanvas.screenHeight == 208) {
                    extra = 5;
                } else if (GameCanvas.screenHeight == 180) {
                    extra = 15;
                }
            }
            if (currentState == 12 || currentState == 9) {
                paintLayout( 141, 120, GameCanvas.screenHeight / 2 + extra, 1, 0);
            } else if (currentState == 62) {
                paintLayout( 142, 120, GameCanvas.screenHeight / 2 + ((GameCanvas.screenHeight == 208 && menuOutsideGame) ? 5 : (GameCanvas.screenHeight == 180 && menuOutsideGame) ? 15 : 0), 1, 0);
            } else if (currentState == 18) {
                paintLayout( 140, 120, GameCanvas.screenHeight / 2, 1, 0);
            } else if (currentState == 8) {
                paintLayout( 143, 120, GameCanvas.screenHeight / 2, 1, 0);
            } else if ((tileData[dataOffsets[89] + (currentState >> 3)] & 1 << (currentState & 7)) == 0) {
                messageBoxMode = false;
                paintLayout( 139, 120, GameCanvas.screenHeight / 2 + extra, 1, 0);
            } else {
                messageBoxMode = true;
                paintLayout( 139, 120, GameCanvas.screenHeight / 2 + extra, 1, 0);
            }
        }
        if (repeatCount > 0) {
            currentState = CANCEL_ACTION;
            return;
        }
        paintLayout( 144, 0, GameCanvas.screenHeight, 1, 0);
    }

    private boolean isAreaFree(int x, int y, int unit) {
        // The footprint is spriteBytes[18] wide and spriteBytes[19] tall. The caller must keep it
        // inside boardMap.
        for (int row = y; row < y + canvas.spriteBytes[19][unit]; row++) {
            for (int col = x; col < x + canvas.spriteBytes[18][unit]; col++) {
                if (boardMap[row][col] != 0 || (canvas.fogMode < 2 && ((canvas.fogLayers[0][col >> 5][row] >> (col & 0x1f) & 1) == 0 || (canvas.fogLayers[1][col >> 5][row] >> (col & 0x1f) & 1) == 0)) || (canvas.fogMode == 2 && ((canvas.fogRows[row] >> (col & 0x1f) & 1) == 0))) {
                    return false;
                }
            }
        }
        return inBuildRange;
    }

    final boolean placeUnit(byte unit, int x, int y, int player, int group, boolean fullCost) {
        // The unit count is capped at the 50 slots each player owns.
        if (canvas.sideCounters[player][1] >= 50) {
            return false;
        }
        // each slot's fields are stored at fixed offsets in unitAttributes
        byte slot = (byte) (player * 50 + 1);
        while (slot <= (player + 1) * 50) {
            if (unitAttributes[slot + 5454] == 0) {
                unitAttributes[slot + 6363] = (byte) x;
                unitAttributes[slot + 6464] = (byte) y;
                // This is the footprint's centre cell: x 10 with width 3 gives 11.
                unitAttributes[slot + 5252] = (byte) (x + canvas.spriteBytes[18][unit] / 2);
                unitAttributes[slot + 5353] = (byte) (y + canvas.spriteBytes[19][unit] / 2);
                // This is the inclusive right edge: x 10 with width 3 gives 12.
                unitAttributes[slot + 6161] = (byte) (unitAttributes[slot + 6363] + canvas.spriteBytes[18][unit] - 1);
                unitAttributes[slot + 6262] = (byte) (unitAttributes[slot + 6464] + canvas.spriteBytes[19][unit]);
                unitAttributes[slot + 5656] = unit;
                if (fullCost) {
                    unitAttributes[slot + 5454] = tileData[dataOffsets[59] + unit];
                    unitAttributes[slot + 6060] = 0;
                } else {
                    // & 255 treats the stored value as unsigned, so a byte holding 200 gives 20.
                    unitAttributes[slot + 5454] = (byte) ((tileData[dataOffsets[59] + unit] & 255) / 10);
                    unitAttributes[slot + 6060] = 1;
                }
                unitAttributes[slot + 6565] = 0;
                unitAttributes[slot + 5959] = 0;
                unitAttributes[slot + 5757] = 0;
                unitAttributes[slot + 7070] = 0;
                unitAttributes[slot + 6868] = -1;
                unitAttributes[slot + 6767] = -1;
                unitAttributes[slot + 6666] = (byte) group;
                unitAttributes[slot + 5858] = canvas.nextSerialTag;
                unitAttributes[slot + 6969] = -1;
                unitAttributes[slot + 5555] = 0;
                canvas.nextSerialTag++;
                for (int row = y; row < y + canvas.spriteBytes[19][unit]; row++) {
                    for (int col = x; col < x + canvas.spriteBytes[18][unit]; col++) {
                        // Footprint cells hold -slot, the tag that renderMinimap and isAreaFree read
                        // back.
                        boardMap[row][col] = (byte) (-slot);
                    }
                }
                canvas.sideCounters[player][1]++;
                if (player == canvas.playerSide) {
                    placementType = -1;
                    if (canvas.fogMode == 2) {
                        board.revealCircle(unitAttributes[slot + 5252], unitAttributes[slot + 5353], board.buildingSightRange[unit]);
                    }
                }
                board.relinkUnit(-slot);
                board.recountPower(player);
                if (player == canvas.enemySide && tileData[dataOffsets[94] + unit] % 3 == 0) {
                    board.groupCounts[group]++;
                }
                // If the unit overlaps the visible window (8 columns from board.viewX, board.viewRows rows
                // from board.viewY), redrawMode 4 forces a full map redraw.
                if (x + canvas.spriteBytes[18][unit] > board.viewX && y + canvas.spriteBytes[19][unit] > board.viewY && x < board.viewX + 8 && y < board.viewY + board.viewRows) {
                    redrawMode = 4;
                }
                return true;
            }
            slot = (byte) (slot + 1);
        }
        return false;
    }

    final void handleCheatKeys() {
        // once the key sequence 3, 7, 7, 9 was entered, the next pending key picks an effect
        byte[] keys = { 3, 7, 7, 9};
        // keySequenceProgress counts the matched keys of the sequence. After the fourth match, the effect
        // fires and pendingKey is cleared so it does not fire again.
        if (keySequenceProgress >= 4) {
            keySequenceProgress = 0;
            switch (canvas.pendingKey) {
                case 1:
                    canvas.playerInvulnerable = !canvas.playerInvulnerable;
                    break;
                case 3:
                    canvas.mapRevealed = !canvas.mapRevealed;
                    if (canvas.fogMode < 2) {
                        // This sets every bit in both layers: 4 words of 32 bits cover 128
                        // columns, over 128 rows.
                        for (int word = 0; word < 4; word++) {
                            for (int row = 0; row < 128; row++) {
                                canvas.fogLayers[1][word][row] = -1;
                                canvas.fogLayers[0][word][row] = -1;
                            }
                        }
                    }
                    if (canvas.fogMode == 2) {
                        for (int word = 0; word < 4; word++) {
                            for (int row = 0; row < 128; row++) {
                                canvas.fogRows[row] = -1;
                            }
                        }
                        break;
                    }
                    break;
                case 7:
                    // The clamp keeps the sum within 0 to 30000, which fits the short.
                    canvas.sideCounters[canvas.playerSide][4] = (short) BattleBoard.clamp(canvas.sideCounters[canvas.playerSide][4] + 5000, 0, 30000);
                    break;
                case 9:
                    board.battleResult = 1;
                    board.resultFrames = 50;
                    break;
            }
            canvas.pendingKey = -1;
        } else {
            // On a mismatch the count resets and the same key is tested again. So 3, 7, 3 leaves
            // the count at 1, not 0.
            if (keys[keySequenceProgress] != canvas.pendingKey) {
                keySequenceProgress = 0;
            }
            if (keys[keySequenceProgress] == canvas.pendingKey) {
                keySequenceProgress = (byte) (keySequenceProgress + 1);
            }
        }
    }

    // packs each value into shift bits and writes the full bytes to the output stream
    private void writeBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int shift, int start, int count, int offset) {
        // Each value plus offset must fit in shift bits, because it is added after the buffer is
        // shifted left. A wider or negative value spills into the fields already packed. Bits that
        // do not fill a whole byte stay in bitBuffer and bitCount for the next call. For example,
        // shift 3 with values 5 and 2 leaves six pending bits, 101010, and writes nothing.
        try {
            bitIndex = start;
            while (bitIndex < start + count) {
                bitBuffer <<= shift;
                bitCount += shift;
                if (flags != null) {
                    if (flags[bitIndex]) {
                        bitBuffer++;
                    }
                } else if (bytes != null) {
                    bitBuffer += bytes[bitIndex] + offset;
                } else if (shorts != null) {
                    bitBuffer += shorts[bitIndex] + offset;
                } else if (ints != null) {
                    bitBuffer += ints[bitIndex] + offset;
                }
                // The buffer is flushed once 32 bits are pending. With a shift of at most 32, the
                // pending bits then stay within the 64-bit long.
                if (bitCount >= 32 || bitIndex == start + count - 1) {
                    while (bitCount >= 8) {
                        // DataOutputStream.write(int) keeps only the low 8 bits, so older bits
                        // still sitting above them never need masking. With bitCount 10, shifting
                        // right by 2 exposes the oldest 8 bits.
                        outputStream.write((int) (bitBuffer >> bitCount - 8));
                        bitCount -= 8;
                    }
                }
                bitIndex++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds profile, session and board state and persists it in record stores: "aow212" for the
     * profile, "aow213" for the best result, "aow211" or "aow214" for a saved game, and "aow2m" plus a
     * slot number for map data. Every method here shares the recordStore, input and output fields, so
     * two of these methods must not run at the same time.
     */

    int playerId;
    private int firstChoice;
    private int secondChoice;
    private int thirdChoice;
    private int firstModeSetting;
    private int secondModeSetting;
    private int bestResult;
    private int bestResultUpdates;
    int progressCount;
    private int saveMode;
    int activeSetting;
    int sessionCode;
    int sessionStage;
    boolean optionEnabled;
    private byte stateFlags;
    private byte stateMode;
    byte selectedKind;
    byte savedKind;
    byte savedVariant;
    private byte pendingKind;
    private byte pendingVariant;
    private byte pendingStep;
    private short markerColumn;
    private short markerRow;
    private byte markerState;
    byte viewColumn;
    byte viewRow;
    private short scrollLimit;
    private int frameCounter;
    private int tickCounter;
    private int delayCounter;
    byte[] inputBuffer = new byte[16];
    byte[] codeDigits = new byte[6];
    private int blinkTimer;
    int restoredCursor;
    int selectionIndex;
    private static byte gridWidth;
    private static byte gridHeight;
    private static int[] sharedValues;
    private short[] shortTable;
    int menuOffset;
    byte menuLevel;
    byte[] selectionPair = new byte[2];
    boolean redrawNeeded;
    int animationFrame;
    private int savedPhase;
    byte savedTurnState;
    byte turnStep;
    private short[] history = new short[100];
    private int bitLoopIndex;
    private int bitsBuffered;
    private DataInputStream input;
    private byte[] levelData;
    private short[] levelDataOffsets;
    private short[] extraOffsets;
    private byte[] entryData;
    private byte[][] sideData;
    private byte[][] overlayGrid;
    private short[][] mapGrid;
    private boolean[] unlocked;
    private Vector namePairs;
    private String currentName;
    public static int globalState;
    private static final byte[] profileBytes = flagsA;
    private static final byte[] profileFlags = mapDoneFlags;

    // Reads count values of bitCount bits each from the packed input stream,
    // subtracts bias and stores them from index start on in the one array that is not null.
    private void readPackedValues(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int bitCount, int start,
            int count, int bias) {
        try {
            // Builds a mask of bitCount low ones, for example 5 bits give 31.
            this.bitMask = 1;
            for (this.bitLoopIndex = 0; this.bitLoopIndex < bitCount; this.bitLoopIndex++) {
                this.bitMask <<= 1;
            }
            this.bitMask--;
            for (this.bitLoopIndex = start; this.bitLoopIndex < start + count; this.bitLoopIndex++) {
                // Bytes are shifted in most significant first, so values are read big-endian
                // across byte boundaries. At most 24 bits are asked for, so the 64-bit buffer
                // never loses unread bits.
                while (this.bitsBuffered < bitCount) {
                    this.bitBuffer <<= 8;
                    this.bitBuffer += this.input.read();
                    this.bitsBuffered += 8;
                }
                // Shift binds tighter than the mask and subtraction tighter than the shift. With 8
                // bits buffered and a 5-bit value, this shifts right by 3 and keeps the top 5 bits
                // of the newest byte.
                this.bitValue = (int) (this.bitBuffer >> this.bitsBuffered - bitCount & this.bitMask);
                // The bias turns unsigned fields into signed ones. For example 8 bits less 128
                // give -128..127.
                this.bitValue -= bias;
                if (flags != null) {
                    // A flag is true only when the value after the bias is positive.
                    if (this.bitValue > 0)
                        flags[this.bitLoopIndex] = true;
                    else
                        flags[this.bitLoopIndex] = false;
                } else if (bytes != null)
                    bytes[this.bitLoopIndex] = (byte) this.bitValue;
                else if (shorts != null)
                    shorts[this.bitLoopIndex] = (short) this.bitValue;
                else if (ints != null)
                    ints[this.bitLoopIndex] = this.bitValue;
                // Unused low bits stay buffered for the next value or the next call.
                this.bitsBuffered -= bitCount;
            }
        } catch (Exception exception) {
            /* empty */
        }
    }

    // Returns null on success, the store-full message, or "1011" on any other failure.
    private static String saveMapRecord(byte[] data, int slot) {
        // This is returned when anything other than a full store fails.
        String result = "1011";
        try {
            int length = data.length;
            byte record[] = new byte[length + 2];
            // Two-byte big-endian length header, for example 300 bytes give 0x01 then 0x2C.
            // loadMapRecord reads it back with readShort.
            record[0] = (byte) (length >> 8);
            record[1] = (byte) length;
            System.arraycopy(data, 0, record, 2, length);
            String storeName = new StringBuffer().append("aow2m").append(slot)
                    .toString();
            try {
                // Deleting first leaves a fresh store, so the single record gets id 1, which is
                // where loadMapRecord looks. A failed delete, such as when no store exists yet, is
                // ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception exception) {
                /* empty */
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
                result = null;
            } catch (RecordStoreFullException recordstorefullexception) {
                result = Sprites.texts[1][47];
            }
        } catch (Exception exception) {
            /* empty */
        }
        return result;
    }

    private boolean loadMapRecord(int slot) {
        boolean loaded = false;
        try {
            int lastIndex = 0;
            recordStore = RecordStore
                    .openRecordStore(new StringBuffer().append("aow2m").append(slot)
                            .toString(), true);
            if (recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    // readShort is signed, so the header counts up to 32767 bytes.
                    short length = this.input.readShort();
                    for (int index = 0; index < length; index++) {
                        this.canvas.fileBuffer[index] = this.input.readByte();
                        lastIndex = index;
                    }
                    // The result is true only when the stored bytes were read. The resource bytes
                    // below do not affect it.
                    loaded = true;
                } catch (Exception exception) {
                    /* empty */
                }
                if (this.input != null)
                    this.input.close();
                InputStream inputstream;
                // Bytes of the "/dmt" resource are appended directly after the last stored byte.
                if ((inputstream = Platform.openResource("/dmt")) != null) {
                    try {
                        int value;
                        while ((value = inputstream.read()) != -1) {
                            lastIndex++;
                            this.canvas.fileBuffer[lastIndex] = (byte) value;
                        }
                    } catch (IOException ioexception) {
                    } finally {
                        inputstream.close();
                    }
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception exception) {
            /* empty */
        }
        return loaded;
    }

    private void saveBestRecord() {
        try {
            try {
                // Recreated on every save so that its only record is id 1.
                RecordStore.deleteRecordStore("aow213");
            } catch (Exception exception) {
                /* empty */
            }
            this.recordStore = RecordStore.openRecordStore("aow213", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            this.output = new DataOutputStream(bytearrayoutputstream);
            // The record is exactly two ints, the best result and then its update count.
            this.output.writeInt(lastPlayTick);
            this.output.writeInt(penaltyCount);
            byte[] record = null;
            record = bytearrayoutputstream.toByteArray();
            this.output.close();
            this.recordStore.addRecord(record, 0, record.length);
            this.recordStore.closeRecordStore();
        } catch (Exception exception) {
            /* empty */
        }
    }

    private void loadBestRecord() {
        try {
            boolean readOk = true;
            this.recordStore = RecordStore.openRecordStore("aow213", true);
            if (this.recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = this.recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    lastPlayTick = this.input.readInt();
                    penaltyCount = this.input.readInt();
                } catch (Exception exception) {
                    readOk = false;
                }
                if (this.input != null)
                    this.input.close();
            } else
                readOk = false;
            this.recordStore.closeRecordStore();
            // A missing or short record resets both values to 0.
            if (!readOk) {
                lastPlayTick = 0;
                penaltyCount = 0;
            }
        } catch (Exception exception) {
            /* empty */
        }
    }

    private void saveProfile() {
        try {
            try {
                // Recreated on every save so that loadProfile always finds the profile at record
                // id 1.
                RecordStore.deleteRecordStore("aow212");
            } catch (Exception exception) {
                /* empty */
            }
            this.recordStore = RecordStore.openRecordStore("aow212", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            this.output = new DataOutputStream(bytearrayoutputstream);
            // The write order here must match the read order in loadProfile field for field.
            this.output.writeInt(this.playerId);
            this.output.writeByte(this.savedSlot);
            this.output.writeByte(this.unlockedSlot);
            for (int i = 0; i < this.flagArray.length; i++)
                this.output.writeBoolean(this.flagArray[i]);
            // Locking the vector keeps the written count equal to the number of pairs written
            // after it.
            synchronized (this.eventQueue) {
                int size = this.eventQueue.size();
                // The count takes one byte, and loadProfile reads it unsigned as 0..255.
                this.output.writeByte(size & 0xff);
                if (size > 0) {
                    for (int index = 0; index < size; index++) {
                        String[] pair = (String[]) this.eventQueue
                                .elementAt(index);
                        this.output.writeUTF(pair[0]);
                        this.output.writeUTF(pair[1]);
                    }
                }
            }
            for (int i = 0; i < flagsA.length; i++)
                this.output.writeByte(flagsA[i]);
            for (int i = 0; i < mapDoneFlags.length; i++)
                this.output.writeByte(mapDoneFlags[i]);
            this.output.writeByte(this.savedCustomSlot);
            this.output.writeBoolean(this.hintsEnabled);
            this.output.writeByte(this.canvas.detailLevel);
            this.output.writeByte(this.campaignDifficulty);
            this.output.writeByte(this.customDifficulty);
            // Stored as one unsigned byte, so 300 reads back as 44.
            this.output.writeByte(this.scrollX & 0xff);
            this.output.writeShort(this.canvas.sideCounters[this.canvas.playerSide][10]);
            this.output.writeShort(this.canvas.sideCounters[this.canvas.playerSide][9]);
            byte[] record = null;
            record = bytearrayoutputstream.toByteArray();
            this.output.close();
            this.recordStore.addRecord(record, 0, record.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception exception) {
            /* empty */
        }
    }

    final void loadProfile() {
        try {
            boolean readOk = true;
            this.recordStore = RecordStore.openRecordStore("aow212", true);
            if (this.recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = this.recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    // writeByte keeps the low 8 bits and readByte sign-extends, so -1 choices
                    // round-trip.
                    this.playerId = this.input.readInt();
                    this.savedSlot = this.input.readByte();
                    this.unlockedSlot = this.input.readByte();
                    for (int i = 0; i < this.flagArray.length; i++)
                        this.flagArray[i] = this.input.readBoolean();
                    this.eventQueue.removeAllElements();
                    int size;
                    if ((size = this.input.readByte() & 0xff) > 0) {
                        this.eventQueue.removeAllElements();
                        for (int index = 0; index < size; index++) {
                            String[] pair = new String[2];
                            pair[0] = this.input.readUTF();
                            pair[1] = this.input.readUTF();
                            this.eventQueue.addElement(pair);
                        }
                    }
                    for (int index = 0; index < flagsA.length; index++)
                        flagsA[index] = this.input.readByte();
                    for (int index = 0; index < mapDoneFlags.length; index++)
                        mapDoneFlags[index] = this.input.readByte();
                    this.savedCustomSlot = this.input.readByte();
                    this.hintsEnabled = this.input.readBoolean();
                    this.canvas.detailLevel = this.input.readByte();
                    this.campaignDifficulty = this.input.readByte();
                    this.customDifficulty = this.input.readByte();
                    this.scrollX = this.input.readByte() & 0xff;
                    this.canvas.sideCounters[this.canvas.playerSide][10] = this.input.readShort();
                    this.canvas.sideCounters[this.canvas.playerSide][9] = this.input.readShort();
                } catch (Exception exception) {
                    readOk = false;
                }
                if (this.input != null)
                    this.input.close();
            } else
                readOk = false;
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            if (!readOk) {
                // New profile: random nine-digit id and defaults
                this.playerId = 100000000 + (this.board.random.nextInt() & 0x7fffffff)
                        % 900000000;
                this.savedSlot = -1;
                this.unlockedSlot = -1;
                this.savedCustomSlot = -1;
                for (int i = 0; i < this.flagArray.length; i++)
                    this.flagArray[i] = false;
                this.eventQueue.removeAllElements();
                this.scrollX = 0;
            }
            this.applyDetailLevel(-1, this.canvas.detailLevel);
            // Saves even after a successful load, so a fresh profile is written back at once.
            saveProfile();
        } catch (Exception exception) {
            /* empty */
        }
    }

    private void loadGame() {
        try {
            // mode 0 selects "aow211", and any other mode selects "aow214".
            this.recordStore = RecordStore.openRecordStore(new StringBuffer().append(
                    "aow21").append((this.mode == 0) ? "1" : "4").toString(),
                    true);
            if (this.recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = this.recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    // Reads follow the fixed record layout. Reordering any read shifts every later
                    // field.
                    this.canvas.nextSerialTag = this.input.readByte();
                    this.canvas.levelTicks = this.input.readInt();
                    this.canvas.playerSide = this.input.readByte();
                    this.board.projectileStart = this.input.readInt();
                    this.board.projectileCount = this.input.readInt();
                    this.board.eventPointer = this.input.readByte();
                    this.board.enemyLossRule = this.input.readByte();
                    this.bonusLevel = this.input.readByte();
                    this.scoreGoal = this.input.readByte();
                    this.board.playerLossRule = this.input.readByte();
                    this.board.paramLevel = this.input.readByte();
                    this.board.lastTick = this.input.readInt();
                    this.board.scriptLoopCount = this.input.readInt();
                    this.board.skipCount = this.input.readByte();
                    this.board.viewX = this.input.readByte();
                    this.board.viewY = this.input.readByte();
                    this.board.researchedMask = this.input.readLong();
                    this.board.battleResult = this.input.readByte();
                    this.board.resultFrames = this.input.readByte();
                    this.board.playerSpawnScale = this.input.readByte();
                    this.board.enemySpawnScale = this.input.readByte();
                    this.cursorX = this.input.readByte();
                    this.cursorY = this.input.readByte();
                    this.minimapScale = this.input.readByte();
                    this.victoryStory = this.input.readByte();
                    if (this.canvas.fogMode < 2) {
                        for (int i = 0; i < 4; i++) {
                            for (int index = 0; index < 128; index++)
                                this.canvas.fogLayers[0][i][index] = this.input
                                        .readInt();
                        }
                    } else if (this.canvas.fogMode < 3) {
                        for (int i = 0; i < 4; i++) {
                            for (int index = 0; index < 128; index++)
                                this.canvas.fogRows[index] = this.input
                                        .readInt();
                        }
                    }
                    int count = this.input.readInt();
                    for (int index = 0; index < count; index++) {
                        byte column = this.input.readByte();
                        byte row = this.input.readByte();
                        // The first list stores 121 plus a signed byte in each cell. The grid is
                        // indexed row first.
                        this.boardMap[row][column] = (short) (121 + this.input
                                .readByte());
                    }
                    int secondCount = this.input.readInt();
                    for (int index = 0; index < secondCount; index++) {
                        byte column = this.input.readByte();
                        byte row = this.input.readByte();
                        // The second list stores 1001 plus an unsigned byte, giving 1001..1256.
                        this.boardMap[row][column] = (short) (1001 + (this.input
                                .readByte() & 0xff));
                    }
                    // Clears leftover bits so the packed section starts on a fresh byte. Every
                    // packed read below continues the same bit stream, so their order and widths
                    // must stay as they are.
                    this.bitsBuffered = 0;
                    // 18-bit values with bias 65536 span -65536..196607.
                    readPackedValues(null, null, this.canvas.sideCounters[0], null, 18, 0, 10, 65536);
                    readPackedValues(null, null, this.canvas.sideCounters[1], null, 18, 0, 10, 65536);
                    for (int side = 1; side <= 4; side++)
                        readPackedValues(null, this.selectionGroups[side], null, null, 7, 0, 51, 0);
                    // Entry records come in 72 blocks of 101 bytes; the level data gives each block's bit width and bias
                    int base = 0;
                    for (int block = 0; block < 72; block++) {
                        // A width of 0 means the block was not stored. It consumes no bits and is
                        // zeroed instead. Slot 0 of each block is never filled.
                        if (this.tileData[this.dataOffsets[8] + block] > 0)
                            readPackedValues(null, this.unitAttributes, null, null,
                                    this.tileData[this.dataOffsets[8] + block], base + 1, 100,
                                    this.tileData[this.dataOffsets[9] + block] & 0xff);
                        else {
                            for (int index = 1; index < 101; index++)
                                this.unitAttributes[base + index] = 0;
                        }
                        // 72 blocks of 101 bytes cover unitAttributes offsets 0..7271.
                        base += 101;
                    }
                    readPackedValues(null, this.board.productionItem, null, null, 5, 0, 60, 1);
                    readPackedValues(null, this.board.productionCount, null, null, 6, 0, 60, 1);
                    readPackedValues(null, this.board.productionOwner, null, null, 7, 0, 60, 1);
                    readPackedValues(null, this.board.projectileX, null, null, 7, 0, 400, 0);
                    readPackedValues(null, this.board.projectileY, null, null, 7, 0, 400, 0);
                    // 5 bits less 16 give -16..15.
                    readPackedValues(null, this.board.fineX, null, null, 5, 0, 400, 16);
                    readPackedValues(null, this.board.fineY, null, null, 5, 0, 400, 16);
                    readPackedValues(null, this.board.projectileSource, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.projectileTarget, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.projectileTargetTag, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.projectileStepX, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.projectileStepY, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.projectileDirection, null, null, 5, 0, 400, 0);
                    readPackedValues(null, this.board.age, null, null, 5, 0, 400, 1);
                    readPackedValues(null, this.board.projectileDuration, null, null, 5, 0, 400, 1);
                    readPackedValues(null, this.board.projectileArc, null, null, 5, 0, 400, 1);
                    readPackedValues(null, this.board.kind, null, null, 5, 0, 400, 1);
                    // One bit per side, and a flag is set only when the bit is 1.
                    readPackedValues(this.board.waveAssembled, null, null, null, 1, 0, 3, 0);
                    readPackedValues(null, this.board.phaseIndex, null, null, 5, 0, 3, 0);
                    readPackedValues(null, this.board.groupCounts, null, null, 5, 0, 3, 0);
                    readPackedValues(this.board.triggered, null, null, null, 1, 0, 3, 0);
                    readPackedValues(this.board.blocked, null, null, null, 1, 0, 3, 0);
                    readPackedValues(null, this.board.reinforcementLevels[0], null, null, 5, 0, 3, 1);
                    readPackedValues(null, this.board.reinforcementLevels[1], null, null, 5, 0, 3, 1);
                    readPackedValues(null, this.board.patrolPeriods, null, null, 5, 0, 3, 1);
                    // 24 bits less 1 give -1..16777214.
                    readPackedValues(null, null, null, this.board.nextPatrolTicks, 24, 0, 3, 1);
                    readPackedValues(null, null, null, this.board.patrolArrivalTicks, 24, 0, 3, 1);
                    readPackedValues(null, null, null, this.board.nextReinforcementTicks, 24, 0, 3, 1);
                    // Kept in its own try so that a record ending before these two bytes keeps
                    // everything read so far.
                    try {
                        this.restoredCursor = this.input.readByte();
                        this.board.applyStatus(this.restoredCursor);
                        this.board.forceFlag = this.input.readByte();
                    } catch (Exception exception) {
                        /* empty */
                    }
                } catch (Exception exception) {
                    /* empty */
                }
                if (this.input != null)
                    this.input.close();
            }
            this.recordStore.closeRecordStore();
            this.selectionGroups[0][50] = 0;
            // Bits 0..23 of researchedMask check entries 1..50, and bits 24..47 check entries 51..100.
            // For bit 30, entries 51..100 are checked.
            for (int bit = 0; bit < 48; bit++) {
                if ((this.board.researchedMask & 1L << bit) != 0L) {
                    boolean unclaimed = true;
                    for (int index = bit / 24 * 50 + 1; index <= (bit / 24 + 1) * 50; index++) {
                        // Adding 1 and masking rules out both 0 and -1 (0xff) at offset 5454.
                        if ((this.unitAttributes[index + 5454] + 1 & 0xff) > 1
                                && ((this.unitAttributes[index + 5656] == 4) || (this.unitAttributes[index + 5656] == 12))
                                && this.unitAttributes[index + 6868] == bit) {
                            unclaimed = false;
                            break;
                        }
                    }
                    // The bit is released only when no matching entry in its half claims it.
                    if (unclaimed)
                        this.board.applyRule(bit);
                }
            }
            for (int i = 0; i < 2; i++)
                this.board.recountPower(i);
            for (int i = 1; i < 101; i++)
                this.unitAttributes[i + 5151] = -1;
            // Mark the cells covered by each placed entry with its negative number
            for (int entry = 1; entry <= 100; entry++) {
                if (this.unitAttributes[entry + 5454] != 0) {
                    // spriteBytes[18] gives the column extent and spriteBytes[19] the row extent
                    // for the kind stored at offset 5656.
                    for (int i = 0; i < this.canvas.spriteBytes[18][this.unitAttributes[entry + 5656]]; i++) {
                        for (int j = 0; j < this.canvas.spriteBytes[19][this.unitAttributes[entry + 5656]]; j++)
                            this.boardMap[this.unitAttributes[entry + 6464] + j][this.unitAttributes[entry + 6363]
                                    + i] = (short) -entry;
                    }
                }
            }
            // This runs after the covered cells are marked, so an entry number goes only into
            // cells that are still 0 and never overwrites a negative mark.
            for (byte b = 1; b <= 100; b++) {
                if (this.unitAttributes[b + 1616] != 0) {
                    if (this.boardMap[this.unitAttributes[b + 101]][this.unitAttributes[b + 0]] == 0)
                        this.boardMap[this.unitAttributes[b + 101]][this.unitAttributes[b + 0]] = b;
                    // With flag 0x10 set, the cell offset by the tileData table also gets 127 if
                    // it is empty. The column offset is at the table index and the row offset is 8
                    // further on.
                    if ((this.unitAttributes[b + 2828] & 0x10) != 0
                            && this.boardMap[this.unitAttributes[b + 101]
                                    + this.tileData[this.dataOffsets[1] + 8 + this.unitAttributes[b + 404]]]
                                    [this.unitAttributes[b + 0]
                                    + this.tileData[this.dataOffsets[1] + this.unitAttributes[b + 404]]] == 0)
                        this.boardMap[this.unitAttributes[b + 101]
                                + this.tileData[this.dataOffsets[1] + 8 + this.unitAttributes[b + 404]]]
                                [this.unitAttributes[b + 0]
                                + this.tileData[this.dataOffsets[1] + this.unitAttributes[b + 404]]] = 127;
                }
            }
            this.board.buildLinks();
            loadBestRecord();
            // A lower levelTicks counts as better. The store is rewritten only when the
            // best result changes.
            if (this.lastPlayTick > this.canvas.levelTicks) {
                this.penaltyCount++;
                this.lastPlayTick = this.canvas.levelTicks;
                saveBestRecord();
            }
            // Uses the same condition as the table read above.
            if (this.canvas.fogMode < 2)
                this.board.updateVisibility();
            if (this.mode == 0)
                this.currentDifficulty = this.campaignDifficulty;
            else
                this.currentDifficulty = this.customDifficulty;
            // A side's list length is the difference of two consecutive offsets, for example 12
            // and 17 give 5. The length is kept in slot 50 of the list.
            for (byte side = 0; side < 3; side++) {
                if (this.board.phaseIndex[side] > 0) {
                    this.board.waveUnitTypes[side][50]
                            = (byte) (this.tileData[this.dataOffsets[108]
                            + this.board.phaseIndex[side] + 1]
                            - this.tileData[this.dataOffsets[108] + this.board.phaseIndex[side]]);
                    for (byte index = 0;
                         index < this.board.waveUnitTypes[side][50];
                         index++)
                        this.board.waveUnitTypes[side][index]
                                = this.board.unitTypeByKind[this.tileData[this.dataOffsets[107]
                                + this.tileData[this.dataOffsets[108]
                                + this.board.phaseIndex[side]]
                                + index]];
                }
            }
        } catch (Exception exception) {
            /* empty */
        }
    }

    private static boolean drawImageRegion(Graphics graphics, Image image, int sourceX, int sourceY, int width,
            int height, int x, int y, int unused) {
        try {
            // Transform 0 draws unrotated, and anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawRegion(image, sourceX, sourceY, width, height, 0, x, y,
                    20);
            return true;
        } catch (Exception exception) {
            // Returns false when drawRegion throws, for example for a region outside the image.
            return false;
        }
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Screen state for the layout painter. Most fields are set elsewhere and read here, but paintLayout
     * also writes the text box rectangle, the anchor, lastPlayTick and needsRedraw while it paints.
     */

	int viewOffset;
	byte pendingIndex;
	private static boolean leftDown;
	private static boolean rightDown;

	/**
	 * Paints every sprite entry of layout `type` at offset (offX, offY). The entries run from
	 * spriteShorts[14][type] to spriteShorts[15][type] inclusive; if the start is past the end,
	 * nothing is drawn. `pass` filters the generic entries, and `slot` selects a cell in the
	 * per-cell regions of unitAttributes. After the loop, a pending overlay is painted on top once.
	 */
	final void paintLayout(int type, int offX, int offY, int pass, int slot) {
		// With slot 0 or below, the threshold stays 0. Then the pass 0 check below matches no
		// entry whose level is above 0, and the pass 1 check matches none either.
		int threshold = 0;
        byte groupKey = 0;
        int ordinal = -1;
        
        if (slot > 0) {
            // An entry of -1 forces the full threshold 7.
            if (this.unitAttributes[slot + 5454] == -1) {
                threshold = 7;
            } else {
                // A set low bit pins the threshold to 4. Otherwise it is 7 - (4 * value /
                // divisor), treating both bytes as unsigned, then clamped to 4..7. Example: value
                // 3 and divisor 12 give 7 - 1 = 6. Any value at or above the divisor drops it to 3
                // or less, which clamps to 4.
                threshold = BattleBoard.clamp((this.unitAttributes[slot + 6060] & 0x1) != 0 ? 4 : 7 - ((this.unitAttributes[slot + 5454] & 0xFF) << 2) / (tileData[dataOffsets[59] + type] & 0xFF), 4, 7);
            }
        }
        
        // startIdx and endIdx are inclusive bounds into the entry columns of spriteShorts and
        // spriteBytes.
        final int startIdx = this.canvas.spriteShorts[14][type];
        final int endIdx = this.canvas.spriteShorts[15][type];
        
        for (int entry = startIdx; entry <= endIdx; ++entry) {
            short spriteId = this.canvas.spriteShorts[16][entry];
            // Entries of kind 2 in column 24 go to the per-type branch below. All other entries
            // are generic and are filtered by pass and level.
            if (this.canvas.spriteBytes[24][entry] != 2) {
                // For types below 133, the entry's own pass must equal `pass`. Types 133 and up
                // draw their generic entries on every pass.
                if ((this.canvas.spriteBytes[24][entry] != pass && type < 133)) {
                	continue;
                }
                // A level of 0 or below skips this filter. Otherwise pass 0 draws only the exact
                // threshold level and pass 1 draws every level up to it. Example: with threshold
                // 6, pass 0 draws level 6 and pass 1 draws levels 1..6. Other passes are not
                // limited by level.
                if (this.canvas.spriteBytes[25][entry] > 0) {
                    if (!((pass != 0 || this.canvas.spriteBytes[25][entry] == threshold) && (pass != 1 || this.canvas.spriteBytes[25][entry] <= threshold))) {
                    	continue;
                    }
                }
                // Column 23 chooses the draw style: 0 is a single element, 1 is a group, and 2 is
                // an animated sprite.
                if (this.canvas.spriteBytes[23][entry] == 0) {
                    drawElement(spriteId, offX + this.canvas.spriteShorts[17][entry], offY + this.canvas.spriteBytes[20][entry]);
                } else if (this.canvas.spriteBytes[23][entry] == 1) {
                    drawSpriteGroup(spriteId, offX + this.canvas.spriteShorts[17][entry], offY + this.canvas.spriteBytes[20][entry]);
                } else if (this.canvas.spriteBytes[23][entry] == 2 && this.unitAttributes[slot + 7171] != 0 && (this.unitAttributes[slot + 6060] & 1) == 0
                  && ((tileData[dataOffsets[94] + type] % 3 <= 0 && type != 4 && type != 12) || this.unitAttributes[slot + 6868] >= 0)) {
                    // The frame is levelTicks + type + slot, so cells and types animate out of phase.
                    // The guard above is the exact negation of the one in case 10 below, so
                    // exactly one of the two is drawn. The `% 3 <= 0` test also takes negative
                    // remainders of negative bytes.
                    drawSprite(spriteId, offX + this.canvas.spriteShorts[17][entry], offY + this.canvas.spriteBytes[20][entry], this.canvas.levelTicks + type + slot, -1);
                }
            } else {
                // For types below 15, column 25 is a sub-kind. From 15 up it is a group key, and
                // ordinal numbers the entries inside a group.
                if (type < 15) {
                    switch (this.canvas.spriteBytes[25][entry]) {
                        case 1: {
                            // Drawn only on pass 1 as an animated entry whose frame,
                            // unitAttributes[slot + 6969], lies in [0, limit). The limit is looked up
                            // through two tables keyed by type. The sprite id is shifted by
                            // unitAttributes[slot + 7070].
                            if (pass != 1 || this.canvas.spriteBytes[23][entry] != 2
                            	|| this.unitAttributes[slot + 6969] < 0
                            	|| this.unitAttributes[slot + 6969] >= tileData[dataOffsets[46] + tileData[dataOffsets[60] + type]]) {
                                break;
                            }
                            drawSprite(spriteId + this.unitAttributes[slot + 7070], offX + this.canvas.spriteShorts[17][entry], offY + this.canvas.spriteBytes[20][entry], this.unitAttributes[slot + 6969], -1);
                            break;
                        }
                        case 2: {
                            if (pass != 1 || this.canvas.spriteBytes[23][entry] != 1) {
                                break;
                            }
                            drawSpriteGroup(spriteId + this.unitAttributes[slot + 7070], offX + this.canvas.spriteShorts[17][entry], offY + this.canvas.spriteBytes[20][entry]);
                            break;
                        }
                        case 10: {
                            // The alternative to the animated entry above. It draws on pass 1
                            // exactly when that animation is suppressed.
                            if (pass == 1
                            	&& ((this.unitAttributes[slot + 6060] & 1) != 0 || this.unitAttributes[slot + 7171] == 0 
                            	|| ((tileData[dataOffsets[94] + type] % 3 > 0 || type == 4 || type == 12) && this.unitAttributes[slot + 6868] < 0))
                            	&& this.canvas.spriteBytes[23][entry] == 1) {
                                drawSpriteGroup(spriteId, offX + this.canvas.spriteShorts[17][entry], offY + this.canvas.spriteBytes[20][entry]);
                            }
                            break;
                        }
                        default: break;
                    }
                } else {
                    // Consecutive entries with the same group key form a run, and ordinal is the
                    // position inside it. Entries of one group must be contiguous: a key that
                    // comes back later starts again at 0. Because groupKey starts at 0 and ordinal
                    // at -1, a leading run of group 0 still begins at ordinal 0.
                    if (this.canvas.spriteBytes[25][entry] != groupKey) {
                        groupKey = this.canvas.spriteBytes[25][entry];
                        ordinal = 0;
                    } else {
                        ++ordinal;
                    }
                    int px = offX + this.canvas.spriteShorts[17][entry];
                    int py = offY + this.canvas.spriteBytes[20][entry];
                    // Layout types not listed draw none of their per-type entries.
                    switch (type) {
                        case 137: {
                            switch (groupKey) {
                                case 0: {
                                    // Drawn only while unitAttributes[6868 - targetId] is negative
                                    // and findFreeSlot finds a previous index. Ordinal 0 is the
                                    // static frame; later ordinals animate with feedbackFrames[10].
                                    if (this.unitAttributes[6868 - targetId] >= 0) break;
                                    if (findFreeSlot(cellIndex, -1) < 0) break;
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (this.feedbackFrames[10] >= 0) {
                                        drawSprite(spriteId, px, py, this.feedbackFrames[10], -1);
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (unitAttributes[6868 - targetId] >= 0) break;
                                    if (findFreeSlot(cellIndex, 1) < 0) break;
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (this.feedbackFrames[11] >= 0) {
                                        drawSprite(spriteId, px, py, this.feedbackFrames[11], -1);
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    // The text box rectangle is built from two entries. Ordinal 0
                                    // gives the top-left corner and ordinal 1 gives the opposite
                                    // corner, so ordinal 0 must come first. The box is opened only
                                    // while needsRedraw is set, and clearing the flag keeps it
                                    // from being rebuilt every frame.
                                    if (needsRedraw) {
                                        if (ordinal == 0) {
                                            textBoxX = px;
                                            textBoxY = py;
                                        } else {
                                            textBoxWidth = px - textBoxX;
                                            textBoxHeight = py - textBoxY;
                                            textPanel.openTextBox(textBoxX, textBoxY, textBoxWidth, textBoxHeight, 1, 61 + cellIndex, 1);
                                            needsRedraw = false;
                                        }
                                    }
                                    // The box is painted on every frame, whether or not it was
                                    // rebuilt.
                                    if (ordinal == 1) {
                                        textPanel.paintBox(graphics[activeLayer]);
                                        if (Fonts.useSystemFont) {
                                            // scroll arrows of the text box
                                            if (textPanel.lineCount > textPanel.visibleLines + textPanel.scrollOffset) {
                                                drawSpriteGroup(1928, 87, textBoxY - 16);
                                            }
                                            if (textPanel.scrollOffset > 0) {
                                                drawSpriteGroup(1927, 145, textBoxY - 16);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId + cellIndex, px, py);
                                    } else if ((board.baseAvailableMask & 1L << cellIndex) == 0L) {
                                        drawSpriteGroup(spriteId, px, py);
                                    } else if ((board.researchedMask & 1L << cellIndex) != 0L && unitAttributes[6868 - targetId] < 0) {
                                        drawSpriteGroup(spriteId + 1, px, py);
                                    }
                                    break;
                                }
                                case 4: {
                                    Sprites.drawText(px, py, 1,
                                            new StringBuffer()
                                            	.append("").append(dataShorts[dataShortOffsets[7] + cellIndex]).toString(), -1);
                                    break;
                                }
                                case 5: {
                                    if (unitAttributes[6868 - targetId] >= 0) {
                                        if (ordinal == 0) {
                                            drawSpriteGroup(spriteId, px, py);
                                            break;
                                        }
                                        // This is stored as a side effect of painting, using
                                        // integer arithmetic: 5 of 10 gives 34 * 5 / 10 = 17, so
                                        // values up to the divisor give 0..34.
                                        lastPlayTick = 34 * unitAttributes[6565 - targetId] / unitAttributes[6767 - targetId];
                                        drawElement(spriteId, px, py);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 136: {
                            // This is a two-level lookup. Table 96 + 2 * panelCategory, indexed by
                            // the slot's digit, gives an offset into table 95 + 2 * panelCategory,
                            // and cellIndex is added to that. Slot 0 uses tables 95/96 and slot 1
                            // uses 97/98. `value` then maps the frame through table 93.
                            final byte frame = tileData[(dataOffsets[95 + (panelCategory << 1)]) + tileData[(dataOffsets[96 + (panelCategory << 1)]) + techLevels[panelCategory]] + cellIndex];
                            final byte value = tileData[(dataOffsets[93]) + frame];

                            switch (groupKey) {
                                case 0: {
                                    if (cellIndex <= 0) {
                                    	// `continue` targets the entry loop. Nothing else runs for
                                    	// this entry, so it has the same effect as break.
                                    	continue;
                                    }
                                    if (ordinal == 0) {
                                    	drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (feedbackFrames[10] >= 0) {
                                    	drawSprite(spriteId, px, py, feedbackFrames[10], -1);
                                    }
                                    break;
                                }
                                case 1: {
                                    // panelItemCount acts as the item count. With 5 items, this arrow
                                    // shows for cellIndex 0..3 only.
                                    if (cellIndex >= panelItemCount - 1) {
                                        break;
                                    }
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (feedbackFrames[11] >= 0) {
                                        drawSprite(spriteId, px, py, feedbackFrames[11], -1);
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    Sprites.drawTextId(px, py, 1, frame + 63);
                                    break;
                                }
                                case 3: {
                                    // frame indexes buildingIconOffsets, so it must lie in 0..15.
                                    drawSpriteGroup(spriteId + buildingIconOffsets[frame], px, py);
                                    break;
                                }
                                case 4: {
                                    Sprites.drawText(px, py, 1,
                                            new StringBuffer()
                                            	.append("").append(dataShorts[dataShortOffsets[6] + value]).toString(), -1);
                                    break;
                                }
                                case 5: {
                                    Sprites.drawText(px, py, 1,
                                            new StringBuffer()
                                            	.append("").append(tileData[dataOffsets[61] + value]).toString(), -1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 133: {
                            switch (groupKey) {
                                case 0: {
                                    if (ordinal == 0) {
                                        if (this.feedbackFrames[4] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[4], -1);
                                            break;
                                        }
                                        break;
                                    } else if (ordinal == 1) {
                                        if (this.feedbackFrames[6] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[6], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        Sprites.drawText(px, py, 0, "" + this.canvas.sideCounters[this.canvas.playerSide][0], -1);
                                        break;
                                    }
                                }
                                case 2: {
                                    if (ordinal == 0) {
                                        if (this.feedbackFrames[5] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[5], -1);
                                            break;
                                        }
                                        break;
                                    } else if (ordinal == 1) {
                                        if (this.feedbackFrames[7] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[7], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        // Passes 0 when feedbackFrames[5] is 0 or 1, and -1 otherwise.
                                        Sprites.drawText(px, py, 0, "" + this.canvas.sideCounters[this.canvas.playerSide][4], (this.feedbackFrames[5] < 0 || this.feedbackFrames[5] > 1) ? -1 : 0);
                                        break;
                                    }
                                }
                                case 1: {
                                    if (ordinal == 0) {
                                        // The marker shows only when field 2 of the cursor's
                                        // record exceeds field 3.
                                        if (this.canvas.sideCounters[this.canvas.playerSide][2] > this.canvas.sideCounters[this.canvas.playerSide][3]) {
                                            drawSpriteGroup(spriteId, px, py);
                                            break;
                                        }
                                        break;
                                    } else if (ordinal == 1) {
                                        if (this.feedbackFrames[8] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[8], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        Sprites.drawText(px, py, 0, "" + this.canvas.sideCounters[this.canvas.playerSide][2] + this.separator + this.canvas.sideCounters[this.canvas.playerSide][3], -1);
                                        break;
                                    }
                                }
                                case 3: {
                                    if (ordinal == 0) {
                                        // Ordinal 0 only records its position. That x and y are
                                        // then reused as the half-width and half-height of the
                                        // mini-map in cells, so this entry must come before the
                                        // map entries.
                                        this.anchorX = px;
                                        this.anchorY = py;
                                        break;
                                    } else if (ordinal == 2) {
                                        if (this.feedbackFrames[9] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[9], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        // mini-map of the board around the anchor
                                        final int startX = board.viewX + 4 - this.anchorX;
                                        final int startY = board.viewY + board.viewRows / 2 - this.anchorY;
                                        if (this.canvas.twoUpdatesPerFrame) {
                                            // With twoUpdatesPerFrame set, the clip origin is shifted by
                                            // the canvas clip offsets; otherwise it is fixed at 0
                                            // and offsetY.
                                            setClip(graphics[activeLayer], 0 - this.canvas.clipX, 0 + this.offsetY - this.canvas.clipY, px, py);
                                        } else {
                                            setClip(graphics[activeLayer], 0, 0 + this.offsetY, px, py);
                                        }
                                        for (int row = 0; row < this.anchorY << 1; ++row) {
                                            if (startY + row >= 0) {
                                                if (startY + row < board.height) {
                                                    for (int col = 0; col < this.anchorX << 1; ++col) {
                                                        if (startX + col >= 0) {
                                                            if (startX + col < board.width) {
                                                                // Below level 2, a cell shows only if its bit is set
                                                                // in layer 0. Bit x & 31 of word x >> 5 in row y:
                                                                // for x = 37 that is word 1, bit 5.
                                                                if (this.canvas.fogMode >= 2 || (this.canvas.fogLayers[0][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0) {
                                                                    if (this.canvas.fogMode != 2 || (this.canvas.fogRows[startY + row] >> (startX + col & 0x1F) & 0x1) != 0) {
                                                                        short cellId;
                                                                        // Ids 1..100 are drawn through the table lookup.
                                                                        // Negative ids -1..-100 take the branch below.
                                                                        if ((cellId = this.boardMap[startY + row][startX + col]) >= 1 && cellId <= 100) {
                                                                            if (this.canvas.fogMode >= 2 || (this.canvas.fogLayers[1][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0) {
                                                                                // ((cellId - 1) / 50) << 2 adds 0 for ids 1..50 and
                                                                                // 4 for ids 51..100. Layer 1 must also have the
                                                                                // cell's bit set below level 2.
                                                                                drawSpriteGroup(1976 + tileData[dataOffsets[57] + this.unitAttributes[cellId + 2323]] + ((cellId - 1) / 50 << 2), col - 90, row - 60);
                                                                                if (this.unitAttributes[cellId + 5151] >= 0) {
                                                                                    // The frame must fit within sprite 274's span,
                                                                                    // spriteShorts[6][274] - spriteShorts[5][274].
                                                                                    if (this.unitAttributes[cellId + 5151] <= this.canvas.spriteShorts[6][274] - this.canvas.spriteShorts[5][274]) {
                                                                                        drawSprite(274, col, row, this.unitAttributes[cellId + 5151], -1);
                                                                                    }
                                                                                }
                                                                            }
                                                                        } else if (-cellId >= 1 && -cellId <= 100 && (this.unitAttributes[6060 - cellId] >> 1 & 0x1) != 0 && this.unitAttributes[5252 - cellId] == startX + col && this.unitAttributes[5353 - cellId] == startY + row) {
                                                                            drawSpriteGroup(1976 + ((-cellId - 1) / 50 << 2), col - 90, row - 60);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Restores the full-screen clip. Without this, every later
                                        // entry and the overlay would be clipped to the mini-map
                                        // window.
                                        setClip(graphics[this.activeLayer], 0, 0, 240, GameCanvas.screenSize);
                                        break;
                                    }
                                }
                                case 4: {
                                    drawSpriteGroup(spriteId, px, py);
                                    break;
                                }
                                case 5: {
                                    // showHelp picks the base group; otherwise the +1 variant is
                                    // drawn.
                                    drawSpriteGroup(spriteId + (this.canvas.showHelp ? 0 : 1), px, py);
                                    break;
                                }
                            }
                            break;
                        }
                        case 134: {
                            switch (groupKey) {
                                case 6: {
                                    drawSpriteGroup(spriteId + (canvas.showHelp ? 0 : 1), px, py);
                                    break;
                                }
                                // Group 15 of this layout is never drawn.
                                case 15: {
                                	break;
                                }
                                default: {
                                    if (this.canvas.gameState == 2) {
                                        // In game state 2, only groups 3 and 4 show text. Ordinal
                                        // 2 is "-" for group 3 and "+" for group 4. Later ordinals
                                        // show table 66 at groupKey - 3.
                                        if (groupKey > 2 && groupKey < 5) {
                                            if (ordinal > 1) {
                                                Sprites.drawText(px, py, (ordinal == 2) ? 1 : 0, (ordinal == 2) ? ((groupKey == 3) ? "-" : "+") :  ("" + this.tileData[this.dataOffsets[66] + groupKey - 3]), (ordinal == 2) ? -1 : 1);
                                            }
                                        }
                                    } else {
                                        // The animation frame for group g is feedbackFrames[g - 2].
                                        if (ordinal == 1 && this.feedbackFrames[groupKey + 0 - 2] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[groupKey + 0 - 2], -1);
                                        }
                                        // The focused row gets the highlight group and alignment
                                        // argument 2 for its value; other rows use 1.
                                        if (groupKey - 1 == this.activeGroup) {
                                            if (ordinal == 0) {
                                                drawSpriteGroup(spriteId, px, py);
                                            } else if (ordinal > 1) {
                                                // On compact layouts, the value text except ordinal
                                                // 2 moves 2 down and 1 left.
                                                if (Fonts.useSystemFont && ordinal != 2) {
                                                    py += 2;
                                                    --px;
                                                }
                                                // Ordinal 2 shows column 50 of the row's board
                                                // piece. Later ordinals show table 66 at groupKey -
                                                // 2.
                                                Sprites.drawText(px, py, (ordinal == 2) ? 1 : 0, "" + ((ordinal == 2) ? this.selectionGroups[groupKey - 1][50] : this.tileData[this.dataOffsets[66] + groupKey - 2]), (ordinal == 2) ? -1 : 2);
                                            }
                                        } else if (ordinal > 1) {
                                            if (Fonts.useSystemFont && ordinal != 2) {
                                                py += 2;
                                                --px;
                                            }
                                            Sprites.drawText(px, py, (ordinal == 2) ? 1 : 0, "" + ((ordinal == 2) ? this.selectionGroups[groupKey - 1][50] : this.tileData[this.dataOffsets[66] + groupKey - 2]), (ordinal == 2) ? -1 : 1);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 135: {
                        	drawOptionElement(groupKey, ordinal, spriteId, px, py);
                            break;
                        }
                        case 139: {
                            if (!this.messageBoxMode) {
                                // The inactive screen hands all entries of this layout to the
                                // dialog painter.
                                drawMenuElement(groupKey, ordinal, spriteId, px, py);
                                break;
                            }

                            int iconId = -1;
                            
                            // The first matching branch sets the icon; if none matches, iconId
                            // stays -1 and no icon is drawn.
                            if (this.currentState < 0 && this.targetInfoShown) {
                                iconId = 63 + this.unitAttributes[5656 - this.targetId];
                            } else if (this.currentState == 17 || this.messageTextId < 12) {
                                // State 17, or messageTextId below 12, takes the icon from table 82 at
                                // the state.
                                iconId = 0 + this.tileData[this.dataOffsets[82] + this.currentState];
                            } else if (this.messageTextId < 101 && (this.messageTextId < 22 || this.messageTextId >= 61)) {
                                // Items 12..21 and 61..84 read table 82 at messageTextId + 7. Items
                                // 85..93 map to 63 + (messageTextId - 85), with 93 adding 7 more, to give
                                // 78. Items 94..100 map to 49 + (messageTextId - 94); for example, 95
                                // gives 50. Items 22..60 and from 101 up get no icon.
                                if (this.messageTextId < 85) {
                                    iconId = this.tileData[this.dataOffsets[82] + this.messageTextId - 12 + 19];
                                } else if (this.messageTextId < 94) {
                                    iconId = 63 + this.messageTextId - 85 + ((this.messageTextId - 85 == 8) ? 7 : 0);
                                } else {
                                    iconId = 49 + this.messageTextId - 94;
                                }
                            }
                            
                            boolean hasIcon = iconId >= 0;
                            if (this.currentState == BACK_ACTION) {
                                // In a dialog (BACK_ACTION), the header shows its title instead, and
                                // it shows only when the title is set.
                                hasIcon = (this.dialogTitle != null);
                            }
                            switch (groupKey) {
                                case 0: {
                                    if (hasIcon) {
                                        switch (ordinal) {
                                            case 0: {
                                                if (this.currentState != BACK_ACTION) {
                                                    Sprites.drawTextId(px, py, 1, iconId);
                                                    break;
                                                }
                                                Sprites.drawText(px, py, 1, this.dialogTitle, -1);
                                                break;
                                            }
                                            case 1: {
                                                drawSpriteGroup(spriteId, px, py);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    // The box's top-left comes from ordinal 1 when a header is
                                    // present, and from ordinal 0 when it is not.
                                    if (hasIcon && ordinal == 1 || !hasIcon && ordinal == 0) {
                                        if (needsRedraw) {
                                            textBoxX = px;
                                            textBoxY = py;
                                            break;
                                        }
                                        break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 2: {
                                    if (needsRedraw) {
                                        textBoxWidth = px - textBoxX;
                                        textBoxHeight = py - textBoxY;
                                        if (currentState == BACK_ACTION) {
                                            if (dialogMessage != null) {
                                            	textPanel.openStringBox(textBoxX, textBoxY, textBoxWidth, textBoxHeight, dialogMessage, 3);
                                            } else {
                                            	Sprites.clear();
                                            }
                                        } else {
                                        	// The second-to-last argument is 2 for states 15 and
                                        	// 17 and 1 otherwise. The last is 0 in state 17. It is
                                        	// 3 for items 12..60 outside states 30 and 31, and for
                                        	// item 126. It is 1 for everything else.
                                        	textPanel.openTextBox(textBoxX, textBoxY, textBoxWidth, textBoxHeight, (currentState == 17 || currentState == 15) ? 2 : 1, messageTextId, (currentState == 17) ? 0 : (((messageTextId >= 12) && (messageTextId < 61) && currentState != 30 && currentState != 31) || messageTextId == 126) ? 3 : 1);
                                        }
                                        needsRedraw = false;
                                    }
                                    textPanel.paintBox(graphics[activeLayer]);
                                    break;
                                }
                                case 3: {
                                    // The down arrow hides once the box is scrolled to the bottom,
                                    // and the up arrow below hides at the top.
                                    if (!textPanel.atBottom) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (feedbackFrames[13] >= 0) {
                                        	drawSprite(spriteId, px, py, feedbackFrames[13], -1);
                                        }
                                    	break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 4: {
                                    if (!textPanel.atTop) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (feedbackFrames[12] >= 0) {
                                        	drawSprite(spriteId, px, py, feedbackFrames[12], -1);
                                        }
                                        break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 5: {
                                    // Group 5 appears only in states 30 and 31, and its variant is
                                    // chosen by scrollX.
                                    if ((currentState != 30 && currentState != 31)) {
                                    	break;
                                    }
                                    if (Fonts.useSystemFont) {
                                        py += 14;
                                    }
                                    drawSpriteGroup(spriteId + this.scrollX, px, py);
                                    break;
                                }
                            }
                            break;
                        }
                        case 140: {
                            // frame comes from another two-level lookup: table 139 at currentStory
                            // gives an offset into table 141, and storyPageIndex is added to that.
                            int frame = this.tileData[this.dataOffsets[141] + this.tileData[this.dataOffsets[139] + currentStory] + storyPageIndex];
                            switch (groupKey) {
                                case 0: {
                                    // storyPageAnim 0 shows the static frame on ordinal 0. A
                                    // negative value animates ordinal 1 at frame -storyPageAnim - 1;
                                    // for example, -3 gives frame 2. A value above 1 animates
                                    // ordinal 2 at storyPageAnim - 1. A value of exactly 1 draws
                                    // nothing.
                                    if (this.storyPageAnim == 0 && ordinal == 0) {
                                        drawSpriteGroup(spriteId + frame, px, py);
                                        break;
                                    }
                                    if (this.storyPageAnim < 0 && ordinal == 1) {
                                        drawSprite(spriteId + frame, px, py, -this.storyPageAnim - 1, -1);
                                        break;
                                    }
                                    if (this.storyPageAnim > 1 && ordinal == 2) {
                                        drawSprite(spriteId + frame, px, py, this.storyPageAnim - 1, -1);
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (needsRedraw) {
                                        textBoxX = px;
                                        textBoxY = py;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (needsRedraw) {
                                        textBoxWidth = px - textBoxX;
                                        textBoxHeight = py - textBoxY;
                                        textPanel.openTextBox(textBoxX, textBoxY, textBoxWidth, textBoxHeight, 2, messageTextId, 0);
                                        needsRedraw = false;
                                    }
                                    textPanel.paintBox(graphics[activeLayer]);
                                    break;
                                }
                                case 3: {
                                    if (!textPanel.atBottom) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (feedbackFrames[13] >= 0) {
                                        	drawSprite(spriteId, px, py, feedbackFrames[13], -1);
                                        }
                                    	break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 4: {
                                    if (!textPanel.atTop) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (feedbackFrames[12] >= 0) {
                                        	drawSprite(spriteId, px, py, feedbackFrames[12], -1);
                                        }
                                    	break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 5: {
                                    if (Fonts.useSystemFont) {
                                        --py;
                                    }
                                    Sprites.drawTextId(px, py, 0, frame + 97);
                                    break;
                                }
                                case 6: {
                                    Sprites.drawTextId(px, py, 0, frame + 101);
                                    break;
                                }
                                case 7: {
                                    if (Fonts.useSystemFont) {
                                        py += 4;
                                    }
                                    Sprites.drawTextId(px, py, 0, frame + 105);
                                    break;
                                }
                            }
                            break;
                        }
                        case 141: {
                            // Group 6 is drawn only outside state 12, and every other group only
                            // in state 12.
                            if ((groupKey == 6 && currentState == 12)
                              	|| groupKey != 6 && currentState != 12) {
                                continue;
                            }
                            switch (groupKey) {
                                case 0: {
                                    switch (ordinal) {
                                        case 0: {
                                            Sprites.drawTextId(px, py, 0, 109);
                                            break;
                                        }
                                        case 1: {
                                            // levelTicks counts tenths of a second. Example: 37250
                                            // gives 3,725,000 ms, shown as "01:02:05". The product
                                            // is an int, so levelTicks above 21474836 wraps negative.
                                            // Hours are not capped, so 100 or more shows three
                                            // digits.
                                            final int sec = this.canvas.levelTicks * 100 / 1000 % 60;
                                            final int min = this.canvas.levelTicks * 100 / 60000 % 60;
                                            final int hr = this.canvas.levelTicks * 100 / 3600000;
                                            Sprites.drawText(px, py, 2, 
                                                    new StringBuffer()
                                                    	.append(hr < 10 ? "0" : "").append(hr)
                                                    	.append(min < 10 ? ":0" : ":").append(min)
                                                    	.append(sec < 10 ? ":0" : ":").append(sec).toString(), -1);
                                            break;
                                        }
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6: {
                                            if (this.currentState == 12) {
                                                drawSpriteGroup(spriteId, px, py);
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    switch (ordinal) {
                                        case 0: {
                                            Sprites.drawTextId(px, py, 1, 110);
                                            break;
                                        }
                                        case 1: {
                                            Sprites.drawText(px, py, 0,
                                                    new StringBuffer()
                                        			.append("").append(this.canvas.sideCounters[this.canvas.playerSide][5]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    Sprites.drawText(px, py, 2,
                                            new StringBuffer()
                                    			.append("").append(this.canvas.sideCounters[this.canvas.playerSide][6]).toString(), -1);
                                    break;
                                }
                                case 3: {
                                    switch (ordinal) {
                                        case 0: {
                                            Sprites.drawTextId(px, py, 1, 111);
                                            break;
                                        }
                                        case 1: {
                                            Sprites.drawText(px, py, 0,
                                                    new StringBuffer()
                                        			.append("").append(this.canvas.sideCounters[this.canvas.playerSide][7]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    Sprites.drawText(px, py, 2,
                                            new StringBuffer()
                                    			.append("").append(this.canvas.sideCounters[this.canvas.playerSide][8]).toString(), -1);
                                    break;
                                }
                                case 5: {
                                    switch (ordinal) {
                                        case 0: {
                                            Sprites.drawTextId(px, py, 0, 112);
                                            break;
                                        }
                                        case 1: {
                                            Sprites.drawText(px, py, 2,
                                                    new StringBuffer()
                                        				.append("").append(this.canvas.sideCounters[this.canvas.playerSide][9]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 6: {
                                    switch (ordinal) {
                                        case 0: {
                                            // In mode 0 the label id is 79 + currentSlot; other
                                            // modes use 86.
                                            Sprites.drawTextId(px, py, 1, 79 + ((this.mode == 0) ? this.currentSlot : 7));
                                            break;
                                        }
                                        case 1: {
                                            if (Fonts.useSystemFont) {
                                                py += 5;
                                            }
                                            // Slots 0..6 show text 87 + slot. Higher slots show
                                            // playerName, or nothing when it is null.
                                            if (this.currentSlot <= LAST_BUNDLED_LEVEL) {
                                                Sprites.drawTextId(px, py, 1, 87 + this.currentSlot);
                                                break;
                                            }
                                            if (this.playerName != null) {
                                                Sprites.drawText(px, py, 1, this.playerName, -1);
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 7: {
                                    switch (ordinal) {
                                        case 0: {
                                            Sprites.drawTextId(px, py, 0, 113);
                                            break;
                                        }
                                        case 1: {
                                            Sprites.drawText(px, py, 2,
                                                    new StringBuffer()
                                        				.append("").append(this.canvas.sideCounters[this.canvas.playerSide][(this.mode == 0) ? 10 : 9]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 145: {
                            switch (groupKey) {
                                case 0: {
                                    drawSpriteGroup(spriteId + this.extraOrderCount, px, py);
                                    break;
                                }
                                default: {
                                    // Groups 1 to extraOrderCount + 2 are drawn, and group g refers to
                                    // item g - 1. The selected item gets the highlight and
                                    // alignment argument 2.
                                    if (groupKey <= this.extraOrderCount + 2) {
                                        switch (ordinal) {
                                            case 0: {
                                                if (groupKey - 1 == this.cellIndex) {
                                                    drawSpriteGroup(spriteId, px, py);
                                                    break;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                drawElement(spriteId + ((groupKey == 3) ? this.bonusOffset : 0), px, py);
                                                break;
                                            }
                                            case 2: {
                                                Sprites.drawText(px, py, 0,
                                                        new StringBuffer()
                                            				.append("").append(this.tileData[this.dataOffsets[66] + groupKey - 1]).toString(),
                                                        (groupKey - 1 == this.cellIndex) ? 2 : 1);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 142: {
                            // Only group 0 is drawn. Ordinal 1 picks the sprite by introStage and
                            // animates it at introFrame: 4 gives 287 + currentSlot, and 1..3 give
                            // 284..286. Any other action draws nothing.
                            if (groupKey != 0) {
                                continue;
                            }
                            switch (ordinal) {
                                case 0: {
                                    drawSpriteGroup(spriteId, px, py);
                                    break;
                                }
                                case 1: {
                                    switch (this.introStage) {
                                        case 4: {
                                            drawSprite(287 + this.currentSlot, px, py, this.introFrame, -1);
                                            break;
                                        }
                                        case 1:
                                        case 2:
                                        case 3: {
                                            drawSprite(284 + this.introStage - 1, px, py, this.introFrame, -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 143: {
                            switch (groupKey) {
                                case 0: {
                                    Sprites.drawText(px, py, 1, this.listTitle, -1);
                                    break;
                                }
                                case 1:
                                case 2:
                                case 3: {
                                    // Row g on the page is item pageStart + g - 1. For example,
                                    // pageStart 6 and g 2 give item 7. The row hides when fewer
                                    // than g items exist.
                                    if (this.panelItemCount < groupKey) {
                                        break;
                                    }
                                    switch (ordinal) {
                                        case 0: {
                                            if (cellIndex == this.pageStart + groupKey - 1) {
                                                drawSpriteGroup(spriteId, px, py);
                                                break;
                                            }
                                            break;
                                        }
                                        case 1:
                                        case 2:
                                        case 3: {
                                            // A status of 1 shows ">" in column 3, and 0 shows the
                                            // label there. A status of 2 or more leaves column 3
                                            // empty and draws the ordinal 4 marker instead.
                                            // Columns 1, 2 and 3 use alignments 1, 0 and 2.
                                            if (ordinal == 3 && this.rowStatus[this.pageStart + groupKey - 1] == 1) {
                                                Sprites.drawText(px, py, 2, ">", 0);
                                                break;
                                            }
                                            if (ordinal != 3 || this.rowStatus[this.pageStart + groupKey - 1] == 0) {
                                                byte alignment;
                                                if (ordinal == 1) {
                                                    alignment = 1;
                                                } else if (ordinal == 2) {
                                                    alignment = 0;
                                                } else {
                                                    alignment = 2;
                                                }
                                                Sprites.drawText(px, py, alignment, this.columnLabels[ordinal - 1][this.pageStart + groupKey - 1], -1);
                                                break;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            if (this.rowStatus[this.pageStart + groupKey - 1] >= 2) {
                                                drawSpriteGroup(spriteId, px, py);
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    // The down arrow hides when the page reaches the end. For
                                    // example, 3 rows from pageStart 2 cover a count of 5.
                                    if (this.pageStart + this.pageSpan >= this.panelItemCount) {
                                        break;
                                    }
                                    if (ordinal == 0) {
                                        drawElement(spriteId, px, py);
                                        break;
                                    }
                                    if (this.feedbackFrames[13] >= 0) {
                                        drawSprite(spriteId, px, py, this.feedbackFrames[13], -1);
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    if (this.pageStart <= 0) {
                                        break;
                                    }
                                    if (ordinal == 0) {
                                        drawElement(spriteId, px, py);
                                        break;
                                    }
                                    if (this.feedbackFrames[12] >= 0) {
                                        drawSprite(spriteId, px, py, this.feedbackFrames[12], -1);
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 144: {
                            switch (groupKey) {
                                case 0: {
                                    // The state's bit is bit (state & 7) of byte state >> 3 in
                                    // table 90; state 11 is byte 1, bit 3. The entry is hidden in
                                    // game state 0 when that bit is clear, and hidden in the
                                    // listed press and repeat conditions. It is also hidden in
                                    // state 3, and hidden for ordinals above 0 in OK_ACTION
                                    // without leftPressed.
                                    if (this.canvas.gameState == 0
                                            && (this.tileData[this.dataOffsets[90] + (this.currentState >> 3)] & 1 << (this.currentState & 0x7)) == 0
                                            && (this.menuOutsideGame || ordinal > 0) && (this.currentState != OK_ACTION || !this.leftPressed && this.allowRepeat)
                                            && (this.currentState != BACK_ACTION || !confirmEnabled) || this.canvas.gameState == 0 && (this.currentState == OK_ACTION && !this.leftPressed
                                            && this.allowRepeat || this.currentState == BACK_ACTION && !confirmEnabled || this.currentState == 3)
                                            || ordinal > 0 && this.currentState == OK_ACTION && !this.leftPressed) {
                                        break;
                                    }
                                    if (ordinal == 2) {
                                        // In state 3, ordinal 2 never animates and ordinal 1 draws
                                        // captionText, inset by 4 and 3.
                                        if (this.feedbackFrames[14] >= 0 && this.currentState != 3) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[14], -1);
                                        }
                                        break;
                                    }
                                    if (this.currentState == 3 && ordinal == 1) {
                                        Sprites.drawText(px + 4, py + 3, 0, captionText, -1);
                                        break;
                                    }
                                    // The +1 variant is drawn on ordinal 1 in game state 1 when
                                    // nothing is focused.
                                    drawSpriteGroup(spriteId + ((ordinal == 1 && this.openPanel == -1 && this.canvas.gameState == 1) ? 1 : 0), px, py);
                                    break;
                                }
                                case 1: {
                                    // This mirrors group 0, using table 91, the right-side flags
                                    // and feedbackFrames[15], with no exception for state 3.
                                    if (this.canvas.gameState == 0
                                            && (this.tileData[this.dataOffsets[91] + (this.currentState >> 3)] & 1 << (this.currentState & 0x7)) == 0
                                            && (this.menuOutsideGame || ordinal > 0) && (this.currentState != OK_ACTION || !this.rightPressed && this.allowRepeat)
                                            && (this.currentState != BACK_ACTION || !cancelEnabled) || this.canvas.gameState == 0
                                            && (this.currentState == OK_ACTION && !this.rightPressed && this.allowRepeat || this.currentState == BACK_ACTION && !cancelEnabled)
                                            || ordinal > 0 && this.currentState == OK_ACTION && !this.rightPressed) {
                                        break;
                                    }
                                    if (ordinal == 2) {
                                        if (this.feedbackFrames[15] >= 0) {
                                            drawSprite(spriteId, px, py, this.feedbackFrames[15], -1);
                                        }
                                        break;
                                    }
                                    // The +1 variant needs game state 1 and no focus, pending
                                    // index, charge or animation. Column 50 of the first board
                                    // piece must also be 0.
                                    drawSpriteGroup(spriteId + ((ordinal == 1 && this.pendingIndex < 0 && this.selectionStartX < 0 && this.animPhase == 0 && this.openPanel == -1 && this.canvas.gameState == 1 && this.selectionGroups[0][50] == 0) ? 1 : 0), px, py);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // The overlay goes last so it sits above every entry of the layout.
        if (Sprites.pendingCount > 0) {
            this.textPanel.paintOverlay(this.graphics[this.activeLayer]);
        }
    }

    private int step;
    int tier;
    byte layer;
    short timer;
    private int extent;
    int savedCount;
    private int span;
    private int shiftX;
    private int shiftY;
    private boolean flagValue;
    // Scaling pivot; -1000 means no scaling
    private int pivotX;
    private byte scaleIndex;
    private short[] levels;

    // Open dialog state
    private String dialogMessage;
    private String dialogTitle;
    private boolean confirmEnabled;
    private boolean cancelEnabled;
    /**
     * -1 means no dialog is open.
     */
    private int dialogMode;
    private boolean dialogModal;
    private byte savedGameState;
    private static boolean pendingFlag;

    // Pending credential check
    private static String pendingUser;
    private static String pendingToken;

    /**
     * Draws one frame of an animated sprite.
     *
     * @param spriteIdx Animation index
     * @param x X screen position
     * @param y Y screen position
     * @param frame Frame counter
     * @param shot Index into the board's ring shape, used by animation 48
     */
    private void drawSprite(int spriteIdx, int x, int y, int frame,
                            int shot) {
        try {
            // Frames loop over the inclusive range from spriteShorts[5] to spriteShorts[6]. With a
            // range of 10..13 and a counter of 6, the frame is 10 + 6 % 4 = 12.
            int actualSprite = canvas.spriteShorts[5][spriteIdx]
                                  + frame
                                  % (canvas.spriteShorts[6][spriteIdx]
                                         - canvas.spriteShorts[5][spriteIdx] + 1);
            // Only animation 48 sets a pivot, so only its elements are scaled in drawElement.
            if (spriteIdx == 48) {
                this.pivotX = x;
                this.scaleIndex = board.projectileDirection[shot];
            }
            // A zero in spriteBytes[9] means the frame is a single element; otherwise it is a
            // group.
            if (canvas.spriteBytes[9][actualSprite] == 0) {
                drawElement(canvas.spriteShorts[7][actualSprite],
                            x
                                + canvas.spriteBytes[7][actualSprite],
                            y
                                + canvas.spriteBytes[8][actualSprite]);
            } else {
                drawSpriteGroup(canvas.spriteShorts[7][actualSprite],
                                x
                                    + canvas.spriteBytes[7][actualSprite],
                                y
                                    + canvas.spriteBytes[8][actualSprite]);
            }
            // The pivot is reset so that sprites drawn later are not scaled.
            this.pivotX = -1000;
        } catch (Exception e) {
        }
    }

    /**
     * Draws a group of sprite elements recursively.
     *
     * @param group Group index
     * @param x X position of this group
     * @param y Y position of this group
     */
    private void drawSpriteGroup(int group, int x, int y) {
        if (group >= 2157) {
            return;
        }
        if (!canvas.animateListScroll && group >= 2187) {
            return;
        }
        // A group's members run over the inclusive range spriteShorts[0]..spriteShorts[1]. Offsets
        // add up through nested groups.
        for (int i = canvas.spriteShorts[0][group];
                 i <= canvas.spriteShorts[1][group]; ++i) {
            short member;
            member  = canvas.spriteShorts[2][i];

            if (canvas.spriteBytes[6][i] == 0) {
                drawElement(member,
                            x + canvas.spriteShorts[3][i],
                            y + canvas.spriteShorts[4][i]);
            } else {
                drawSpriteGroup(member,
                                x + canvas.spriteShorts[3][i],
                                y + canvas.spriteShorts[4][i]);
            }
            // Only the first member of groups 1789 to 1802 records the marker, one pixel right of
            // and below that member. A later group in that range overwrites it.
            if (i != canvas.spriteShorts[0][group] || group < 1789
                    || group > 1802) {
                continue;
            }
            this.markerX = x + canvas.spriteShorts[3][i] + 1;
            this.markerY = y + canvas.spriteShorts[4][i] + 1;
        }
    }

    /**
     * Draws an individual sprite element: a line, a rectangle outline, a filled
     * rectangle, a scaled rectangle outline or an image region.
     * Applies the scaling around the pivot when one is set.
     *
     * @param element Element index
     * @param elX Element X position
     * @param elY Element Y position
     */
    private void drawElement(int element, int elX, int elY) {
        if (element >= 2031) {
            return;
        }
        if (!canvas.animateListScroll
                && element >= 2126) {
            return;
        }
        int kind = canvas.spriteBytes[0][element] & 255;

        try {
            // Y is adjusted first because it needs the unscaled elX, which is overwritten next. Y
            // moves by the distance from the pivot times a percentage: 40 pixels right of the
            // pivot with a factor of 25 gives elY += 10. X scales the element's centre around the
            // pivot, offset by 15: with pivot 100, elX 120, width 20 and a factor of 50,
            // (120-100-15+10)*50/100 = 7, so elX = 100+7-10+15 = 112.
            if (this.pivotX > -1000) {
                // Y Scale
                elY += (elX - this.pivotX)
                           * tileData[dataOffsets[14] + 32
                                         + this.scaleIndex]
                           / 100;
                // X Scale
                elX = this.pivotX
                         + (elX - this.pivotX - 15
                                + ((canvas.spriteBytes[3][element] & 255)
                                       / 2))
                               * tileData[dataOffsets[14]
                                             + this.scaleIndex] / 100
                         - ((canvas.spriteBytes[3][element] & 255) / 2)
                         + 15;
            }
            int drawX = elX;
            int drawY = (elY + (0 + this.offsetY));
            // In this case positions are made relative to the clip origin.
            if (canvas.twoUpdatesPerFrame && !cellActive) {
                drawX -= canvas.clipX;
                drawY -= canvas.clipY;
            }
            // Type 47 multiplies position and size by 4, 46 fills, 45 draws an outline, and 44
            // draws a line between two offset points. Any other type is an image index.
            switch(kind){
                case 47:
                    {
                        graphics[layer].setColor(Palette.colors[canvas.spriteBytes[5][element] & 255]);
                        drawRect(graphics[layer],
                                      drawX + ((canvas.spriteBytes[1][element] & 255)
                                                 << 2),
                                      drawY + ((canvas.spriteBytes[2][element] & 255)
                                                 << 2),
                                      (canvas.spriteBytes[3][element] & 255)
                                          << 2,
                                      (canvas.spriteBytes[4][element] & 255)
                                          << 2);
                        return;
                    }
                case 46:
                    {
                        graphics[layer].setColor(Palette.colors[canvas.spriteBytes[5][element] & 255]);
                        fillRect(graphics[layer],
                                      drawX + (canvas.spriteBytes[1][element] & 255),
                                      drawY + (canvas.spriteBytes[2][element] & 255),
                                      canvas.spriteBytes[3][element] & 255,
                                      canvas.spriteBytes[4][element] & 255);
                        return;
                    }
                case 45:
                    {
                        graphics[layer].setColor(Palette.colors[canvas.spriteBytes[5][element] & 255]);
                        drawRect(graphics[layer], drawX + (canvas.spriteBytes[1][element] & 255),
                                      drawY + (canvas.spriteBytes[2][element] & 255),
                                      canvas.spriteBytes[3][element] & 255,
                                      canvas.spriteBytes[4][element] & 255);
                        return;
                    }
                case 44:
                    {
                        graphics[layer].setColor(Palette.colors[canvas.spriteBytes[5][element] & 255]);
                        drawLine(graphics[layer], drawX + (canvas.spriteBytes[1][element] & 255),
                                        drawY + (canvas.spriteBytes[2][element]
                                                   & 255),
                                        drawX + (canvas.spriteBytes[3][element]
                                                   & 255),
                                        drawY + (canvas.spriteBytes[4][element]
                                                   & 255));
                        return;
                    }
                default:
                    {
                        // Type 9 uses the next image when flagValue is set. Elements 1430 to 1435
                        // take their width from segmentWidth. 20 equals Graphics.TOP | Graphics.LEFT.
                        drawImageRegion(graphics[layer],
                                         canvas.spriteImages[0][kind
                                                          + (kind
                                                                 == 9 && flagValue
                                                                 ? 1
                                                                 : 0)],
                                         canvas.spriteBytes[1][element] & 255,
                                         canvas.spriteBytes[2][element] & 255,
                                         (element >= 1430 && element <= 1435
                                              ? segmentWidth
                                              : canvas.spriteBytes[3][element] & 255),
                                         canvas.spriteBytes[4][element] & 255,
                                         drawX, drawY,
                                         20);
                        break;
                    }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Displays a dialog with a title and a message.
     * Mode 14 fills in its own texts and is shown as mode 2.
     */
    private  void showDialog(String title, String message, int returnValue,
                             boolean confirmKey, boolean cancelKey, int mode, boolean refresh,
                             boolean modal) {
        // An open dialog is closed first so its saved game state is restored. Without this,
        // savedGameState below would record state 0, and closing this dialog would return into the
        // old one.
        if (canvas.gameState == 0
                && this.currentState == BACK_ACTION) {
            clearDialog();
        }
        // If building the texts throws, the given texts stay, but the dialog is still shown as
        // mode 2.
        if (mode == 14) {
            try {
                if (Platform.account != null && Platform.account[2] != null
                        && StringUtil.check(Platform.account[2],
                                            Platform.account[3] + Platform.deviceId())) {
                    Platform.cache =
                        null;
                    message =
                        Platform.text(
                            GameCanvas
                                .messages[
                                1],
                            true);
                } else {
                    message =
                        Platform.text(
                            GameCanvas
                                .messages[
                                2],
                            true);
                }
                title =
                    Platform.text(GameCanvas.messages[0],
                                  true);
                confirmKey = false;
                cancelKey = true;
            } catch (Exception e) {
            }
            mode = 2;
        }
        this.dialogMessage = message;
        this.dialogTitle = title;
        this.returnState = returnValue;
        this.confirmEnabled = confirmKey;
        this.cancelEnabled = cancelKey;
        // While BattleBoard.beginSequence is set, every dialog is kept as mode 2.
        dialogMode = !BattleBoard
                         .statusShown
                           ? mode
                           : 2;
        this.dialogModal = modal;
        // This must be read before gameState is set to 0 below, because clearDialog writes it
        // back.
        savedGameState = canvas.gameState;
        needsRedraw = true;
        redrawMode = 4;
        if (dialogMode == 1 && Settings.enabled) {
            canvas
                .pauseSound();
            Thread.yield();
        }
        canvas.gameState = 0;
        changeState(
            BACK_ACTION,
            true);
        // Flushing shows the dialog at once, before callers block in Platform.sleep.
        if (refresh) {
            canvas.repaintFrame();
        }
    }

    /**
     * Closes the open dialog and returns to the saved state.
     */
    private void clearDialog() {
        // This does nothing unless a dialog is open.
        if (canvas.gameState == 0
                && this.currentState == BACK_ACTION) {
            if (dialogMode == 1 && Settings.enabled) {
                canvas.startSound();
            }
            dialogMessage = null;
            dialogTitle = null;
            confirmEnabled = false;
            cancelEnabled = false;
            dialogMode = -1;
            redrawMode = 4;
            canvas.gameState =
                savedGameState;
            // A returnState of -1 keeps the restored state without a state change.
            if (returnState
                    > -1) {
                changeState(
                    returnState, pendingFlag);
            }
            // pendingFlag applies to one dialog close only.
            pendingFlag = false;
        }
    }

    /**
     * Handles a soft key press for the current dialog, depending on the dialog mode.
     *
     * @param flags True for the confirming key, false for the cancelling key
     */
    private void handleSoftKey(boolean flags) {
        canvas.pendingKey = -1;
        // Presses of a disabled key are ignored.
        if ((flags && !confirmEnabled)
                || (!(flags) && !cancelEnabled)) {
            return;
        }
        int useType2 = !BattleBoard.statusShown ? dialogMode : 2;
        switch(useType2){
            case 1:
            case 0:
                clearDialog();
                break;
            case 2:
                // Either key ends the game. Confirm first shows the account check result for about
                // three seconds, even if the check throws.
                if (flags) {
                    try {
                        if (checkCredentials(Platform.account[2],
                                             (Platform.account[3]
                                                  + Platform.deviceId()))) {
                            showDialog(null,
                                       Sprites.texts[3][6],
                                       -1, false, false, 0, true, true);
                        } else {
                            showDialog(null, Sprites.texts[3][7],
                                       -1, false, false, 0, true, true);
                        }
                    } catch (Exception e) {
                    }
                    Platform.sleep(2999L);
                }
                Platform.shutdown();
                canvas.stopGame(null);
                break;
            case 3:
                if (!Platform.online) {
                    return;
                }
                if (flags) {
                    // In mode 2 a missing user is asked for. A null answer closes the dialog.
                    if (slotCount == 2 && (pendingUser == null || pendingUser.length() < 1)) {
                        pendingUser = canvas.promptText();
                        if (pendingUser == null) {
                            clearDialog();
                            break;
                        }
                    }
                    clearDialog();
                    if (checkCredentials(pendingUser, pendingToken)) {
                        // After a check in mode 1 the next state is modeCost; otherwise it is
                        // bonusCode. Mode 3 continues with a mode 8 dialog.
                        byte nextState = slotCount == 1 ? modeCost : bonusCode;
                        showDialog(null, Sprites.texts[3][6], nextState, false, true,
                                   slotCount == 3 ? 8 : 0, false,
                                   true);
                        this.finishAction();
                        // The user is cleared only on success, so a retry after a failure does not
                        // prompt again.
                        pendingUser = null;
                    } else {
                        showDialog(null,
                                   Sprites.texts[3][7] + "&"
                                       + Sprites.texts[3][8],
                                   bonusCode, true, true, 3, false,
                                   true);
                    }
                } else {
                    pendingUser = null;
                    clearDialog();
                }
                break;
            case 4:
                clearDialog();
                if (flags) {
                    try {
                        // In mode 4, lock holds an Integer item id. It is cleared whichever key
                        // was pressed.
                        purchaseItem(((Integer) this.lock).intValue());
                    } catch (Exception e) {
                    }
                }
                this.lock = null;
                break;
            case 6:
                {
                    boolean success = false;
                    if (flags) {
                        String itemId = (String) this.lock;
                        int slotIndex;
                        // In mode 6, lock holds a String id. Only the first queue entry whose
                        // element 1 matches is removed, and the record store for slot slotIndex +
                        // 6 is deleted.
                        if ((slotIndex = findItemId(itemId)) > -1) {
                            int len = eventQueue.size();
                            for (int i = 0; i < len; ++i) {
                                if (itemId.equals(((String[]) eventQueue.elementAt(i))[1])) {
                                    eventQueue.removeElementAt(i);
                                    break;
                                }
                            }
                            saveProfile();
                            success = true;
                            try {
                                String storeName;
                                RecordStore.deleteRecordStore((storeName = "aow2m"
                                                                        +
                                                                        (slotIndex
                                                                             +
                                                                             6)));
                            } catch (Exception e) {
                            }
                        }
                    }
                    clearDialog();
                    // The count drops only after a successful removal and never goes below 0.
                    if (success && --savedCount < 0) {
                        savedCount =
                            0;
                    }
                    this.lock = null;
                    break;
                }
            case 7:
                // Keys are ignored until the platform is ready.
                if (!Platform.ready) {
                    return;
                }
                clearDialog();
                break;
            case 12:
                clearDialog();
                if (flags) {
                    checkStorage();
                }
                break;
            case 9:
                clearDialog();
                if (flags && Crypto.isSupported()) {
                    startAction(1);
                }
                break;
            case 11:
                if (flags) {
                    clearDialog();
                    runAction(Crypto.getInstance(), false);
                }
                // falls through to the cancel handling of mode 10
            case 10:
                if (!flags) {
                    clearDialog();
                    // Cancel returns to bonusCode only when this screen was reached from
                    // loadState.
                    if (this.currentState == OK_ACTION
                            && currentMode == loadState) {
                        changeState(bonusCode, false);
                    }
                }
                break;
            case 13:
                clearDialog();
                if (Crypto.isSupported()) {
                    reportResults(Crypto.getInstance(), flags);
                }
                break;
            case 8:
                // The waiting dialog is shown while open(true) runs. Failures are ignored, and the
                // dialog is closed either way.
                if (Crypto.isSupported() && !Crypto.enabled) {
                    clearDialog();
                    showDialog(null,
                               Sprites.texts[1][44],
                               bonusCode,
                               false, false, 1, true, true);
                    Platform.sleep(3000L);
                    try {
                        Crypto.getInstance().open(true);
                    } catch (Crypto e) {
                    }
                }
                clearDialog();
                break;
        }
    }

    /**
     * Shows a confirmation dialog for an action that needs its credentials checked.
     * Stores the pending user, token and mode for the check.
     *
     * @param title Text for the confirmation dialog
     * @param user User to check
     * @param token Token to check against
     * @param mode Action mode handled after a successful check
     */
    private void beginPendingAction(String title, String user, String token,
                                    int mode) {
        // Nothing happens when offline or when any argument is null.
        if (!Platform.online || title == null || user == null
                || token == null) {
            return;
        }
        pendingUser = user;
        pendingToken = token;
        pendingTitle = title;
        slotCount = mode;
        showDialog(null, pendingTitle, bonusCode, true,
                   true, 3, false, true);
        canvas.pendingKey = -1;
    }

    /**
     * Checks the given credentials while a waiting dialog is shown.
     *
     * @return true if the credentials are valid, false otherwise
     */
    private boolean checkCredentials(String n,
            String p) {
        if (Settings.enabled) {
            canvas
                .pauseSound();
        }
        // This shows a mode -1 waiting dialog with no keys. It closes itself afterwards, and the
        // next state becomes bonusCode.
        showDialog(null, Sprites.texts[3][5],
                   bonusCode, false, false, -1, true,
                   true);
        // The pauses keep the waiting dialog visible around the check.
        Platform.sleep(500L);
        boolean pass =
            StringUtil.check(
                n, p);
        canvas.repaintFrame();
        Platform.sleep(500L);
        clearDialog();
        if (Settings.enabled) {
            canvas.startSound();
        }
        return pass;
    }

    /**
     * Finishes the pending action after a successful credential check.
     */
    private void finishAction() {
        if (!Platform.online) {
            return;
        }
        switch (slotCount) {
            case 0:
                return;
            case 1:
                // Mode 1 marks the current slot. tier then rises while its threshold in tileData
                // is below the slot, up to 2, and each raise sets dirty.
                this.flagArray[this.currentSlot] = true;
                while (tileData[dataOffsets[132] + scrollX] < this.currentSlot && scrollX < 2) {
                    scrollX++;
                    dirty = true;
                }
                saveProfile();
                return;
            case 3:
                // The session is registered only when Crypto is enabled.
                if (Crypto.enabled) {
                    Crypto.getInstance().register(Platform.session);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the summary of the two reported states, optionally sending the pending flags first.
     *
     * @param c Crypto instance the states are read from
     * @param force true to send the pending flags first
     */
    private void reportResults(final Crypto c, boolean force) {
        try {
            if (force) {
                showDialog(null, Sprites.texts[1][44],
                           bonusCode, false, false, 1, true, true);
                Platform.sleep(500L);
                c
                    .send(flagsA);
                // Only entries 0 and 1 are cleared after sending.
                flagsA[1] = 0;
                flagsA[0] = 0;
                saveProfile();
                clearDialog();
            }
            byte[] sc =
                c.getStates(false);
            // Every state equal to 1 is counted. For states {1,0,1} the title shows 2 out of
            // Crypto.total. sc must have at least two entries.
            int sum = 0;
            for (int i = 0; i < sc.length; ++i) {
                if (sc[i] == 1) {
                    ++sum;
                }
            }
            String left = "\""
                               + Sprites.texts[3][37] + "\"" +
                               (sc[0] == 1 ? checkMark :
                                "");
            String mid = separator;
            String right = "\"" + Sprites.texts[3][38] + "\"" +
                               (sc[1]
                                    == 1 ? checkMark
                                    : "");
            showDialog(Sprites.texts[3][35] + ": " + sum + "/"
                           + Crypto.total,
                       (left + mid + mid + right), bonusCode, false, true, 10, false, true);
        } catch (Crypto e) {
            // Errors reuse mode 10, so cancel is the only key.
            showDialog(Sprites.texts[3][18], e.getMessage(),
                       bonusCode, false, true, 10, false, true);
        }
    }

    /**
     * Starts an action, running it at once when the service is ready.
     *
     * @param act Action code to perform
     */
    private void startAction(int act) {
        this.actionCode =
            act;
        // If the service is not ready, the screen moves to loadState and actionCode is kept for
        // later.
        if (Crypto.isReady()) {
            runAction(
                Crypto.getInstance(),
                false);
        } else {
            changeState(
                loadState,
                true);
        }
    }

    /**
     * Runs the current action and shows an error dialog if it fails.
     *
     * @param c Crypto instance used for the action
     * @param first passed on by action 2 to decide between the summary and the prompt
     */
    private void runAction(final Crypto c, boolean first) {
        String msg = null;
        try {
            switch (actionCode) {
                case 0:
                    changeState(exitState, true);
                    break;
                case 1:
                    {
                        final Crypto inst =
                            c;
                        final GameScreen that =
                            this;
                        showDialog(null, Sprites.texts[1][44],
                                   bonusCode, false, false, 1, true, true);
                        Platform.sleep(500L);
                        String list =
                            "";
                        for (int i = 0; i < flagsA.length; ++i) {
                            // Each set flag is cleared and the state refreshed whether or not
                            // submit succeeds. Only accepted entries are listed, and an empty list
                            // shows text 43.
                            if (flagsA[i]
                                    != 0) {
                                if (inst
                                        .submit(i)) {
                                    list +=
                                        separator +
                                            "\"" +
                                            Sprites.texts[3][((i
                                                                 == 0) ? 37
                                                                 : 38)] +
                                            "\"";
                                }
                                flagsA[i]
                                    =
                                    0;
                                that
                                    .saveProfile();
                            }
                        }
                        String text =
                            (list.length() < 1 ? Sprites.texts[3][43]
                                 : (Sprites.texts[3][36] +
                                        list));
                        that.showDialog(null, text,
                                        bonusCode, false, true, 10, false, true);
                    }
                    break;
                case 2:
                    if (first) {
                        reportResults(c, false);
                    } else {
                        showDialog(null, Sprites.texts[3][42],
                                   bonusCode, true, true, 13, true, true);
                    }
                    break;
                default:
                    break;
            }
        } catch (Crypto e) {
            msg = e.getMessage();
        } catch (Exception e) {
            // Failures other than a Crypto exception are reported with the code "1012".
            msg = "1012";
        }
        if (msg != null) {
            // Mode 11 lets confirm retry runAction and cancel fall back to the mode 10 handling.
            showDialog(Sprites.texts[3][18],
                       (msg + separator +
                            Sprites.texts[3][8]),
                       bonusCode, true, true, 11, false, true);
        }
    }

    /**
     * Runs the stored check while a waiting dialog is shown.
     */
    private void checkStorage() {
        showDialog(null, Sprites.texts[1][44],
                   bonusCode, false, false, 1, true, true);
        try {
            // A successful check replaces the waiting dialog with text 50. A false result just
            // closes it.
            if (Crypto.check()) {
                showDialog(null, Sprites.texts[3][50],
                           bonusCode, false, true, 0, false, true);
            } else {
                clearDialog();
            }
        } catch (Crypto e) {
            showDialog(Sprites.texts[3][18], e.getMessage(),
                       bonusCode, false, true, 0, false, true);
        }
    }

  private int menuTop;
  private int menuLeft;
  private int menuWidth;
  private static byte stateMainMenu;
  private static byte stateShop;
  private static byte stateSlots;
  private static byte stateSavedGames;
  private static byte stateExtras;
  private static byte stateOnline;
  private static String menuTitle;
  private static boolean canGoBack;
  private short[] menuIds;
  private String[][] textCache = new String[3][100];
  static byte[] legacyKeyBytes;

  // Handles a select (true) or back (false) key on the current menu.
  private void onMenuKey(boolean select) {
    this.canvas.pendingKey = -1;
    if (select && !listReady || !select && !titleReady)
      return;

    boolean loadApp = false;
    boolean stateHandled = false;

    if (currentMode == loadState){
      switch (cellIndex){
        case 0:
        case 1:
          if (select){
            boolean local = cellIndex == 1;
            showDialog(null, Sprites.texts[1][44], bonusCode, false, false, 1, true, true);
            Crypto session = null;
            try {
              session = Crypto.open(local);
              clearDialog();
            }
            catch (Crypto e){
              boolean purchase = e.getErrorCode() == 3;

              showDialog(Sprites.texts[3][18],
                         e.getMessage() + (purchase ?
                                           ampersand + Sprites.texts[3][47] : ""),
                         bonusCode, purchase, true, purchase ? 12 : 0, false, true);
            }
            if (session != null)
              runAction(session, true);

            loadApp = true;
          }
          break;
        case 2:
          if (select){
            this.checkStorage();
            loadApp = true;
          }
          break;
        case 3:
          if (select){
            this.showDialog(Sprites.texts[0][2], Sprites.texts[3][13],
                            bonusCode, false, true, 0, false, true);
            loadApp = true;
          }
          break;
        default:
          break;
      }
    } else if (currentMode == exitState){
      if (select){
        switch (cellIndex){
          case 0:
            this.showDialog(null, Sprites.texts[1][44], bonusCode, false, false, 1, true, true);

            Platform.repaintNow();
            Platform.sleep(500L);

            try {
              String[] itemStr = Crypto.getInstance().query("id;name;price;is_purchased",
                                                            "id", 0, 1000);
              Platform.repaintNow();
              this.clearDialog();

              if (itemStr != null && itemStr.length > 0 &&
                  (itemTable = parseRows(itemStr)) != null){
                this.changeState(modePurchase, true);
                break;
              }

              this.showDialog(null, Sprites.texts[1][40], bonusCode,
                              false, true, 0, false, true);
            }
            catch (Crypto e){
              this.showDialog(Sprites.texts[3][18],
                              e.getMessage(), bonusCode, false, true, 0,
                              false, true);
            }
            break;
          case 1:
            if (Platform.creditsSms != null){
              String str = Platform.replace(Sprites.texts[3][34],
                                            "[SMS_COST]", Platform.creditsSms[3]);
              try {
                this.beginPendingAction(str, Platform.creditsSms[1],
                                        Platform.creditsSms[2] + Crypto.getInstance().getSmsSuffix(),
                                        3);
              }
              catch (Crypto e){}
            }
            break;
          case 2:
            if (!Crypto.disabled){
              this.showDialog(null, Sprites.texts[3][9], bonusCode, false, true,
                              1, true, true);
              Platform.repaintNow();

              if (Platform.platformRequest(Crypto.getInstance().getServiceUrl())){
                this.canvas.stopGame((String) null);
              }
            }
            break;
          default:
            break;
        }
      } else
        this.changeState(stateExit, false);

      stateHandled = true;
      loadApp = true;
    } else if (currentMode == modeSelect){
      if (select){
        this.currentSlot = -1;
        if (labels[cellIndex].indexOf(captionText) == -1){
          // Map the visible row to the index of the matching used slot.
          int visible = -1;
          for (int i = 0; i < flagArray.length && this.currentSlot == -1; i++){
            if (flagArray[i])
              visible++;

            if (visible == cellIndex)
              this.currentSlot = i;
          }
        } else {
          this.playerName = Platform.replace(labels[cellIndex], captionText, "");

          this.currentSlot = findItemId(this.playerName) + 6;
        }

        if (this.currentSlot > -1)
          this.changeState(10, true);

        loadApp = true;
      }
    } else if (currentMode == modeDetail){
      if (select){
        this.lock = labels[cellIndex];
        this.showDialog(null, Sprites.texts[1][48], bonusCode, true,
                        true, 6, false, true);
        loadApp = true;
      }
    } else if (currentMode == modePurchase){
      if (select){
        if (labels[cellIndex].indexOf(checkMark) > -1){
          this.showDialog(Sprites.texts[0][13],
                          Sprites.texts[3][19], bonusCode, false,
                          true, 0, false, true);
        } else if (labels[cellIndex].indexOf(closeBrush) > -1){
          try {
            this.purchaseItem(cellIndex);
          }
          catch (Exception e){
          }
        } else {
          try {
            int credits = Crypto.getInstance().getBalance(false);
            int price = 0;

            try {
              price = Integer.parseInt(itemTable[2][cellIndex]);
            }
            catch (Exception e){
            }

            if (credits >= price){
              String str = Platform.replace(Platform.replace(Sprites.texts[3][22],
                                                             "[S]", itemTable[2][cellIndex]),
                                            "[B]", "" + credits);
              this.lock = new Integer(cellIndex);
              this.showDialog(Sprites.texts[0][13], str, bonusCode, true,
                              true, 4, false, true);
            } else {
              String str = Sprites.texts[3][26] + "&";
              str += Sprites.texts[3][31] + ": " + price + "&";
              str += Sprites.texts[3][30] + ": " + credits + "&";

              if (Platform.creditsSms == null)
                this.showDialog(Sprites.texts[0][13], str, bonusCode,
                                false, true, 0, false, true);
              else {
                str += "&" + Platform.replace(Sprites.texts[3][34],
                                              "[SMS_COST]", Platform.creditsSms[3]);
                try {
                  this.beginPendingAction(str, Platform.creditsSms[1],
                                          Platform.creditsSms[2] + Crypto.getInstance().getSmsSuffix(),
                                          3);
                }
                catch (Crypto e){
                }
              }
            }
          }
          catch (Crypto e){
            this.showDialog(Sprites.texts[3][18],
                            e.getMessage(), bonusCode, false,
                            true, 0, false, true);
          }
        }

        loadApp = true;
      }
    } else if (currentMode == modeCost && select){
      if (labels[cellIndex].indexOf(checkMark) > -1){
        this.showDialog(Sprites.texts[3][20],
                        Sprites.texts[3][19], bonusCode, false,
                        true, 0, false, true);
      } else {
        this.currentSlot = cellIndex;

        if (Platform.unlockSms != null)
          this.beginPendingAction(Platform.replace(Sprites.texts[3][10],
                                                   "[SMS_COST]", Platform.unlockSms[3]),
                                  Platform.unlockSms[1],
                                  Platform.unlockSms[2], 1);
      }

      loadApp = true;
    }

    if (select && !loadApp &&
        intTable != null && intTable[cellIndex] > -1){
      this.changeState(intTable[cellIndex], true);
    } else if (!select && !stateHandled)
      this.changeState(bonusCode, false);

    this.canvas.pendingKey = -1;
  }

  private static String[][] parseRows(final String[] lines) {
    final int rows = lines.length;
    final String[][] result = new String[4][rows];

    int i = 0;
    while (i < rows) {
      try {
        String[] values = Platform.split(lines[i], '\t');
        result[0][i] = values[0];
        result[1][i] = values[1];
        result[2][i] = values[2];
        result[3][i] = values[3];
        i++;
      }
      catch (Exception e) {
        return null;
      }
    }

    return result;
  }

  private boolean isLoaded(final String id) {
    if (id != null) {
      for (int i = 0, size = this.eventQueue.size(); i < size; i++) {
        if (id.equals(((String[]) this.eventQueue.elementAt(i))[0]))
          return true;
      }
    }

    return false;
  }

  private void purchaseItem(int selection) {
    int itemID = Integer.parseInt(itemTable[0][selection]);

    showDialog(null, Sprites.texts[1][44], bonusCode, false, false, 1, true, true);
    Platform.sleep(500L);

    try {
      Crypto crypto = Crypto.getInstance();
      byte[] data = crypto.download(itemID);

      Platform.repaintNow();
      this.clearDialog();
      itemTable[3][selection] = "1";

      if (data == null || data.length <= 0)
        return;

      String str;
      if ((str = this.saveMapRecord(data, itemID + 6)) != null){
        showDialog(Sprites.texts[3][18],
                   str, bonusCode, false, true, 0, false, true);
        return;
      }

      this.eventQueue.addElement(new String[]{itemTable[0][selection],
                                              itemTable[1][selection]});
      if (this.scrollX < 1){
        this.scrollX = 1;
        this.dirty = true;
      }

      this.saveProfile();
      this.showDialog(null, Sprites.texts[1][46], bonusCode, false, true, 0, false, true);
    }
    catch (Crypto e){
      this.showDialog(Sprites.texts[3][18],
                      e.getMessage(), bonusCode, false, true, 0, false, true);
    }
  }

  private int findItemId(String name){
    for (int i = 0, size = this.eventQueue.size(); i < size; i++){
      String[] entry = (String[]) this.eventQueue.elementAt(i);
      if (name.equals(entry[1]))
        return Integer.parseInt(entry[0]);
    }

    return -1;
  }

  static int nextRandomSeed() {
    return Math.abs(random.nextInt() % 98111) + 199876;
  }

  // Compares the MIDlet's properties against the decoded expected value and
  // stores the outcome in the table; a negative token marks a failed check.
  static int verifyAndStore(final MIDlet midlet, final Hashtable table, final String licenseData, final int seed) {
    final int token = nextRandomSeed();
    String encoded = null;
    try {
      final String s = new String(propertyKeyBytes);
      final String appProperty = midlet.getAppProperty(s);
      encoded = (String) Platform.keyTable.get(licenseData);
      final String expected = new String(Crypto.decode(encoded, seed, false));
      if (!appProperty.equals(expected)) {
        if (midlet.getAppProperty(new String(versionKeyBytes)).equals(expected)) {
          table.put(s, new StringBuffer().append("").append(-token).toString());
        }
      }
      else {
        table.put(s, new StringBuffer().append("").append(token).toString());
        if (midlet.getAppProperty(new String(altVersionKeyBytes)).equals("1.1")) {
          table.put(s, "1.1");
        } else {
          table.put(s, "1.0");
        }
        if (midlet.getAppProperty(new String(midpKeyBytes)).equals("1.0")) {
          table.put(s, "1.0");
        } else {
          table.put(s, "2.0");
        }
      }
    }
    catch (Exception ex) {
      if (encoded == null) {
        final int negative = -token;
        table.put(new String(propertyKeyBytes), new StringBuffer().append("").append(negative).toString());
        return negative;
      }
    }
    return token;
  }

  public static final boolean checkIntegrity() {
    int seed;
    int n;
    if ((n = (seed = nextRandomSeed()) + seedPair[0]) >= 0 && n - seedPair[1] == seed) {
      return false;
    }
    return true;
  }

  public static final String nextCounter() {
    return new StringBuffer().append("").append(seedPair[1]++).toString();
  }

  public static final String formatSeparator(final String s) {
    String s2 = "";
    for (int n = 0; n < ((s == null) ? 2 : 1); ++n) {
      if (checkIntegrity()) {
        s2 = ".";
        if (!".".equals(s)) {
          return s2;
        }
      }
    }
    return s2;
  }
}
