public final class BattleBoard {

    byte height;
    byte flagA;
    private byte[] dataTable;
    private short[] offsetTable;
    private short[][] boardMap;
    // Per-unit attributes, stored as consecutive blocks of 101 entries
    private byte[] cellData;

    short[] nextInCell = new short[400];
    byte[] bufferI = new byte[400];
    byte[] age = new byte[400];
    byte[] cellCounter = new byte[400];
    byte[][][] cellFlags = new byte[2][4][400];

    int count;
    long nodeCount;

    private byte[][] costTable;
    private byte[][] rangeTable;
    private GameCanvas gameState;
    private int cellIndex;

    private int side;

    private int lookAhead;

    private int searchIndex;
    private int dirIndex;

    private int pendingDir;

    private int attackIndex;
    int lastTick;
    boolean[] alive = new boolean[3];
    int[] candidateScores = new int[3];
    int[] counts = new int[3];
    private int activeLevel;
    private int activeScore;
    private boolean[] blocked2 = new boolean[3];

    private byte[][][] mapLayers;
    private short[] indexTable;
    private short[] weightTable;

    // Returns true when the unit's 0x20 state flag is set, after resetting its slot.
    private boolean processStep() {
        if ((this.cellData[2929 + this.cellIndex] & 32) != 0) {
            resetSlot(this.gameState.cursorInverse != this.side);
            return true;
        } else {
            if (this.cellData[1919 + this.cellIndex] != 0) {
                this.stepUnit(0);
            } else if (this.cellData[0 + this.cellIndex] == this.cellData[1717 + this.cellIndex] && this.cellData[101 + this.cellIndex] == this.cellData[1818 + this.cellIndex]) {
                this.cellData[1515 + this.cellIndex] = 0;
                // The bit mask 114688 covers types 14, 15 and 16. Those types never follow
                // waypoints.
                if (this.cellData[4545 + this.cellIndex] > 0 && (114688 & 1 << this.cellData[2323 + this.cellIndex]) == 0) {
                    // Advance to the next stored waypoint once the current one is reachable
                    if (this.cellData[4646 + this.cellIndex] >= 0) {
                        // Waypoints are stored as x/y pairs 202 entries apart, so waypoint w has x
                        // at 3535+w*202 and y at 3636+w*202.
                        int dx = this.cellData[3535 + (this.cellData[4646 + this.cellIndex] * 101 << 1) + this.cellIndex] - this.cellData[0 + this.cellIndex];
                        int dy = this.cellData[3636 + (this.cellData[4646 + this.cellIndex] * 101 << 1) + this.cellIndex] - this.cellData[101 + this.cellIndex];
                        // dx and dy must stay within ±15 so that 31*(dy+15)+dx+15 stays inside the
                        // 31x31 table (0 at -15,-15; 960 at 15,15). The waypoint counts as
                        // reachable when the entry shifted right by 3 is at most 5.
                        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                                && (this.dataTable[this.offsetTable[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3 <= 5
                                && (this.side != this.gameState.cursorInverse
                                || this.cellData[4646 + this.cellIndex] != this.cellData[4545 + this.cellIndex] - 3
                                || this.counts[this.cellData[4848 + this.cellIndex]] <= this.gameState.countLimit)) {
                            this.cellData[4646 + this.cellIndex]++;
                        }
                    } else {
                        // A negative index advances without the reachability check.
                        this.cellData[4646 + this.cellIndex]++;
                    }

                    // Once the index reaches the waypoint count, the count is zeroed and the list
                    // stops driving the unit.
                    if (this.cellData[4646 + this.cellIndex] >= this.cellData[4545 + this.cellIndex]) {
                        this.cellData[4545 + this.cellIndex] = 0;
                    } else {
                        this.cellData[1717 + this.cellIndex] = this.cellData[3535 + (this.cellData[4646 + this.cellIndex] * 101 << 1) + this.cellIndex];
                        this.cellData[1818 + this.cellIndex] = this.cellData[3636 + (this.cellData[4646 + this.cellIndex] * 101 << 1) + this.cellIndex];
                        // Setting 707 equal to 404 makes advanceMove recompute the facing from the
                        // next path step.
                        this.cellData[707 + this.cellIndex] = this.cellData[404 + this.cellIndex];
                        this.cellData[1111 + this.cellIndex] = 0;
                        this.cellData[1515 + this.cellIndex] = (byte) (this.side == this.gameState.cursorInverse ? 0 : 1);
                    }
                }
            }

            byte[] maxCosts = this.costTable[3];
            byte unitType = this.cellData[2323 + this.cellIndex];
            if (maxCosts[unitType] > 0) {
                for (this.lookAhead = 0; this.lookAhead < 4; ++this.lookAhead) {
                    if ((this.lookAhead != 0 || this.cellData[1515 + this.cellIndex] <= 0 && (this.cellData[1919 + this.cellIndex] <= 0 || this.cellData[1919 + this.cellIndex] > 100 || this.activeScore > this.activeLevel))
                            && (this.lookAhead <= 0 || this.dataTable[this.offsetTable[34] + this.cellData[2323 + this.cellIndex] * 3 + this.lookAhead - 1] != -1 && (this.cellData[1919 + this.cellIndex] == 0 || this.cellData[1919 + this.cellIndex] != this.cellData[1919 + this.lookAhead * 101 + this.cellIndex]) && (this.cellData[1919 + this.cellIndex] != 0 || this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] <= 0))) {
                        // A main target of 100 or less overrides a slot target above 100. The
                        // slot's 2828 bit is cleared and its target is dropped.
                        if (this.lookAhead > 0 && this.cellData[1919 + this.cellIndex] != 0 && this.cellData[1919 + this.cellIndex] <= 100 && this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] > 100) {
                            byte[] flags = this.cellData;
                            int flagIndex = this.cellIndex + 2828;
                            flags[flagIndex] &= (byte) (~(1 << this.lookAhead - 1));
                            this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] = 0;
                        }

                        if (this.lookAhead <= 0 || this.cellData[1919 + this.cellIndex] == 0 || this.activeScore > this.rangeTable[1][this.dataTable[this.offsetTable[34] + this.cellData[2323 + this.cellIndex] * 3 + this.lookAhead - 1]] || this.cellData[1414 + this.cellIndex] != 0 && !this.isWithinRange(this.getDirection(0), this.lookAhead)) {
                            int limit = 4;
                            if (this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] != 0 && this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] <= 100) {
                                limit = 2;
                            }

                            int range;
                            // For lookAhead 0 with a type outside 14..16, the search range is the
                            // larger of costTable[1] and costTable[3]. Slots use rangeTable[1] of
                            // their slot type.
                            if (this.lookAhead == 0 && (114688 & 1 << this.cellData[2323 + this.cellIndex]) == 0) {
                                range = Math.max(this.costTable[1][this.cellData[2323 + this.cellIndex]], this.costTable[3][this.cellData[2323 + this.cellIndex]]);
                            } else if (this.lookAhead > 0) {
                                range = this.rangeTable[1][this.dataTable[this.offsetTable[34] + this.cellData[2323 + this.cellIndex] * 3 + this.lookAhead - 1]];
                            } else {
                                range = this.costTable[3][this.cellData[2323 + this.cellIndex]];
                            }

                            this.setBounds(this.cellData[0 + this.cellIndex], this.cellData[101 + this.cellIndex], range);

                            // Tries every second index starting at side^1: limit 4 gives side^1
                            // and side^1+2, limit 2 gives only side^1. Stops at the first
                            // successful scan.
                            for (this.searchIndex = this.side ^ 1; this.searchIndex < limit; this.searchIndex += 2) {
                                this.pendingDir = this.searchIndex;
                                if (this.scanCandidates(this.cellData[0 + this.cellIndex], this.cellData[101 + this.cellIndex], 0, range, this.costTable[3][this.cellData[2323 + this.cellIndex]])) {
                                    this.propagate(this.cellIndex, this.lookAhead, true);
                                    break;
                                }
                            }
                        } else {
                            // The slot's 2828 bit is cleared only when its target actually
                            // changes.
                            if (this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] != this.cellData[1919 + this.cellIndex]) {
                                byte[] flags = this.cellData;
                                int flagIndex = this.cellIndex + 2828;
                                flags[flagIndex] &= (byte) (~(1 << this.lookAhead - 1));
                            }

                            this.cellData[1919 + this.lookAhead * 101 + this.cellIndex] = this.cellData[1919 + this.cellIndex];
                            this.cellData[3131 + this.lookAhead * 101 + this.cellIndex] = this.cellData[3131 + this.cellIndex];
                        }
                    }
                }
            }

            if (this.side == this.gameState.cursorInverse) {
                if (this.activeScore <= this.costTable[(114688 & 1 << this.cellData[2323 + this.cellIndex]) == 0 ? 1 : 3][this.cellData[2323 + this.cellIndex]] && this.cellData[1919 + this.cellIndex] != 0 && this.cellData[1919 + this.cellIndex] <= 100) {
                    if (this.dataTable[this.offsetTable[52] + this.cellData[2323 + this.cellIndex]] >= 0 && this.weightTable[this.indexTable[4] + this.cellData[2323 + this.cellIndex]] > 1) {
                        this.pendingDir = this.side ^ 1;
                        // A negative main target sets flag 32 without scanning.
                        if (this.cellData[1919 + this.cellIndex] < 0 || this.scanCandidates(this.cellData[1717 + this.cellIndex], this.cellData[1818 + this.cellIndex], this.weightTable[this.indexTable[4] + this.cellData[2323 + this.cellIndex]], 5, 0)) {
                            this.cellData[2929 + this.cellIndex] = (byte) (this.cellData[2929 + this.cellIndex] | 32);
                        }
                    }
                } else if ((114688 & 1 << this.cellData[2323 + this.cellIndex]) != 0) {
                    // On the cursor side, types 14..16 outside the score condition are flagged
                    // unconditionally.
                    this.cellData[2929 + this.cellIndex] = (byte) (this.cellData[2929 + this.cellIndex] | 32);
                }
            }

            // Rechecked because flag 32 may have been set earlier in this same call.
            if ((this.cellData[2929 + this.cellIndex] & 32) != 0) {
                this.resetSlot(this.gameState.cursorInverse != this.side);
                return true;
            } else {
                // The path is exhausted (step 1010 reached count 1111) but the target is not
                // reached, so a new path is requested. Coordinates are passed y first.
                if (this.cellData[1010 + this.cellIndex] >= this.cellData[1111 + this.cellIndex] && (this.cellData[0 + this.cellIndex] != this.cellData[1717 + this.cellIndex] || this.cellData[101 + this.cellIndex] != this.cellData[1818 + this.cellIndex]) && this.activeScore > this.activeLevel) {
                    this.tryReplace(this.cellData[101 + this.cellIndex], this.cellData[0 + this.cellIndex], this.cellData[1818 + this.cellIndex], this.cellData[1717 + this.cellIndex]);
                }

                return false;
            }
        }
    }

    /**
     * Returns true when the next cell blocks and the unit either replans or stops. Returns false
     * when it turns or steps.
     */
    private boolean advanceMove() {
        short tile;
        // Cells are read as boardMap[mapLayers[1]][mapLayers[0]] at the current step 1010. Tiles 0
        // and 121..123 count as free.
        if ((tile = this.boardMap[this.mapLayers[1][this.cellIndex][this.cellData[1010 + this.cellIndex]]][this.mapLayers[0][this.cellIndex][this.cellData[1010 + this.cellIndex]]]) != 0 && (tile < 50 * 2 + 21 || tile > 50 * 2 + 23)) {
            // The tile blocks unless it lies in ((side^1)*50, (side^1+1)*50], its type has a bit
            // in 0x403f, this unit's type has a bit in 0x3F80 and its 2828 bit 8 is clear.
            // Otherwise the tile is marked and the move proceeds.
            if (tile <= (this.side ^ 1) * 50 || tile > ((this.side ^ 1) + 1) * 50 || (0x403f & 1 << this.cellData[tile + 2323]) == 0 || (16256 & 1 << this.cellData[2323 + this.cellIndex]) == 0 || (this.cellData[tile + 2828] & 8) != 0) {
                boolean replan = this.cellData[1919 + this.cellIndex] != 0;
                if (!replan) {
                    // A replan is needed if any remaining path cell is 0 or isAllowed returns 0
                    // for it.
                    for (int step = this.cellData[1010 + this.cellIndex]; step < this.cellData[1111 + this.cellIndex]; ++step) {
                        if (this.boardMap[this.mapLayers[1][this.cellIndex][step]][this.mapLayers[0][this.cellIndex][step]] == 0 || this.isAllowed(this.mapLayers[0][this.cellIndex][step], this.mapLayers[1][this.cellIndex][step]) == 0) {
                            replan = true;
                            break;
                        }
                    }
                }
                if (!replan) {
                    replan = this.computeDistance(0) > 5;
                }
                if (replan) {
                    this.cellData[this.cellIndex + 707] = this.cellData[404 + this.cellIndex];
                    this.tryReplace(this.cellData[101 + this.cellIndex], this.cellData[0 + this.cellIndex], this.cellData[1818 + this.cellIndex], this.cellData[1717 + this.cellIndex]);
                } else {
                    // The unit stops in place by making its current cell the target.
                    this.cellData[1515 + this.cellIndex] = 0;
                    this.cellData[1717 + this.cellIndex] = this.cellData[0 + this.cellIndex];
                    this.cellData[1818 + this.cellIndex] = this.cellData[101 + this.cellIndex];
                }
                return true;
            } else {
                this.cellData[tile + 2828] |= 8;
                this.cellData[this.cellIndex + 5050] = this.cellData[tile + 4949];
            }
        }
        if (this.cellData[this.cellIndex + 404] == this.cellData[707 + this.cellIndex]) {
            // Facing comes from a 3x3 table indexed by the step delta, (dx+1)*3+(dy+1), so the
            // next step must be adjacent. For example, dx=1, dy=0 gives entry 7.
            this.cellData[707 + this.cellIndex] = this.dataTable[this.offsetTable[3] + (this.mapLayers[0][this.cellIndex][this.cellData[1010 + this.cellIndex]] - this.cellData[this.cellIndex + 0] + 1) * 3 + this.mapLayers[1][this.cellIndex][this.cellData[1010 + this.cellIndex]] - this.cellData[this.cellIndex + 101] + 1];
        }
        if (this.cellData[404 + this.cellIndex] != this.cellData[707 + this.cellIndex]) {
            this.updateDirection(0);
        }
        // The unit steps only once it faces the cell. A free cell's old value is kept in 5050 and
        // the cell is claimed with 127.
        if (this.cellData[this.cellIndex + 404] == this.cellData[707 + this.cellIndex]) {
            if (tile == 0 || (tile >= 50 * 2 + 21 && tile <= 50 * 2 + 23)) {
                this.cellData[this.cellIndex + 5050] = (byte) tile;
                this.boardMap[this.mapLayers[1][this.cellIndex][this.cellData[1010 + this.cellIndex]]][this.mapLayers[0][this.cellIndex][this.cellData[1010 + this.cellIndex]]] = 127;
            }
            ++this.cellData[1010 + this.cellIndex];
            byte[] flags = this.cellData;
            int flagIndex = this.cellIndex + 2828;
            flags[flagIndex] |= 16;
            this.advanceMotion();
        }
        return false;
    }

    /**
     * Per tick, this updates the three weapon slots, the idle counter 2424 and field 4949.
     */
    private void updateBoardState() {
        for (this.dirIndex = 0; this.dirIndex < 3; ++this.dirIndex) {
            if (this.cellData[2020 + this.dirIndex * 101 + this.cellIndex] != 0 && this.cellData[2525 + this.dirIndex * 101 + this.cellIndex] == 0) {
                this.stepUnit(this.dirIndex + 1);
            }

            if (this.cellData[2020 + this.dirIndex * 101 + this.cellIndex] != 0) {
                // Slot 0 turns only while field 1414 is zero.
                if ((this.dirIndex > 0 || this.cellData[1414 + this.cellIndex] == 0) && this.cellData[404 + this.dirIndex * 101 + this.cellIndex] != this.cellData[707 + this.dirIndex * 101 + this.cellIndex]) {
                    this.updateDirection(this.dirIndex);
                }

                if ((this.cellData[2828 + this.cellIndex] & 1 << this.dirIndex) != 0) {
                    byte slotType = this.dataTable[this.offsetTable[34] + this.cellData[2323 + this.cellIndex] * 3 + this.dirIndex];
                    // Fires an event when the slot counter hits a table value: with table 46 zero,
                    // when the counter equals table 45; otherwise when counter % table45 == 1 and
                    // counter < table46 (e.g. 45=3, 46=10 fires at 1, 4, 7). Type 14 also fires at
                    // 2. Table 45 must be nonzero whenever table 46 is nonzero.
                    if (this.dataTable[this.offsetTable[46] + slotType] == 0 && this.cellData[2525 + this.dirIndex * 101 + this.cellIndex] == this.dataTable[this.offsetTable[45] + slotType] || this.dataTable[this.offsetTable[46] + slotType] != 0 && this.cellData[2525 + this.dirIndex * 101 + this.cellIndex] % this.dataTable[this.offsetTable[45] + slotType] == 1 && this.cellData[2525 + this.dirIndex * 101 + this.cellIndex] < this.dataTable[this.offsetTable[46] + slotType] || slotType == 14 && this.cellData[2525 + this.dirIndex * 101 + this.cellIndex] == 2) {
                        this.addEvent(this.cellData[0 + this.cellIndex], this.cellData[101 + this.cellIndex], this.cellData[2 * 101 + this.cellIndex], this.cellData[3 * 101 + this.cellIndex], this.cellData[2020 + this.dirIndex * 101 + this.cellIndex], this.cellIndex, slotType, this.cellData[3232 + this.dirIndex * 101 + this.cellIndex], 0, -1);
                    }
                }
            }

            // Idle slots 1 and 2 of types outside 14..16, with their 2828 bit clear, are turned to
            // match the main facing 404.
            if (this.dirIndex > 0 && (114688 >> this.cellData[2323 + this.cellIndex] & 1) == 0 && this.cellData[2020 + this.dirIndex * 101 + this.cellIndex] == 0 && (this.cellData[2828 + this.cellIndex] & 1 << this.dirIndex) == 0) {
                this.cellData[707 + this.dirIndex * 101 + this.cellIndex] = this.cellData[404 + this.cellIndex];
                if (this.cellData[707 + this.dirIndex * 101 + this.cellIndex] != this.cellData[404 + this.dirIndex * 101 + this.cellIndex]) {
                    this.updateDirection(this.dirIndex);
                }
            }
        }

        if (this.cellData[2 * 101 + this.cellIndex] == 0 && this.cellData[3 * 101 + this.cellIndex] == 0) {
            // While fields 202 and 303 are both zero, this cycles 0..n-1 modulo
            // costTable[0][type], which must be nonzero. Otherwise it is set to -1, so counting
            // restarts at 0.
            this.cellData[2424 + this.cellIndex] = (byte) ((this.cellData[2424 + this.cellIndex] + 1) % this.costTable[0][this.cellData[2323 + this.cellIndex]]);
        } else {
            this.cellData[2424 + this.cellIndex] = -1;
        }

        if (this.attackIndex != -1) {
            // Field 4949 is cleared before isAllowed runs on the current cell.
            this.cellData[4949 + this.cellIndex] = 0;
            this.isAllowed(this.cellData[0 + this.cellIndex], this.cellData[101 + this.cellIndex]);
        }

    }

}
