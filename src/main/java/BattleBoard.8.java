import java.util.Random;

public final class BattleBoard {
	byte width, height, flagB;
	byte[] bufferA = new byte[ 20 * 20 ];
	byte[] active = new byte[ 20 * 20 ];
	byte[] cellState = new byte[ 20 * 20 ];
	byte[] age = new byte[ 20 * 20 ];
	private byte[] endLevels = new byte[2],
		endCosts = new byte[2];
	long nodeCount, availableMask;
	byte bonusEnabled;
	private int side, cellIndex, activeLevel, activeScore;
	boolean[] alive = new boolean[3];
	byte[][] queueLengths = new byte[3][41];
	private byte kindCount;
	byte otherSideLocked,baseLevel;
	int[] candidateScores = new int[3];
	Random random;
	private int cursorX, cursorY;
	private GameCanvas gameState;
	GameScreen gameState2;
	private byte[] dataTable;
	private short[] offsetTable, weightTable, indexTable;
	private short[][] boardMap;
	// per-unit attributes, one block of 101 entries per attribute
	private byte[] cellData;
	private short[][] budget;
	private byte[][] typeLists, costTable, rangeTable;
	
	

	private void placeRandomBlock( int sector ) {
		// Each sector holds queueLengths[s][40] rectangles of four bytes: x, y, width, height. The
		// 0xFFFF mask keeps the value non-negative before %.
		int r = (random.nextInt() & 0xFFFF) % queueLengths[sector][40];
		int x = queueLengths[sector][(r << 2) + 0] + (random.nextInt() & 0xFFFF) % queueLengths[sector][(r << 2) + 2],
			y = queueLengths[sector][(r << 2) + 1] + (random.nextInt() & 0xFFFF) % queueLengths[sector][(r << 2) + 3];
		if ( boardMap[y][x] != 0 ) {
			return;
		}
		byte count = 0;
		// The 3x3 window needs x and y in 1..size-2, or the index leaves the map.
		for ( int i = x - 1; i <= x + 1; i++ ) for ( int j = y - 1; j <= y + 1; j++ ) {
			if ( boardMap[j][i] >= 121 && boardMap[j][i] <= 123 ) {
				count++;
			}
		}
		// The centre is already 0, so only the eight neighbours count. kindCount above 3 would
		// yield values outside 121..123.
		if ( count < 5 ) {
			boardMap[y][x] = (short)( 121 + (random.nextInt() & 0xFFFF) % kindCount );
		}
	}

	// Places a new unit of the given kind in the first free slot of the sector; returns its id or -1.
	private int spawnUnit( byte kind, int x, int y, int sector, int owner ) {
		if ( budget[sector][0] < 50 && boardMap[y][x] == 0 ) {
			// Sector s owns ids s*50+1 .. s*50+50. Blocks are 101 long, so ids 1..100 fill sectors
			// 0 and 1.
			for ( byte i = (byte)( sector * 50 + 1 ); i <= ( sector + 1 ) * 50; i++ ) {
				if ( cellData[i + 1616] == 0 ) {
					cellData[i +    0] = cellData[i + 1717] = (byte)x;
					cellData[i +  101] = cellData[i + 1818] = (byte)y;
					cellData[i +  202] = 0;
					cellData[i +  303] = 0;
					cellData[i + 2323] = kind;
					// A non-zero 1616 entry marks the slot as used. This value must be non-zero,
					// or the slot is found free again.
					cellData[i + 1616] = dataTable[offsetTable[42] + kind];
					cellData[i +  404] = cellData[i +  505] = cellData[i +  606] = cellData[i +  707] = cellData[i + 808] = cellData[i + 909] = (byte)( random.nextInt() & 7 );
					cellData[i + 1111] = 0;
					cellData[i + 1212] = 0;
					cellData[i + 1313] = 0;
					cellData[i + 1414] = 0;
					cellData[i + 4545] = 0;
					cellData[i + 1919] = cellData[i + 2020] = cellData[i + 2121] = cellData[i + 2222] = cellData[i + 4949] = cellData[i + 5050] = 0;
					// The unique spawn serial is later compared to detect slot reuse.
					cellData[i + 3030] = gameState.tileCount;
					gameState.tileCount++;
					cellData[i + 2424] = 0;
					cellData[i + 4848] = (byte)owner;
					cellData[i + 2525] = cellData[i + 2626] = cellData[i + 2727] = 0;
					cellData[i + 5151] = -1;
					cellData[i + 2828] = 0;
					cellData[i + 2929] = 0;
					boardMap[y][x] = (short)i;
					budget[sector][0]++;
					this.relinkNode( i );
					return i;
				}
			}
		}
		return -1;
	}

