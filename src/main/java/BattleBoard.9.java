import java.util.Random;

public final class BattleBoard {

	byte height;
	byte flagA;
	byte flagB;
	private byte[][] pairScale = new byte[2][2];
	byte[] active = new byte[400];
	byte[] bufferI = new byte[400];
	byte[] age = new byte[400];
	private byte[] defenseTable = new byte[2];
	private byte[] endLevels = new byte[2];
	byte[] rowWeights = new byte[6];
	private byte[] sideState = new byte[2];
	private byte[] endCosts = new byte[2];
	byte[] damageTable = new byte[14];
	byte[] frameTable;
	byte[] colTable;

	long availableMask;
	long blockedMask;
	byte phaseMark;

	private byte cycleCounter;
	private byte cycleRow;
	private byte cycleCol;
	private byte cycleValue;
	private int cellIndex;
	private int activeLevel;
	private int activeScore;
	boolean[] alive = new boolean[3];

	private byte kindCount;
	int[] candidateScores = new int[3];
	Random random;

	private byte layerIndex;
	// Head of the per-cell unit list, indexed by group, grid row and grid column
	private byte[][][] blockTypes = new byte[5][8][8];
	// Next-node links of the per-cell unit lists
	private byte[][] nodeLinks = new byte[5][50];

	private int scanX;
	private int scanY;
	private int pendingDir;
	private int scanNode;
	private int scanIndex;
	private int bestCost;
	private int stepCost;
	private int probeX;
	private int probeY;
	private int deltaX;
	private int deltaY;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private int targetX;
	private int targetY;
	private int bestCost2;
	private int lookAhead;
	private int loopCounter;
	private int maskLoop;
	private int maskBits;
	private int lineLength;
	private GameCanvas gameState;
	GameScreen gameState2;
	short[][] cellHeads;
	private byte[] dataTable;
	private short[] offsetTable;
	private byte[] cellData;
	private byte[][] costTable;
	private byte[][] rangeTable;

