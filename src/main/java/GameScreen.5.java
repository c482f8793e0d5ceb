import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class GameScreen
{
    int boardWidth;
    private int savedSlot;
    private int pendingCount;
    private int previousIndex;
    int currentSlot;
    private int requestCounter;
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
    private byte lastKey;
    private byte lastAction;
    byte phase;
    byte cursorX;
    byte cursorY;
    private byte targetX;
    private byte targetY;
    private byte attackPower;
    short currentPos;
    private short animFrame;
    private short actionFrame;
    private int offsetX;
    private byte moveSpeed;
    byte focusIndex2;
    byte activeLayer;
    short focusIndex;
    short hoverCol;
    private byte hintTimer;
    private boolean active;
    private short cursorRow;
    private int cursorY2;
    private int offsetY;
    private int baseX;
    private short carryItem;
    byte[] keyBuffer = new byte[16];
    byte[] digitBuffer = new byte[6];
    private int activeSlot;
    int hitPoints;
    int cellIndex;
    private int animOffset;
    private int animLimit;
    private int iPos;
    private int lPos;
    private int lastArgA;
    private int lastOpB;
    private int lastArgB;
    byte[] buffer2 = new byte[5];
    private static byte BACK_ACTION;
    private static byte CANCEL_ACTION;
    private static String[] labels;
    private static int[] valueTable;
    private int currentState;
    private boolean canSelect;
    private int popupX;
    private int popupY;
    boolean needsRedraw;
    private int itemId;
    private short[] cellSprites;
    byte cursorMode;
    private byte nextDecision;
    int focusIndex3;
    byte animPhase;
    byte[] auxIndices = new byte[2];
    private byte bonusOffset;
    int extraX;
    int extraY2;
    private int agCount;
    byte currentPlayer;
    byte activeVariant;
    private String buffer;
    private short[] counters = new short[100];
    private int bitCount;
    private long bitBuffer;
    private RecordStore recordStore;
    private DataOutputStream outputStream;
    private GameCanvas gameData;
    BattleBoard viewport;
    private byte[] tileData;
    private short[] dataOffsets;
    private short[] costTable;
    private byte[] cellFlags;
    private byte[][] boardPieces;
    private byte[][] boardFlags;
    private short[][] cellMap;
    private String playerName;
    public static int sharedState;
    private int confirmState;

    private void handleMoveOp(final byte action) {
        switch (this.tileData[this.dataOffsets[83] + action]) {
            case -17: {
                break;
            }
            case -15: {
                break;
            }
            case -14: {
                if (this.lastOpB < 0) {
                    this.focusIndex = (short)this.lastArgB;
                    this.gameData.gameState = 1;
                    this.phase = 4;
                    this.canSelect = false;
                    break;
                }
                this.selectSlot(this.lastOpB, false);
                this.cellIndex = this.lastArgB;
                break;
            }
            case -13: {
                break;
            }
            case -12: {
                if (this.lPos < 0) {
                    this.focusIndex = (short)this.lastArgA;
                    this.gameData.gameState = 1;
                    this.phase = 4;
                    this.canSelect = false;
                    break;
                }
                this.selectSlot(this.lPos, false);
                this.cellIndex = this.lastArgA;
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
                // stops at the first value within productionMin..productionMax. For example, level
                // 2 with min 0 and max 1 gives 0. At least one of 0..2 must lie in that range, or
                // the loop does not end.
                for (k = (byte)((this.gameData.productionLevel + 1) % 3); k > this.gameData.productionMax || k < this.gameData.productionMin; k = (byte)((k + 1) % 3)) {}
                this.placeCursor(this.gameData.productionLevel, k);
                this.clearSelection();
                break;
            }
            case -8: {
                // The assignment flips the setting before the test, so the branch sees the new
                // value: turning sound on calls enableSound and turning it off calls updateSound.
                if (Settings.soundEnabled = !Settings.soundEnabled) {
                    this.gameData.enableSound();
                    break;
                }
                this.gameData.updateSound();
                break;
            }
        }
    }

    private void handleSaveOp(final byte action) {
        switch (this.tileData[this.dataOffsets[83] + action]) {
            case -3: {
                final GameScreen le = this;
                try {
                    int nameIndex = 0;
                    while (true) {
                        if (nameIndex >= BattleBoard.saveNames.length) {
                            try {
                                // Deleting the store before reopening it leaves exactly the one
                                // record added below. A failed delete, such as when no store
                                // exists yet, is ignored. The mode selects which of the two stores
                                // is written.
                                RecordStore.deleteRecordStore((le.mode == 0) ? "aow211" : "aow214");
                            }
                            catch (Exception ex) {}
                            le.recordStore = RecordStore.openRecordStore((le.mode == 0) ? "aow211" : "aow214", true);
                            final ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
                            le.outputStream = new DataOutputStream(recordStream);
                            // The order and width of these writes is the record layout. A reader
                            // must use the same types in the same order, so inserting, moving or
                            // resizing a field changes the format.
                            le.outputStream.writeByte((int)le.gameData.tileCount);
                            le.outputStream.writeInt((int)le.gameData.cursorTarget);
                            le.outputStream.writeByte((int)le.gameData.currentPlayer);
                            le.outputStream.writeInt(le.viewport.cursor);
                            le.outputStream.writeInt(le.viewport.count);
                            le.outputStream.writeByte((int)le.viewport.eventPointer);
                            le.outputStream.writeByte((int)le.viewport.otherSideLocked);
                            le.outputStream.writeByte((int)le.bonusLevel);
                            le.outputStream.writeByte((int)le.lastStage);
                            le.outputStream.writeByte((int)le.viewport.baseLevel);
                            le.outputStream.writeByte((int)le.viewport.paramLevel);
                            le.outputStream.writeInt(le.viewport.lastTick);
                            le.outputStream.writeInt(le.viewport.loopCounter2);
                            le.outputStream.writeByte((int)le.viewport.skipCount);
                            le.outputStream.writeByte((int)le.viewport.flagA);
                            le.outputStream.writeByte((int)le.viewport.flagB);
                            le.outputStream.writeLong(le.viewport.nodeCount);
                            le.outputStream.writeByte((int)le.viewport.bonusEnabled);
                            le.outputStream.writeByte((int)le.viewport.rowLimit);
                            le.outputStream.writeByte((int)le.viewport.phaseMark);
                            le.outputStream.writeByte((int)le.viewport.currentIndex);
                            le.outputStream.writeByte((int)le.cursorX);
                            le.outputStream.writeByte((int)le.cursorY);
                            le.outputStream.writeByte((int)le.agCount);
                            le.outputStream.writeByte((int)le.currentPlayer);
                            // Each bitmap block is 4 × 128 ints, or 2048 bytes. Levels from 3 up
                            // write no block, so the record length depends on levelIndex.
                            if (le.gameData.levelIndex < 2) {
                                for (int side = 0; side < 4; ++side) {
                                    for (int j = 0; j < 128; ++j) {
                                        le.outputStream.writeInt(le.gameData.packedLevels[0][side][j]);
                                    }
                                }
                            }
                            else if (le.gameData.levelIndex < 3) {
                                for (int side = 0; side < 4; ++side) {
                                    for (int j = 0; j < 128; ++j) {
                                        le.outputStream.writeInt(((int[])null)[j]);
                                    }
                                }
                            }
                            // Cells with codes 121..123 are stored as a count followed by (col,
                            // row, code − 121) triples, so the stored code is 0..2. The count must
                            // come first, which is why the map is walked twice. writeByte keeps
                            // only the low 8 bits of col and row.
                            int n = 0;
                            for (int row = 0; row < le.viewport.height; ++row) {
                                for (int col = 0; col < le.viewport.width; ++col) {
                                    if (le.cellMap[row][col] >= 121 && le.cellMap[row][col] <= 123) {
                                        ++n;
                                    }
                                }
                            }
                            le.outputStream.writeInt(n);
                            for (int i = 0; i < le.viewport.height; ++i) {
                                for (int col = 0; col < le.viewport.width; ++col) {
                                    if (le.cellMap[i][col] >= 121 && le.cellMap[i][col] <= 123) {
                                        le.outputStream.writeByte(col);
                                        le.outputStream.writeByte(i);
                                        le.outputStream.writeByte(le.cellMap[i][col] - 121);
                                    }
                                }
                            }
                            // Codes 1001..1200 are stored the same way as 0..199. Values above 127
                            // come back negative unless they are read as unsigned.
                            n = 0;
                            for (int i = 0; i < le.viewport.height; ++i) {
                                for (int col = 0; col < le.viewport.width; ++col) {
                                    if (le.cellMap[i][col] >= 1001 && le.cellMap[i][col] <= 1200) {
                                        ++n;
                                    }
                                }
                            }
                            le.outputStream.writeInt(n);
                            for (int i = 0; i < le.viewport.height; ++i) {
                                for (int col = 0; col < le.viewport.width; ++col) {
                                    if (le.cellMap[i][col] >= 1001 && le.cellMap[i][col] <= 1200) {
                                        le.outputStream.writeByte(col);
                                        le.outputStream.writeByte(i);
                                        le.outputStream.writeByte(le.cellMap[i][col] - 1001);
                                    }
                                }
                            }
                            // Resetting bitCount starts a fresh bit stream. Every writeBits call
                            // below shares bitBuffer and bitCount, so their order and arguments
                            // fix the packed layout.
                            le.bitCount = 0;
                            le.writeBits(null, null, le.gameData.playerScores[0], null, 18, 0, 10, 65536);
                            le.writeBits(null, null, le.gameData.playerScores[1], null, 18, 0, 10, 65536);
                            for (int i = 1; i <= 4; ++i) {
                                le.writeBits(null, le.boardPieces[i], null, null, 7, 0, 51, 0);
                            }
                            int n2 = 0;
                            // n2 advances by 101 for every one of the 72 entries, including
                            // skipped ones, so entry k always starts at cellFlags index 101·k + 1.
                            // For example, k = 2 starts at 203.
                            for (int k = 0; k < 72; ++k) {
                                if (le.tileData[le.dataOffsets[8] + k] > 0) {
                                    le.writeBits(null, le.cellFlags, null, null, le.tileData[le.dataOffsets[8] + k], n2 + 1, 100, le.tileData[le.dataOffsets[9] + k] & 0xFF);
                                }
                                n2 += 101;
                            }
                            le.writeBits(null, le.viewport.moveIndex, null, null, 5, 0, 60, 1);
                            le.writeBits(null, le.viewport.moveCount2, null, null, 6, 0, 60, 1);
                            le.writeBits(null, le.viewport.cellState2, null, null, 7, 0, 60, 1);
                            le.writeBits(null, le.viewport.bufferA, null, null, 7, 0, 400, 0);
                            le.writeBits(null, le.viewport.costMap, null, null, 7, 0, 400, 0);
                            le.writeBits(null, le.viewport.fineX, null, null, 5, 0, 400, 16);
                            le.writeBits(null, le.viewport.fineY, null, null, 5, 0, 400, 16);
                            le.writeBits(null, le.viewport.attack, null, null, 8, 0, 400, 128);
                            le.writeBits(null, le.viewport.active, null, null, 8, 0, 400, 128);
                            le.writeBits(null, le.viewport.cellState, null, null, 8, 0, 400, 128);
                            le.writeBits(null, le.viewport.dirX, null, null, 8, 0, 400, 128);
                            le.writeBits(null, le.viewport.bufferI, null, null, 8, 0, 400, 128);
                            le.writeBits(null, le.viewport.ringShape, null, null, 5, 0, 400, 0);
                            le.writeBits(null, le.viewport.age, null, null, 5, 0, 400, 1);
                            le.writeBits(null, le.viewport.cellCounter, null, null, 5, 0, 400, 1);
                            le.writeBits(null, le.viewport.ringTag, null, null, 5, 0, 400, 1);
                            le.writeBits(null, le.viewport.kind, null, null, 5, 0, 400, 1);
                            le.writeBits(le.viewport.alive, null, null, null, 1, 0, 3, 0);
                            le.writeBits(null, le.viewport.phaseIndex, null, null, 5, 0, 3, 0);
                            le.writeBits(null, le.viewport.groupCounts, null, null, 5, 0, 3, 0);
                            le.writeBits(le.viewport.triggered, null, null, null, 1, 0, 3, 0);
                            le.writeBits(le.viewport.blocked, null, null, null, 1, 0, 3, 0);
                            le.writeBits(null, le.viewport.slotValues[0], null, null, 5, 0, 3, 1);
                            le.writeBits(null, le.viewport.slotValues[1], null, null, 5, 0, 3, 1);
                            le.writeBits(null, le.viewport.slotPeriods, null, null, 5, 0, 3, 1);
                            le.writeBits(null, null, null, le.viewport.candidateScores, 24, 0, 3, 1);
                            le.writeBits(null, null, null, le.viewport.counts, 24, 0, 3, 1);
                            le.writeBits(null, null, null, le.viewport.slotStart, 24, 0, 3, 1);
                            // Flush the remaining bits as one left-aligned byte
                            if (le.bitCount > 0) {
                                // The shift is 8 − bitCount, because subtraction binds tighter
                                // than the shift. With 3 pending bits 101 the shift is 5, giving
                                // 10100000, and the low zero bits are padding a reader must skip.
                                le.outputStream.write((int)(le.bitBuffer << 8 - le.bitCount));
                            }
                            le.outputStream.writeByte((int)le.hitPoints);
                            le.outputStream.writeByte((int)le.viewport.forceFlag);
                            final byte[] abyte = recordStream.toByteArray();
                            le.outputStream.close();
                            le.recordStore.addRecord(abyte, 0, abyte.length);
                            le.recordStore.closeRecordStore();
                            break;
                        }
                        // A matching name skips the save
                        if (Platform.findMatch(BattleBoard.saveNames[nameIndex], 1) > 0) {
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
                    this.previousIndex = this.currentSlot;
                }
                this.clearSelection();
                this.selectSlot(this.iPos, true);
                break;
            }
            case -6: {
                // With no name list the game stops instead of starting a level.
                if (BattleBoard.saveNames == null) {
                    this.gameData.stopGame(null);
                    break;
                }
                for (int l = 0; l < BattleBoard.saveNames.length; ++l) {
                    // Only the first match changes the current item, because the loop exits there.
                    if (Platform.findMatch(BattleBoard.saveNames[l], nextRandomSeed()) > 0) {
                        Platform.pendingItem = null;
                        Platform.currentItem = Platform.itemAt(Platform.itemIndex);
                        break;
                    }
                }
                if (this.mode == 0) {
                    // Slot 0 starts from a clean record: score, penalties, pending count and the
                    // player's entry 10 are zeroed and saved. Any other slot loads instead, and a
                    // leftover positive bestScore is charged as one penalty and cleared, so it is
                    // charged only once.
                    if (this.currentSlot == 0) {
                        this.bestScore = 0;
                        this.penaltyCount = 0;
                        this.pendingCount = 0;
                        this.savedSlot = -1;
                        this.gameData.playerScores[this.gameData.currentPlayer][10] = 0;
                        this.clearSelection();
                        this.saveProgress();
                    }
                    else {
                        this.loadProgress();
                        if (this.bestScore > 0) {
                            ++this.penaltyCount;
                            this.bestScore = 0;
                            this.saveProgress();
                        }
                    }
                }
                else {
                    this.bestScore = 0;
                    this.penaltyCount = 0;
                    this.previousIndex = -1;
                    this.saveProgress();
                }
                this.lastKey = -1;
                this.canMove = true;
                // The screen switches to state 1 and phase 4 only when initLevel succeeds.
                if (this.initLevel()) {
                    this.gameData.gameState = 1;
                    this.canSelect = false;
                    this.phase = 4;
                    if (Settings.soundEnabled && Platform.isFlagSet("PSNDSTP", false)) {
                        this.gameData.enableSound();
                    }
                    this.gameData.pendingKey = -1;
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
                    Platform.openUrl("http://wap.shouji.com.cn/?from=game\n");
                    this.gameData.stopGame(null);
                    break;
                }
                break;
            }
            case -4: {
                break;
            }
        }
    }

    private void setupPhase() {
        // This acts only when keyHoldTicks is exactly 4.
        if (this.gameData.keyHoldTicks == 4) {
            // Entry 50 holds the number of pieces in entries 0..49 and is the loop bound below.
            if (this.boardPieces[0][50] > 0) {
                this.focusIndex = 145;
                this.cellIndex = 0;
                this.animLimit = 0;
                this.bonusOffset = 1;
                for (int i = 0; i < this.boardPieces[0][50]; ++i) {
                    // animLimit ends as the largest table-58 value over the pieces. bonusOffset
                    // drops to 0 if any piece's table-52 value is non-negative and greater than
                    // that piece's own cellFlags value.
                    if (this.tileData[this.dataOffsets[58] + this.cellFlags[2323 + this.boardPieces[0][i]]] > this.animLimit) {
                        this.animLimit = this.tileData[this.dataOffsets[58] + this.cellFlags[2323 + this.boardPieces[0][i]]];
                    }
                    if (this.tileData[this.dataOffsets[52] + this.cellFlags[2323 + this.boardPieces[0][i]]] >= 0 && this.tileData[this.dataOffsets[52] + this.cellFlags[2323 + this.boardPieces[0][i]]] > this.cellFlags[2323 + this.boardPieces[0][i]]) {
                        this.bonusOffset = 0;
                    }
                }
                this.animOffset = this.animLimit + 2;
                // The popup is 27 px per column for animLimit + 2 columns and is clamped inside a
                // 240 px width. For example, animLimit 3 gives a width of 135, so x is at most
                // 105. Cells are 30 px wide and 20 px high, and the popup sits one row below the
                // cursor.
                this.popupX = BattleBoard.clamp((this.cursorX - this.viewport.flagA) * 30, 0, 240 - 27 * (this.animLimit + 2));
                this.popupY = BattleBoard.clamp((this.cursorY - this.viewport.flagB + 1) * 20, 0, GameCanvas.screenHeight - 21);
            }
            else {
                // Without pieces, the cursor position is kept in cursorMode and nextDecision
                // before input is reset.
                this.cursorMode = this.cursorX;
                this.nextDecision = this.cursorY;
                this.resetInput();
            }
            // Clearing pendingKey in both branches consumes the key once.
            this.gameData.pendingKey = -1;
        }
    }

    private void moveStep() {
        this.cursorMode = -1;
        if (this.gameData.vibrateEnabled) {
            this.cursorRow = 259;
            this.hintTimer = 0;
        }
        // The tables here are indexed by base − currentPos. A clear bit 0 together with either a
        // non-negative table-94 value or kind 4 or 12 opens a panel. Anything else ends the game
        // with item 125.
        if ((this.cellFlags[6060 - this.currentPos] & 0x1) == 0 && (this.tileData[this.dataOffsets[94] + this.cellFlags[5656 - this.currentPos]] >= 0 || this.cellFlags[5656 - this.currentPos] == 4 || this.cellFlags[5656 - this.currentPos] == 12)) {
            if (this.cellFlags[5656 - this.currentPos] != 4 && this.cellFlags[5656 - this.currentPos] != 12) {
                this.active = false;
                // kind & 7 is 0..7, so focusIndex is 136..133. For example, kind 3 gives 135.
                this.focusIndex = (short)(136 - (this.cellFlags[5656 - this.currentPos] & 0x7) / 2);
                this.activeSlot = this.tileData[this.dataOffsets[94] + this.cellFlags[5656 - this.currentPos]];
                // animOffset is the difference of two consecutive entries in the slot's table (96
                // + 2·slot), that is, the length of entry digitBuffer[slot]. For example, entries
                // 4 and 7 give 3.
                this.animOffset = this.tileData[this.dataOffsets[96 + (this.activeSlot << 1)] + this.digitBuffer[this.activeSlot] + 1] - this.tileData[this.dataOffsets[96 + (this.activeSlot << 1)] + this.digitBuffer[this.activeSlot]];
                if (this.focusIndex == 135) {
                    // bossDefeated makes this prompt fire at most once, and only while scrollX is
                    // below 2 and the player's score 0 reaches the threshold.
                    if (!this.bossDefeated && this.gameData.playerScores[this.gameData.currentPlayer][0] >= this.tileData[this.dataOffsets[130] + this.scrollX] && this.scrollX < 2) {
                        this.active = true;
                        this.currentState = -1;
                        this.focusIndex = 139;
                        this.hoverCol = 135;
                        this.itemId = 30;
                        this.lastArgA = -1;
                        this.lastArgB = -1;
                        this.needsRedraw = true;
                        this.bossDefeated = true;
                    }
                    int n = 0;
                    for (int i = 0; i < this.animOffset; ++i) {
                        // n advances only on a hit, so stored entries must be in ascending
                        // moveIndex order to be found. buffer2 holds 5 bytes, so animOffset must
                        // not exceed 5.
                        if (this.cellFlags[6767 - this.currentPos] >= 0 && this.viewport.moveIndex[this.cellFlags[6767 - this.currentPos] + n] == i && this.viewport.cellState2[this.cellFlags[6767 - this.currentPos] + n] == -this.currentPos) {
                            this.buffer2[i] = this.viewport.moveCount2[this.cellFlags[6767 - this.currentPos] + n++];
                        }
                        else {
                            this.buffer2[i] = 0;
                        }
                    }
                }
                if (this.focusIndex != 139) {
                    // Negative table values are clamped to 0.
                    this.cellIndex = Math.max((int)this.cellFlags[6868 - this.currentPos], 0);
                }
            }
            else {
                this.active = false;
                this.focusIndex = 137;
                this.cellIndex = this.cellFlags[6868 - this.currentPos];
                // When the 6868 entry is negative, the 6565 entry is used instead.
                if (this.cellIndex < 0) {
                    this.cellIndex = this.cellFlags[6565 - this.currentPos];
                }
                this.needsRedraw = true;
            }
        }
        else {
            this.currentState = -1;
            this.focusIndex = 139;
            this.itemId = 125;
            this.active = true;
            this.gameOver = true;
            this.needsRedraw = true;
        }
    }

    private void applyTileRules() {
        // 1: own range of the opponent, 2: negated range, 3: building range, 0: none
        final int n = (this.currentPos > (this.gameData.currentPlayer ^ 0x1) * 50 && this.currentPos <= ((this.gameData.currentPlayer ^ 0x1) + 1) * 50) ? 1 : ((-this.currentPos > (this.gameData.currentPlayer ^ 0x1) * 50 && -this.currentPos <= ((this.gameData.currentPlayer ^ 0x1) + 1) * 50) ? 2 : ((this.currentPos >= 1001 + (this.gameData.currentPlayer ^ 0x1) * 100 && this.currentPos < 1001 + ((this.gameData.currentPlayer ^ 0x1) + 1) * 100) ? 3 : 0));
        int n2 = 0;
        for (int i = 0; i < this.boardPieces[0][50]; ++i) {
            // Only pieces with both 0x60 flag bits clear are updated.
            if ((this.cellFlags[2929 + this.boardPieces[0][i]] & 0x60) == 0x0) {
                // For n == 2, the target is either a fixed cell (when boardFlags[3] > 1) or the
                // piece's own position clamped into the target's footprint. Otherwise it is
                // targetX and targetY. For example, an origin of 10 and a width of 2 clamp to
                // 10..11.
                this.cellFlags[1717 + this.boardPieces[0][i]] = (byte)((n == 2) ? ((this.boardFlags[3][this.cellFlags[2323 + this.boardPieces[0][i]]] > 1) ? ((int)this.cellFlags[5252 - this.currentPos]) : BattleBoard.clamp(this.cellFlags[0 + this.boardPieces[0][i]], this.cellFlags[6363 - this.currentPos], this.cellFlags[6363 - this.currentPos] + this.gameData.spriteBytes[18][this.cellFlags[5656 - this.currentPos]] - 1)) : ((int)this.targetX));
                this.cellFlags[1818 + this.boardPieces[0][i]] = (byte)((n == 2) ? ((this.boardFlags[3][this.cellFlags[2323 + this.boardPieces[0][i]]] > 1) ? ((int)this.cellFlags[5353 - this.currentPos]) : BattleBoard.clamp(this.cellFlags[101 + this.boardPieces[0][i]], this.cellFlags[6464 - this.currentPos], this.cellFlags[6464 - this.currentPos] + this.gameData.spriteBytes[19][this.cellFlags[5656 - this.currentPos]] - 1)) : ((int)this.targetY));
                this.cellFlags[1111 + this.boardPieces[0][i]] = 0;
                this.cellFlags[4545 + this.boardPieces[0][i]] = 0;
                // The bitmap bit is word targetX >> 5, bit targetX & 31; for example, x 37 gives
                // word 1, bit 5. Below level 2 the bit must be set in packedLevels[1], or in
                // packedLevels[0] when n ≥ 2. The result is currentPos for n 1 or 2, 126 for n 3,
                // and 0 otherwise.
                final short n3 = (this.gameData.levelIndex < 2) ? ((n > 0 && this.boardFlags[3][this.cellFlags[2323 + this.boardPieces[0][i]]] > 0 && ((this.gameData.packedLevels[1][this.targetX >> 5][this.targetY] >> (this.targetX & 0x1F) & 0x1) != 0x0 || (this.gameData.packedLevels[0][this.targetX >> 5][this.targetY] >> (this.targetX & 0x1F) & 0x1) != 0x0 && n >= 2)) ? ((n <= 2) ? this.currentPos : 126) : 0) : ((this.gameData.levelIndex == 2) ? ((n > 0 && this.boardFlags[3][this.cellFlags[2323 + this.boardPieces[0][i]]] > 0 && (((int[])null)[this.targetY] >> (this.targetX & 0x1F) & 0x1) != 0x0) ? ((n <= 2) ? this.currentPos : 126) : 0) : ((n > 0 && this.boardFlags[3][this.cellFlags[2323 + this.boardPieces[0][i]]] > 0) ? ((n <= 2) ? this.currentPos : 126) : 0));
                this.cellFlags[1919 + this.boardPieces[0][i]] = (byte)n3;
                // n = 1 reads the table at a positive offset (3030 + pos), while other non-zero
                // cases read 5858 − pos.
                this.cellFlags[3131 + this.boardPieces[0][i]] = ((n == 3) ? 0 : ((n == 1) ? this.cellFlags[3030 + this.currentPos] : this.cellFlags[5858 - this.currentPos]));
                this.cellFlags[707 + this.boardPieces[0][i]] = this.cellFlags[404 + this.boardPieces[0][i]];
                this.cellFlags[1515 + this.boardPieces[0][i]] = 1;
                // Effect 237 plays when n is non-zero and 235 otherwise, once for each updated
                // piece.
                this.playEffect((short)((n > 0) ? 237 : 235));
            }
        }
        this.gameData.softKeyState = 0;
    }

}
