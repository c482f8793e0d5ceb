import java.util.Random;

// Board state of the battle map, its reset routine and route planning between cells.
public final class BattleBoard {
    byte width;
    byte height;
    byte flagA;
    byte flagB;
    short[] nextInCell;
    private byte[][] pairScale;
    private byte[] points;
    private byte[] segmentCost;
    private byte[] segmentLength;
    private byte[][][] segmentPoints;
    private byte[] order;
    /**
     * Entries [1][0] and [1][1] give the x and y of cells overwritten while tracing, and
     * savedCells holds their former tiles.
     */
    private byte[][][] breakpoints;
    private byte[] savedCells;
    private byte lastValue;
    private byte prevValue;
    private byte shapeFlags;
    private byte stepDir;
    private byte stepPhase;
    private byte[] deltas;
    byte[] bufferA;
    byte[] costMap;
    byte[] fineX;
    byte[] fineY;
    byte[] attack;
    byte[] active;
    byte[] cellState;
    byte[] dirX;
    byte[] bufferI;
    byte[] ringShape;
    byte[] age;
    byte[] cellCounter;
    byte[] ringTag;
    byte[] kind;
    byte[][][] cellFlags;
    int cursor;
    int count;
    byte[] moveIndex;
    byte[] moveCount2;
    byte[] cellState2;
    private byte[] defenseTable;
    private byte[] endLevels;
    byte[] rowWeights;
    private byte[] sideState;
    byte[] weightTable2;
    private byte[] endCosts;
    byte[] damageTable;
    byte[] frameTable;
    byte[] colTable;
    long nodeCount;
    long maskWord;
    long flagWord;
    private int attackIndex;
    byte bonusEnabled;
    byte holdFlag;
    byte phaseMark;
    byte currentIndex;
    private int energy;
    private byte cycleCounter;
    private byte cycleRow;
    private byte cycleCol;
    private byte cycleValue;
    private int side;
    private int cellIndex;
    private int dirIndex;
    private int activeLevel;
    private int activeScore;
    byte playerHeight;
    /**
     * Static, so every new board overwrites the value for all instances.
     */
    static byte columnStep;
    /**
     * Indexed [layer][cellIndex][column], with layer 0 for x and layer 1 for y, and 50 columns per
     * run.
     */
    private byte[][][] mapLayers;
    boolean[] alive;
    byte[][][] altBuffers;
    byte[][] queueLengths;
    byte[][] regionRects;
    byte[] phaseIndex;
    byte[][] sequenceData;
    byte[][] targetRects;
    boolean[] triggered;
    boolean[] blocked;
    private boolean lockScanned;
    private byte kindCount;
    byte[][] eventScript;
    int eventCount;
    byte activeVariant;
    byte offsetY;
    byte paramLevel;
    int eventPointer;
    int lastTick;
    int loopCounter2;
    byte[][] slotValues;
    byte[] slotPeriods;
    int[] candidateScores;
    int[] counts;
    int[] slotStart;
    byte[][] shapeData;
    byte[][] shapeOffsets;
    byte[] shapeCounts;
    byte skipCount;
    byte[] groupCounts;
    byte[][] queueSlots;
    byte forceFlag;
    Random random;
    private byte[] sizeTable;
    private byte[] thresholdTable;
    private byte[] moveTable;
    private byte[] intervalTable;
    private byte[] attackTable;
    private short[] baseRate;
    private byte layerIndex;
    private byte[][][] blockTypes;
    private byte[][] nodeLinks;
    private int stepIndex;
    private int innerIndex;
    private int probeX;
    private int pathLength;
    private int probeY;
    private int targetX;
    private int targetY;
    private int routeCost;
    private boolean[] blocked2;
    private int restoreIndex;
    private int bestScore;
    private int routeState;
    private int bestCandidate;
    private int scanLimit;
    /**
     * Row 0 holds x and row 1 holds y for up to 50 waypoints; index 0 is the start cell.
     */
    private byte[][] path;
    private byte segmentMode;
    private byte segmentSide;
    private byte segmentTurn;
    private boolean checkLegal;
    private byte lastCost;
    private int anchorX;
    private int anchorY;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private int scanX;
    private int scanY;
    private int scanDx;
    private int scanDy;
    private int nearX;
    private int nearY;
    private int farX;
    private int farY;
    private int spanWidth;
    private int spanHeight;
    private int rowStart;
    private int rowEnd;
    private int colStart;
    private int colEnd;
    private int tickBase;
    private int tickLimit;
    private int frameBase;
    private int frameLimit;
    private int markerX;
    private int markerY;
    private short[][] tileSizes;
    private GameCanvas gameState;
    GameScreen gameState2;
    short[][] cellHeads;
    private byte[] dataTable;
    private short[] offsetTable;
    private short[] weightTable;
    private short[] indexTable;
    private short[][] boardMap;
    private byte[] cellData;
    private short[][] budget;
    private byte[][] typeLists;
    private byte[][] effects;
    private byte[][] effectGrid;
    private byte[][] costTable;
    private byte[][] rangeTable;
    private byte[] dirTable;
    private byte[] dirTable2;
    public static String statusText = null;
    public static String[] statusLines = null;
    public static boolean statusShown = false;
    public long elapsedTicks;

