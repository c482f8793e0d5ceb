/**
 * Path state is shared through fields: loopIndex holds the current obstacle for tracing, merging
 * and candidate search, and buildSegments overwrites it, so these methods must not be interleaved.
 */
public final class BattleBoard {

    byte width,
            height;

    short[] nextInCell = new short[400];

    private byte[] points = new byte[6];
    private byte[] segmentCost = new byte[3];
    private byte[] segmentLength = new byte[3];
    /**
     * Indexed by path, then x (0) or y (1), then step.
     */
    private byte[][][] segmentPoints = new byte[3][2][96];
    private byte[] order = new byte[3];
    /**
     * First index is entry (0) or exit (1), second is x, y or path index, third is the obstacle
     * number.
     */
    private byte[][][] breakpoints = new byte[2][3][10];
    private byte[] savedCells = new byte[10];
    private byte lastValue;
    private byte prevValue;
    private byte shapeFlags;
    private byte stepDir;
    private byte stepPhase;
    private byte[] deltas = new byte[2];
    byte[] bufferA = new byte[400];

    byte[] costMap = new byte[400];

    byte[] cellState = new byte[400];

    byte[] age = new byte[400];

    private int side;
    private int cellIndex;
    private int activeLevel;
    private byte[][][] mapLayers;
    int[] counts = new int[3];
    byte forceFlag;
    private int loopIndex;
    private int innerIndex;
    private int deadCount;
    private int deltaX2;
    private int count2;
    private int direction;
    private int pointIdx;
    private boolean[] blocked2 = new boolean[3];
    private int candidate;
    private int dist;
    private int bestDist;
    private int bestIdx;
    private int candidateCount;


    private byte[][] path = new byte[2][50];
    private byte moveCount;
    private byte totalCost;
    private byte moveIdx;
    private boolean checkLegal = true;
    private byte lastCost;
    private int targetX;
    private int targetY;
    private int bestCost2;
    private GameCanvas gameState;
    GameScreen gameState2;

    // --- Lookup tables ---
    private byte[] dataTable;

    private short[] offsetTable;
    private short[] weightTable;
    private short[] indexTable;
    private short[][] boardMap;
    private byte[] cellData;
    private byte[][] costTable;

    // Picks the point on the two detour segments that lies closest to the unit's target.
    private void findBestCandidate() {
        bestDist = (cellData[1717 + cellIndex] - breakpoints[0][0][loopIndex]) * (cellData[1717 + cellIndex] - breakpoints[0][0][loopIndex]) + (cellData[1818 + cellIndex] - breakpoints[0][1][loopIndex]) * (cellData[1818 + cellIndex] - breakpoints[0][1][loopIndex]);
        // -1 stays when no detour point is closer to the target than the obstacle's entry point.
        bestIdx = -1;
        if (bestDist > activeLevel) {
            // Candidates alternate between the two detours: even numbers index order[1], odd ones
            // order[2], and candidate >> 1 is the position. Lengths 3 and 5 give 10 candidates,
            // and candidate 7 is position 3 of order[2].
            candidateCount = segmentLength[order[segmentLength[order[1]] > segmentLength[order[2]] ? 1 : 2]] << 1;
            candidate = 0;

            while (candidate < candidateCount) {
                // Positions beyond the end of the shorter detour are skipped.
                if (segmentLength[order[(candidate & 1) + 1]] > candidate >> 1) {
                    dist = (cellData[1717 + cellIndex] - segmentPoints[order[(candidate & 1) + 1]][0][candidate >> 1]) * (cellData[1717 + cellIndex] - segmentPoints[order[(candidate & 1) + 1]][0][candidate >> 1]) + (cellData[1818 + cellIndex] - segmentPoints[order[(candidate & 1) + 1]][1][candidate >> 1]) * (cellData[1818 + cellIndex] - segmentPoints[order[(candidate & 1) + 1]][1][candidate >> 1]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = candidate;
                        // Stop at the first improving point that is already within activeLevel of
                        // the target.
                        if (getDistance(segmentPoints[order[(candidate & 1) + 1]][0][candidate >> 1], segmentPoints[order[(candidate & 1) + 1]][1][candidate >> 1]) >> 3 <= activeLevel) {
                            return;
                        }
                    }
                }

                ++candidate;
            }
        }

    }

