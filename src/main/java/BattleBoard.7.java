import java.util.Random;

/**
 * Projectiles live in fixed ring arrays of MAX_UNITS slots. Slot i holds tile x in bufferA, tile y
 * in costMap, sub-tile offsets in fineX/fineY, and per-tick steps in dirX/bufferI.
 */
public final class BattleBoard {
	private static final int MAX_UNITS = 400;

	private static final int WEIGHT_HITS = 2;

	private static final int INDEX_DIGITS = 2;

	byte width;
	byte height;
	byte flagA;
	byte flagB;

	short[] nextInCell = new short[MAX_UNITS];

	byte[] bufferA = new byte[MAX_UNITS];
	byte[] costMap = new byte[MAX_UNITS];
	byte[] fineX = new byte[MAX_UNITS];
	byte[] fineY = new byte[MAX_UNITS];
	byte[] attack = new byte[MAX_UNITS];
	byte[] active = new byte[MAX_UNITS];
	byte[] cellState = new byte[MAX_UNITS];
	byte[] dirX = new byte[MAX_UNITS];
	byte[] bufferI = new byte[MAX_UNITS];
	byte[] age = new byte[MAX_UNITS];
	byte[] cellCounter = new byte[MAX_UNITS];
	byte[] kind = new byte[MAX_UNITS];
	// trail history of reversed per-tick movement
	byte[][][] cellFlags = new byte[2][4][MAX_UNITS];
	// projectiles live in a ring buffer starting at cursor
	int cursor;
	int count;

	private byte[] defenseTable = new byte[2];

	long blockedMask;

	private int attackIndex;
	private int energy;
	private int cellIndex;

	byte playerHeight;
	Random random;

	private byte[] damageRange = {16, 10, 10, 3, 2};
	private byte[] delayTable = {11, 13, 15, 17, 21, 23, 25, 26, 27, 28, 31, 34, 37, 40, 44, 48};
	private byte[] intervalTable = {
			12 / 2,
			12 / 2,
			14 / 2,
			12 / 2,
			14 / 2,
			16 / 2,
			16 / 2,
			16 / 2,
			12 / 2,
			12 / 2,
			12 / 2,
			12 / 2,
			14 / 2,
			16 / 2,
			16 / 2,
	};
	private byte[] attackTable = {1, 4, 0};
	private short[] baseRate = {231, 249, 249, 259, 247};
	private int loopIndex;
	private int innerIndex;
	private int deadCount;
	private int deltaX2;
	private int count2;
	private int targetX;
	private int targetY;
	private int bestCost2;

	private GameCanvas gameState;
	GameScreen gameState2;
	short[][] cellHeads;
	private byte[] dataTable;
	private short[] offsetTable;
	private short[] weightTable;
	private short[] indexTable;
	private short[][] boardMap;
	private byte[] cellData;
	private byte[][] effects;
	private byte[][] effectGrid;
	private byte[][] costTable;
	private byte[][] rangeTable;

