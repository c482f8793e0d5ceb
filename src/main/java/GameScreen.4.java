import java.io.DataOutputStream;

public final class GameScreen{
    int boardWidth;
    private int cursorX2;
    private int currentIndex;
    private int previousIndex;
    int currentSlot;
    private int delayTicks, pauseTicks, bestScore, penaltyCount;
    int scrollX;
    private boolean gameOver;
    private int mode;
    int currentProgress;
    int bonusLevel;
    int lastStage;
    boolean deathFlag;
    private byte lastKey, lastAction;
    byte phase, cursorX, cursorY;
    private byte targetX, targetY, attackPower;
    short currentPos;
    private short prevTile, animFrame, actionFrame;
    private int offsetX, offsetY2;
    private byte actionTicks;
    byte focusIndex2;
    private boolean blockWalls;
    private short enemyIndex;
    byte activeLayer;
    short focusIndex, hoverCol;
    private byte hintTimer;
    private short cursorRow;
    private int aPos, cursorX3, cursorY2;
    private short carryItem;
    byte[] keyBuffer = new byte[16];
    int cellIndex;
    private int animOffset, lPos, lastArgA, lastOpB, lastArgB;
    byte[] buffer2 = new byte[5];
    private static byte CANCEL_ACTION;
    private static byte bonusCode;
    private int currentState;
    boolean needsRedraw;
    private int itemId;
    byte chargeTimer, animPhase;
    byte[] healthBarLen = new byte[2];
    byte currentRow;
    private byte segmentIndex, moveCounter;
    byte currentPlayer;
    private short[] counters = new short[100];
    private byte[] byteBuffer = new byte[100];
    private DataOutputStream dataOut;
    private GameCanvas gameData;
    BattleBoard viewport;
    private byte[] tileData;
    private short[] dataOffsets, costTable, indexTable;
    private byte[] cellFlags;
    private byte[][] boardPieces, effectList, queueGrid;
    private short[][] cellMap;
    private boolean[] flagArray;
    private String playerName;
    private boolean dirty;
    private static final byte[] flagsA, flagsB;

    /**
     * Converts the round result into the score in stat 9. This only runs when bonusEnabled is 1,
     * and it resets the phase, the state and the redraw flag.
     */
    private void settleRound(){
        if (viewport.bonusEnabled == 1) {
            // Each unit of stat 6 adds 10 and each unit of stat 8 takes off 5. For example, 3 and
            // 2 give +20.
            gameData.playerStats[gameData.cursor][9] += gameData.playerStats[gameData.cursor][6] * 10 - gameData.playerStats[gameData.cursor][8] * 5;
            // The cap is lastStage*100 when a bonus level is active, otherwise 100000. lastStage
            // must be nonzero in the bonus case because the line below divides by it.
            int score = BattleBoard.clamp(gameData.playerStats[gameData.cursor][9], 0, bonusLevel > 0 ? lastStage * 100 : 100000);
            // Starts at 500 per bonus level, minus cursorTarget/20, and never goes below zero. For
            // example, level 2 with cursorTarget 4000 gives 1000-200 = 800.
            int bonus = Math.max(bonusLevel * 500 - gameData.cursorTarget / 20, 0);
            gameData.onGameEvent(- (currentSlot + 10), currentSlot, true);
            if (penaltyCount > 0) {
                // Each penalty cuts 10% with integer truncation: 800 becomes 720, then 648.
                for (int t = 0; t < penaltyCount; ++t) {
                    bonus = bonus * 9 / 10;
                }
            }
            if (bonusLevel > 0) {
                // Dividing by 2-currentProgress halves the result when currentProgress is 0 and
                // keeps it whole when it is 1. A value of 2 would divide by zero. The cast to
                // short truncates totals above 32767.
                gameData.playerStats[gameData.cursor][9] = (short) ((bonus + score * (bonus / 2) / (lastStage * 100))
                        / (2 - currentProgress));
            } else {
                gameData.playerStats[gameData.cursor][9] = (short) (score / (2 - currentProgress));
            }

            if (mode == 0) {
                gameData.playerStats[gameData.cursor][10] += gameData.playerStats[gameData.cursor][9];
            } else if (currentSlot > 6) {
                clearDialog();
            }

            bestScore = 0;
            penaltyCount = 0;

            saveProgress();
        }

        if (viewport.bonusEnabled == 1 && mode == 0) {
            flagArray[currentSlot] = true;
            // Empty-bodied loop. It advances scrollX while the table entry is below currentSlot+1,
            // stops at 2, and sets dirty on every step.
            for (; tileData[dataOffsets[132] + scrollX] < currentSlot + 1 && scrollX < 2; scrollX++, dirty = true)
                ;
            // Slots run up to 6. Past that, slot, index and cursorX2 all go to -1.
            if (currentSlot < 6) {
                currentSlot++;
                currentIndex = currentSlot;
            } else {
                currentSlot = currentIndex = cursorX2 = -1;
            }

            clearDialog();
        }

        gameData.gameState = 0;
        phase = 4;
        currentState = -1;

        if ((currentPlayer >= 0) && (viewport.bonusEnabled == 1)) {
            enterPhase(18, true);
            segmentIndex = 0;
            moveCounter = 1;
            currentRow = currentPlayer;
            itemId = tileData[dataOffsets[139] + currentPlayer];
            // Cleared so the pending player is consumed only once.
            currentPlayer = -1;
        } else {
            // With bonusEnabled 1 this enters phase 25.
            enterPhase(25 + viewport.bonusEnabled - 1, true);
        }

        if (gameData.vibrateEnabled) {
            cursorRow = 259;
            hintTimer = 0;
        }

        needsRedraw = true;
    }