    private byte scoreSegment(int startX, int startY, int endX, int endY) {
        totalCost = 0;
        if ((0x1c000 & 1 << cellData[2323 + cellIndex]) == 0) {
            moveCount = measureCost(startX, startY, endX, endY);

            for (moveIdx = 0; moveIdx < moveCount; ++moveIdx) {
                totalCost = (byte)(totalCost + scoreCell(path[1][moveIdx], path[0][moveIdx], path[1][moveIdx + 1], path[0][moveIdx + 1], totalCost));
                // Stop at the first step where neither detour reached a later obstacle.
                if (!blocked2[0] && !blocked2[1]) {
                    break;
                }
            }
        } else {
            // Byte.MAX_VALUE in this slot makes the call return 0 and leaves all counters
            // untouched.
            if (cellData[1919 + cellIndex] == Byte.MAX_VALUE) {
                return 0;
            }
            cellData[1919 + cellIndex] = 0;
            cellData[1515 + cellIndex] = 5;
        }

        if (totalCost == 0 && cellData[1919 + cellIndex] == 0) {
            // A zero counter counts down, so it reaches -5 after five zero-cost calls in a row.
            cellData[1515 + cellIndex] = (byte)(cellData[1515 + cellIndex] + (cellData[1515 + cellIndex] > 0 ? 1 : -1));
            if (cellData[1515 + cellIndex] >= 5 || cellData[1515 + cellIndex] <= -5) {
                // Under these conditions the counter is stepped back to ±4, so it fires again on
                // the next zero-cost call.
                if (forceFlag != 0 && side == gameState.cellInverse && cellData[4646 + cellIndex] == cellData[4545 + cellIndex] - 3 && counts[cellData[4848 + cellIndex]] > gameState.cursorTarget) {
                    cellData[1515 + cellIndex] = (byte)(cellData[1515 + cellIndex] - (cellData[1515 + cellIndex] > 0 ? 1 : -1));
                } else {
                    cellData[1515 + cellIndex] = 0;
                    // Waypoints are stored with a stride of 202 (101 << 1); waypoint 2 starts 404
                    // past the 3535 and 3636 bases.
                    if (cellData[4545 + cellIndex] > 0 && cellData[4646 + cellIndex] >= 0 && cellData[1717 + cellIndex] == cellData[3535 + (cellData[4646 + cellIndex] * 101 << 1) + cellIndex] && cellData[1818 + cellIndex] == cellData[3636 + (cellData[4646 + cellIndex] * 101 << 1) + cellIndex]) {
                        ++cellData[4646 + cellIndex];
                        // Passing the last waypoint clears the count, which disables the list.
                        if (cellData[4646 + cellIndex] >= cellData[4545 + cellIndex]) {
                            cellData[4545 + cellIndex] = 0;
                        }
                    }

                    cellData[1717 + cellIndex] = cellData[cellIndex];
                    cellData[1818 + cellIndex] = cellData[101 + cellIndex];
                }
            }
        }

        return totalCost;
    }

    private void tryReplace(int startX, int startY, int endX, int endY) {
        if (costTable[3][cellData[2323 + cellIndex]] <= 0) {
            cellData[1111 + cellIndex] = scoreSegment(startX, startY, endX, endY);
        } else {
            // Scored with checkLegal false so cells in the opposing side's range do not block (see
            // isAllowed); the flag is restored right after.
            checkLegal = false;
            cellData[1111 + cellIndex] = scoreSegment(startX, startY, endX, endY);
            checkLegal = true;
            int path = Math.min(costTable[3][cellData[2323 + cellIndex]], cellData[1111 + cellIndex]);

            byte cellX;
            // Finds the first of the leading cells whose board value lies in the opposing side's
            // range.
            for (cellX = 0; cellX < path && (boardMap[mapLayers[1][cellIndex][cellX]][mapLayers[0][cellIndex][cellX]] < weightTable[indexTable[2] + ((side ^ 1) << 1)] || boardMap[mapLayers[1][cellIndex][cellX]][mapLayers[0][cellIndex][cellX]] > weightTable[indexTable[2] + ((side ^ 1) << 1) + 1]); ++cellX) {}

            if (cellX < path) {
                byte cellY = mapLayers[0][cellIndex][cellX];
                byte copyX = mapLayers[1][cellIndex][cellX];
                int costBefore = cellData[1111 + this.cellIndex] - cellData[1010 + this.cellIndex];
                // cellX < path <= the score, so the score is at least 1 here and this index is
                // never negative.
                byte lastX = mapLayers[0][this.cellIndex][cellData[1111 + this.cellIndex] - 1];
                byte lastY = mapLayers[1][this.cellIndex][cellData[1111 + this.cellIndex] - 1];
                lastCost = 0;
                cellData[1111 + this.cellIndex] = scoreSegment(cellData[101 + this.cellIndex], cellData[0 + this.cellIndex], lastY, lastX);
                // The blocked route must cost more than 10 above the earlier score before the
                // blocking cell becomes the new target.
                if (lastCost > costBefore + 10) {
                    bestCost2 = 126;
                    targetX = cellY;
                    targetY = copyX;
                    propagate(this.cellIndex, 0, false);
                }
            }
        }
    }