    public BattleBoard(GameCanvas canvas) {
        // Local table built here and never stored in a field, so it does not outlive the
        // constructor.
        short[] markerOffsets = {1676, 1682, 1688, 1694, 1699, 1704, 1708, 1719, 1728, 1737, 1746};
        this.nextInCell = new short[400];
        // Indexed [side][entry] and filled in initBoard from two bytes per side.
        this.pairScale = new byte[2][2];
        this.points = new byte[6];
        this.segmentCost = new byte[3];
        this.segmentLength = new byte[3];
        this.segmentPoints = new byte[3][2][96];
        this.order = new byte[3];
        this.breakpoints = new byte[2][3][10];
        this.savedCells = new byte[10];
        this.deltas = new byte[2];
        this.bufferA = new byte[400];
        this.costMap = new byte[400];
        this.fineX = new byte[400];
        this.fineY = new byte[400];
        this.attack = new byte[400];
        this.active = new byte[400];
        this.cellState = new byte[400];
        this.dirX = new byte[400];
        this.bufferI = new byte[400];
        this.ringShape = new byte[400];
        this.age = new byte[400];
        this.cellCounter = new byte[400];
        this.ringTag = new byte[400];
        this.kind = new byte[400];
        this.cellFlags = new byte[2][4][400];
        this.moveIndex = new byte[60];
        this.moveCount2 = new byte[60];
        this.cellState2 = new byte[60];
        this.defenseTable = new byte[2];
        this.endLevels = new byte[2];
        this.rowWeights = new byte[6];
        this.sideState = new byte[2];
        this.weightTable2 = new byte[2];
        this.endCosts = new byte[2];
        this.damageTable = new byte[14];
        this.sizeTable = new byte[]{16, 10, 10, 3, 2};
        this.thresholdTable = new byte[]{11, 13, 15, 17, 21, 23, 25, 26, 27, 28, 31, 34, 37, 40, 44, 48};
        this.moveTable = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
                12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2,
                2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
        this.intervalTable = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
        this.attackTable = new byte[]{1, 4, 0};
        this.baseRate = new short[]{231, 249, 249, 259, 247};
        this.blockTypes = new byte[5][8][8];
        this.nodeLinks = new byte[5][50];
        this.blocked2 = new boolean[3];
        this.path = new byte[2][50];
        this.checkLegal = true;
        this.tileSizes = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
                {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
                {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
                {40, 32, 40}, {8, 0, 8}};
        this.elapsedTicks = 0L;
        this.gameState = canvas;
        BattleBoard board = this;
        this.random = new Random();
        board.width = 0;
        board.height = 0;
        board.flagA = 0;
        board.flagB = 0;
        board.playerHeight = GameCanvas.rowCount;
        // Integer division gives the difference between the 20-pixel column counts of the full
        // width and of the width less two 15-pixel margins. For widths of at least 31 it is 1 or
        // 2: 240 gives 11 - 10 = 1, 250 gives 12 - 10 = 2.
        columnStep = (byte) ((GameCanvas.screenWidth - 1) / 20 - (GameCanvas.screenWidth - 1 - 15 - 15) / 20);
        board.mapLayers = new byte[2][101][50];
        board.alive = new boolean[3];
        board.altBuffers = new byte[2][3][21];
        board.queueLengths = new byte[3][41];
        board.regionRects = new byte[3][41];
        board.phaseIndex = new byte[3];
        board.sequenceData = new byte[3][51];
        board.targetRects = new byte[3][9];
        board.triggered = new boolean[3];
        board.blocked = new boolean[3];
        board.eventScript = new byte[6][100];
        board.slotValues = new byte[2][3];
        board.slotPeriods = new byte[3];
        board.candidateScores = new int[3];
        board.counts = new int[3];
        board.slotStart = new int[3];
        board.shapeData = new byte[3][100];
        board.shapeOffsets = new byte[3][11];
        board.shapeCounts = new byte[3];
        board.groupCounts = new byte[3];
        board.queueSlots = new byte[3][10];
        board.frameTable = new byte[16];
        board.colTable = new byte[15];
        board.layerIndex = 0;
        board.lastValue = 0;
        board.prevValue = 0;
        board.shapeFlags = 0;
        board.stepDir = 0;
        board.stepPhase = 0;
        board.cursor = 0;
        board.count = 0;
        board.nodeCount = 0L;
        board.maskWord = 0L;
        board.flagWord = 0L;
        board.attackIndex = 0;
        board.bonusEnabled = 0;
        board.holdFlag = 0;
        board.phaseMark = 0;
        board.currentIndex = 0;
        board.energy = 0;
        board.cycleCounter = 0;
        board.cycleRow = 0;
        board.cycleCol = 0;
        board.cycleValue = 0;
        board.side = 0;
        board.cellIndex = 0;
        board.dirIndex = 0;
        board.activeLevel = 0;
        board.activeScore = 0;
        board.lockScanned = false;
        board.kindCount = 0;
        board.eventCount = 0;
        board.activeVariant = 0;
        board.offsetY = 0;
        board.paramLevel = 0;
        board.eventPointer = 0;
        board.lastTick = 0;
        board.loopCounter2 = 0;
        board.skipCount = 0;
        board.forceFlag = 0;
        // These fields share the canvas arrays rather than copying them, so the resets in
        // initBoard and the writes in placeRun change the canvas's own data.
        this.cellHeads = this.gameState.tileGrid;
        this.dataTable = this.gameState.dataBuffer;
        this.offsetTable = this.gameState.shortTable;
        this.weightTable = this.gameState.dataShorts;
        this.indexTable = this.gameState.dataShortOffsets;
        this.cellData = this.gameState.mapData;
        this.budget = this.gameState.levelOffsets;
        this.typeLists = this.gameState.byteRows;
        this.effects = this.gameState.levelMaps;
        this.effectGrid = this.gameState.rowCache;
        this.costTable = this.gameState.itemData;
        this.rangeTable = this.gameState.monsterData;
        this.boardMap = this.gameState.dataRows;
        if (this.gameState.stage.isPaused || this.gameState.stage.isOver || this.gameState.stage.isWon || this.gameState.stage.isLoaded) {
            Platform.lastName = null;
            Platform.text = Platform.buildText(Platform.textSeed);
            Platform.primaryText = Platform.text;
            System.out.println(Platform.text);
        }

        this.dirTable = new byte[]{0, 0, 3, 3, 0, 1, 1, 2, 2, 3, 9, 4, 4, 5, 6, 7, 7, 7, 8, 8, 7, 8, -1, 1, 1};
        this.dirTable2 = new byte[]{2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 2, 2, -1, -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    final void initBoard() {
        // Stores the milliseconds elapsed since the canvas's start time.
        GameScreen.startTime = System.currentTimeMillis() - this.gameState.startTime;

        try {
            this.stepIndex = 1;

            // The loop bounds are 1..100 inclusive, so cellData 5455..5554 is cleared and 5454
            // itself is left as it was.
            while(this.stepIndex <= 100) {
                this.cellData[5454 + this.stepIndex] = 0;
                ++this.stepIndex;
            }

            this.stepIndex = 1;

            while(this.stepIndex <= 100) {
                this.cellData[1616 + this.stepIndex] = 0;
                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 2) {
                this.innerIndex = 0;

                while(this.innerIndex < 10) {
                    this.budget[this.stepIndex][this.innerIndex] = 0;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex <= 4) {
                // Only element 50 of each of the five rows is cleared.
                this.typeLists[this.stepIndex][50] = 0;
                ++this.stepIndex;
            }

            this.count = 0;
            this.cursor = 0;
            this.stepIndex = 0;

            while(this.stepIndex < 400) {
                this.active[this.stepIndex] = 0;
                this.innerIndex = 0;

                while(this.innerIndex < 4) {
                    byte[] flagsRow = this.cellFlags[0][this.innerIndex];
                    int cell = this.stepIndex;
                    this.cellFlags[1][this.innerIndex][this.stepIndex] = 0;
                    flagsRow[cell] = 0;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 10) {
                this.innerIndex = 0;

                // Each column is cleared over rowCount + 2 rows, two more than the visible row
                // count.
                while(this.innerIndex < GameCanvas.rowCount + 2) {
                    this.cellHeads[this.innerIndex][this.stepIndex] = -1;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 50) {
                byte[] effectRow = this.effects[1];
                int cell = this.stepIndex;
                this.effects[6][this.stepIndex] = -1;
                effectRow[cell] = -1;
                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 11) {
                this.innerIndex = 0;

                while(this.innerIndex < GameCanvas.rowCount + 2) {
                    this.effectGrid[this.innerIndex][this.stepIndex] = -1;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            // Runs after the grids above are set to -1, so it sees them cleared.
            this.buildLinks();
            this.stepIndex = 0;

            while(this.stepIndex < 4) {
                this.innerIndex = 0;

                while(this.innerIndex < 128) {
                    if (this.gameState.levelIndex < 2) {
                        this.gameState.spriteTable[0][this.stepIndex][this.innerIndex] = 0;
                    } else if (this.gameState.levelIndex < 3) {
                        ((int[]) null)[this.innerIndex] = 0;
                    }

                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            // For levels 2 and up, layerIndex keeps whatever value it had before this reset.
            if (this.gameState.levelIndex < 2) {
                this.layerIndex = 1;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 5) {
                this.innerIndex = 0;

                while(this.innerIndex < 19) {
                    this.costTable[this.stepIndex][this.innerIndex] = this.dataTable[this.offsetTable[27 + this.stepIndex] + this.innerIndex];
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 3) {
                this.innerIndex = 0;

                while(this.innerIndex < 25) {
                    this.rangeTable[this.stepIndex][this.innerIndex] = this.dataTable[this.offsetTable[35 + this.stepIndex] + this.innerIndex];
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 2) {
                this.gameState.headerBytes[this.stepIndex] = 2;
                this.endLevels[this.stepIndex] = 6;
                this.defenseTable[this.stepIndex] = 8;
                this.rowWeights[this.stepIndex * 3 + 2] = 10;
                this.rowWeights[this.stepIndex * 3 + 1] = 10;
                this.rowWeights[this.stepIndex * 3] = 10;
                this.sideState[this.stepIndex] = 100;
                this.weightTable2[this.stepIndex] = 10;
                this.endCosts[this.stepIndex] = 20;
                this.innerIndex = 0;

                while(this.innerIndex < 2) {
                    // Reads two bytes per side from the block at offsetTable[16]. Side 1, entry 0
                    // reads offset + 2.
                    this.pairScale[this.stepIndex][this.innerIndex] = this.dataTable[this.offsetTable[16] + (this.stepIndex << 1) + this.innerIndex];
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            while(this.stepIndex < 60) {
                this.cellState2[this.stepIndex] = 0;
                ++this.stepIndex;
            }

            // Both words are cleared first because the loop below only ORs bits in, and any
            // earlier contents would survive.
            this.flagWord = 0L;
            this.nodeCount = 0L;
            this.stepIndex = 0;

            // Packs six bytes of the current slot's tables into each word.
            while(this.stepIndex < 6) {
                // Byte i of the slot's six-byte record lands at bit 8*i, so byte 2 is shifted by
                // 16. The & 255 stops a negative byte from sign-extending ones over the higher
                // bytes. The top 16 bits stay zero, and any slot above 7 reads slot 7's record.
                this.nodeCount |= ((long)(this.dataTable[this.offsetTable[127] + 6 * Math.min(this.gameState2.currentSlot, 7) + this.stepIndex] & 255)) << (this.stepIndex << 3);
                this.flagWord |= ((long)(this.dataTable[this.offsetTable[128] + 6 * Math.min(this.gameState2.currentSlot, 7) + this.stepIndex] & 255)) << (this.stepIndex << 3);
                ++this.stepIndex;
            }

            this.maskWord = 281138895495613L;
            // Writes -1 into the shared data table, so the change persists beyond this board.
            this.dataTable[this.offsetTable[52] + 10] = -1;
            this.attackIndex = -1;
            this.stepIndex = this.offsetTable[92];

            // The range [offsetTable[92], offsetTable[93]) must hold at most 14 entries. A longer
            // range throws, and the catch then ends the reset at this point. The same limit is 16
            // for frameTable and 15 for colTable below.
            while(this.stepIndex < this.offsetTable[93]) {
                this.damageTable[this.stepIndex - this.offsetTable[92]] = this.dataTable[this.stepIndex];
                ++this.stepIndex;
            }

            this.stepIndex = this.offsetTable[93];

            while(this.stepIndex < this.offsetTable[94]) {
                this.frameTable[this.stepIndex - this.offsetTable[93]] = this.dataTable[this.stepIndex];
                ++this.stepIndex;
            }

            this.stepIndex = this.offsetTable[65];

            while(this.stepIndex < this.offsetTable[66]) {
                this.colTable[this.stepIndex - this.offsetTable[65]] = this.dataTable[this.stepIndex];
                ++this.stepIndex;
            }

            this.stepIndex = this.offsetTable[118];

            while(this.stepIndex < this.offsetTable[119]) {
                // Rewrites the shared data in place. Because 17 and 18 are never rewritten again,
                // repeated resets leave the values unchanged.
                if (this.dataTable[this.stepIndex] == 11) {
                    this.dataTable[this.stepIndex] = 17;
                }

                if (this.dataTable[this.stepIndex] == 7) {
                    this.dataTable[this.stepIndex] = 18;
                }

                ++this.stepIndex;
            }

            this.bonusEnabled = 0;
            this.holdFlag = 0;
            this.phaseMark = 10;
            this.currentIndex = 10;
            this.energy = -1;
            this.cycleCounter = -1;
            this.loopCounter2 = 0;
            this.lastTick = 0;
            this.eventPointer = 0;
            this.offsetY = -1;
            this.activeVariant = -1;
            this.stepIndex = 0;

            while(this.stepIndex < 3) {
                this.alive[this.stepIndex] = false;
                byte[] slotRow = this.slotValues[0];
                int slot = this.stepIndex;
                this.slotValues[1][this.stepIndex] = -1;
                slotRow[slot] = -1;
                this.slotPeriods[this.stepIndex] = -1;
                this.phaseIndex[this.stepIndex] = 0;
                this.triggered[this.stepIndex] = false;
                this.blocked[this.stepIndex] = false;
                this.innerIndex = 0;

                // Entries 0..8 become -1, while entry 9 is set to 0 just below.
                while(this.innerIndex <= 8) {
                    this.queueSlots[this.stepIndex][this.innerIndex] = -1;
                    ++this.innerIndex;
                }

                this.queueSlots[this.stepIndex][9] = 0;
                this.groupCounts[this.stepIndex] = 0;
                ++this.stepIndex;
            }

            this.kindCount = 1;
            this.lockScanned = false;
            this.skipCount = 0;
            this.forceFlag = 0;
            this.gameState.tileCount = 0;
            GameCanvas state = this.gameState;
            this.gameState.needsRedraw = false;
            state.keyRepeatActive = false;
        } catch (Exception ignored) {
            ;
        }

    }

    // Plans the segments from (x, y) to (endX, endY) and copies the chosen run into the map layers at offset.
    private byte placeRun(int y, int x, int endY, int endX, int offset) {
        try {
            this.buildSegments(x, y, endX, endY);
            this.stepIndex = 0;

            while(this.stepIndex < this.stepPhase) {
                this.traceSegments();
                if (!this.blocked2[0] && !this.blocked2[1]) {
                    this.findBestCandidate();
                    if (this.bestCandidate < 0) {
                        this.segmentLength[this.order[0]] = (byte)(this.breakpoints[0][2][this.stepIndex] + 1);
                    } else {
                        // The low bit of bestCandidate picks order[1] or order[2], and the
                        // remaining bits give a point index. The length is index + 1, so candidate
                        // 7 selects order[2] and a length of 4.
                        this.segmentLength[this.order[(this.bestCandidate & 1) + 1]] = (byte)((this.bestCandidate >> 1) + 1);
                        // The chosen side is marked blocked only while mergeSegments(false) runs,
                        // and cleared afterwards so later tracing starts with both sides open.
                        this.blocked2[this.bestCandidate & 1] = true;
                        this.mergeSegments(false);
                        this.blocked2[this.bestCandidate & 1] = false;
                    }
                    break;
                }

                this.mergeSegments(true);
                // mapLayers rows hold 50 columns, so tracing stops once this run would reach the
                // end of the row from offset.
                if (this.segmentLength[this.order[0]] + offset >= 50) {
                    break;
                }

                ++this.stepIndex;
            }

            // Restore the cells that were overwritten while tracing.
            this.restoreIndex = 0;

            while(this.restoreIndex < this.stepPhase) {
                // A negative x marks a breakpoint whose cell was not saved, so nothing is written
                // back for it. tileMap is indexed [y][x].
                if (this.breakpoints[1][0][this.restoreIndex] >= 0) {
                    this.gameState.tileMap[this.breakpoints[1][1][this.restoreIndex]][this.breakpoints[1][0][this.restoreIndex]] = this.savedCells[this.restoreIndex];
                }

                ++this.restoreIndex;
            }

            // The cost adds the full length before the clamp below shortens it.
            if (this.checkLegal && this.segmentLength[this.order[0]] > 0) {
                this.lastCost += this.segmentLength[this.order[0]];
            }

            // The clamp keeps offset + length at most 50. With offset 45 and a length of 8, only 5
            // points are copied.
            if (this.segmentLength[this.order[0]] + offset >= 50) {
                this.segmentLength[this.order[0]] = (byte)(50 - offset);
            }

            this.stepIndex = 0;

            while(this.stepIndex < this.segmentLength[this.order[0]]) {
                // Layer 0 receives the x coordinates and layer 1 the y coordinates of the chosen
                // segment, in the row for cellIndex.
                this.mapLayers[0][this.cellIndex][this.stepIndex + offset] = this.segmentPoints[this.order[0]][0][this.stepIndex];
                this.mapLayers[1][this.cellIndex][this.stepIndex + offset] = this.segmentPoints[this.order[0]][1][this.stepIndex];
                ++this.stepIndex;
            }

            this.cellData[1010 + this.cellIndex] = 0;
            this.cellData[1313 + this.cellIndex] = 0;
        } catch (Exception ignored) {
            ;
        }

        // The result is the copied length of order[0] after the clamp.
        return this.segmentLength[this.order[0]];
    }

    // Builds a waypoint path from (x, y) to (endX, endY) and returns its last index.
    private byte planRoute(int y, int x, int endY, int endX) {
        try {
            this.path[0][0] = (byte)x;
            this.path[1][0] = (byte)y;
            this.pathLength = 1;
            this.buildSegments(x, y, endX, endY);
            this.stepIndex = 0;

            while(this.stepIndex < this.stepPhase) {
                this.traceSegments();
                if (!this.blocked2[0] && !this.blocked2[1]) {
                    this.findBestCandidate();
                    // bestCandidate is decoded as in placeRun. When it is negative, the current
                    // breakpoint becomes the waypoint instead.
                    this.path[0][this.pathLength] = this.bestCandidate < 0 ? this.breakpoints[0][0][this.stepIndex] : this.segmentPoints[this.order[(this.bestCandidate & 1) + 1]][0][this.bestCandidate >> 1];
                    this.path[1][this.pathLength] = this.bestCandidate < 0 ? this.breakpoints[0][1][this.stepIndex] : this.segmentPoints[this.order[(this.bestCandidate & 1) + 1]][1][this.bestCandidate >> 1];
                    this.restoreIndex = 0;

                    while(this.restoreIndex < this.stepPhase) {
                        if (this.breakpoints[1][0][this.restoreIndex] >= 0) {
                            this.gameState.tileMap[this.breakpoints[1][1][this.restoreIndex]][this.breakpoints[1][0][this.restoreIndex]] = this.savedCells[this.restoreIndex];
                        }

                        ++this.restoreIndex;
                    }

                    // pathLength is not incremented after this waypoint, so the returned value is
                    // its index.
                    return (byte)this.pathLength;
                }

                // Side 1 is chosen when side 1 is open, or when side 0 is blocked and order[1] is
                // shorter than order[2]. Otherwise side 2 is chosen.
                this.innerIndex = this.blocked2[0] && this.segmentLength[this.order[1]] < this.segmentLength[this.order[2]] || !this.blocked2[1] ? 1 : 2;
                // The waypoint is the middle point of the chosen segment: a length of 9 gives
                // index 4.
                this.path[0][this.pathLength] = this.segmentPoints[this.order[this.innerIndex]][0][this.segmentLength[this.order[this.innerIndex]] / 2];
                this.path[1][this.pathLength] = this.segmentPoints[this.order[this.innerIndex]][1][this.segmentLength[this.order[this.innerIndex]] / 2];
                // Scanning resumes just past this segment's cost position, because the increment
                // below adds one.
                this.stepIndex = this.segmentCost[this.order[this.innerIndex]];
                ++this.pathLength;
                ++this.stepIndex;
            }

            this.routeState = 0;
            // When no open step is found, the end point becomes the final waypoint. path holds 50
            // entries per row, so pathLength must stay at most 49.
            this.path[0][this.pathLength] = (byte)endX;
            this.path[1][this.pathLength] = (byte)endY;
            this.restoreIndex = 0;

            while(this.restoreIndex < this.stepPhase) {
                if (this.breakpoints[1][0][this.restoreIndex] >= 0) {
                    this.gameState.tileMap[this.breakpoints[1][1][this.restoreIndex]][this.breakpoints[1][0][this.restoreIndex]] = this.savedCells[this.restoreIndex];
                }

                ++this.restoreIndex;
            }
        } catch (Exception ignored) {
            ;
        }

        return (byte)this.pathLength;
    }
}
