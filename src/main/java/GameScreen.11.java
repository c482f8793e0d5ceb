import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Screen state for the layout painter. Most fields are set elsewhere and read here, but paintCells
 * also writes the drag rectangle, the anchor, bestScore and needsRedraw while it paints.
 */
public final class GameScreen {

	int baseX;
	int currentSlot;
	private int holdTicks;
	int scrollX;
	private boolean gameOver;
	private int mode;
	int viewOffset;
	int currentProgress;
	private byte lastKey;
	private byte lastAction;
	byte currentPlayer;
	short currentPos;
	byte pendingIndex;
	private short carryItem;
	byte activeLayer;
	short focusIndex;
	private boolean active;
	private int bestScore;
	private short animPhase;
	/**
	 * Per-slot animation frames used by paintCells. A negative entry means the matching sprite is
	 * not drawn at all, so every read is guarded by a check for zero or above.
	 */
	byte[] keyBuffer = new byte[16];
	byte[] digitBuffer = new byte[6];
	private int activeSlot;
	int cellIndex;
	private int animOffset;
	private int animLimit;
	private int pageStart;
	private int pageSpan;
	int bonusLevel;
	byte[] buffer2 = new byte[5];
	private static byte OK_ACTION;
	private static byte BACK_ACTION;
	private static String[] labels;
	private static String dynamicTitle;
	private static boolean leftDown;
	private static boolean rightDown;
	private int currentState;
	private boolean canSelect;
	boolean needsRedraw;
	private int dragStartX;
	private int dragStartY;
	private int dragDeltaX;
	private int dragDeltaY;
	private int itemId;
	byte chargeTimer;
	int focusIndex3;
	byte cursorY;
	byte[] dataBuffer = new byte[16];
	private byte bonusOffset;
	int offsetY;
	byte currentRow;
	private byte segmentIndex;
	private byte moveCounter;
	byte focusIndex2;
	private int anchorX;
	private int anchorY;
	private String buffer;
	private byte[] byteBuffer = new byte[100];
	private String[][] columnLabels = new String[3][100];
	private DataOutputStream outputStream;
	private GameCanvas gameData;
	BattleBoard viewport;
	Sprites canvasPanel;
	private byte[] tileData;
	private short[] dataOffsets;
	private short[] costTable;
	private short[] indexTable;
	private Graphics[] graphics;
	private byte[] cellFlags;
	private byte[][] boardPieces;
	private short[][] cellMap;
	private String playerName;
	private static String captionText;
	private String commandText;
	private String itemText;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean allowRepeat;
	private String separator;

