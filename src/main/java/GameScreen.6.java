import java.util.Vector;

public final class GameScreen {
    private int cursorX2;
    private int currentIndex;
    private int previousIndex;
    int currentSlot;
    int stateCounter;
    private int mode;
    int extraCounter;
    byte phase;
    byte cursorX;
    byte cursorY;
    private byte baseAnim;
    private byte baseAttack;
    short currentPos;
    private int offsetX;
    private int offsetY2;
    private byte animFrame2;
    private byte attackModifier;
    private byte actionTicks;
    private short enemyIndex;
    int cellIndex;
    private int pageStart;
    private int iPos;
    int holdTicks;
    private int savedPage;
    private static byte modeLimit;
    private static byte CANCEL_ACTION;
    private static byte listState;
    private static byte accountState;
    private static byte catalogState;
    private static byte bonusCode;
    private static byte ownedListState;
    private static byte entryListState;
    private static byte hubState;
    private static byte featureState;
    private static byte profileState;
    private static String[] labels;
    private static int[] intTable;
    private static String dynamicTitle;
    private static int currentMode;
    private static boolean listReady;
    private static boolean titleReady;
    private int currentState;
    private boolean needsLayout;
    private boolean canSelect;
    boolean needsRedraw;
    private int itemId;
    byte chargeTimer;
    private byte nextSub;
    private byte selectLabel;
    int focusIndex3;
    private byte bonusOffset;
    byte speedLimit;
    private GameData gameData;
    BattleBoard viewport;
    private byte[] tileData;
    private short[] dataOffsets;
    private byte[] cellFlags;
    private byte[][] boardPieces;
    private byte[][] effectList;
    private byte[][] queueGrid;
    private short[][] cellMap;
    private boolean[] flagArray;
    private Vector eventQueue;
    private String[][] itemTable;
    private static String checkMark;
    private static String closeBrace;
    private static String captionText;
    private boolean dirty;
    private static boolean helpShown;
    private int pendingCell;
    private Vector itemList;
    private Vector menuList;
    private Vector messageQueue;
    private int actionCode;