    private void updateTimers() {
        if (this.enemyIndex >= 0) {
            this.actionTicks++;

            // The enemy action lasts as many ticks as the span between spriteShorts rows 5 and 6
            // for that entry. After that, -1 marks it idle.
            if (this.actionTicks > this.gameData.spriteShorts[6][this.enemyIndex]
                    - this.gameData.spriteShorts[5][this.enemyIndex]) {
                this.enemyIndex = -1;
            }
        }

        if (this.currentState == CANCEL_ACTION) {
            this.gameData.stopGame((String) null);
            this.gameData = null;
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
        for (int i2 = 0; i2 < 10; i2++) {
            if (this.keyBuffer[i2] >= 0) {
                this.keyBuffer[i2]++;

                if (this.keyBuffer[i2] >= this.tileData[this.dataOffsets[126] + i2]) {
                    this.keyBuffer[i2] = -1;
                }
            }
        }

        if ((this.attackPower >= 0) && (this.actionFrame >= 0)) {
            this.attackPower++;

            // When the frame span ends, positive targets step the frame back by 4. Negative ones
            // switch to 1944, or to 1952 unless the frame was 250.
            if (this.attackPower > this.gameData.spriteShorts[6][this.actionFrame]
                    - this.gameData.spriteShorts[5][this.actionFrame]) {
                this.attackPower = -1;
                this.actionFrame = ((short) (this.currentPos > 0 ? this.actionFrame - 4
                        : this.actionFrame == 250 ? 1944 : 1952));
            }
        }

        boolean ownTarget = true;
        // The target is picked again only when nothing is carried, focused or charging.
        if (this.carryItem == 0 && this.focusIndex2 < 0 && this.chargeTimer < 0 && this.focusIndex == -1) {
            this.currentPos = 0;
            this.targetX = this.cursorX;
            this.targetY = this.cursorY;
            // Take the piece under the cursor, otherwise the nearest one around it
            search: {
                short cell = this.cellMap[this.cursorY][this.cursorX];
                // levelMask packs columns 32 to an int. x>>5 selects the word and x&0x1f selects
                // the bit.
                if (this.gameData.levelIndex < 2
                        && (this.gameData.levelMask[0][this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                        || this.gameData.levelIndex == 2
                        && (((int[]) null)[this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                        || this.gameData.levelIndex > 2) {
                    // Cells between -100 and 100 (excluding 0) are pieces. Each side owns 50 ids:
                    // side 0 owns 1..50 and side 1 owns 51..100. Negative cells use the same
                    // ranges on -cell.
                    if (-cell <= 100 && cell <= 100 && cell != 0) {
                        boolean positive = cell > 0;
                        boolean ownPiece = positive
                                ? cell > this.gameData.cursor * 50 && cell <= (this.gameData.cursor + 1) * 50
                                : -cell > this.gameData.cursor * 50 && -cell <= (this.gameData.cursor + 1) * 50;
                        boolean alive = positive ? this.cellFlags[1616 + cell] > 0
                                : (this.cellFlags[5454 - cell] + 1 & 0xff) > 1;
                        if (alive) {
                            if (this.gameData.levelIndex >= 2) {
                                this.currentPos = cell;
                                ownTarget = ownPiece;
                                break search;
                            }
                            if ((this.gameData.levelMask[1][this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                                    || !positive && (this.cellFlags[6060 - cell] & 2) != 0) {
                                this.currentPos = cell;
                                ownTarget = ownPiece;
                                break search;
                            }
                        }
                    }
                    // Opponent ids start at 1001+side*100. For side 1 that is 1101..1200. These
                    // count only while boardPieces[0][50] is positive.
                    if (this.boardPieces[0][50] > 0 && cell >= 1001 + (this.gameData.cursor ^ 1) * 100
                            && cell < 1001 + ((this.gameData.cursor ^ 1) + 1) * 100) {
                        this.currentPos = cell;
                        ownTarget = false;
                        break search;
                    }
                }

                // This searches the player's own pieces unless boardPieces[0][50] is positive, in
                // which case it searches the opponent's.
                int side = this.boardPieces[0][50] <= 0 ? (int) this.gameData.cursor : this.gameData.cursor ^ 1;
                int bestDistance = 10000;
                int bestX = 0;
                int bestY = 0;
                short nearest = 0;
                // The scan covers the 3x3 cells around the cursor, clipped to the board edges.
                for (int row = Math.max(this.cursorY - 1, 0); row <= Math.min(this.cursorY + 1,
                        this.viewport.height - 1); row++) {
                    for (int col = Math.max(this.cursorX - 1, 0); col <= Math.min(this.cursorX + 1,
                            this.viewport.width - 1); col++) {
                        if ((this.gameData.levelIndex >= 2
                                || (this.gameData.levelMask[1][col >> 5][row] >> (col & 0x1f) & 1) != 0)
                                && (this.gameData.levelIndex != 2 || (((int[]) null)[row] >> (col & 0x1f) & 1) != 0)
                                && this.cellMap[row][col] > side * 50 && this.cellMap[row][col] <= (side + 1) * 50
                                && this.cellFlags[1616 + this.cellMap[row][col]] > 0) {
                            // One column weighs 30 and one row weighs 20, plus the per-piece
                            // offsets. Squared distance is enough to compare, so no root is taken.
                            // For example, one column right with offset -5 gives dx 25 and a
                            // distance of 625.
                            int dx = (col - this.cursorX) * 30 + this.cellFlags[202 + this.cellMap[row][col]];
                            int dy = (row - this.cursorY) * 20 + this.cellFlags[303 + this.cellMap[row][col]];
                            int distance = dx * dx + dy * dy;
                            // The strict comparison keeps the first piece found in row-major order
                            // when distances tie.
                            if (bestDistance > distance) {
                                bestDistance = distance;
                                nearest = this.cellMap[row][col];
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }

                if (nearest > 0) {
                    this.currentPos = nearest;
                    this.targetX = (byte) bestX;
                    this.targetY = (byte) bestY;
                    ownTarget = side == this.gameData.cursor;
                } else {
                    // When no piece is found, the cursor counts as over the player's own ground.
                    ownTarget = true;
                }
            }
        }

        this.animFrame = this.carryItem != 0 ? (short) 238
                : ownTarget ? this.boardPieces[0][50] > 0 ? (short) 240 : (short) 239 : (short) 241;

        // The action animation restarts only when the target changes. prevTile remembers the last
        // target.
        if (this.prevTile != this.currentPos) {
            if (this.currentPos != 0 && (ownTarget || this.boardPieces[0][50] > 0)) {
                // Adds 1 for positive targets whose type bit is outside mask 0x403f, which covers
                // bits 0 to 5 and 14. The int shift uses only the low 5 bits of the type.
                this.actionFrame = (short) ((this.currentPos > 0 && (0x403f & 1 << this.cellFlags[2323 + this.currentPos]) == 0 ? 1 : 0)
                        + (this.currentPos < 0 ? ownTarget ? 250 : 254 : ownTarget ? 246 : 248));
                this.attackPower = 0;
            } else {
                this.attackPower = -1;
                this.actionFrame = -1;
            }

            this.prevTile = this.currentPos;
        }
    }

    /**
     * Sets blockWalls when any qualifying own piece lies within a radius of healthBarLen[cursor]
     * of the centre of the focused sprite's footprint. The loop stops at the first hit.
     */
    private void detectNearbyEnemy() {
        blockWalls = false;
        for (int i2 = gameData.cursor * 50 + 1; i2 <= (gameData.cursor + 1) * 50
                && !blockWalls; i2++) {
            if ((cellFlags[i2 + 5454] + 1 & 0xff) > 1
                    && (cellFlags[i2 + 6060] & 1) == 0 && tileData[dataOffsets[94] + cellFlags[i2 + 5656]] % 3 == 0) {
                // This compares squared distances. For example, a cursor at (4,6) with a 2x2
                // sprite has its centre at (5,7). A piece at (8,7) gives 9, which is within radius
                // 3.
                blockWalls = (cursorX + gameData.spriteBytes[18][focusIndex2] / 2 -
                        cellFlags[i2 + 5252])
                        * (cursorX + gameData.spriteBytes[18][focusIndex2] / 2 -
                        cellFlags[i2 + 5252])
                        + (cursorY + gameData.spriteBytes[19][focusIndex2] / 2
                        - cellFlags[i2 + 5353])
                        * (cursorY + gameData.spriteBytes[19][focusIndex2] / 2
                        - cellFlags[i2 + 5353]) <=
                        healthBarLen[gameData.cursor] * healthBarLen[gameData.cursor];
            }
        }
    }

    final void restartRound() {
        // Only acts in game state 1. cursorTarget is kept as bestScore before saveProgress runs.
        if (gameData.gameState == 1) {
            bestScore = gameData.cursorTarget;
            saveProgress();
            gameData.gameState = 0;
            currentState = -1;
            hoverCol = -1;
            focusIndex = -1;
            gameOver = false;
            enterPhase(1, true);
        }
    }

    /**
     * Moves the cursor one column toward 0. When the cursor comes within one column of the view's
     * left edge, the 11-column queueGrid scrolls.
     */
    private void shiftViewUp(){
        if (cursorX > 0) {
            cursorX--;
            if (cursorX < (viewport.flagA + 1) && viewport.flagA > 0) {
                viewport.flagA--;
                // The copy runs from the high column down, so each column is read before it is
                // overwritten. Column 0 is then cleared.
                for (int y2 = 10; y2 > 0; y2--) {
                    for (int y = 0; y < GameCanvas.rowCount + 2; y++) {
                        queueGrid[y ][y2] = queueGrid[y][y2 - 1];
                    }
                }
                for (int y = 0; y < GameCanvas.rowCount + 2; y++) {
                    queueGrid[y][0] = (byte) -1;
                }

                for (int i = 0; i < 50; i++) {
                    if(effectList[1][i] != -1) {
                        // Effects shift with the grid, and any that leave the 11 columns are
                        // dropped.
                        effectList[2][i]++;
                        if (effectList[2][i] >= 11) {
                            effectList[1][i] = effectList[6][i] = -1;
                        }
                    }
                }

                if (gameData.musicEnabled) {
                    gameData.clipX = -15;
                }
                // A phase of -1 becomes the direction code 0. Any other value becomes 4.
                phase = (phase == -1) ? (byte) 0 : (byte) 4;
            }
            if (gameData.musicEnabled) {
                offsetX = -15;
            }
        }
    }

    private void shiftViewDown(){
       // The right edge of the focused sprite's footprint must stay on the board.
       if (cursorX+ (focusIndex2>=0?gameData.spriteBytes[18][focusIndex2]-1:0) < viewport.width-1) {
                cursorX++;
                // Scrolls when that edge reaches the last of the 8 visible columns, as long as the
                // view is not already at the board's end.
                if (cursorX + (focusIndex2>=0?gameData.spriteBytes[18][focusIndex2]-1:0) >= (viewport.flagA + 8 - 1)
                        && (viewport.flagA + 8) < (viewport.width)) {
                    viewport.flagA++;
                    // Ascending copy, so each source column is read before it is replaced.
                    for (int y = 0; y < 10; y++) {
                        for (int y2 = 0; y2 < GameCanvas.rowCount + 2; y2++) {
                            queueGrid[y2][y] = queueGrid[y2][y + 1];
                        }
                    }
                    for (int y = 0; y < GameCanvas.rowCount + 2; y++) {
                        queueGrid[y][10] = (byte) -1;
                    }
                    for (int i = 0; i < 50; i++) {
                        if (effectList[1][i] != -1) {
                            effectList[2][i]--;

                            if (effectList[2][i] < 0) {
                                effectList[1][i] = effectList[6][i] = -1;
                            }
                        }
                    }
                    if (gameData.musicEnabled) {
                        gameData.clipX = 15;
                    }
                    phase = (phase == -1) ? (byte) 1 : (byte) 4;
                }
                if (gameData.musicEnabled) {
                    offsetX = 15;
                }
            }
    }

    private void shiftViewLeft(){
            if (cursorY > 0) {
                cursorY--;
                // Keeps a margin of 3 rows above the cursor. Rows shift down from the bottom so
                // none is read after being overwritten.
                if (cursorY < (viewport.flagB + 3) && viewport.flagB > 0) {
                    viewport.flagB--;
                    for (int x = 0; x < 11; x++) {
                        for (int y = GameCanvas.rowCount + 2 - 1; y > 0; y--) {
                            queueGrid[y ][x] = queueGrid[y - 1][x];
                        }
                    }
                    for (int x = 0; x < 11; x++) {
                        queueGrid[0][x] = (byte) -1;
                    }
                    for (int i = 0; i < 50; i++) {
                        if (effectList[1][i] != -1) {
                            effectList[3][i]++;

                            if (effectList[3][i] >= GameCanvas.rowCount + 2) {
                                effectList[1][i] = effectList[6][i] = -1;
                            }
                        }
                    }
                    if (gameData.musicEnabled) {
                        gameData.clipY = -10;
                    }
                    phase = (phase == -1) ? (byte) 2 : (byte) 4;
                }
                if (gameData.musicEnabled) {
                    offsetY2 = -10;
                }
            }
    }

    private void shiftViewRight(){
        if (cursorY+( (focusIndex2>=0)?gameData.spriteBytes[19][focusIndex2]-1:0)<viewport.height-1) {
                cursorY++;
                // Scrolls when the footprint's bottom comes within 2 rows of the view height and
                // the board still extends below.
                if ((cursorY+ (focusIndex2>=0?gameData.spriteBytes[19][focusIndex2]-1:0)) >= (viewport.flagB + viewport.playerHeight - 2)
                        && (viewport.flagB + viewport.playerHeight) < (viewport.height)) {
                    viewport.flagB++;
                    for (int x = 0; x < 11; x++) {
                        for (int y2 = 0; y2 < GameCanvas.rowCount + 2 - 1; y2++) {
                            queueGrid[y2][x] = queueGrid[y2 + 1][x];
                        }
                    }
                    for (int x = 0; x < 11; x++) {
                        queueGrid[GameCanvas.rowCount + 2 - 1][x] = (byte) -1;
                    }
                    for (int i = 0; i < 50; i++) {

                        if (effectList[1][i] != -1) {
                            effectList[3][i]--;

                            if (effectList[3][i] < 0) {
                                effectList[1][i] = effectList[6][i] = -1;
                            }

                        }
                    }
                    if (gameData.musicEnabled) {
                        gameData.clipY = 10;
                    }
                    phase = (phase == -1) ? (byte) 3 : (byte) 4;
                }
                if (gameData.musicEnabled) {
                    offsetY2 = 10;
                }
            }
    }

    private boolean applyItem() {
        if (this.focusIndex == 135) {
            // Frees the run of cellState2 slots owned by this piece. The run starts at the
            // recorded index and ends at the first foreign entry or at slot 60.
            if (this.cellFlags[6767 - this.currentPos] >= 0) {
                for (int slot = this.cellFlags[6767 - this.currentPos]; (slot < 60)
                        && (this.viewport.cellState2[slot] == (-this.currentPos)); ++slot) {
                    this.viewport.cellState2[slot] = 0;
                }

                this.cellFlags[6767 - this.currentPos] = -1;
            }

            int selected = 0;

            for (int i = 0; i < this.animOffset; ++i) {
                if (this.buffer2[i] > 0) {
                    ++selected;
                }
            }

            if (selected > 0) {
                // Needs one contiguous free run per selected entry. A negative start leaves the
                // piece with no slots and its marker at -1.
                byte start = this.viewport.findZeroRun(selected);

                if (start >= 0) {
                    int offset = 0;

                    for (byte item = 0; item < this.animOffset; ++item) {
                        if (this.buffer2[item] > 0) {
                            // Slots store the piece as -currentPos. moveIndex holds the buffer2
                            // index and moveCount2 holds its count.
                            this.viewport.cellState2[start + offset] = (byte) (-this.currentPos);
                            this.viewport.moveIndex[start + offset] = item;
                            this.viewport.moveCount2[start + offset] = ((byte) this.buffer2[item]);
                            ++offset;
                        }
                    }

                    this.cellFlags[6767 - this.currentPos] = start;
                }
            } else {
                byte start;

                // With nothing selected, a single slot holds the chosen item with a count of 0.
                if (this.cellFlags[6868 - this.currentPos] >= 0) {
                    start = this.viewport.findZeroRun(1);

                    if (start >= 0) {
                        this.viewport.cellState2[start] = (byte) (-this.currentPos);
                        this.viewport.moveIndex[start] = this.cellFlags[6868 - this.currentPos];
                        this.viewport.moveCount2[start] = 0;
                        this.cellFlags[6767 - this.currentPos] = start;
                    }
                }
            }
        }

        if (this.focusIndex == 137) {
            // A long shift uses cellIndex modulo 64. An entry that is already taken, or not
            // available, ends the method with true.
            if ((this.viewport.nodeCount & 1L << this.cellIndex) != 0L
                    || (this.viewport.availableMask & 1L << this.cellIndex) == 0L) {
                return true;
            }

            if (this.gameData.playerStats[this.gameData.cursor][4] < this.costTable[this.indexTable[7]
                    + this.cellIndex]) {
                // When the cost exceeds stat 4, this starts the timer in key slot 5 and nothing is
                // bought.
                this.keyBuffer[5] = 0;
                return true;
            }

            this.cellFlags[6868 - this.currentPos] = ((byte) this.cellIndex);
            this.cellFlags[6767 - this.currentPos] = 100;
            this.cellFlags[6565 - this.currentPos] = 0;
            this.viewport.nodeCount |= 1L << this.cellIndex;
            // The cost is deducted only after the item, the markers and the taken bit have been
            // recorded.
            this.gameData.playerStats[this.gameData.cursor][4] = ((short) (this.gameData.playerStats[this.gameData.cursor][4] -
                    this.costTable[this.indexTable[7] + this.cellIndex]));
        }

        return false;
    }

    private boolean handleCommand() {
        if (currentState==28) {
            deathFlag=true;
            clearDialog();
        }

        if(currentState == 0) {
            // Only 0 and 1 are accepted as a mode.
            if(cellIndex <= 1) {
                mode = cellIndex;
            }
        }

        if ( currentState==57) {
            lPos=57;
            lastArgA=cellIndex;
            enterPhase( 58, true);
            gameData.pendingKey=-1;
            return true;
        }

        if (currentState==8) {
            // An empty counter leads to phase 59. Otherwise byteBuffer picks phase 54 or 55.
            if (counters[cellIndex]==0) {
                enterPhase(59, true);
            } else {
                lastOpB=8;
                lPos=8;
                lastArgA=lastArgB=cellIndex;
                enterPhase(byteBuffer[cellIndex]<2 ? 54 : 55, true);
            }
            gameData.pendingKey=-1;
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
            // Advances itemId up to one below the table limit. At the limit, handling falls
            // through.
            if (itemId<tileData[dataOffsets[139]+ 1]-1) {
                itemId++;
                needsRedraw=true;
                gameData.pendingKey=-1;
                return true;
            }
        }

        if (currentState==63) {
            if (itemId!=51) {
                itemId=51;
                needsRedraw=true;
                gameData.pendingKey=-1;
                return true;
            }
        }

        if (currentState==27) {
            Settings.changed = true;
            loadImages();
            gameData.showEndScreen((byte) 3);
        }

        if ( currentState == 10 ) {
            currentProgress = cellIndex;
            if (mode == 0) {
                delayTicks = currentProgress;
            } else
                pauseTicks = currentProgress;
            clearDialog();
        }

        if(currentState == 12) {
            // Because && binds tighter than ||, this reads as (mode 0 with no slot) or slot above
            // 6.
            if(mode == 0 && currentSlot < 0  || currentSlot > 6) {
                currentState = 0;
                lPos = lastOpB = lastArgB = lastArgA = 0;
                byte tile_index;
                boolean was_endgame = false;
                if( mode != 0 ) {
                    // Slot 7 maps to flagsB[0].
                    tile_index = (byte) (currentSlot -6 );
                    enterPhase(33, true);
                    flagsB[tile_index - 1 ] = 1;
                    clearDialog();

                    boolean all_done = true;

                    // An all-set flagsB marks flagsA[1] and resets every flag. An empty array also
                    // counts as all set.
                    for (int j=0; j < flagsB.length; j++) {
                        all_done = all_done && (flagsB[j] != 0);
                    }

                    if( all_done ) {
                        flagsA[1] = 1;
                        for (int j=0; j < flagsB.length; j++) {
                            flagsB[j] = 0;
                        }
                        clearDialog();
                        was_endgame = true;
                    }
                } else {
                    enterPhase( 47 , true );
                    flagsA[0] = 1;
                    clearDialog();
                    was_endgame = true;
                }
                // checkKey runs first, so it is called even when was_endgame is false.
                if (Crypto.checkKey() && was_endgame)
                    showDialog(null, Sprites.texts[3][42], bonusCode, true, true, 9, false, true);
                gameData.pendingKey=-1;
                return true;
            }

            if( mode == 1) {
                currentState = -1;
                enterPhase(0, true);
                gameData.pendingKey=-1;
                return true;
            }
        }

        return false;
    }
}