	/**
	 * Finished slots are freed from the ring head only while every earlier slot is also finished.
	 * The first projectile still flying sets canMove false, so later finished slots are zeroed but
	 * stay counted until the head reaches them.
	 */
	final void moveUnits(boolean fire) {
		boolean canMove = true;

		deadCount = 0;
		for (loopIndex = 0; loopIndex < count; loopIndex++) {
			innerIndex = (cursor + loopIndex) % MAX_UNITS;
			if (active[innerIndex] == 0) {
				// free slots at the head of the ring are released
				if (canMove) {
					deadCount++;
				}
			} else {
				// Kind 10 ages and moves only on fire ticks, and moves only during its first 6
				// aged ticks.
				if (kind[innerIndex] != 10 || fire) {
					age[innerIndex]++;
				}
				if (kind[innerIndex] != 10 || (age[innerIndex] <= 6 && fire)) {
					fineX[innerIndex] += dirX[innerIndex];
					fineY[innerIndex] += bufferI[innerIndex];
					// shift trail history
					if (dataTable[offsetTable[48] + kind[innerIndex]] == 2) {
						for (int t = 3; t > 0 ; t--) {
							cellFlags[0][t][innerIndex] = cellFlags[0][t - 1][innerIndex];
							cellFlags[1][t][innerIndex] = cellFlags[1][t - 1][innerIndex];
						}
						cellFlags[0][0][innerIndex] = (byte) -dirX[innerIndex];
						cellFlags[1][0][innerIndex] = (byte) -bufferI[innerIndex];
					}
					// random jitter
					if (dataTable[offsetTable[39] + kind[innerIndex]] != 0) {
						fineX[innerIndex] += random.nextInt() & 1;
						fineY[innerIndex] += random.nextInt() & 1;
					}
					// carry sub-tile offsets into tile coordinates
					deltaX2 = (fineX[innerIndex] + 3000 + 15) / 30 - 100;
					count2 = (fineY[innerIndex] + 2000 + 10) / 20 - 100;
					bufferA[innerIndex] += deltaX2;
					costMap[innerIndex] += count2;
					fineX[innerIndex] -= deltaX2 * 30;
					fineY[innerIndex] -= count2 * 20;
				}
				if (bufferA[innerIndex] >= 0
						&& costMap[innerIndex] >= 0
						&& bufferA[innerIndex] < width
						&& costMap[innerIndex] < height) {
					// Kind 10 hits its current tile on even ages up to 6. It skips tiles holding
					// ids 1..100 of group gameState.cursor, where the group is (id-1)/50.
					if (kind[innerIndex] == 10
							&& fire
							&& age[innerIndex] <= 6
							&& (age[innerIndex] & 1) == 0
							&& (boardMap[costMap[innerIndex]][bufferA[innerIndex]] < 1
								|| boardMap[costMap[innerIndex]][bufferA[innerIndex]] > 100
								|| (boardMap[costMap[innerIndex]][bufferA[innerIndex]] - 1) / 50 != gameState.cursor)) {
						// Mask 0x403f admits type values 0..5 and 14. Those ids take their full
						// cellData[1616+id] value as the amount.
						if (boardMap[costMap[innerIndex]][bufferA[innerIndex]] >= 1
								&& boardMap[costMap[innerIndex]][bufferA[innerIndex]] <= 100
								&& (0x403f
								& 1 << cellData[2323
								+ boardMap[costMap[innerIndex]][bufferA[innerIndex]]]) != 0) {
							applyHit(
									boardMap[costMap[innerIndex]][bufferA[innerIndex]],
									attack[innerIndex],
									kind[innerIndex],
									cellData[1616 + boardMap[costMap[innerIndex]][bufferA[innerIndex]]],
									bufferA[innerIndex],
									costMap[innerIndex]);
						} else if ((boardMap[costMap[innerIndex]][bufferA[innerIndex]] >= 1
								&& boardMap[costMap[innerIndex]][bufferA[innerIndex]] <= 100)
								|| (-boardMap[costMap[innerIndex]][bufferA[innerIndex]] >= 1
								&& -boardMap[costMap[innerIndex]][bufferA[innerIndex]] <= 100)
								|| (boardMap[costMap[innerIndex]][bufferA[innerIndex]] >= 1001
								&& boardMap[costMap[innerIndex]][bufferA[innerIndex]] <= 1200)) {
							// Ids 1001..1200 get defense 0. Positive ids use costTable by type,
							// and negative ids use defenseTable by group.
							byte defense = boardMap[costMap[innerIndex]][bufferA[innerIndex]] > 100 ? 0 :
										   boardMap[costMap[innerIndex]][bufferA[innerIndex]] > 0 ?
												   costTable[WEIGHT_HITS][
													   cellData[2323 + boardMap[costMap[innerIndex]][bufferA[innerIndex]]]] :
												   defenseTable[(-boardMap[costMap[innerIndex]][bufferA[innerIndex]] - 1) / 50];

							applyHit(boardMap[costMap[innerIndex]][bufferA[innerIndex]],
									attack[innerIndex],
									kind[innerIndex],
									Math.max(Math.min(rangeTable[0][kind[innerIndex]]
											* (10 - defense) / 10,
										rangeTable[0][kind[innerIndex]] - defense), 1), // damage
									bufferA[innerIndex],
									costMap[innerIndex]);
						}
					}
					if (age[innerIndex] > cellCounter[innerIndex]) {
						if (canMove) {
							deadCount++;
						}
						if (this.kind[this.innerIndex] != 10) {
							// Picks column 0, 1 or 2 of the per-kind effect row. 1 means a
							// direct-hit kind whose unit target is dead or farther than the
							// per-type x/y tolerance pair at offsetTable[56]+type*2. Distance is
							// the tile difference times 30 (or 20) plus the fine difference.
							int targetUnit = (dataTable[offsetTable[47] + this.kind[this.innerIndex]] == 0
									&& this.active[this.innerIndex] > 0
									&& this.active[this.innerIndex] <= 100
									&& (cellData[1616 + this.active[this.innerIndex]]
									<= 0
									|| Math.abs((this.cellData[this.active[this.innerIndex]]
									- this.bufferA[this.innerIndex]) * 30
									+ cellData[202 + this.active[this.innerIndex]]
									- this.fineX[this.innerIndex]) > dataTable[offsetTable[56]
									+ (this.cellData[2323 + this.active[this.innerIndex]]
									<< 1)]
									|| Math.abs((cellData[101 + this.active[this.innerIndex]]
									- this.costMap[this.innerIndex]) * 20
									+ cellData[303 + this.active[this.innerIndex]]
									- fineY[innerIndex]) > this.dataTable[offsetTable[56]
									+ (cellData[2323 + this.active[this.innerIndex]]
									<< 1) + 1]))
									? 1 :
									(this.active[this.innerIndex] >= 0
											&& this.active[this.innerIndex] <= 100
											&& (this.active[this.innerIndex] <= 0
											|| (0x403f
											& 1
											<< cellData[2323
											+ this.active[this.innerIndex]])
											!= 0))
											? 2
											: 0;
							// Delay is uniform in [delayTable[i], delayTable[i+1]). The & 65535
							// keeps the modulo non-negative, and delayTable rising keeps the
							// divisor positive.
							int delay = delayTable[
									hitEffects[kind[innerIndex] * 3 + targetUnit]
									]
									+ (random.nextInt() & 65535)
									% (delayTable[
									hitEffects[kind[innerIndex] * 3 + targetUnit] + 1]
									- delayTable[
									hitEffects[kind[innerIndex] * 3 + targetUnit]
									]);

							if (dataTable[offsetTable[47] + kind[innerIndex]]
									== 0) {
								// A direct hit lands only on ids above 100 or when cellState still
								// equals the target's stored value.
								if (active[innerIndex] > 100
										|| (cellState[innerIndex]
											== (this.active[this.innerIndex] > 0
													? this.cellData[3030
														+ this.active[this.innerIndex]]
													: this.cellData[5858
														- this.active[this.innerIndex]]))) {
									// Delays 34..39 play at the target's position, and all others
									// play at the projectile's.
									if (delay >= 34 && delay < 40) {
										spawnEffect(cellData[active[innerIndex]],
											cellData[101 + active[innerIndex]],
											cellData[202 + active[innerIndex]],
											cellData[303 + active[innerIndex]],
											delay);
									} else {
										spawnEffect(bufferA[innerIndex],
											costMap[innerIndex],
											fineX[innerIndex],
											fineY[innerIndex],
											delay);
									}
									byte defense = active[innerIndex] > 100 ? 0 :
											(active[innerIndex] > 0 ?
													costTable[WEIGHT_HITS][cellData[2323 + active[innerIndex]]] :
													defenseTable[
														(-active[innerIndex] - 1) / 50
													]);

									applyHit(active[innerIndex],
											attack[innerIndex],
											kind[innerIndex],
											Math.max(Math.min(rangeTable[0][kind[innerIndex]]
													* (10 - defense) / 10,
												rangeTable[0][kind[innerIndex]] - defense),
													1), // damage
											bufferA[innerIndex],
											costMap[innerIndex]);
								}
							} else {
								// area hit on the surrounding tiles
								for (int y = Math.max(costMap[innerIndex] - 1, 0);
										y <= Math.min(costMap[innerIndex] + 1, height - 1);
										y++) {
									for (int x = Math.max(bufferA[innerIndex] - 1, 0);
											x <= Math.min(bufferA[innerIndex] + 1, width - 1);
											x++) {
										if ((boardMap[y][x] >= 1 && boardMap[y][x] <= 100)
												|| (-boardMap[y][x] >= 1
												&& -boardMap[y][x] <= 100)
												|| (boardMap[y][x] >= 1001
												&& boardMap[y][x] <= 1200)) {
											byte defense = boardMap[y][x] > 100 ? 0
													: (boardMap[y][x] > 0 ?
														costTable[WEIGHT_HITS][cellData[2323 + boardMap[y][x]]] :
														defenseTable[
															(-boardMap[y][x] - 1)
															/ 50]);

											// full damage at the center, scaled around it
											applyHit(boardMap[y][x],
												attack[innerIndex],
												kind[innerIndex],
												Math.max(Math.min(rangeTable[0][kind[innerIndex]]
														* (10 - defense) / 10,
													rangeTable[0][kind[innerIndex]] - defense)
														* (x == bufferA[innerIndex]
														&& y == costMap[innerIndex]
													? 12
													: dataTable[offsetTable[47]
														+ kind[innerIndex]]) / 12,
														1), // damage
												x,
												y);
										}
									}
								}
								// Ids 121..123 select attackIndex 0..2, which blastArea reads. The
								// tile is cleared after the blast.
								if (boardMap[costMap[innerIndex]][bufferA[innerIndex]] >= 121
										&& boardMap[costMap[innerIndex]][bufferA[innerIndex]]
										<= 123) {
									attackIndex = boardMap[costMap[innerIndex]][bufferA[innerIndex]]
											- 121;
									blastArea(bufferA[innerIndex], costMap[innerIndex]);
									boardMap[costMap[innerIndex]][bufferA[innerIndex]] = 0;
								}

								spawnEffect(bufferA[innerIndex],
									costMap[innerIndex],
									fineX[innerIndex],
									fineY[innerIndex],
									delay);
							}
						}
						active[innerIndex] = 0;
					} else {
						canMove = false;
					}
				} else {
					if (canMove) {
						deadCount++;
					}
					active[innerIndex] = 0;
				}
			}
		}

		cursor = (cursor + deadCount) % MAX_UNITS;
		count -= deadCount;
	}