	/**
	 * Each rule adds to, subtracts from or overwrites shared tables, so applying a rule twice
	 * stacks its effect. A rule number outside 0..47 does nothing. Sums are cast back to byte and
	 * wrap past 127.
	 */
	final void applyRule(int rule) {
		switch (rule) {
			case 0:
				costTable[2][1] = (byte) (costTable[2][1] + 2);
				costTable[2][3] = (byte) (costTable[2][3] + 2);
				costTable[2][5] = (byte) (costTable[2][5] + 2);
				markBit(1);
				break;
			case 1:
				// Integer division truncates, so a scale of 10 drops to 3, and a second
				// application drops it to 1.
				pairScale[0][1] = (byte) (pairScale[0][1] / 3);
				break;
			case 2:
				rangeTable[2][1] = (byte) (rangeTable[2][1] - 2);
				break;
			case 3:
				rangeTable[0][1] = (byte) (rangeTable[0][1] + 2);
				costTable[4][1] = (byte) (costTable[4][1] + 2);
				break;
			case 4:
				rangeTable[0][16] = (byte) (rangeTable[0][16] + 4);
				costTable[4][3] = (byte) (costTable[4][3] + 4);
				break;
			case 5:
				gameState2.digitBuffer[1]++;
				markBit(6);
				break;
			case 6:
				damageTable[3] = 7;
				// Swaps one stored value for another in two places: the entries at 2323+unit for
				// units 1..100, and the dataTable range from offsetTable[118] up to, but not
				// including, offsetTable[119].
				for (int i = 1; i <= 100; i++)
					if (cellData[2323+i] == 18) cellData[2323+i] = 7;
				for (int i = offsetTable[118]; i < offsetTable[119]; i++)
					if (dataTable[i] == 18) dataTable[i] = 7;
				break;
			case 7:
				rangeTable[0][11] = (byte) (rangeTable[0][11] + 5);
				rangeTable[0][13] = (byte) (rangeTable[0][13] + 8);
				costTable[4][11] = (byte) (costTable[4][11] + 5);
				costTable[4][17] = (byte) (costTable[4][17] + 5);
				costTable[4][9] = (byte) (costTable[4][9] + 5);
				break;
			case 8:
			{
				int part;
				for (int i = 1; i <= 50; i++) {
					// 0x403f has bits 0..5 and 14 set, so this picks units whose entry at
					// 2323+unit is outside that set. An int shift uses only the low five bits, so
					// entries must stay below 32 for the test to hold.
					if ((0x403f & 1 << cellData[2323+i]) == 0) {
						part = (cellData[i+404] & 1);
						// The inner lookup reads costTable[0] before the decrements below. Moving
						// the decrements first would remap every unit with the lowered values.
						cellData[1212+i] = dataTable[offsetTable[part+25]+dataTable[offsetTable[20+(part<<1)]+costTable[0][cellData[2323+i]]]+cellData[1212+i]];
					}
				}
				costTable[0][7] = (byte) (costTable[0][7] - 1);
				costTable[0][18] = (byte) (costTable[0][18] - 1);
				costTable[0][9] = (byte) (costTable[0][9] - 1);
				costTable[0][11] = (byte) (costTable[0][11] - 1);
				costTable[0][17] = (byte) (costTable[0][17] - 1);
				costTable[0][13] = (byte) (costTable[0][13] - 1);
				costTable[0][16] = (byte) (costTable[0][16] - 1);
				markBit(9);
				markBit(10);
				markBit(11);
				markBit(12);
				break;
			}
			case 9:
				costTable[2][7] = (byte) (costTable[2][7] + 2);
				costTable[2][18] = (byte) (costTable[2][18] + 2);
				costTable[2][9] = (byte) (costTable[2][9] + 2);
				costTable[2][11] = (byte) (costTable[2][11] + 2);
				costTable[2][17] = (byte) (costTable[2][17] + 2);
				costTable[2][13] = (byte) (costTable[2][13] + 2);
				costTable[2][16] = (byte) (costTable[2][16] + 2);
				break;
			case 10:
				pairScale[0][0] = (byte) (pairScale[0][0] / 3);
				break;
			case 11:
				rangeTable[2][11] = (byte) (rangeTable[2][11] - 2);
				rangeTable[2][13] = (byte) (rangeTable[2][13] - 2);
				break;
			case 12:
				damageTable[5] = 11;
				for (int i = 1; i <= 100; i++)
					if (cellData[2323 + i] == 17) cellData[2323 + i] = 11;
				(gameState2.sprites[5])++;
				for (int i = offsetTable[118]; i < offsetTable[119]; i++)
					if (dataTable[i] == 17) dataTable[i] = 11;
				break;
			case 13:
				gameState2.digitBuffer[2]++;
				markBit(14);
				break;
			case 14:
				rangeTable[0][21] = (byte) (rangeTable[0][21] + 10);
				rangeTable[1][21] = (byte) (rangeTable[1][21] + 2);
				costTable[3][16] = (byte) (costTable[3][16] + 2);
				costTable[4][13] = (byte) (costTable[4][13] + 5);
				break;
			case 15:
				defenseTable[0] = 8;
				recountSector(0);
				break;
			case 16:
				endLevels[0] = 9;
				break;
			case 17:
				gameState.headerBytes[0] += 2;
				(gameState2.dataBuffer[15])++;
				gameState2.auxIndices[0] = 20;
				frameTable[15] = 20;
				break;

			case 18:
				gameState2.digitBuffer[0]++;
				break;
			case 19:
				rowWeights[1] = 7;
				break;
			case 20:
				rowWeights[2] = 7;
				break;
			case 21:
				sideState[0] = 120;
				break;
			case 22:
				endCosts[0] = 30;
				break;
			case 23:
				gameState2.healthBarLen[0] = 25;
				break;

			case 24:
				costTable[2][0] = (byte) (costTable[2][0] + 1);
				costTable[2][2] = (byte) (costTable[2][2] + 1);
				costTable[2][4] = (byte) (costTable[2][4] + 1);
				costTable[2][14] = (byte) (costTable[2][14] + 1);
				break;
			case 25:
				pairScale[1][1] = (byte) (pairScale[1][1] / 3);
				break;
			case 26:
				rangeTable[0][0] = (byte) (rangeTable[0][0] + 1);
				rangeTable[0][2] = (byte) (rangeTable[0][2] + 1);
				rangeTable[0][3] = (byte) (rangeTable[0][3] + 1);
				costTable[4][0] = (byte) (costTable[4][0] + 1);
				costTable[4][4] = (byte) (costTable[4][4] + 1);
				break;
			case 27:
			{
				int part;
				for (int j = 51; j <= 100; j++) {
					// This remap picks units whose entry is inside the 0x403f set, matching the
					// columns decremented below.
					if ((0x403f & 1 << cellData[2323 + j]) != 0) {
						part = (cellData[j+404] & 1);
						cellData[1212+j] = dataTable[offsetTable[part+25]+dataTable[offsetTable[20+(part<<1)]+costTable[0][cellData[2323+j]]]+cellData[1212+j]];
					}
				}
				costTable[0][0] = (byte) (costTable[0][0] - 1);
				costTable[0][2] = (byte) (costTable[0][2] - 1);
				costTable[0][4] = (byte) (costTable[0][4] - 1);
				costTable[0][14] = (byte) (costTable[0][14] - 1);
				break;
			}

			case 28:
				rangeTable[1][15] = (byte) (rangeTable[1][15] + 1);
				costTable[3][2] = (byte) (costTable[3][2] + 1);
				costTable[1][2] = (byte) (costTable[1][2] + 1);
				break;
			case 29:
				markBit(30);
				break;
			case 30:
				rangeTable[0][3] = (byte) (rangeTable[0][3] + 2);
				rangeTable[1][3] = (byte) (rangeTable[1][3] + 2);
				costTable[1][14] = (byte) (costTable[1][14] + 2);
				costTable[3][14] = (byte) (costTable[3][14] + 2);
				costTable[1][4] = (byte) (costTable[1][4] + 2);
				costTable[4][4] = (byte) (costTable[4][4] + 2);
				break;

			case 31:
				rangeTable[0][4] = (byte) (rangeTable[0][4]+1);
				rangeTable[0][5] = (byte) (rangeTable[0][5]+1);
				costTable[4][6] = (byte) (costTable[4][6]+1);
				costTable[4][8] = (byte) (costTable[4][8]+1);
				break;
			case 32:
			{
				int part;
				for (int j = 51; j <= 100; j++) {
					if ((0x403f & 1 << cellData[2323 + j]) == 0) {
						part = (cellData[j+404] & 1);
						cellData[1212+j] = dataTable[offsetTable[part+25]+dataTable[offsetTable[20+(part<<1)]+costTable[0][cellData[2323+j]]]+cellData[1212+j]];
					}
				}
				costTable[0][6] = (byte) (costTable[0][6] - 1);
				costTable[0][8] = (byte) (costTable[0][8] - 1);
				costTable[0][10] = (byte) (costTable[0][10] - 1);
				costTable[0][15] = (byte) (costTable[0][15] - 1);
				costTable[0][12] = (byte) (costTable[0][12] - 1);
				markBit(33);
				markBit(34);
				markBit(35);
				break;
			}
			case 33:
				costTable[2][6] = (byte) (costTable[2][6] + 1);
				costTable[2][8] = (byte) (costTable[2][8] + 1);
				costTable[2][10] = (byte) (costTable[2][10] + 1);
				costTable[2][15] = (byte) (costTable[2][15] + 1);
				costTable[2][12] = (byte) (costTable[2][12] + 1);
				break;
			case 34:
				pairScale[1][0] = (byte) (pairScale[1][0] / 3);
				break;
			case 35:
				rangeTable[2][12] = (byte) (rangeTable[2][12] - 2);
				rangeTable[2][14] = (byte) (rangeTable[2][14] - 2);
				break;

			case 36:
				dataTable[(offsetTable[52] + 10)] = 15;
				break;

			case 37:
				markBit(38);
				break;
			case 38:
				rangeTable[0][20] = (byte) (rangeTable[0][20] + 2);
				rangeTable[1][20] = (byte) (rangeTable[1][20] + 2);
				costTable[1][12] = (byte) (costTable[1][12] + 2);
				break;
			case 39:
				defenseTable[1] = 8;
				recountSector(1);
				break;
			case 40:
				endLevels[1] = 9;
				break;
			case 41:
				kindCount = 2;
				break;

			case 42:
				kindCount = 3;
				break;
			case 43:
				rowWeights[4] = 7;
				break;
			case 44:
				rowWeights[5] = 7;
				break;
			case 45:
				sideState[1] = 120;
				break;
			case 46:
				endCosts[1] = 30;
				break;
			case 47:
				gameState2.healthBarLen[1] = 25;
				break;
			default:
				break;
		}
	}