	/**
	 * Paints every sprite entry of layout `type` at offset (offX, offY). The entries run from
	 * indexTable[14][type] to indexTable[15][type] inclusive; if the start is past the end,
	 * nothing is drawn. `pass` filters the generic entries, and `slot` selects a cell in the
	 * per-cell regions of cellFlags. After the loop, a pending overlay is painted on top once.
	 */
	final void paintCells(int type, int offX, int offY, int pass, int slot) {
		// With slot 0 or below, the threshold stays 0. Then the pass 0 check below matches no
		// entry whose level is above 0, and the pass 1 check matches none either.
		int threshold = 0;
        byte prevType = 0;
        int ordinal = -1;
        
        if (slot > 0) {
            // An entry of -1 forces the full threshold 7.
            if (this.cellFlags[slot + 5454] == -1) {
                threshold = 7;
            } else {
                // A set low bit pins the threshold to 4. Otherwise it is 7 - (4 * value /
                // divisor), treating both bytes as unsigned, then clamped to 4..7. Example: value
                // 3 and divisor 12 give 7 - 1 = 6. Any value at or above the divisor drops it to 3
                // or less, which clamps to 4.
                threshold = BattleBoard.clamp((this.cellFlags[slot + 6060] & 0x1) != 0 ? 4 : 7 - ((this.cellFlags[slot + 5454] & 0xFF) << 2) / (tileData[dataOffsets[59] + type] & 0xFF), 4, 7);
            }
        }
        
        // startIdx and endIdx are inclusive bounds into the entry columns of indexTable and
        // spriteBytes.
        final int startIdx = this.gameData.indexTable[14][type];
        final int endIdx = this.gameData.indexTable[15][type];
        
        for (int entry = startIdx; entry <= endIdx; ++entry) {
            short spriteId = this.gameData.indexTable[16][entry];
            // Entries of kind 2 in column 24 go to the per-type branch below. All other entries
            // are generic and are filtered by pass and level.
            if (this.gameData.spriteBytes[24][entry] != 2) {
                // For types below 133, the entry's own pass must equal `pass`. Types 133 and up
                // draw their generic entries on every pass.
                if ((this.gameData.spriteBytes[24][entry] != pass && type < 133)) {
                	continue;
                }
                // A level of 0 or below skips this filter. Otherwise pass 0 draws only the exact
                // threshold level and pass 1 draws every level up to it. Example: with threshold
                // 6, pass 0 draws level 6 and pass 1 draws levels 1..6. Other passes are not
                // limited by level.
                if (this.gameData.spriteBytes[25][entry] > 0) {
                    if (!((pass != 0 || this.gameData.spriteBytes[25][entry] == threshold) && (pass != 1 || this.gameData.spriteBytes[25][entry] <= threshold))) {
                    	continue;
                    }
                }
                // Column 23 chooses the draw style: 0 is a single element, 1 is a group, and 2 is
                // an animated sprite.
                if (this.gameData.spriteBytes[23][entry] == 0) {
                    drawElement(spriteId, offX + this.gameData.indexTable[17][entry], offY + this.gameData.spriteBytes[20][entry]);
                } else if (this.gameData.spriteBytes[23][entry] == 1) {
                    drawSpriteGroup(spriteId, offX + this.gameData.indexTable[17][entry], offY + this.gameData.spriteBytes[20][entry]);
                } else if (this.gameData.spriteBytes[23][entry] == 2 && this.cellFlags[slot + 7171] != 0 && (this.cellFlags[slot + 6060] & 1) == 0
                  && ((tileData[dataOffsets[94] + type] % 3 <= 0 && type != 4 && type != 12) || this.cellFlags[slot + 6868] >= 0)) {
                    // The frame is elapsed + type + slot, so cells and types animate out of phase.
                    // The guard above is the exact negation of the one in case 10 below, so
                    // exactly one of the two is drawn. The `% 3 <= 0` test also takes negative
                    // remainders of negative bytes.
                    drawSprite(spriteId, offX + this.gameData.indexTable[17][entry], offY + this.gameData.spriteBytes[20][entry], this.gameData.elapsed + type + slot, -1);
                }
            } else {
                // For types below 15, column 25 is a sub-kind. From 15 up it is a group key, and
                // ordinal numbers the entries inside a group.
                if (type < 15) {
                    switch (this.gameData.spriteBytes[25][entry]) {
                        case 1: {
                            // Drawn only on pass 1 as an animated entry whose frame,
                            // cellFlags[slot + 6969], lies in [0, limit). The limit is looked up
                            // through two tables keyed by type. The sprite id is shifted by
                            // cellFlags[slot + 7070].
                            if (pass != 1 || this.gameData.spriteBytes[23][entry] != 2
                            	|| this.cellFlags[slot + 6969] < 0
                            	|| this.cellFlags[slot + 6969] >= tileData[dataOffsets[46] + tileData[dataOffsets[60] + type]]) {
                                break;
                            }
                            drawSprite(spriteId + this.cellFlags[slot + 7070], offX + this.gameData.indexTable[17][entry], offY + this.gameData.spriteBytes[20][entry], this.cellFlags[slot + 6969], -1);
                            break;
                        }
                        case 2: {
                            if (pass != 1 || this.gameData.spriteBytes[23][entry] != 1) {
                                break;
                            }
                            drawSpriteGroup(spriteId + this.cellFlags[slot + 7070], offX + this.gameData.indexTable[17][entry], offY + this.gameData.spriteBytes[20][entry]);
                            break;
                        }
                        case 10: {
                            // The alternative to the animated entry above. It draws on pass 1
                            // exactly when that animation is suppressed.
                            if (pass == 1
                            	&& ((this.cellFlags[slot + 6060] & 1) != 0 || this.cellFlags[slot + 7171] == 0 
                            	|| ((tileData[dataOffsets[94] + type] % 3 > 0 || type == 4 || type == 12) && this.cellFlags[slot + 6868] < 0))
                            	&& this.gameData.spriteBytes[23][entry] == 1) {
                                drawSpriteGroup(spriteId, offX + this.gameData.indexTable[17][entry], offY + this.gameData.spriteBytes[20][entry]);
                            }
                            break;
                        }
                        default: break;
                    }
                } else {
                    // Consecutive entries with the same group key form a run, and ordinal is the
                    // position inside it. Entries of one group must be contiguous: a key that
                    // comes back later starts again at 0. Because prevType starts at 0 and ordinal
                    // at -1, a leading run of group 0 still begins at ordinal 0.
                    if (this.gameData.spriteBytes[25][entry] != prevType) {
                        prevType = this.gameData.spriteBytes[25][entry];
                        ordinal = 0;
                    } else {
                        ++ordinal;
                    }
                    int px = offX + this.gameData.indexTable[17][entry];
                    int py = offY + this.gameData.spriteBytes[20][entry];
                    // Layout types not listed draw none of their per-type entries.
                    switch (type) {
                        case 137: {
                            switch (prevType) {
                                case 0: {
                                    // Drawn only while cellFlags[6868 - currentPos] is negative
                                    // and nextIndex finds a previous index. Ordinal 0 is the
                                    // static frame; later ordinals animate with keyBuffer[10].
                                    if (this.cellFlags[6868 - currentPos] >= 0) break;
                                    if (nextIndex(cellIndex, -1) < 0) break;
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (this.keyBuffer[10] >= 0) {
                                        drawSprite(spriteId, px, py, this.keyBuffer[10], -1);
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (cellFlags[6868 - currentPos] >= 0) break;
                                    if (nextIndex(cellIndex, 1) < 0) break;
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (this.keyBuffer[11] >= 0) {
                                        drawSprite(spriteId, px, py, this.keyBuffer[11], -1);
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
                                            dragStartX = px;
                                            dragStartY = py;
                                        } else {
                                            dragDeltaX = px - dragStartX;
                                            dragDeltaY = py - dragStartY;
                                            canvasPanel.openTextBox(dragStartX, dragStartY, dragDeltaX, dragDeltaY, 1, 61 + cellIndex, 1);
                                            needsRedraw = false;
                                        }
                                    }
                                    // The box is painted on every frame, whether or not it was
                                    // rebuilt.
                                    if (ordinal == 1) {
                                        canvasPanel.paintBox(graphics[activeLayer]);
                                        if (Layout.compact) {
                                            // scroll arrows of the text box
                                            if (canvasPanel.lineCount > canvasPanel.visibleLines + canvasPanel.scrollOffset) {
                                                drawSpriteGroup(1928, 87, dragStartY - 16);
                                            }
                                            if (canvasPanel.scrollOffset > 0) {
                                                drawSpriteGroup(1927, 145, dragStartY - 16);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId + cellIndex, px, py);
                                    } else if ((viewport.unlockedMask & 1L << cellIndex) == 0L) {
                                        drawSpriteGroup(spriteId, px, py);
                                    } else if ((viewport.activeMask & 1L << cellIndex) != 0L && cellFlags[6868 - currentPos] < 0) {
                                        drawSpriteGroup(spriteId + 1, px, py);
                                    }
                                    break;
                                }
                                case 4: {
                                    Sprites.drawText(px, py, 1,
                                            new StringBuffer()
                                            	.append("").append(costTable[indexTable[7] + cellIndex]).toString(), -1);
                                    break;
                                }
                                case 5: {
                                    if (cellFlags[6868 - currentPos] >= 0) {
                                        if (ordinal == 0) {
                                            drawSpriteGroup(spriteId, px, py);
                                            break;
                                        }
                                        // This is stored as a side effect of painting, using
                                        // integer arithmetic: 5 of 10 gives 34 * 5 / 10 = 17, so
                                        // values up to the divisor give 0..34.
                                        bestScore = 34 * cellFlags[6565 - currentPos] / cellFlags[6767 - currentPos];
                                        drawElement(spriteId, px, py);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 136: {
                            // This is a two-level lookup. Table 96 + 2 * activeSlot, indexed by
                            // the slot's digit, gives an offset into table 95 + 2 * activeSlot,
                            // and cellIndex is added to that. Slot 0 uses tables 95/96 and slot 1
                            // uses 97/98. `value` then maps the frame through table 93.
                            final byte frame = tileData[(dataOffsets[95 + (activeSlot << 1)]) + tileData[(dataOffsets[96 + (activeSlot << 1)]) + digitBuffer[activeSlot]] + cellIndex];
                            final byte value = tileData[(dataOffsets[93]) + frame];

                            switch (prevType) {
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
                                    if (keyBuffer[10] >= 0) {
                                    	drawSprite(spriteId, px, py, keyBuffer[10], -1);
                                    }
                                    break;
                                }
                                case 1: {
                                    // animOffset acts as the item count. With 5 items, this arrow
                                    // shows for cellIndex 0..3 only.
                                    if (cellIndex >= animOffset - 1) {
                                        break;
                                    }
                                    if (ordinal == 0) {
                                        drawSpriteGroup(spriteId, px, py);
                                        break;
                                    }
                                    if (keyBuffer[11] >= 0) {
                                        drawSprite(spriteId, px, py, keyBuffer[11], -1);
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    Sprites.drawTextId(px, py, 1, frame + 63);
                                    break;
                                }
                                case 3: {
                                    // frame indexes dataBuffer, so it must lie in 0..15.
                                    drawSpriteGroup(spriteId + dataBuffer[frame], px, py);
                                    break;
                                }
                                case 4: {
                                    Sprites.drawText(px, py, 1,
                                            new StringBuffer()
                                            	.append("").append(costTable[indexTable[6] + value]).toString(), -1);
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
                            switch (prevType) {
                                case 0: {
                                    if (ordinal == 0) {
                                        if (this.keyBuffer[4] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[4], -1);
                                            break;
                                        }
                                        break;
                                    } else if (ordinal == 1) {
                                        if (this.keyBuffer[6] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[6], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        Sprites.drawText(px, py, 0, "" + this.gameData.playerNames[this.gameData.cursor][0], -1);
                                        break;
                                    }
                                }
                                case 2: {
                                    if (ordinal == 0) {
                                        if (this.keyBuffer[5] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[5], -1);
                                            break;
                                        }
                                        break;
                                    } else if (ordinal == 1) {
                                        if (this.keyBuffer[7] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[7], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        // Passes 0 when keyBuffer[5] is 0 or 1, and -1 otherwise.
                                        Sprites.drawText(px, py, 0, "" + this.gameData.playerNames[this.gameData.cursor][4], (this.keyBuffer[5] < 0 || this.keyBuffer[5] > 1) ? -1 : 0);
                                        break;
                                    }
                                }
                                case 1: {
                                    if (ordinal == 0) {
                                        // The marker shows only when field 2 of the cursor's
                                        // record exceeds field 3.
                                        if (this.gameData.playerNames[this.gameData.cursor][2] > this.gameData.playerNames[this.gameData.cursor][3]) {
                                            drawSpriteGroup(spriteId, px, py);
                                            break;
                                        }
                                        break;
                                    } else if (ordinal == 1) {
                                        if (this.keyBuffer[8] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[8], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        Sprites.drawText(px, py, 0, "" + this.gameData.playerNames[this.gameData.cursor][2] + this.separator + this.gameData.playerNames[this.gameData.cursor][3], -1);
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
                                        if (this.keyBuffer[9] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[9], -1);
                                            break;
                                        }
                                        break;
                                    } else {
                                        // mini-map of the board around the anchor
                                        final int startX = viewport.flagA + 4 - this.anchorX;
                                        final int startY = viewport.flagB + viewport.playerHeight / 2 - this.anchorY;
                                        if (this.gameData.musicEnabled) {
                                            // With musicEnabled set, the clip origin is shifted by
                                            // the canvas clip offsets; otherwise it is fixed at 0
                                            // and offsetY.
                                            setClipArea(graphics[activeLayer], 0 - this.gameData.clipX, 0 + this.offsetY - this.gameData.clipY, px, py);
                                        } else {
                                            setClipArea(graphics[activeLayer], 0, 0 + this.offsetY, px, py);
                                        }
                                        for (int row = 0; row < this.anchorY << 1; ++row) {
                                            if (startY + row >= 0) {
                                                if (startY + row < viewport.height) {
                                                    for (int col = 0; col < this.anchorX << 1; ++col) {
                                                        if (startX + col >= 0) {
                                                            if (startX + col < viewport.boardWidth) {
                                                                // Below level 2, a cell shows only if its bit is set
                                                                // in layer 0. Bit x & 31 of word x >> 5 in row y:
                                                                // for x = 37 that is word 1, bit 5.
                                                                if (this.gameData.levelIndex >= 2 || (this.gameData.layerBits[0][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0) {
                                                                    if (this.gameData.levelIndex != 2 || (((int[]) null)[startY + row] >> (startX + col & 0x1F) & 0x1) != 0) {
                                                                        short cellId;
                                                                        // Ids 1..100 are drawn through the table lookup.
                                                                        // Negative ids -1..-100 take the branch below.
                                                                        if ((cellId = this.cellMap[startY + row][startX + col]) >= 1 && cellId <= 100) {
                                                                            if (this.gameData.levelIndex >= 2 || (this.gameData.layerBits[1][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0) {
                                                                                // ((cellId - 1) / 50) << 2 adds 0 for ids 1..50 and
                                                                                // 4 for ids 51..100. Layer 1 must also have the
                                                                                // cell's bit set below level 2.
                                                                                drawSpriteGroup(1976 + tileData[dataOffsets[57] + this.cellFlags[cellId + 2323]] + ((cellId - 1) / 50 << 2), col - 90, row - 60);
                                                                                if (this.cellFlags[cellId + 5151] >= 0) {
                                                                                    // The frame must fit within sprite 274's span,
                                                                                    // indexTable[6][274] - indexTable[5][274].
                                                                                    if (this.cellFlags[cellId + 5151] <= this.gameData.indexTable[6][274] - this.gameData.indexTable[5][274]) {
                                                                                        drawSprite(274, col, row, this.cellFlags[cellId + 5151], -1);
                                                                                    }
                                                                                }
                                                                            }
                                                                        } else if (-cellId >= 1 && -cellId <= 100 && (this.cellFlags[6060 - cellId] >> 1 & 0x1) != 0 && this.cellFlags[5252 - cellId] == startX + col && this.cellFlags[5353 - cellId] == startY + row) {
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
                                        setClipArea(graphics[this.activeLayer], 0, 0, 240, GameCanvas.screenSize);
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
                                    drawSpriteGroup(spriteId + (this.gameData.showHelp ? 0 : 1), px, py);
                                    break;
                                }
                            }
                            break;
                        }
                        case 134: {
                            switch (prevType) {
                                case 6: {
                                    drawSpriteGroup(spriteId + (gameData.showHelp ? 0 : 1), px, py);
                                    break;
                                }
                                // Group 15 of this layout is never drawn.
                                case 15: {
                                	break;
                                }
                                default: {
                                    if (this.gameData.gameState == 2) {
                                        // In game state 2, only groups 3 and 4 show text. Ordinal
                                        // 2 is "-" for group 3 and "+" for group 4. Later ordinals
                                        // show table 66 at prevType - 3.
                                        if (prevType > 2 && prevType < 5) {
                                            if (ordinal > 1) {
                                                Sprites.drawText(px, py, (ordinal == 2) ? 1 : 0, (ordinal == 2) ? ((prevType == 3) ? "-" : "+") :  ("" + this.tileData[this.dataOffsets[66] + prevType - 3]), (ordinal == 2) ? -1 : 1);
                                            }
                                        }
                                    } else {
                                        // The animation frame for group g is keyBuffer[g - 2].
                                        if (ordinal == 1 && this.keyBuffer[prevType + 0 - 2] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[prevType + 0 - 2], -1);
                                        }
                                        // The focused row gets the highlight group and alignment
                                        // argument 2 for its value; other rows use 1.
                                        if (prevType - 1 == this.focusIndex3) {
                                            if (ordinal == 0) {
                                                drawSpriteGroup(spriteId, px, py);
                                            } else if (ordinal > 1) {
                                                // On compact layouts, the value text except ordinal
                                                // 2 moves 2 down and 1 left.
                                                if (Layout.compact && ordinal != 2) {
                                                    py += 2;
                                                    --px;
                                                }
                                                // Ordinal 2 shows column 50 of the row's board
                                                // piece. Later ordinals show table 66 at prevType -
                                                // 2.
                                                Sprites.drawText(px, py, (ordinal == 2) ? 1 : 0, "" + ((ordinal == 2) ? this.boardPieces[prevType - 1][50] : this.tileData[this.dataOffsets[66] + prevType - 2]), (ordinal == 2) ? -1 : 2);
                                            }
                                        } else if (ordinal > 1) {
                                            if (Layout.compact && ordinal != 2) {
                                                py += 2;
                                                --px;
                                            }
                                            Sprites.drawText(px, py, (ordinal == 2) ? 1 : 0, "" + ((ordinal == 2) ? this.boardPieces[prevType - 1][50] : this.tileData[this.dataOffsets[66] + prevType - 2]), (ordinal == 2) ? -1 : 1);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 135: {
                        	drawInfoElement(prevType, ordinal, spriteId, px, py);
                            break;
                        }
                        case 139: {
                            if (!this.active) {
                                // The inactive screen hands all entries of this layout to the
                                // dialog painter.
                                drawDialogElement(prevType, ordinal, spriteId, px, py);
                                break;
                            }

                            int tmpIcon;
                            int iconId = -1;
                            
                            // The first matching branch sets the icon; if none matches, iconId
                            // stays -1 and no icon is drawn.
                            if (this.currentState < 0 && this.gameOver) {
                                tmpIcon = 63 + this.cellFlags[5656 - this.currentPos];
                                iconId = tmpIcon;
                            } else if (this.currentState == 17 || this.itemId < 12) {
                                // State 17, or itemId below 12, takes the icon from table 82 at
                                // the state.
                                tmpIcon = 0 + this.tileData[this.dataOffsets[82] + this.currentState];
                                iconId = tmpIcon;
                            } else if (this.itemId < 101 && (this.itemId < 22 || this.itemId >= 61)) {
                                // Items 12..21 and 61..84 read table 82 at itemId + 7. Items
                                // 85..93 map to 63 + (itemId - 85), with 93 adding 7 more, to give
                                // 78. Items 94..100 map to 49 + (itemId - 94); for example, 95
                                // gives 50. Items 22..60 and from 101 up get no icon.
                                if (this.itemId < 85) {
                                    tmpIcon = this.tileData[this.dataOffsets[82] + this.itemId - 12 + 19];
                                } else if (this.itemId < 94) {
                                    tmpIcon = 63 + this.itemId - 85 + ((this.itemId - 85 == 8) ? 7 : 0);
                                } else {
                                    tmpIcon = 49 + this.itemId - 94;
                                }
                                iconId = tmpIcon;
                            }
                            
                            boolean hasIcon = iconId >= 0;
                            if (this.currentState == OK_ACTION) {
                                // In the OK_ACTION state, the header shows itemText instead, and
                                // it shows only when itemText is set.
                                hasIcon = (this.itemText != null);
                            }
                            switch (prevType) {
                                case 0: {
                                    if (hasIcon) {
                                        switch (ordinal) {
                                            case 0: {
                                                if (this.currentState != OK_ACTION) {
                                                    Sprites.drawTextId(px, py, 1, iconId);
                                                    break;
                                                }
                                                Sprites.drawText(px, py, 1, this.itemText, -1);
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
                                            dragStartX = px;
                                            dragStartY = py;
                                            break;
                                        }
                                        break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 2: {
                                    if (needsRedraw) {
                                        dragDeltaX = px - dragStartX;
                                        dragDeltaY = py - dragStartY;
                                        if (currentState == OK_ACTION) {
                                            if (commandText != null) {
                                            	canvasPanel.openStringBox(dragStartX, dragStartY, dragDeltaX, dragDeltaY, commandText, 3);
                                            } else {
                                            	Sprites.clear();
                                            }
                                        } else {
                                        	// The second-to-last argument is 2 for states 15 and
                                        	// 17 and 1 otherwise. The last is 0 in state 17. It is
                                        	// 3 for items 12..60 outside states 30 and 31, and for
                                        	// item 126. It is 1 for everything else.
                                        	canvasPanel.openTextBox(dragStartX, dragStartY, dragDeltaX, dragDeltaY, (currentState == 17 || currentState == 15) ? 2 : 1, itemId, (currentState == 17) ? 0 : (((itemId >= 12) && (itemId < 61) && currentState != 30 && currentState != 31) || itemId == 126) ? 3 : 1);
                                        }
                                        needsRedraw = false;
                                    }
                                    canvasPanel.paintBox(graphics[activeLayer]);
                                    break;
                                }
                                case 3: {
                                    // The down arrow hides once the box is scrolled to the bottom,
                                    // and the up arrow below hides at the top.
                                    if (!canvasPanel.atBottom) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (keyBuffer[13] >= 0) {
                                        	drawSprite(spriteId, px, py, keyBuffer[13], -1);
                                        }
                                    	break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 4: {
                                    if (!canvasPanel.atTop) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (keyBuffer[12] >= 0) {
                                        	drawSprite(spriteId, px, py, keyBuffer[12], -1);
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
                                    if (Layout.compact) {
                                        py += 14;
                                    }
                                    drawSpriteGroup(spriteId + this.scrollX, px, py);
                                    break;
                                }
                            }
                            break;
                        }
                        case 140: {
                            // frame comes from another two-level lookup: table 139 at currentRow
                            // gives an offset into table 141, and segmentIndex is added to that.
                            int frame = this.tileData[this.dataOffsets[141] + this.tileData[this.dataOffsets[139] + currentRow] + segmentIndex];
                            switch (prevType) {
                                case 0: {
                                    // moveCounter 0 shows the static frame on ordinal 0. A
                                    // negative value animates ordinal 1 at frame -moveCounter - 1;
                                    // for example, -3 gives frame 2. A value above 1 animates
                                    // ordinal 2 at moveCounter - 1. A value of exactly 1 draws
                                    // nothing.
                                    if (this.moveCounter == 0 && ordinal == 0) {
                                        drawSpriteGroup(spriteId + frame, px, py);
                                        break;
                                    }
                                    if (this.moveCounter < 0 && ordinal == 1) {
                                        drawSprite(spriteId + frame, px, py, -this.moveCounter - 1, -1);
                                        break;
                                    }
                                    if (this.moveCounter > 1 && ordinal == 2) {
                                        drawSprite(spriteId + frame, px, py, this.moveCounter - 1, -1);
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (needsRedraw) {
                                        dragStartX = px;
                                        dragStartY = py;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (needsRedraw) {
                                        dragDeltaX = px - dragStartX;
                                        dragDeltaY = py - dragStartY;
                                        canvasPanel.openTextBox(dragStartX, dragStartY, dragDeltaX, dragDeltaY, 2, itemId, 0);
                                        needsRedraw = false;
                                    }
                                    canvasPanel.paintBox(graphics[activeLayer]);
                                    break;
                                }
                                case 3: {
                                    if (!canvasPanel.atBottom) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (keyBuffer[13] >= 0) {
                                        	drawSprite(spriteId, px, py, keyBuffer[13], -1);
                                        }
                                    	break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 4: {
                                    if (!canvasPanel.atTop) {
                                        if (ordinal == 0) {
                                        	drawElement(spriteId, px, py);
                                            break;
                                        }
                                        if (keyBuffer[12] >= 0) {
                                        	drawSprite(spriteId, px, py, keyBuffer[12], -1);
                                        }
                                    	break;
                                    } else {
                                    	break;
                                    }
                                }
                                case 5: {
                                    if (Layout.compact) {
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
                                    if (Layout.compact) {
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
                            if ((prevType == 6 && currentState == 12)
                              	|| prevType != 6 && currentState != 12) {
                                continue;
                            }
                            switch (prevType) {
                                case 0: {
                                    switch (ordinal) {
                                        case 0: {
                                            Sprites.drawTextId(px, py, 0, 109);
                                            break;
                                        }
                                        case 1: {
                                            // elapsed counts tenths of a second. Example: 37250
                                            // gives 3,725,000 ms, shown as "01:02:05". The product
                                            // is an int, so elapsed above 21474836 wraps negative.
                                            // Hours are not capped, so 100 or more shows three
                                            // digits.
                                            final int sec = this.gameData.elapsed * 100 / 1000 % 60;
                                            final int min = this.gameData.elapsed * 100 / 60000 % 60;
                                            final int hr = this.gameData.elapsed * 100 / 3600000;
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
                                        			.append("").append(this.gameData.playerNames[this.gameData.cursor][5]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    Sprites.drawText(px, py, 2,
                                            new StringBuffer()
                                    			.append("").append(this.gameData.playerNames[this.gameData.cursor][6]).toString(), -1);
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
                                        			.append("").append(this.gameData.playerNames[this.gameData.cursor][7]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    Sprites.drawText(px, py, 2,
                                            new StringBuffer()
                                    			.append("").append(this.gameData.playerNames[this.gameData.cursor][8]).toString(), -1);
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
                                        				.append("").append(this.gameData.playerNames[this.gameData.cursor][9]).toString(), -1);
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
                                            if (Layout.compact) {
                                                py += 5;
                                            }
                                            // Slots 0..6 show text 87 + slot. Higher slots show
                                            // playerName, or nothing when it is null.
                                            if (this.currentSlot <= 6) {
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
                                        				.append("").append(this.gameData.playerNames[this.gameData.cursor][(this.mode == 0) ? 10 : 9]).toString(), -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 145: {
                            switch (prevType) {
                                case 0: {
                                    drawSpriteGroup(spriteId + this.animLimit, px, py);
                                    break;
                                }
                                default: {
                                    // Groups 1 to animLimit + 2 are drawn, and group g refers to
                                    // item g - 1. The selected item gets the highlight and
                                    // alignment argument 2.
                                    if (prevType <= this.animLimit + 2) {
                                        switch (ordinal) {
                                            case 0: {
                                                if (prevType - 1 == this.cellIndex) {
                                                    drawSpriteGroup(spriteId, px, py);
                                                    break;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                drawElement(spriteId + ((prevType == 3) ? this.bonusOffset : 0), px, py);
                                                break;
                                            }
                                            case 2: {
                                                Sprites.drawText(px, py, 0,
                                                        new StringBuffer()
                                            				.append("").append(this.tileData[this.dataOffsets[66] + prevType - 1]).toString(),
                                                        (prevType - 1 == this.cellIndex) ? 2 : 1);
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
                            // Only group 0 is drawn. Ordinal 1 picks the sprite by lastAction and
                            // animates it at lastKey: 4 gives 287 + currentSlot, and 1..3 give
                            // 284..286. Any other action draws nothing.
                            if (prevType != 0) {
                                continue;
                            }
                            switch (ordinal) {
                                case 0: {
                                    drawSpriteGroup(spriteId, px, py);
                                    break;
                                }
                                case 1: {
                                    switch (this.lastAction) {
                                        case 4: {
                                            drawSprite(287 + this.currentSlot, px, py, this.lastKey, -1);
                                            break;
                                        }
                                        case 1:
                                        case 2:
                                        case 3: {
                                            drawSprite(284 + this.lastAction - 1, px, py, this.lastKey, -1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 143: {
                            switch (prevType) {
                                case 0: {
                                    Sprites.drawText(px, py, 1, this.buffer, -1);
                                    break;
                                }
                                case 1:
                                case 2:
                                case 3: {
                                    // Row g on the page is item pageStart + g - 1. For example,
                                    // pageStart 6 and g 2 give item 7. The row hides when fewer
                                    // than g items exist.
                                    if (this.animOffset < prevType) {
                                        break;
                                    }
                                    switch (ordinal) {
                                        case 0: {
                                            if (cellIndex == this.pageStart + prevType - 1) {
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
                                            if (ordinal == 3 && this.byteBuffer[this.pageStart + prevType - 1] == 1) {
                                                Sprites.drawText(px, py, 2, ">", 0);
                                                break;
                                            }
                                            if (ordinal != 3 || this.byteBuffer[this.pageStart + prevType - 1] == 0) {
                                                byte alignment;
                                                if (ordinal == 1) {
                                                    alignment = 1;
                                                } else if (ordinal == 2) {
                                                    alignment = 0;
                                                } else {
                                                    alignment = 2;
                                                }
                                                Sprites.drawText(px, py, alignment, this.columnLabels[ordinal - 1][this.pageStart + prevType - 1], -1);
                                                break;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            if (this.byteBuffer[this.pageStart + prevType - 1] >= 2) {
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
                                    if (this.pageStart + this.pageSpan >= this.animOffset) {
                                        break;
                                    }
                                    if (ordinal == 0) {
                                        drawElement(spriteId, px, py);
                                        break;
                                    }
                                    if (this.keyBuffer[13] >= 0) {
                                        drawSprite(spriteId, px, py, this.keyBuffer[13], -1);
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
                                    if (this.keyBuffer[12] >= 0) {
                                        drawSprite(spriteId, px, py, this.keyBuffer[12], -1);
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 144: {
                            switch (prevType) {
                                case 0: {
                                    // The state's bit is bit (state & 7) of byte state >> 3 in
                                    // table 90; state 11 is byte 1, bit 3. The entry is hidden in
                                    // game state 0 when that bit is clear, and hidden in the
                                    // listed press and repeat conditions. It is also hidden in
                                    // state 3, and hidden for ordinals above 0 in OK_ACTION
                                    // without leftPressed.
                                    if (this.gameData.gameState == 0
                                            && (this.tileData[this.dataOffsets[90] + (this.currentState >> 3)] & 1 << (this.currentState & 0x7)) == 0
                                            && (this.canSelect || ordinal > 0) && (this.currentState != OK_ACTION || !this.leftPressed && this.allowRepeat)
                                            && (this.currentState != BACK_ACTION || !leftDown) || this.gameData.gameState == 0 && (this.currentState == OK_ACTION && !this.leftPressed
                                            && this.allowRepeat || this.currentState == BACK_ACTION && !leftDown || this.currentState == 3)
                                            || ordinal > 0 && this.currentState == OK_ACTION && !this.leftPressed) {
                                        break;
                                    }
                                    if (ordinal == 2) {
                                        // In state 3, ordinal 2 never animates and ordinal 1 draws
                                        // captionText, inset by 4 and 3.
                                        if (this.keyBuffer[14] >= 0 && this.currentState != 3) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[14], -1);
                                        }
                                        break;
                                    }
                                    if (this.currentState == 3 && ordinal == 1) {
                                        Sprites.drawText(px + 4, py + 3, 0, captionText, -1);
                                        break;
                                    }
                                    // The +1 variant is drawn on ordinal 1 in game state 1 when
                                    // nothing is focused.
                                    drawSpriteGroup(spriteId + ((ordinal == 1 && this.focusIndex == -1 && this.gameData.gameState == 1) ? 1 : 0), px, py);
                                    break;
                                }
                                case 1: {
                                    // This mirrors group 0, using table 91, the right-side flags
                                    // and keyBuffer[15], with no exception for state 3.
                                    if (this.gameData.gameState == 0
                                            && (this.tileData[this.dataOffsets[91] + (this.currentState >> 3)] & 1 << (this.currentState & 0x7)) == 0
                                            && (this.canSelect || ordinal > 0) && (this.currentState != OK_ACTION || !this.rightPressed && this.allowRepeat)
                                            && (this.currentState != BACK_ACTION || !rightDown) || this.gameData.gameState == 0
                                            && (this.currentState == OK_ACTION && !this.rightPressed && this.allowRepeat || this.currentState == BACK_ACTION && !rightDown)
                                            || ordinal > 0 && this.currentState == OK_ACTION && !this.rightPressed) {
                                        break;
                                    }
                                    if (ordinal == 2) {
                                        if (this.keyBuffer[15] >= 0) {
                                            drawSprite(spriteId, px, py, this.keyBuffer[15], -1);
                                        }
                                        break;
                                    }
                                    // The +1 variant needs game state 1 and no focus, pending
                                    // index, charge or animation. Column 50 of the first board
                                    // piece must also be 0.
                                    drawSpriteGroup(spriteId + ((ordinal == 1 && this.pendingIndex < 0 && this.chargeTimer < 0 && this.animPhase == 0 && this.focusIndex == -1 && this.gameData.gameState == 1 && this.boardPieces[0][50] == 0) ? 1 : 0), px, py);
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
            this.canvasPanel.paintOverlay(this.graphics[this.activeLayer]);
        }
    }
}