    private void applyCellRules() {
        switch (this.cellIndex) {
            case 0:
                this.clearPieces(0);
                this.chargeTimer = this.cursorX;
                this.nextSub = this.cursorY;
                this.countCellsInRange();
                break;
            case 1:
                // boardPieces[layer][50] holds the group's piece count, so each group holds at
                // most 50 pieces in slots 0 to 49.
                for (int idx = 0; idx < this.boardPieces[0][50]; idx++) {
                    byte level;
                    // cellFlags is a flat table of per-piece fields, each 101 bytes apart and
                    // indexed by piece id (x at 0, y at 101, flags at 2929, waypoint count at
                    // 4545). Flag bits 32 and 64 exclude a piece from every order here. Bits 1 to
                    // 16 mark membership in groups 0 to 4.
                    if ((this.cellFlags[2929 + this.boardPieces[0][idx]] & 96) == 0
                            && (level = this.cellFlags[4545 + this.boardPieces[0][idx]]) < 5) {
                        // Starting a fresh route (no waypoints yet) resets the field at 4646 to -1
                        // before the first point is stored.
                        if (level == 0) {
                            this.cellFlags[4646 + this.boardPieces[0][idx]] = -1;
                        }
                        // Waypoints interleave x and y in 202-byte strides. For level 2 the x goes
                        // to 3535 + 404 and the y to 3636 + 404. Capping level below 5 keeps the
                        // fifth pair (4343 and 4444) below the count field at 4545.
                        this.cellFlags[3535 + (level * 101 << 1) + this.boardPieces[0][idx]] = this.cursorX;
                        this.cellFlags[3636 + (level * 101 << 1) + this.boardPieces[0][idx]] = this.cursorY;
                        this.cellFlags[4545 + this.boardPieces[0][idx]]++;
                    }
                }
                this.setEnemyIndex((short) 235);
                break;
            case 2:
                for (int idx = 0; idx < this.boardPieces[0][50]; idx++) {
                    // With bonusOffset 0, a piece is flagged only when its table entry is above
                    // its current value. With bonusOffset 1, only when it is below. A negative
                    // entry never flags.
                    if ((this.cellFlags[2929 + this.boardPieces[0][idx]] & 96) == 0 && this.tileData[this.dataOffsets[52] + this.cellFlags[2323 + this.boardPieces[0][idx]]] >= 0 && (this.bonusOffset == 0 && this.tileData[this.dataOffsets[52] + this.cellFlags[2323 + this.boardPieces[0][idx]]] > this.cellFlags[2323 + this.boardPieces[0][idx]] || this.bonusOffset == 1 && this.tileData[this.dataOffsets[52] + this.cellFlags[2323 + this.boardPieces[0][idx]]] < this.cellFlags[2323 + this.boardPieces[0][idx]])) {
                        this.cellFlags[2929 + this.boardPieces[0][idx]] |= 32;
                    }
                }
                break;
            case 3:
                for (int idx = 0; idx < this.boardPieces[0][50]; idx++) {
                    if ((this.cellFlags[2929 + this.boardPieces[0][idx]] & 96) == 0 && this.tileData[this.dataOffsets[58] + this.cellFlags[2323 + this.boardPieces[0][idx]]] >= 2) {
                        this.cellFlags[1717 + this.boardPieces[0][idx]] = this.cursorX;
                        this.cellFlags[1818 + this.boardPieces[0][idx]] = this.cursorY;
                        this.cellFlags[1919 + this.boardPieces[0][idx]] = 127;
                        this.cellFlags[1111 + this.boardPieces[0][idx]] = 0;
                        this.cellFlags[4545 + this.boardPieces[0][idx]] = 0;
                        this.cellFlags[707 + this.boardPieces[0][idx]] = this.cellFlags[404 + this.boardPieces[0][idx]];
                        this.cellFlags[1515 + this.boardPieces[0][idx]] = 1;
                        this.setEnemyIndex((short) 237);
                    }
                }
                break;
            default:
                break;
        }
        // The key is consumed whatever cellIndex was, so the same press cannot trigger a rule
        // twice.
        this.gameData.pendingKey = -1;
    }

    final int findFreeSlot(int start, int step) {
        int slot = start + step;
        // Side 0 owns slots 0 to 23 and the other side 24 to 47. The start slot itself is never
        // tested, and -1 means no free slot lies in that direction before the side's edge.
        while (slot >= (this.gameData.cursor == 0 ? 0 : 24) && slot < (this.gameData.cursor == 0 ? 24 : 48)) {
            if ((this.viewport.blockedMask & 1L << slot) == 0L) {
                return slot;
            }
            slot += step;
        }
        return -1;
    }