	/**
	 * Ids above 100 are handled only in 1001..1200. Positive ids go through applyDamage, and
	 * negative ids through tickCounter.
	 */
	private void applyHit(int tile, int origin, int kind, int amount, int x, int y) {
		if (tile > 100) {
			if (boardMap[y][x] >= 1001
					&& boardMap[y][x] <= 1200) {
				for (int slot = 0; slot < 2; slot++) {
					if (boardMap[y][x]
							>= weightTable[indexTable[INDEX_DIGITS] + (slot << 1)]
							&& boardMap[y][x]
							<= weightTable[indexTable[INDEX_DIGITS] + (slot << 1) + 1]) {
						// Clears the tile when the scaled amount wraps the last two digits past a
						// multiple of 100. For example, 1095 + 10 gives 4 < 94. Inside the view
						// window this sets phase 4.
						if ((boardMap[y][x]
								+ amount
								/ gameState.headerBytes[slot] - 1001) % 100
								<
								(boardMap[y][x] - 1001) % 100) {
							boardMap[y][x] = 0;
							if (x >= flagA
									&& y >= flagB
									&& x < flagA + 8
									&& y < flagB + playerHeight) {
								gameState2.phase = 4;
							}
						} else {
							boardMap[y][x] += amount / gameState.headerBytes[slot];
							// Repaints when the value crosses a 20-step band or jumps by 20 or
							// more. auxIndices picks 0 for 1001..1100 and 1 for 1101..1200, and
							// the band gives frame 0..4.
							if (amount / gameState.headerBytes[slot] >= 20
									|| ((boardMap[y][x]
							     		- amount
							     		/ gameState.headerBytes[slot] - 1001) % 20 >
							     		(boardMap[y][x] - 1001) % 20)) {
								gameState2.activeLayer = 0;
								gameState2.paintCells(
									gameState2.auxIndices[boardMap[y][x] / 1101]
										+ (boardMap[y][x] - 1001) % 100 / 20,
									(x - gameState.lastAction) * 30,
									(y - gameState.lastDirection) * 20,
									0,
									0);
							}
						}
					}
				}
			}
		} else if (tile > 0) {
			applyDamage((byte) tile, amount, dataTable[offsetTable[48] + kind]);
			// Kind 22 comes from blastArea with origin 0, so blasts never trigger a counter-target
			// or record an origin.
			if (kind != 22 && (tile - 1) / 50 != (origin - 1) / 50 &&
				cellData[1616 + tile] > 0 &&
				cellData[1515 + tile] == 0 &&
				cellData[1919 + tile] == 0) {
				bestCost2 = origin;
				targetX = bestCost2 > 0 ? cellData[bestCost2] : cellData[5252 - bestCost2];
				targetY = bestCost2 > 0 ? cellData[101 + bestCost2] : cellData[5353 - bestCost2];
				propagate(tile, 0, true);
			}
		} else {
			tickCounter((byte) -tile, amount);
			if (kind != 22 && (-tile - 1) / 50 != (origin - 1) / 50 &&
				cellData[5555 - tile] == 0) {
				cellData[5555 - tile] = (byte) origin;
			}
		}
	}