	/**
	 * Bits already set in blockedMask are never made available. Java takes a long shift distance
	 * modulo 64, so bit must be below 64.
	 */
	private void markBit(int bit) {
		if ((blockedMask & (1L << bit)) == 0L)
			availableMask |= (1L << bit);
	}

	/**
	 * When min exceeds max the result is min. Example: clamp(9, 0, 7) gives 7 and clamp(-3, 0, 7)
	 * gives 0.
	 */
	static int clamp(int value, int min, int max) {
		if (min > max) {
			return min;
		}
		if (value < min) {
			return min;
		}
		if (value < max) {
			return value;
		}
		return max;
	}

	private void assignTarget(int unit, int slot, boolean rescan) {
		// A unit whose costTable[3] entry is zero or less keeps no target. In slot 0 with rescan
		// it still alerts nearby units.
		if (costTable[3][cellData[unit + 2323]] <= 0) {
			if (slot == 0 && rescan) {
				alertNearby(cellData[unit + 0], cellData[unit + 101], costTable[1][cellData[unit + 2323]], (unit - 1) / 50);
			}
			return;
		}
		// Changing the target of a slot above 0 clears bit slot-1 of the entry at 2828+unit.
		if (slot > 0 && cellData[1919 + slot * 101 + unit] != bestCost2) {
			cellData[unit + 2828] &= ~(1 << slot - 1);
		}
		cellData[1919 + slot * 101 + unit] = (byte) bestCost2;
		if (bestCost2 <= 100) {
			// bestCost2 is positive for a unit index and negative for a building index. A unit
			// therefore reads 3030+index, and a building reads 5858+|index|.
			cellData[3131 + slot * 101 + unit] = bestCost2 > 0 ? cellData[3030 + bestCost2] : cellData[5858 - bestCost2];
		}
		if (slot == 0) {
			cellData[unit + 1717] = (byte) targetX;
			cellData[unit + 1818] = (byte) targetY;
			cellData[unit + 1111] = 0;
			cellData[unit + 707] = cellData[unit + 404];
			// Keeps the cached activeLevel and activeScore in step when the current unit gets a
			// new target.
			if (unit == cellIndex) {
				activeLevel = cellData[1919 + cellIndex] != 0 ? (int) costTable[3][cellData[2323 + cellIndex]] : 0;
				activeScore = computeDistance(0);
			}
			if (rescan) {
				// Hands the same target to idle units of this unit's group within its range. Units
				// 1..50 give group 0, and units 51..100 give group 1.
				alertNearby(cellData[unit + 0], cellData[unit + 101], costTable[1][cellData[unit + 2323]], (unit - 1) / 50);
			}
		}
	}