    private boolean changeState(int state, boolean save) {
        // States 7 and 57 become the owned and entry lists. State 6, and state 5 when
        // previousIndex is negative, become the hub. Asking for the list state means going back to
        // whichever mode the list is showing.
        if (state == 7) {
            state = ownedListState;
        } else if (state == 57) {
            state = entryListState;
        } else if (state != 6 && (state != 5 || this.previousIndex >= 0)) {
            if (state == listState) {
                state = currentMode;
            }
        } else {
            state = hubState;
        }
        // itemList is the state history, each entry being {state, cell, page}
        synchronized (this.itemList) {
            if (save) {
                int savedState = this.currentState == listState ? currentMode : this.currentState;
                int savedCell = this.pendingCell != -1 ? this.pendingCell : this.cellIndex;
                this.itemList.addElement(new int[]{savedState, savedCell, this.pageStart});
            } else {
                int size;
                if ((size = this.itemList.size()) > 0) {
                    // Entries are popped from the top until one matches the target state. The
                    // matched entry is removed too, and its cell and page are restored. If nothing
                    // matches, the history ends up empty and the oldest entry's values are kept.
                    for (int idx = size - 1; idx >= 0; idx--) {
                        int[] entry = (int[]) this.itemList.elementAt(idx);
                        this.itemList.removeElementAt(idx);
                        int entryState = entry[0];
                        this.holdTicks = entry[1];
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
                if (state == 1 && Settings.soundSupported && Platform.readFlag("PSNDSTP", false)) {
                    this.gameData.updateSound();
                } else if (state == 0 && Settings.soundSupported && Platform.readFlag("PSNDSTP", false)) {
                    this.gameData.enableSound();
                }
                this.itemList.removeAllElements();
                Platform.freeMemory();
            }
        }
        if (state == hubState) {
            Crypto.refresh();
            Platform.freeMemory();
            this.menuList = new Vector();
            this.messageQueue = new Vector();
            this.menuList.addElement(Sprites.texts[0][14]);
            // menuList and messageQueue are filled in step so that labels[i] leads to intTable[i].
            // The account item opens the profile when a session is active.
            this.messageQueue.addElement(new Integer(ownedListState));
            if (Crypto.isAvailable()) {
                this.menuList.addElement(Sprites.texts[0][13]);
                this.actionCode = 0;
                this.messageQueue.addElement(new Integer(Crypto.isActive() ? (int) profileState : (int) accountState));
            }
            if (Platform.extraService != null) {
                this.menuList.addElement(Sprites.texts[3][20]);
                this.messageQueue.addElement(new Integer(featureState));
            }
            if (Crypto.isAvailable()) {
                this.menuList.addElement(Sprites.texts[0][40]);
                this.messageQueue.addElement(new Integer(entryListState));
            }
            labels = Platform.toStringArray(this.menuList);
            intTable = Platform.toIntArray(this.messageQueue);
            dynamicTitle = Sprites.texts[0][1];
            currentMode = state;
            listReady = true;
            titleReady = true;
            this.mode = 1;
            state = listState;
            this.messageQueue = null;
            this.menuList = null;
            Platform.freeMemory();
        } else if (state == accountState) {
            labels = new String[]{Sprites.texts[3][14], Sprites.texts[3][15], Sprites.texts[3][46], Sprites.texts[0][2]};
            intTable = null;
            dynamicTitle = Sprites.texts[3][21];
            currentMode = state;
            listReady = true;
            titleReady = true;
            state = listState;
        } else if (state == profileState) {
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
            state = listState;
        } else if (state == ownedListState || state == entryListState) {
            Vector<String> items = new Vector<String>();
            if (state == ownedListState) {
                for (int i = 0; i < this.flagArray.length; ++i) {
                    if (!this.flagArray[i]) continue;
                    items.addElement(Sprites.texts[0][i + 87]);
                }
            }
            for (int i = 0; i < this.eventQueue.size(); ++i) {
                items.addElement(((String[]) this.eventQueue.elementAt(i))[1] + (state == ownedListState ? captionText : ""));
            }
            int items2;
            // With nothing to list, the pushed history entry is undone and a dialog is shown
            // instead. false tells the caller no switch happened.
            if ((items2 = items.size()) <= 0) {
                if (this.itemList.size() > 0 && save) {
                    this.itemList.removeElementAt(this.itemList.size() - 1);
                }
                this.showDialog(null, Sprites.texts[1][40], hubState, false, true, 0, false, true);
                return false;
            }
            labels = Platform.toStringArray(items);
            intTable = null;
            int textIndex = state == ownedListState ? 14 : 40;
            dynamicTitle = Sprites.texts[0][textIndex];
            currentMode = state;
            listReady = true;
            titleReady = true;
            state = listState;
            Platform.freeMemory();
        } else if (state == featureState) {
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
            state = listState;
        } else if (state == catalogState) {
            labels = new String[this.itemTable[1].length];
            for (int i = 0; i < labels.length; i++) {
                try {
                    labels[i] = this.itemTable[1][i];
                    if (this.isOwned(this.itemTable[0][i])) {
                        labels[i] = labels[i] + checkMark;
                    } else if (Integer.parseInt(this.itemTable[3][i]) > 0) {
                        labels[i] = labels[i] + closeBrace;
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
            state = listState;
        } else if (this.currentState == listState) {
            labels = null;
            intTable = null;
            dynamicTitle = null;
            Platform.freeMemory();
        }
        if (state == 12 && this.dirty) {
            this.dirty = false;
            helpShown = true;
            this.showDialog(null, Sprites.texts[3][12], 12, true, false, 0, false, false);
            this.gameData.pendingKey = -1;
            return true;
        }
        // This reduces to state 33, which is redirected to state 0 without saving history.
        if (state != 6 && (state != 5 || this.previousIndex >= 0) && state == 33) {
            return this.changeState(0, false);
        }
        if (state == 30) {
            state = 31;
        }
        if (state == 4) {
            if (this.cursorX2 < 0 && this.currentIndex <= 0) {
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
            this.itemId = 1 + this.cellIndex;
            this.needsRedraw = true;
        }
        if (save) {
            // Only some transitions record a return point. Otherwise iPos is -1 so nothing
            // restores from it.
            if (this.currentState < 19 && (state < 25 || state >= 29) || this.currentState >= modeLimit) {
                this.iPos = this.currentState == listState ? currentMode : this.currentState;
                this.holdTicks = this.cellIndex;
                if (this.pendingCell != -1) {
                    this.holdTicks = this.pendingCell;
                }
                this.savedPage = this.pageStart;
            } else {
                this.iPos = -1;
                this.savedPage = 0;
            }
            this.cellIndex = 0;
            this.pageStart = 0;
        } else {
            if (this.currentState != 28) {
                // Without a saved cell, the state's default cell comes from the table at offset
                // 86. On state 0, defaults past index 1 move down one row per optional entry
                // present, so the same entry stays selected.
                this.cellIndex = this.holdTicks >= 0 ? this.holdTicks : (int) this.tileData[this.dataOffsets[86] + this.currentState];
                this.pageStart = this.savedPage;
                if (state == 0 && this.holdTicks < 0 && this.currentState < 18 && this.cellIndex > 1) {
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
            this.holdTicks = -1;
            this.iPos = -1;
            this.savedPage = 0;
        }
        // Bit (state & 7) of byte (state >> 3) in the table at offset 88 says whether the screen
        // can be kept. State 13 reads bit 5 of byte 1. A clear bit, or no previous state, forces
        // phase 4.
        if (this.currentState < 0 || (this.tileData[this.dataOffsets[88] + (state >> 3)] & 1 << (state & 7)) == 0) {
            this.phase = 4;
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
            this.itemId = -1;
        }
        if (this.tileData[this.dataOffsets[84] + this.currentState] >= 0 || state == CANCEL_ACTION) {
            // A table value of 127 maps to 126, and states from 19 up read 12 items further on. A
            // value of 3 in state 20 gives 15.
            this.itemId = this.tileData[this.dataOffsets[84] + this.currentState] == 127 ? 126 : this.tileData[this.dataOffsets[84] + this.currentState] + (this.currentState >= 19 ? 12 : 0);
            this.needsRedraw = true;
        }
        if (this.currentState == 17) {
            this.itemId = this.tileData[this.dataOffsets[139] + this.speedLimit + this.viewport.paramLevel];
            this.needsRedraw = true;
        }
        if (state == CANCEL_ACTION) {
            this.currentState = CANCEL_ACTION;
        }
        if (this.currentState == listState && currentMode == hubState && this.dirty) {
            this.dirty = false;
            this.showDialog(null, Sprites.texts[3][12], bonusCode, false, true, 0, false, true);
        }
        if (this.currentState == 0 || this.currentState == 9) {
            this.canSelect = true;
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
                // cellMap is indexed [y][x].
                if (this.cellMap[j][i] > this.gameData.cursor * 50 && this.cellMap[j][i] <= (this.gameData.cursor + 1) * 50 && this.cellFlags[1616 + this.cellMap[j][i]] > 0) {
                    this.boardPieces[0][this.boardPieces[0][50]] = (byte) this.cellMap[j][i];
                    this.cellFlags[2929 + this.cellMap[j][i]] |= 1;
                    this.boardPieces[0][50]++;
                }
            }
        }
    }

    private void copyPieces(int from, int to) {
        // An empty source leaves the target untouched rather than cleared.
        if (this.boardPieces[from][50] <= 0) {
            return;
        }
        this.clearPieces(to);
        for (int p = 0; p < this.boardPieces[from][50]; p++) {
            // Groups 1 to 4 are exclusive: a piece copied into one is first taken out of the
            // others. Group 0 membership is kept.
            if (to > 0) {
                // take the piece out of every other group it belongs to
                for (int layer = 1; layer <= 4; layer++) {
                    if ((this.cellFlags[2929 + this.boardPieces[from][p]] & 1 << layer) != 0) {
                        this.cellFlags[2929 + this.boardPieces[from][p]] &= ~(1 << layer);
                        for (int i = 0; i < this.boardPieces[layer][50]; i++) {
                            if (this.boardPieces[layer][i] == this.boardPieces[from][p]) {
                                // Later entries shift left to close the gap, so each group stays
                                // packed.
                                for (; i < this.boardPieces[layer][50] - 1; i++) {
                                    this.boardPieces[layer][i] = this.boardPieces[layer][i + 1];
                                }
                                this.boardPieces[layer][50]--;
                                break;
                            }
                        }
                    }
                }
            }
            this.boardPieces[to][p] = this.boardPieces[from][p];
            this.cellFlags[2929 + this.boardPieces[to][p]] |= 1 << to;
        }
        this.boardPieces[to][50] = this.boardPieces[from][50];
        this.focusIndex3 = Math.max(from, to);
    }

    private void clearPieces(int layer) {
        for (int p = 0; p < this.boardPieces[layer][50]; p++) {
            this.cellFlags[2929 + this.boardPieces[layer][p]] &= ~(1 << layer);
        }
        this.boardPieces[layer][50] = 0;
        this.focusIndex3 = 0;
    }

    private void countCellsInRange() {
        // A negative chargeTimer means no anchor has been set, and selectLabel keeps its old
        // value.
        if (this.chargeTimer < 0) {
            return;
        }
        this.selectLabel = 0;
        for (int i = Math.min(this.cursorX, this.chargeTimer); i <= Math.max(this.cursorX, this.chargeTimer); i++) {
            for (int j = Math.min(this.cursorY, this.nextSub); j <= Math.max(this.cursorY, this.nextSub); j++) {
                if (this.cellMap[j][i] > this.gameData.cursor * 50 && this.cellMap[j][i] <= (this.gameData.cursor + 1) * 50 && this.cellFlags[1616 + this.cellMap[j][i]] > 0) {
                    this.selectLabel++;
                }
            }
        }
    }

    private void snapToCentroid() {
        if (this.boardPieces[0][50] <= 0) {
            return;
        }
        int sumX = 0;
        int sumY = 0;
        int bestDist = 1000;
        byte bestPiece = 0;
        for (int i = 0; i < this.boardPieces[0][50]; i++) {
            sumX += this.cellFlags[0 + this.boardPieces[0][i]];
            sumY += this.cellFlags[101 + this.boardPieces[0][i]];
        }
        // Integer division truncates. For x values 3, 4 and 6 the mean is 4. The piece nearest by
        // Manhattan distance wins, and on a tie the earlier piece.
        sumX /= this.boardPieces[0][50];
        sumY /= this.boardPieces[0][50];
        for (int j = 0; j < this.boardPieces[0][50]; j++) {
            int dist;
            if ((dist = Math.abs(sumX - this.cellFlags[0 + this.boardPieces[0][j]]) + Math.abs(sumY - this.cellFlags[101 + this.boardPieces[0][j]])) < bestDist) {
                bestDist = dist;
                bestPiece = this.boardPieces[0][j];
            }
        }
        this.cursorX = this.cellFlags[bestPiece + 0];
        this.cursorY = this.cellFlags[bestPiece + 101];
        this.centerViewport();
    }

    final void centerViewport() {
        byte oldX = this.viewport.flagA;
        byte oldY = this.viewport.flagB;
        // The 8-column window puts the cursor 4 columns in from the left edge. On a 20-wide board,
        // cursorX 10 gives 6, cursorX 2 gives 0, and cursorX 18 clamps to 12.
        this.viewport.flagA = (byte) BattleBoard.clamp(this.cursorX - 4, 0, this.viewport.width - 8);
        this.viewport.flagB = (byte) BattleBoard.clamp(this.cursorY - this.viewport.playerHeight / 2, 0, this.viewport.height - this.viewport.playerHeight);
        this.shiftViewport(this.viewport.flagA - oldX, this.viewport.flagB - oldY);
        this.phase = 4;
    }

    private void shiftViewport(int dx, int dy) {
        // Walking against the shift direction reads each source cell before it is overwritten.
        // Cells that scroll in from outside become -1.
        int x = dx >= 0 ? 0 : 10;
        while (dx >= 0 && x < 11 || dx < 0 && x >= 0) {
            int y = dy >= 0 ? 0 : GameData.rowCount + 2 - 1;
            while (dy >= 0 && y < GameData.rowCount + 2 || dy < 0 && y >= 0) {
                if (x + dx >= 0 && y + dy >= 0 && x + dx < 11 && y + dy < GameData.rowCount + 2) {
                    this.queueGrid[y][x] = this.queueGrid[y + dy][x + dx];
                } else {
                    this.queueGrid[y][x] = -1;
                }
                y += dy >= 0 ? 1 : -1;
            }
            x += dx >= 0 ? 1 : -1;
        }
        for (int i = 0; i < 50; i++) {
            if (this.effectList[1][i] != -1) {
                this.effectList[2][i] -= dx;
                this.effectList[3][i] -= dy;
                // Effects move opposite to the view, and any that leave the 11-column grid are
                // switched off.
                if (this.effectList[2][i] < 0 || this.effectList[3][i] < 0 || this.effectList[2][i] >= 11 || this.effectList[3][i] >= GameData.rowCount + 2) {
                    this.effectList[6][i] = -1;
                    this.effectList[1][i] = -1;
                }
            }
        }
    }

    private void setEnemyIndex(short enemyIndex) {
        this.enemyIndex = enemyIndex;
        this.animFrame2 = this.baseAnim;
        this.attackModifier = this.baseAttack;
        this.actionTicks = 0;
    }

    private void applyDifficulty(int previous, int level) {
        this.gameData.productionLevel = (byte) level;
        this.gameData.musicEnabled = level >= 2;
        this.gameData.sfxEnabled = level >= 2;
        this.gameData.vibrateEnabled = level >= 1;
        this.gameData.autoRepeat = level >= 1;
        this.gameData.showHelp = level >= 1;
        this.gameData.keysReleased = level >= 1;
        this.gameData.levelIndex = (byte) (level >= 1 ? 0 : 1);
        // Rescaling applies only when the saved state is 1, and only when crossing level 2.
        // Raising the level doubles each remaining count and halves the two rates: remaining 10
        // becomes 20. Lowering it gives back half: 20 becomes 10, while an odd 7 becomes 4.
        if (this.iPos == 1) {
            if (previous <= 1 && level >= 2) {
                for (int i = 0; i < 400; i++) {
                    int delta;
                    if ((delta = this.viewport.cellCounter[i] - this.viewport.age[i]) > 0) {
                        this.viewport.cellCounter[i] += delta;
                        this.viewport.dirX[i] /= 2;
                        this.viewport.bufferI[i] /= 2;
                    }
                }
            }
            if (previous == 2 && level <= 1) {
                for (int i = 0; i < 400; i++) {
                    int delta;
                    if ((delta = this.viewport.cellCounter[i] - this.viewport.age[i]) > 0) {
                        this.viewport.cellCounter[i] -= delta / 2;
                        this.viewport.dirX[i] <<= 1;
                        this.viewport.bufferI[i] <<= 1;
                    }
                }
            }
        }
        if (level == 0) {
            this.viewport.playerHeight = (byte) (GameData.rowCount - BattleBoard.rowHeight);
        }
        if (level >= 1) {
            this.viewport.playerHeight = GameData.rowCount;
            if (this.iPos == 1) {
                // At full height the window may no longer fit, so its top row is pulled up to stay
                // on the board.
                this.viewport.flagB = (byte) Math.min(this.viewport.flagB, this.viewport.height - GameData.rowCount);
            }
        }
    }
}