	private void applyDamage(byte cell, int amount, int kind) {
		if (cellData[1616 + cell] <= 0) {
			return;
		}

		// While keyRepeatActive, group gameState.cursor takes damage only from kind 4.
		if (!gameState.keyRepeatActive
			|| (cell - 1) / 50 !=
				gameState.cursor
			|| kind == 4) {
			cellData[1616 + cell] -= amount;
		}
		if (cellData[1616 + cell] <= 0) {
			cellData[1616 + cell] = -1;
			// -1 marks dead. For kind 0 the stored value is 231 + 0..15 + 10 - 231 = 10..25. kind
			// must be in 0..4.
			cellData[1414 + cell] =
				(byte) ((0x403f
					& 1 << cellData[2323 + cell]) != 0 ?
					baseRate[kind] +
					(random.nextInt() & 65535) %
						damageRange[kind] + 10 - 231 : 2);
			cellData[1313 + cell] = 0;
			if ((0x403f
					& 1 << cellData[2323 + cell]) == 0) {
				spawnEffect(cellData[cell],
							cellData[101 + cell],
							cellData[202 + cell],
							cellData[303 + cell],
							11 + (random.nextInt() & 65535)
								% 2);
				spawnEffect(cellData[cell],
							cellData[101 + cell],
							cellData[202 + cell],
							cellData[303 + cell],
							23 + (random.nextInt() & 65535) % 2);
			}
			unlinkNode(cell);
		}

		if ((cell - 1) / 50 == gameState.cursor) {
			if (energy < 0) {
				gameState2.keyBuffer[9] = 0;
			}
			energy = 0;
		}
	}