	// Spirals outward from the start cell and stores the nearest empty cell in cursorX/cursorY.
	private void findEmptyCell( int sector, int startX, int startY ) {
		// The spiral visits (1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1),(0,-1)... The start cell is
		// never tested. If nothing is found, cursorX/cursorY keep their old values.
		byte count = 0, dir = 1;
		byte[] loc = new byte[2];
		while ( count < 127 ) {
			count++;
			for ( byte k = 0 ; k < 2 ; k++ ) {
				for ( byte i = 0 ; i < count ; i++ ) {
					loc[k] += dir;
					if ( startX + loc[0] >= 0 && startX + loc[0] < this.width && startY + loc[1] >= 0 && startY + loc[1] < this.height ) {
						if ( boardMap[startY + loc[1]][startX + loc[0]] == 0 ) {
							cursorX = startX + loc[0];
							cursorY = startY + loc[1];
							return;
						}
					}
				}
			}
			dir = (byte) - dir;
		}
	}

	private void removeUnit( int id ) {
		cellData[id + 1616] = 0;
		if ( boardMap[cellData[id + 101]][cellData[id + 0]] == id ) {
			boardMap[cellData[id + 101]][cellData[id + 0]] = (short)cellData[id + 4949];
		}
		if ( ( cellData[id + 2828] & 0x10 ) != 0 ) {
			// Flag 0x10 means the unit also occupies the neighbour cell in its facing direction.
			// dx is at offsetTable[1]+dir and dy at +8+dir. That cell gets back the value saved in
			// block 5050.
			if ( boardMap[cellData[id + 101] + dataTable[offsetTable[1] + 8 + cellData[id + 404]]][cellData[id + 0] + dataTable[offsetTable[1] + cellData[id + 404]]] == 127 ) {
				boardMap[cellData[id + 101] + dataTable[offsetTable[1] + 8 + cellData[id + 404]]][cellData[id + 0] + dataTable[offsetTable[1] + cellData[id + 404]]] = (short)cellData[id + 5050];
			}
		}
		// Matches the increment in spawnUnit. Id 50 maps to sector 0 and id 51 to sector 1.
		budget[(id - 1) / 50][0]--;
		if ( id > gameState.cursor * 50 && id <= (gameState.cursor + 1) * 50 ) {
			for ( int j = 0; j <= 4; j++ ) {
				if ( ( cellData[id + 2929] & (1 << j) ) != 0 ) {
					// typeLists[j][50] holds the length. Removal shifts later entries left, so
					// order is kept.
					for ( int i = 0; i < typeLists[j][50]; i++ ) {
						if ( typeLists[j][i] == id ) {
							for ( ; i < typeLists[j][50] - 1; i++ ) {
								typeLists[j][i] = typeLists[j][i + 1];
							}
							typeLists[j][50]--;
							if ( j > 0 ) {
								gameState2.keyBuffer[j - 1] = 0;
								if ( gameState2.focusIndex3 == j && typeLists[j][50] <= 0 ) {
									gameState2.focusIndex3 = 0;
								}
							}
							break;
						}
					}
				}
			}
			gameState2.keyBuffer[4] = 0;
		}
		if ( ( id - 1 ) / 50 == gameState.cursor ) {
			budget[gameState.cursor][7]++;
			budget[gameState.cursor][9] -= dataTable[offsetTable[44] + cellData[id + 2323]];
		}
		else {
			budget[gameState.cursor][5]++;
			budget[gameState.cursor][9] += dataTable[offsetTable[43] + cellData[id + 2323]];
		}
		// The ^1 selects the opposing sector (0↔1). Division truncates: weight 250 with endCosts
		// 40 adds 100, and weight 3 with endCosts 30 adds 0.
		budget[(id - 1) / 50 ^ 1][4] += weightTable[indexTable[5] + cellData[id + 2323]] * endCosts[(id - 1) / 50 ^ 1] / 100;
		if ( bonusEnabled == 0 ) {
			// bonusEnabled is set at most once: 1 when the opposing sector is empty, 2 when the
			// cursor side's own sector is empty.
			if ( (id - 1) / 50 != gameState.cursor && otherSideLocked == 0 && budget[(id - 1) / 50][0] <= 0 && budget[(id - 1) / 50][1] <= 0 ) {
				bonusEnabled = 1;
			}
			if ( (id - 1) / 50 == gameState.cursor && baseLevel == 0 && budget[(id - 1) / 50][0] <= 0 && budget[(id - 1) / 50][1] <= 0 ) {
				bonusEnabled = 2;
			}
		}
	}