    private void buildSegments(int startX, int startY, int endX, int endY) {
        try {
            int dy = endY - startY;
            int dx = endX - startX;
            this.shapeFlags = 0;
            if (dx > 0) {
                this.shapeFlags = (byte)(this.shapeFlags + 4);
            } else {
                dx = -dx;
            }

            if (dy > 0) {
                this.shapeFlags = (byte)(this.shapeFlags + 2);
            } else {
                dy = -dy;
            }

            // shapeFlags is 4 for positive dx, 2 for positive dy and 1 when |dx| > |dy|, giving
            // 0..7 to pick a 4-byte step entry. For dx 5 and dy -2 it is 5 with deltas {3, 2}: 5
            // steps in all.
            if (dx > dy) {
                ++this.shapeFlags;
                this.deltas[0] = (byte)(dx - dy);
                this.deltas[1] = (byte)dy;
            } else {
                this.deltas[0] = (byte)(dy - dx);
                this.deltas[1] = (byte)dx;
            }

            for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
                points[loopIndex << 1] = (byte)startX;
                points[(loopIndex << 1) + 1] = (byte)startY;
            }

            for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                this.segmentLength[this.loopIndex] = (byte)(this.deltas[0] + this.deltas[1]);
                this.segmentCost[this.loopIndex] = 0;
            }