	final void tickCounter(byte cell, int amount) {
		// The counter is read unsigned. Bytes 0 and -1 (255) are skipped, and -1 marks destroyed.
		if ((cellData[5454 + cell] + 1 & 255) <= 1) {
			return;
		}
		if (!gameState.keyRepeatActive ||
			(cell - 1) / 50 != gameState.cursor) {
			if ((cellData[5454 + cell] & 255) <= amount) {
				cellData[5454 + cell] = -1;
				cellData[6565 + cell] = 0;
				unlinkNode(-cell);
				spawnEffect(
					cellData[6363 + cell],
					cellData[6464 + cell],
					(byte) 0,
					(byte) 0,
					delayTable[intervalTable[cellData[5656 + cell]]]
						+ (random.nextInt() & 65535)
							% (delayTable[intervalTable[cellData[5656 + cell]] + 1]
								- delayTable[intervalTable[cellData[5656 + cell]]]));
				if ((cell - 1) / 50 == gameState.cursor) {
					gameState2.keyBuffer[9] = 0;
					energy = 0;
				}
			} else {
				cellData[5454 + cell] -= amount;
			}
			if ((cell - 1) / 50 == gameState.cursor) {
				if (energy < 0) {
					gameState2.keyBuffer[9] = 0;
				}
				energy = 0;
			}
		}
	}

	final void rebuildCellLists() {
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			// Heads have one spare row and column on each side of the view, matching the -1
			// margins below. -1 ends a list.
			for (innerIndex = 0; innerIndex < GameCanvas.rowCount + 2; innerIndex++) {
				cellHeads[innerIndex][loopIndex] = -1;
			}
		}