	private boolean stepUnit( int seat ) {
		int dir = 0;
		if ( seat > 0 ) {
			dir = getDirection( seat );
		}
		int code, baseOff, restOff, seatOff, lvlOff, absId;
		// A positive code is a unit id addressed from block 0. Zero or below is the negated index
		// into the blocks from 5252. 126 and 127 are special markers.
		code = cellData[seat * 101 + 1919 + this.cellIndex];
		baseOff = code > 0 ? 0 : 5252;
		restOff = code > 0 ? 101 : 5353;
		seatOff = code > 0 ? 1616 : 5454;
		lvlOff = code > 0 ? 3030 : 5858;
		absId = Math.abs( code );
		
		boolean inRange, inRange2;
		int distMove, distCurr;
		inRange2 = (distMove = this.getDistance( cellData[0 + this.cellIndex], cellData[101 + this.cellIndex] ) >> 3) <= this.costTable[1][cellData[2323 + this.cellIndex]];
		inRange = (distCurr = this.computeDistance( seat )) <= this.costTable[1][cellData[2323 + this.cellIndex]];
		if ( seat == 0 && inRange ) {
			if ( absId <= 100 && baseOff == 0 ) {
				cellData[1717 + this.cellIndex] = cellData[absId + baseOff];
				cellData[1818 + this.cellIndex] = cellData[absId + restOff];
			}
			activeLevel = costTable[3][cellData[2323 + this.cellIndex]];
		}
		if ( seat == 0 && inRange ) {
			activeScore = distCurr;
		}
		if ( cellData[1919 + this.cellIndex] == 127 ) {
			if ( seat > 0 && distCurr > rangeTable[1][dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + ( seat - 1 ) ]] ) {
				cellData[2828 + this.cellIndex] &= ~( 1 << ( seat - 1 ) );
				cellData[1515 + this.cellIndex] = 0;
				cellData[seat * 101 + 1919 + this.cellIndex] = cellData[1919 + this.cellIndex] = 0;
				return false;
			}
		}
		// A slot value of 0 or -1 gives (v + 1 & 255) <= 1, so both count as "no unit". A
		// 3131-block copy that differs from the target's 3030 serial means the slot now holds a
		// different unit, so the target is dropped.
		if ( absId == 126 && ( seat > 0 && distCurr > rangeTable[1][dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + ( seat - 1 ) ]] || boardMap[cellData[1818 + this.cellIndex]][cellData[1717 + this.cellIndex]] < 1000 + 1 || boardMap[cellData[1818 + this.cellIndex]][cellData[1717 + this.cellIndex]] > 1000 + 200 )
				|| absId <= 100 && ( ( ( cellData[absId + seatOff] + 1 & 255 ) <= 1 || cellData[3131 + seat * 101 + cellIndex] != cellData[absId + lvlOff] ) && ( inRange || cellData[1515 + cellIndex] <= 0 ) || inRange2 && !inRange || ( seat > 0 || ( 114688 & ( 1 << cellData[2323 + cellIndex] ) ) != 0 ) && ( distCurr > ( seat > 0 ? rangeTable[1][dataTable[offsetTable[34] + cellData[2323 + cellIndex] * 3 + ( seat - 1 )]] : costTable[3][cellData[2323 + cellIndex]] ) || distCurr <= ( 65536 >> cellData[2323 + cellIndex] & 1 ) ) || seat > 0 && cellData[1414 + cellIndex] == 1 && !isWithinRange( dir, seat ) ) ) {
			if ( seat > 0 ) {
				cellData[2828 + cellIndex] &= ~( 1 << ( seat - 1 ) );
			}
			else {
				cellData[1515 + cellIndex] = 0;
				cellData[1111 + cellIndex] = 0;
				cellData[1717 + cellIndex] = cellData[0 + cellIndex];
				cellData[1818 + cellIndex] = cellData[101 + cellIndex];
				activeScore = 0;
				activeLevel = 0;
			}
			cellData[seat * 101 + 1919 + cellIndex] = 0;
			return false;
		}
		if ( seat != 0 ) {
			// The seat's bit in 2828 is set only once its facing (404) matches the wanted
			// direction (707). While the bit is set, the facing follows the target every step.
			if ( ( cellData[2828 + cellIndex] & 1 << ( seat - 1 ) ) == 0 ) {
				cellData[707 + ( seat - 1 ) * 101 + this.cellIndex] = (byte)dir;
				if ( cellData[404 + ( seat - 1 ) * 101 + cellIndex] == cellData[707 + ( seat - 1 ) * 101 + cellIndex] ) {
					cellData[2828 + cellIndex] |= 1 << ( seat - 1 );
				}
			}
			else {
				cellData[707 + ( seat - 1 ) * 101 + this.cellIndex] = (byte)dir;
				cellData[404 + ( seat - 1 ) * 101 + cellIndex] = (byte)dir;
				// Mask 16447 covers kinds 0–5 and 14. The kind < 14 check leaves kinds 0–5, which
				// also turn the body.
				if ( ( 16447 & ( 1 << cellData[2323 + cellIndex] ) ) != 0 && cellData[1414 + cellIndex] == 0 && cellData[2323 + cellIndex] < 14 ) {
					cellData[707 + cellIndex] = cellData[404 + cellIndex] = (byte)dir;
				}
			}
		}
		return true;
	}

	private int computeDistance( int seat ) {
		byte code = cellData[seat * 101 + 1919 + this.cellIndex];
		// Area targets (type 3) clamp our coordinate into [start, start + size - 1], which gives
		// the nearest cell of the area. Codes above 100 use the stored destination 1717/1818
		// instead.
		int dirX = ( seat != 0 && code <= 100 ? ( code > 0 ? cellData[code + 0] : ( dataTable[offsetTable[48] + dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + seat - 1]] != 3 ? cellData[5252 - code] : clamp( cellData[0 + cellIndex], cellData[-code + 6363], cellData[-code + 6363] + this.gameState.spriteBytes[18][cellData[-code + 5656]] - 1 ) ) ) : ( cellData[1717 + cellIndex] ) ) - cellData[0 + cellIndex];
		int dirY = ( seat != 0 && code <= 100 ? ( code > 0 ? cellData[code + 101] : ( dataTable[offsetTable[48] + dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + seat - 1]] != 3 ? cellData[5353 - code] : clamp( cellData[101 + cellIndex], cellData[-code + 6464], cellData[-code + 6464] + this.gameState.spriteBytes[19][cellData[-code + 5656]] - 1 ) ) ) : ( cellData[1818 + cellIndex] ) ) - cellData[101 + cellIndex];
		// The 31x31 table is indexed 31*(dy+15)+dx+15, so dx = dy = 0 reads entry 480. The upper
		// five bits hold distance and the lower three hold direction. Offsets beyond ±15 report
		// 127.
		return dirX <= 15 && dirY <= 15 && dirX >= -15 && dirY >= -15 ? ( dataTable[offsetTable[4] + 31 * ( dirY + 15 ) + dirX + 15] & 0xFF ) >> 3 : 127;
	}

	private int getDirection( int seat ) {
		byte code;
		int dirX, dirY;
		dirX = ( ( code = cellData[seat * 101 + 1919 + cellIndex] ) > 100 ? ( cellData[1717 + cellIndex] ) : ( code > 0 ? cellData[code + 0] : ( seat != 0 && dataTable[offsetTable[48] + dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + seat - 1]] == 3 ? clamp( cellData[0 + cellIndex], cellData[-code + 6363], cellData[-code + 6363] + this.gameState.spriteBytes[18][cellData[-code + 5656]] - 1 ) : ( cellData[5252 - code] ) ) ) ) - cellData[0 + cellIndex];
		dirY = ( code > 100 ? ( cellData[1818 + cellIndex] ) : ( code > 0 ? cellData[code + 101] : ( seat != 0 && dataTable[offsetTable[48] + dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + seat - 1]] == 3 ? clamp( cellData[101 + cellIndex], cellData[-code + 6464], cellData[-code + 6464] + this.gameState.spriteBytes[19][cellData[-code + 5656]] - 1 ) : ( cellData[5353 - code] ) ) ) ) - cellData[101 + cellIndex];
		if ( Math.abs( dirX ) > 15 || Math.abs( dirY ) > 15 ) {
			return 0;
		}
		return dataTable[offsetTable[4] + 31 * ( dirY + 15 ) + dirX + 15] & 7;
	}

	private int currentDirection() {
		int dirX = ( cellData[5757 + this.cellIndex] > 0 ? cellData[0 + cellData[5757 + this.cellIndex]] : cellData[5252 - cellData[5757 + this.cellIndex]] ) - cellData[5252 + this.cellIndex];
		int dirY = ( cellData[5757 + this.cellIndex] > 0 ? cellData[101 + cellData[5757 + this.cellIndex]] : cellData[5353 - cellData[5757 + this.cellIndex]] ) - cellData[5353 + this.cellIndex];
		if ( Math.abs( dirX ) > 15 || Math.abs( dirY ) > 15 ) {
			return 0;
		}
		return dataTable[offsetTable[4] + 31 * ( dirY + 15 ) + dirX + 15] & 7;
	}

	private boolean isWithinRange( int dir, int seat ) {
		int low = Math.min( dir, cellData[404 + this.cellIndex] );
		dir = Math.max( dir, cellData[404 + this.cellIndex] );
		// Directions wrap modulo 8, so facing 1 against dir 7 gives min(6, 2) = 2 steps.
		if ( Math.min( dir - low, low + 8 - dir ) <= dataTable[offsetTable[40] + dataTable[offsetTable[34] + cellData[2323 + this.cellIndex] * 3 + ( seat - 1 ) ]] ) {
			return true;
		}
		return false;
	}

	final void recountSector( int sector ) {
		short prevDefense = 0;
		if ( side == gameState.cursor ) {
			prevDefense = gameState.sectorStats[sector][3];
		}
		gameState.sectorStats[sector][3] = 0;
		gameState.sectorStats[sector][2] = 0;
		for ( int i = sector * 50 + 1; i <= (sector + 1) * 50; i++ ) {
			if ( (cellData[i + 5454] + 1 & 255) > 1 ) {
				if ( cellData[i + 5656] == 1 || cellData[i + 5656] == 9 ) {
					if ( (cellData[i + 6060] & 1) == 0 ) {
						gameState.sectorStats[sector][3] += this.endLevels[sector];
					}
				}
				gameState.sectorStats[sector][2] += dataTable[offsetTable[61] + cellData[i + 5656]];
			}
		}
		if ( side == gameState.cursor && prevDefense < gameState.sectorStats[sector][3] ) {
			gameState2.keyBuffer[8] = 0;
		}
		int count = 0;
		for ( int i = sector * 50 + 1; i <= (sector + 1) * 50; i++ ) {
			if ( (cellData[i + 5454] + 1 & 255) > 1 ) {
				// This is greedy in slot order. A unit that does not fit is skipped, not a stop,
				// so a later cheaper unit can still be marked.
				if ( count + dataTable[offsetTable[61] + cellData[i + 5656]] <= gameState.sectorStats[sector][3] ) {
					cellData[i + 7171] = 1;
					count += dataTable[offsetTable[61] + cellData[i + 5656]];
				}
				else {
					cellData[i + 7171] = 0;
				}
			}
		}
	}

};