	/**
	 * Rebuilds every cell list from scratch. Heads are reset to -1, then each unit whose alive
	 * entry is neither 0 nor -1 is pushed onto the list of the 16-pixel cell it stands in. Pushing
	 * at the head leaves each list in reverse unit order. An exception stops the rebuild and
	 * leaves the lists partly built.
	 */
	final void buildLinks() {
		try {
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 8; j++) {
					for (int k = 0; k < 8; k++) {
						blockTypes[i][j][k] = -1;
					}
				}
			}
			for (int group = 0; group < 4; group++) {
				int xBase = group < 2 ? 0 : 5252;
				int yBase = group < 2 ? 101 : 5353;
				int aliveBase = group < 2 ? 1616 : 5454;
				for (int unit = dataTable[offsetTable[10] + group]; unit <= dataTable[offsetTable[11] + group]; unit++) {
					if ((cellData[aliveBase + unit] + 1 & 0xff) > 1) {
						int cellX = cellData[xBase + unit] >> 4;
						int cellY = cellData[yBase + unit] >> 4;
						// Nodes are numbered from the group's first index in dataTable, so a group
						// may hold at most 50 nodes.
						int node = unit - dataTable[offsetTable[10] + group];
						nodeLinks[group][node] = blockTypes[group][cellY][cellX];
						blockTypes[group][cellY][cellX] = (byte) node;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * A positive part is a unit in group 0 or 1; a negative part is a building in group 2 or 3.
	 * The node is pushed without checking, so it must be unlinked first or it appears twice.
	 */
	final void relinkUnit(int part) {
		int group;
		int cellX;
		int cellY;
		if (part > 0) {
			group = (part - 1) / 50;
			cellX = cellData[0 + part] >> 4;
			cellY = cellData[101 + part] >> 4;
		} else {
			part = -part;
			group = (part - 1) / 50 + 2;
			cellX = cellData[5252 + part] >> 4;
			cellY = cellData[5353 + part] >> 4;
		}
		int node = part - dataTable[offsetTable[10] + group];
		nodeLinks[group][node] = blockTypes[group][cellY][cellX];
		blockTypes[group][cellY][cellX] = (byte) node;
	}

	/**
	 * The cell is recomputed from the current position, so this must run before the position
	 * changes. A node not found in the list still has its link reset to -1.
	 */
	private void unlinkUnit(int part) {
		int group;
		int cellX;
		int cellY;
		if (part > 0) {
			group = (part - 1) / 50;
			cellX = cellData[0 + part] >> 4;
			cellY = cellData[101 + part] >> 4;
		} else {
			part = -part;
			group = (part - 1) / 50 + 2;
			cellX = cellData[5252 + part] >> 4;
			cellY = cellData[5353 + part] >> 4;
		}
		int node = part - dataTable[offsetTable[10] + group];
		if (blockTypes[group][cellY][cellX] != node) {
			for (byte link = blockTypes[group][cellY][cellX]; link != -1; link = nodeLinks[group][link]) {
				if (nodeLinks[group][link] == node) {
					nodeLinks[group][link] = nodeLinks[group][node];
					break;
				}
			}
		} else {
			blockTypes[group][cellY][cellX] = nodeLinks[group][node];
		}
		nodeLinks[group][node] = -1;
	}

	private void alertNearby(byte x, byte y, int range, int group) {
		setScanBounds(x, y, range);
		pendingDir = group;
		scanArea(x, y, 1, range, 0);
	}

	/**
	 * bestCost 127 marks that no target has been found yet. Example: x 40 with range 30 gives
	 * cells 0..4, since (40-30)>>4 is 0 and (40+30)>>4 is 4. A negative difference shifts to -1
	 * and clamps to 0.
	 */
	private void setScanBounds(byte x, byte y, int range) {
		bestCost = 127;
		minX = clamp(x - range >> 4, 0, 7);
		maxX = clamp(x + range >> 4, 0, 7);
		minY = clamp(y - range >> 4, 0, 7);
		maxY = clamp(y + range >> 4, 0, 7);
	}

	// mode <= 0 picks the best target, mode 1 hands the current target to idle units,
	// a larger mode sums unit strength in range until it reaches mode
	private boolean scanArea(byte x, byte y, int mode, int range, int flags) {
		int xBase = pendingDir < 2 ? 0 : 5252;
		int yBase = pendingDir < 2 ? 101 : 5353;
		int aliveBase = pendingDir < 2 ? 1616 : 5454;
		byte bestPriority = -1;
		// Mode 1 keeps bestCost2 from the caller, because that is the target it hands out.
		if (mode != 1) {
			bestCost2 = 0;
		}
		scanX = minX;
		while (scanX <= maxX) {
			scanY = minY;
			while (scanY <= maxY) {
				scanNode = blockTypes[pendingDir][scanY][scanX];
				while (scanNode >= 0) {
					scanIndex = scanNode + dataTable[offsetTable[10] + pendingDir];
					// A building is probed at the point of its footprint nearest to (x, y), not at
					// its origin.
					probeX = pendingDir >= 2
							? clamp((int) x, (int) cellData[6363 + scanIndex], cellData[6363 + scanIndex] + gameState.unitStats[18][cellData[5656 + scanIndex]] - 1)
							: (int) cellData[xBase + scanIndex];
					probeY = pendingDir >= 2
							? clamp((int) y, (int) cellData[6464 + scanIndex], cellData[6464 + scanIndex] + gameState.unitStats[19][cellData[5656 + scanIndex]] - 1)
							: (int) cellData[yBase + scanIndex];
					if ((gameState.visibilityMode >= 2 || (gameState.visibilityMasks[1][probeX >> 5][probeY] >> (probeX & 0x1f) & 1) != 0)
							&& (gameState.visibilityMode != 2 || (((int[]) null)[probeY] >> (probeX & 0x1f) & 1) != 0)) {
						deltaX = probeX - x;
						deltaY = probeY - y;
						// The table at offsetTable[4] is a 31 by 31 grid centred on zero offset.
						// Its upper five bits hold the distance, and its low three bits hold the
						// value checked by isWithinRange. An offset beyond 15 on an axis falls
						// back to index 0 on that axis.
						stepCost = (dataTable[offsetTable[4] + (deltaY >= -15 && deltaY <= 15 ? 15 + deltaY : 0) * 31
								+ (deltaX >= -15 && deltaX <= 15 ? 15 + deltaX : 0)] & 0xff) >> 3;
						if (mode <= 0) {
							if ((cellData[aliveBase + scanIndex] + 1 & 0xff) > 1 && stepCost <= range && (mode < 0 || lookAhead == 0 || cellData[1414 + cellIndex] == 0
									|| isWithinRange(dataTable[offsetTable[4] + (15 + deltaY) * 31 + 15 + deltaX] & 7, lookAhead))) {
								// Ranks a distance s as s-2 when s is 2 or more, as range when s
								// is 1, and as range-1 when s is 0. Example with range 5:
								// distances 0, 1, 2 and 5 rank 4, 5, 0 and 3.
								stepCost = (stepCost + range - 1) % (range + 1);
								byte priority;
								// Units rank by their dataTable entry at offsetTable[42], and
								// buildings rank 1 or 0. A higher priority always wins; a lower
								// rank only breaks ties.
								if ((priority = pendingDir < 2 ? dataTable[offsetTable[42] + cellData[2323 + scanIndex]]
										: dataTable[offsetTable[60] + cellData[5656 + scanIndex]] >= 0 ? (byte) 1 : (byte) 0) > bestPriority
										|| stepCost < bestCost && priority == bestPriority) {
									bestCost = stepCost;
									bestPriority = priority;
									targetX = pendingDir >= 2 && flags > 1 ? (int) cellData[xBase + scanIndex] : probeX;
									targetY = pendingDir >= 2 && flags > 1 ? (int) cellData[yBase + scanIndex] : probeY;
									// Stores the index as positive for groups 0 and 1 and as
									// negative for groups 2 and 3.
									bestCost2 = scanIndex * (1 - (pendingDir & 0xfe));
								}
							}
						} else if (mode == 1) {
							if (stepCost <= range && cellData[1515 + scanIndex] <= 0 && cellData[1919 + scanIndex] == 0
									&& (cellData[2929 + scanIndex] & 0x60) == 0) {
								// rescan is false here, so a handed-out target does not trigger a
								// further alert.
								assignTarget(scanIndex, 0, false);
							}
						} else if (stepCost <= range) {
							// Sums the entries at 1616+index for units in range and stops as soon
							// as the total reaches mode.
							bestCost2 += cellData[1616 + scanIndex];
							if (bestCost2 >= mode) {
								return true;
							}
						}
					}
					scanNode = nodeLinks[pendingDir][scanNode];
				}
				scanY++;
			}
			scanX++;
		}
		if (mode <= 1 && bestCost < 127) {
			return true;
		}
		return false;
	}

	final void updateVisibility() {
		if (gameState.fullyRevealed) {
			return;
		}
		// Layer 1 is rebuilt from zero on each call and then ORed into layer 0, so layer 0 only
		// ever gains bits. The masks cover 128 rows of four 32-bit words, which is 128 columns.
		for (int word = 0; word < 4; word++) {
			for (int row = 0; row < 128; row++) {
				gameState.visibilityMasks[1][word][row] = 0;
			}
		}
		for (int unit = gameState.playerSide * 50 + 1; unit <= (gameState.playerSide + 1) * 50; unit++) {
			if (cellData[unit + 1616] != 0) {
				revealCircle(cellData[unit + 0], cellData[unit + 101], costTable[1][cellData[unit + 2323]]);
			}
		}
		for (int unit = (gameState.playerSide ^ 1) * 50; unit <= ((gameState.playerSide ^ 1) + 1) * 50; unit++) {
			if (cellData[unit + 1616] != 0 && (cellData[unit + 2828] & 7) != 0) {
				// These units reveal only their own spot, with radius 0.
				revealCircle(cellData[unit + 0], cellData[unit + 101], 0);
			}
		}
		for (int unit = gameState.playerSide * 50 + 1; unit <= (gameState.playerSide + 1) * 50; unit++) {
			if (cellData[unit + 5454] != 0) {
				revealCircle(cellData[unit + 5252], cellData[unit + 5353], colTable[cellData[unit + 5656]]);
			}
		}
		for (int unit = (gameState.playerSide ^ 1) * 50; unit <= ((gameState.playerSide ^ 1) + 1) * 50; unit++) {
			if (cellData[unit + 5454] != 0 && cellData[unit + 5757] != 0) {
				byte left = cellData[unit + 6363];
				byte top = cellData[unit + 6464];
				byte width = gameState.unitStats[18][cellData[unit + 5656]];
				byte rows = gameState.unitStats[19][cellData[unit + 5656]];
				// mark each row the building covers
				loopCounter = 0;
				while (loopCounter < rows) {
					if (top + loopCounter >= 0) {
						if (top + loopCounter >= height) {
							break;
						}
						markRow(left, top + loopCounter, width);
					}
					loopCounter++;
				}
			}
		}
		// A pending reveal lasts 13 calls, with the counter running 0 through 12, then -1 switches
		// it off.
		if (cycleCounter >= 0) {
			revealCircle(cycleRow, cycleCol, cycleValue);
			cycleCounter++;
			if (cycleCounter >= 13) {
				cycleCounter = -1;
			}
		}
		for (int word = 0; word < 4; word++) {
			for (int row = 0; row < 128; row++) {
				gameState.visibilityMasks[0][word][row] |= gameState.visibilityMasks[1][word][row];
			}
		}
	}

	/**
	 * radius must be 0..15, because the table index 15 - radius + loopCounter reaches 15 + radius.
	 * Rows above 0 are skipped, and the loop stops at height. Each span is centred on x and is at
	 * most 2*radius+1 wide.
	 */
	final void revealCircle(int x, int y, int radius) {
		loopCounter = 0;
		while (loopCounter <= radius << 1) {
			if (y - radius + loopCounter >= 0) {
				if (y - radius + loopCounter >= height) {
					return;
				}
				lineLength = Math.min(dataTable[offsetTable[6] + 15 - radius + loopCounter] - dataTable[offsetTable[7] + radius], (radius << 1) + 1);
				markRow(x - (lineLength >> 1), y - radius + loopCounter, lineLength);
			}
			loopCounter++;
		}
	}

	// Sets width bits starting at column x of the given row, across four 32-bit words
	private void markRow(int x, int row, int width) {
		// width must be under 32, because 1 << 32 is 1 in Java and would make bits 0. Example: x
		// 30 with width 5 sets bits 30 and 31 of word 0 and bits 0..2 of word 1. A negative x is
		// clipped by shifting right.
		int bits = (1 << width) - 1;
		maskLoop = 0;
		while (maskLoop < 4) {
			maskBits = 0;
			if (x >= maskLoop << 5) {
				if (x < maskLoop + 1 << 5) {
					maskBits = bits << x - (maskLoop << 5);
				}
			} else if (x + width >= maskLoop << 5) {
				maskBits = bits >> (maskLoop << 5) - x;
			}
			if (maskBits != 0) {
				if (gameState.visibilityMode < 2) {
					gameState.visibilityMasks[layerIndex][maskLoop][row] |= maskBits;
				} else {
					((int[]) null)[row] |= maskBits;
				}
			}
			maskLoop++;
		}
	}

	final short tileAt(int x, int y) {
		return tiles[x][y];
	}

	public static void checkSignature() {
		if (Platform.checkValue(new String(GameScreen.recordName), Math.abs(GameScreen.nextRandomSeed())) > 0) {
			Platform.storeValue(new String(GameScreen.recordName), "1");
		}
	}
}