		// link visible projectiles into per-cell lists
		for (loopIndex = 0; loopIndex < count; loopIndex++) {
			innerIndex = (cursor + loopIndex) % MAX_UNITS;
			if (active[innerIndex] != 0 &&
					bufferA[innerIndex] >= flagA - 1 &&
					bufferA[innerIndex] <= flagA + 8 &&
					costMap[innerIndex] >= flagB - 1 &&
					costMap[innerIndex] <= flagB + playerHeight) {
				// Pushes at the head, so later projectiles come first in each cell list.
				nextInCell[innerIndex] =
						cellHeads[costMap[innerIndex] - flagB + 1][bufferA[innerIndex] - flagA + 1];
				cellHeads[costMap[innerIndex] - flagB + 1][bufferA[innerIndex] - flagA + 1] =
						(short) innerIndex;
			}
		}
	}

	private void spawnEffect(byte x, byte y, byte spreadX, byte spreadY, int kind) {
		// The effect window has 3 spare columns left and 2 rows above the view.
		if (x < flagA - 3 || y < flagB - 2 || x >= flagA + 8 || y >= flagB + playerHeight) {
			return;
		}

		// Takes the first free slot (effects[1] == -1). With all 50 in use, the effect is dropped.
		for (byte slot = 0; slot < 50; slot++) {
			if (effects[1][slot] == -1) {
				effects[1][slot] = 0;
				effects[0][slot] = (byte) kind;
				effects[2][slot] = (byte) (x - flagA + 3);
				effects[3][slot] = (byte) (y - flagB + 2);
				effects[4][slot] = (byte) (spreadX
						- 1
						+ (random.nextInt() & 65535)
						% 3);
				effects[5][slot] = (byte) (spreadY
						- 1
						+ (random.nextInt() & 65535)
						% 3);
				// effects[6] chains slots sharing a grid cell, newest first.
				effects[6][slot] = effectGrid[effects[3][slot]][effects[2][slot]];
				effectGrid[effects[3][slot]][effects[2][slot]] = slot;
				return;
			}
		}
	}

	/**
	 * attackIndex must already be 0..2. The square has radius
	 * dataTable[offsetTable[69]+attackIndex].
	 */
	private void blastArea(byte x, byte y) {
		for (int dy = -dataTable[offsetTable[69] + attackIndex];
				dy <= dataTable[offsetTable[69] + attackIndex];
				dy++) {
			for (int dx = -dataTable[offsetTable[69] + attackIndex];
					dx <= dataTable[offsetTable[69] + attackIndex];
					dx++) {
				int nx = x + dy;
				int ny = y + dx;
				if (nx < 0 ||
					ny < 0 ||
					nx >= width ||
					ny >= height) {
					continue;
				}
				if ((boardMap[ny][nx] >= 1 && boardMap[ny][nx] <= 100) ||
					(-boardMap[ny][nx] >= 1 && -boardMap[ny][nx] <= 100) ||
					(boardMap[ny][nx] >= 1001 && boardMap[ny][nx] <= 1200)) {

					byte defense = boardMap[ny][nx] > 100 ? 0 :
								   boardMap[ny][nx] > 0 ?
									   costTable[WEIGHT_HITS][cellData[2323 + boardMap[ny][nx]]] :
									   defenseTable[(-boardMap[ny][nx] - 1) / 50];

					// falloff by distance from the center
					int cost = dataTable[offsetTable[68] + attackIndex]
							* dataTable[offsetTable[70 + attackIndex]
							+ Math.abs(dx)
							* (dataTable[offsetTable[69] + attackIndex] + 1)
							+ Math.abs(dy)]
							/ 12;

					applyHit(boardMap[ny][nx],
							0,
							22,
							Math.max(Math.min(cost * (10 - defense) / 10, cost - defense), 1),
							nx,
							ny);
				}
			}
		}
		spawnEffect(x, y, (byte) 0, (byte) 0,
				delayTable[attackTable[attackIndex]]
						+ (random.nextInt() & 65535)
						% (delayTable[attackTable[attackIndex] + 1]
							- delayTable[attackTable[attackIndex]]));
	}

	/**
	 * 20 and 21 reset digitBuffer[2] to 0. 22 and 23 return early and keep 2 or 4, with 23 falling
	 * through to default.
	 */
	final void applyStatus(int state) {
		gameState2.hitPoints = state;
		switch (state) {
			case 20:
				break;
			case 21:
				blockedMask |= 0x2000L;
				blockedMask |= 0x4000L;
				break;
			case 22:
				blockedMask |= 0x7800L;
				gameState2.digitBuffer[2] = 2;
				return;
			case 23:
				blockedMask |= 0x117e80L;
				gameState2.digitBuffer[2] = 4;
			default:
				return;
		}
		gameState2.digitBuffer[2] = 0;
	}
}