            // Two paths that take the straight and the diagonal steps in opposite order
            for (deltaX2 = 0; deltaX2 < 2; ++deltaX2) {
                this.deadCount = 0;

                // With deltaX2 0, loopIndex runs 0 then 1 and stops at 2; with deltaX2 1 it runs 1
                // then 0 and stops at -1, so the two paths take the same steps in opposite order.
                for (this.loopIndex = this.deltaX2; this.loopIndex != 2 - 3 * this.deltaX2; this.loopIndex = this.loopIndex + (1 - 2 * this.deltaX2)) {
                    for (this.innerIndex = 0; this.innerIndex < this.deltas[this.loopIndex]; ++this.deadCount) {
                        points[deltaX2 << 1] = (byte)(points[deltaX2 << 1] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + (this.loopIndex << 1)]);
                        points[(deltaX2 << 1) + 1] = (byte)(points[(deltaX2 << 1) + 1] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + (this.loopIndex << 1) + 1]);
                        segmentPoints[deltaX2][0][deadCount] = points[deltaX2 << 1];
                        segmentPoints[deltaX2][1][deadCount] = points[(deltaX2 << 1) + 1];
                        segmentCost[deltaX2] = (byte)(segmentCost[deltaX2] + (boardMap[points[(deltaX2 << 1) + 1]][points[deltaX2 << 1]] == 0 ? 0 : this.isAllowed(points[deltaX2 << 1], points[(deltaX2 << 1) + 1])));
                        ++this.innerIndex;
                    }
                }
            }

            // Third path interleaves both step kinds evenly
            this.deltaX2 = 0;
            this.count2 = 0;
            // Accumulator in units of 50 that spreads straight steps evenly among diagonal ones.
            // With deltas {3, 2}, direction is 75 and the steps come out straight, diagonal,
            // straight, straight, diagonal; with no diagonal steps the large value forces every
            // step straight.
            innerIndex = direction = this.deltas[1] > 0 ? this.deltas[0] * 50 / this.deltas[1] : 1000000;

            for (this.loopIndex = 0; this.loopIndex < this.deltas[0] + this.deltas[1]; ++this.loopIndex) {
                if (this.innerIndex >= 50 && this.deltaX2 < this.deltas[0] || this.count2 >= this.deltas[1]) {
                    points[4] = (byte)(points[4] + dataTable[offsetTable[0] + (this.shapeFlags << 2)]);
                    points[5] = (byte)(points[5] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + 1]);
                    ++this.deltaX2;
                    this.innerIndex -= 50;
                } else {
                    points[4] = (byte)(points[4] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + 2]);
                    points[5] = (byte)(points[5] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + 3]);
                    ++this.count2;
                    this.innerIndex += this.direction;
                }

                this.segmentPoints[2][0][this.loopIndex] = points[4];
                this.segmentPoints[2][1][this.loopIndex] = points[5];
                this.segmentCost[2] = (byte)(this.segmentCost[2] + (boardMap[points[5]][points[4]] == 0 ? 0 : this.isAllowed(points[4], points[5])));
            }

            this.innerIndex = 1000;

            // Strict < keeps the lowest-numbered path on ties; the other two follow in cyclic
            // order.
            for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                if (this.segmentCost[this.loopIndex] < this.innerIndex) {
                    this.innerIndex = this.segmentCost[this.loopIndex];
                    this.order[0] = (byte)this.loopIndex;
                }
            }

            this.order[1] = (byte)((this.order[0] + 1) % 3);
            this.order[2] = (byte)((this.order[0] + 2) % 3);
            lastValue = 0;
            stepPhase = 0;
            if (segmentCost[order[0]] > 0) {
                loopIndex = 0;
                while (loopIndex < segmentLength[order[0]]) {
                    prevValue = lastValue;
                    byte px = segmentPoints[order[0]][0][loopIndex];
                    byte py = segmentPoints[order[0]][1][loopIndex];
                    lastValue = boardMap[py][px] == 0 ? 0 : this.isAllowed(px, py);
                    if (prevValue == 0 && lastValue != 0) {
                        // At most 10 obstacles are recorded; later ones on the path are ignored.
                        if (stepPhase >= 10) {
                            break;
                        }

                        breakpoints[0][0][stepPhase] = (loopIndex == 0) ? (byte)startX : segmentPoints[order[0]][0][loopIndex - 1];
                        breakpoints[0][1][stepPhase] = (loopIndex == 0) ? (byte)startY : segmentPoints[order[0]][1][loopIndex - 1];
                        // Entry index is one before the first blocked step, so -1 when the very
                        // first step is blocked.
                        breakpoints[0][2][stepPhase] = (byte)(loopIndex - 1);
                        // -1 marks an obstacle whose exit has not been found; the path may end
                        // while still blocked.
                        breakpoints[1][0][stepPhase] = -1;
                        ++stepPhase;
                    } else if (prevValue != 0 && lastValue == 0) {
                        // An exit always follows an entry because prevValue starts at 0, so
                        // stepPhase - 1 is a recorded obstacle.
                        breakpoints[1][0][stepPhase - 1] = px;
                        breakpoints[1][1][stepPhase - 1] = py;
                        breakpoints[1][2][stepPhase - 1] = (byte)loopIndex;
                        savedCells[stepPhase - 1] = gameState.cellMap[py][px];
                        // Mark the exit cell with the obstacle's number
                        gameState.cellMap[py][px] = (byte)(256 - stepPhase);
                    }
                    loopIndex++;
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Walks around the current obstacle in both directions, recording each detour.
    private void traceSegments() {
        try {
            direction = 1;
            deltaX2 = 1;
            // Two passes, walking around the obstacle with direction +1 and then -1.
            while (deltaX2 < 3) {
                pointIdx = order[deltaX2];
                segmentLength[pointIdx] = 0;
                blocked2[deltaX2 - 1] = false;
                // The step from the entry point into the first blocked cell is a -1..1 offset pair
                // mapped to a 3x3 index; dx 1 and dy -1 give 1 - 3 + 4 = 2.
                stepDir = dataTable[this.offsetTable[2] + (segmentPoints[order[0]][0][breakpoints[0][2][loopIndex] + 1] - breakpoints[0][0][loopIndex]) + (segmentPoints[order[0]][1][breakpoints[0][2][loopIndex] + 1] - breakpoints[0][1][loopIndex]) * 3 + 4];
                points[pointIdx << 1] = breakpoints[0][0][loopIndex];
                points[(pointIdx << 1) + 1] = breakpoints[0][1][loopIndex];
                innerIndex = 0;
                outerLoop:
                while (innerIndex < 50) {
                    count2 = 0;
                    while (true) {
                        step:
                        {
                            if (count2 < 8) {
                                byte probeX = (byte)(points[pointIdx << 1] + dataTable[this.offsetTable[1] + stepDir]);
                                byte probeY = (byte)(points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + stepDir]);
                                // 2 means the probe left the board; that ends the pass.
                                deadCount = probeX < width && probeY < this.height && probeX >= 0 && probeY >= 0 ? (boardMap[probeY][probeX] == 0 ? 0 : this.isAllowed(probeX, probeY)) : 2;
                                if (deadCount == 2) {
                                    // 130 is above the 127 limit checked below, so the pass stops
                                    // without recording a point.
                                    innerIndex = 130;
                                } else {
                                    if (deadCount == 0) {
                                        if ((stepDir & 1) > 0) {
                                            byte cellVal;
                                            // A marked value below -loopIndex, down to -10, is the
                                            // exit of a later obstacle; -(cellVal + 1) turns it
                                            // back into that obstacle's index, so -3 gives index
                                            // 2, which matches while tracing obstacle 0 or 1.
                                            if ((cellVal = gameState.cellMap[points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + (stepDir + direction & 7)]][points[pointIdx << 1] + dataTable[this.offsetTable[1] + (stepDir + direction & 7)]]) < -loopIndex && cellVal >= -10) {
                                                segmentCost[pointIdx] = (byte)-(cellVal + 1);
                                                blocked2[deltaX2 - 1] = true;
                                                innerIndex = 130;
                                                break step;
                                            }

                                            // Reaching the entry point again means the walk has
                                            // circled the obstacle.
                                            if (points[pointIdx << 1] + dataTable[this.offsetTable[1] + (stepDir + direction & 7)] == breakpoints[0][0][loopIndex] && points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + (stepDir + direction & 7)] == breakpoints[0][1][loopIndex]) {
                                                innerIndex = 130;
                                                break step;
                                            }
                                        }

                                        points[pointIdx << 1] = (byte)(points[pointIdx << 1] + dataTable[this.offsetTable[1] + stepDir]);
                                        points[(pointIdx << 1) + 1] = (byte)(points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + stepDir]);
                                        break step;
                                    }

                                    // Blocked: turn one step in the walking direction; after 8
                                    // turns every neighbour is blocked.
                                    stepDir = (byte)(stepDir + direction & 7);
                                    ++count2;
                                    continue;
                                }
                            }
                        }

                        if (count2 < 8 && (points[pointIdx << 1] != breakpoints[0][0][loopIndex] || points[(pointIdx << 1) + 1] != breakpoints[0][1][loopIndex])) {
                            if (innerIndex <= 127) {
                                byte cellVal;
                                if ((cellVal = gameState.cellMap[points[(pointIdx << 1) + 1]][points[pointIdx << 1]]) < -loopIndex && cellVal >= -10) {
                                    segmentCost[pointIdx] = (byte)-(cellVal + 1);
                                    blocked2[deltaX2 - 1] = true;
                                    break;
                                } else {
                                    segmentPoints[pointIdx][0][innerIndex] = points[pointIdx << 1];
                                    segmentPoints[pointIdx][1][innerIndex] = points[(pointIdx << 1) + 1];
                                    ++segmentLength[pointIdx];
                                    // After a move, turn back two steps so the walk keeps close to
                                    // the obstacle.
                                    stepDir = (byte)(stepDir - (direction << 1) & 7);
                                    ++innerIndex;
                                    continue outerLoop;
                                }
                            }
                            break;
                        }

                        if (count2 >= 8) {
                            blocked2[2] = false;
                        }
                        break;
                    }
                    break;
                }
                direction = -direction;
                ++deltaX2;
            }
        } catch (Exception ignored) {
        }

    }

    private void mergeSegments(boolean extend) {
        // After this swap order[1] is the detour to splice in: the second one when the first did
        // not reach a later obstacle, or when both did and the first is longer.
        if (!blocked2[0] || segmentLength[order[1]] > segmentLength[order[2]] && blocked2[1]) {
            deltaX2 = order[1];
            order[1] = order[2];
            order[2] = (byte)deltaX2;
        }

        // The spare path order[2] receives the main path up to the entry point, then the detour,
        // capped at 50 points.
        for (deltaX2 = 0; deltaX2 <= breakpoints[0][2][loopIndex]; ++deltaX2) {
            segmentPoints[order[2]][0][deltaX2] = segmentPoints[order[0]][0][deltaX2];
            segmentPoints[order[2]][1][deltaX2] = segmentPoints[order[0]][1][deltaX2];
        }

        segmentLength[order[2]] = (byte)(breakpoints[0][2][loopIndex] + 1);

        for (deltaX2 = 0; deltaX2 <= segmentLength[order[1]] && deltaX2 + segmentLength[order[2]] < 50; ++deltaX2) {
            segmentPoints[order[2]][0][deltaX2 + segmentLength[order[2]]] = segmentPoints[order[1]][0][deltaX2];
            segmentPoints[order[2]][1][deltaX2 + segmentLength[order[2]]] = segmentPoints[order[1]][1][deltaX2];
        }

        segmentLength[order[2]] = (byte)clamp(segmentLength[order[2]] + segmentLength[order[1]], 0, 50);
        // The spliced path becomes order[0]; the old main path moves to order[2] so the extension
        // can still read it.
        deltaX2 = order[0];
        order[0] = order[2];
        order[2] = (byte)deltaX2;
        if (extend && segmentLength[order[0]] < 50) {

            // segmentCost[order[1]] now holds the index of the obstacle the detour reached, not a
            // cost; its exit index in the old main path is where the remaining path resumes.
            direction = breakpoints[1][2][segmentCost[order[1]]];
            // Shift for later breakpoints: detour length minus exit index plus entry index + 1, so
            // detour 6, exit 9 and entry 3 shift them by 1.
            pointIdx = segmentLength[order[1]] - direction + breakpoints[0][2][loopIndex] + 1;

            for (deltaX2 = 0; deltaX2 <= segmentLength[order[2]] - direction && deltaX2 + segmentLength[order[0]] < 50; ++deltaX2) {
                segmentPoints[order[0]][0][deltaX2 + segmentLength[order[0]]] = segmentPoints[order[2]][0][deltaX2 + direction];
                segmentPoints[order[0]][1][deltaX2 + segmentLength[order[0]]] = segmentPoints[order[2]][1][deltaX2 + direction];
            }

            segmentLength[order[0]] = (byte)clamp(segmentLength[order[0]] + segmentLength[order[2]] - direction, 0, 50);
            // Obstacles between the current one and the one reached are skipped, because the
            // detour already goes past them.
            loopIndex = segmentCost[order[1]];

            // Shift the indices of the remaining breakpoints by the inserted detour
            for (deltaX2 = loopIndex + 1; deltaX2 < stepPhase; ++deltaX2) {
                breakpoints[0][2][deltaX2] = (byte)(breakpoints[0][2][deltaX2] + pointIdx);
                breakpoints[1][2][deltaX2] = (byte)(breakpoints[1][2][deltaX2] + pointIdx);
            }
        }

    }

    // Returns 1 when the occupied cell counts as an obstacle for the current unit, else 0.
    private byte isAllowed(int x, int y) {
        if (boardMap[y][x] == cellIndex) {
            return 0;
        } else if (gameState.levelIndex < 2 && side == gameState.cursor && (gameState.cellHeads[0][x >> 5][y] >> (x & 31) & 1) == 0) {
            return 0;
        } else if (gameState.levelIndex == 2 && side == gameState.cursor && (((int[]) null)[y] >> (x & 31) & 1) == 0) {
            return 0;
        } else if (boardMap[y][x] >= 121 && boardMap[y][x] <= 123) {
            return 0;
        } else if (!checkLegal && boardMap[y][x] >= weightTable[indexTable[2] + ((side ^ 1) << 1)] && boardMap[y][x] <= weightTable[indexTable[2] + ((side ^ 1) << 1) + 1]) {
            return 0;
        } else if (boardMap[y][x] > (side ^ 1) * 50 && boardMap[y][x] <= ((side ^ 1) + 1) * 50 && (0x403f & 1 << cellData[2323 + boardMap[y][x]]) != 0 && (16256 & 1 << cellData[2323 + cellIndex]) != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    // Table lookup of the distance to the unit's target; 255 when farther than 15 cells on an axis.
    private int getDistance(int x, int y) {
        int dx = cellData[1717 + cellIndex] - x;
        int dy = cellData[1818 + cellIndex] - y;
        // Row-major 31x31 table centred on offset 0: dx 0 and dy 0 read entry 15 * 31 + 15 = 480;
        // the & 255 reads the byte unsigned.
        return dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15 ? dataTable[offsetTable[4] + (dy + 15) * 31 + 15 + dx] & 255 : 255;
    }

}
