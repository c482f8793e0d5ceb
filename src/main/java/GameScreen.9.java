import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    int boardWidth;

    private int bestScore;

    int cursorX;
    int cursorY;

    byte phase;

    private short prevTile;

    byte focusIndex2;

    private boolean blockWalls;

    byte activeLayer;

    private byte hintTimer;

    private boolean active;

    private short prevRow;

    private int tickCount;

    byte[] scratchBytes = new byte[16];

    int holdTicks;

    private static byte BACK_ACTION;
    private static byte CANCEL_ACTION;
    private static byte OK_ACTION;

    private static String[] labels;
    private static int[] intTable;

    private int currentState;

    private boolean canSelect;
    int offsetY;

    private int panelHeight;
    private int panelWidth;
    private int viewX;
    private int viewY;
    private int scrollCol;
    private int scrollRow;
    private int focusCol;
    private int focusRow;
    private int agCount;
    private boolean isScrolling;

    private byte repeatTicks;

    private static int panelHeight2;
    private int bitIndex;
    private int bitCount;
    private long bitBuffer;
    private DataOutputStream outputStream;
    private GameCanvas gameData;
    BattleBoard viewport;

    private byte[] tileData;
    private short[] dataOffsets;
    private short[] costTable;
    private short[] indexTable;
    private Graphics[] graphics;
    private byte[] cellFlags;

    private short[][] cellMap;

    private boolean allowRepeat;

    private Image image;
    private Image noIcon;
    private Image yesIcon;
    private Image backgroundImage;
    private Image[] imageList;

    private int[] columnX;
    private int[] deltas;
    private int[][] levelTable;
    private static Image exitImage;
    private int repeatCount;
    private int confirmState;

    final void renderMap() {
        // Phase -1 means the map layer is up to date. Any other value rebuilds layer 0, while the
        // cursor on layer 1 is redrawn on every call.
        if (phase != -1) {
            activeLayer = 0;
            
            phase = 4;
            
            if (phase != 4) {
                graphics[1].drawImage(gameData.images[0], (int) (tileData[dataOffsets[12] + (phase << 1)]) * 20,
                                      (int) (tileData[dataOffsets[12] + (phase << 1) + 1]) * 20, 0);
                graphics[0].drawImage(gameData.images[1], 0, 0, 0);
            } else {
                render(false);
                phase = 4;
                if (isScrolling) {
                    // This centres the focus on the 8-column window, the same width placeUnit
                    // tests.
                    focusCol = viewport.flagA + 4;
                    focusRow = viewport.flagB + viewport.playerHeight / 2;
                    isScrolling = false;
                }
                // A map narrower than 200 px is shown whole. Otherwise the scroll is clamped so
                // the panel never passes the map edge. With agCount 2 and boardWidth 160, the
                // panel spans 100 cells, and the start ranges from 0 to 60.
                if (viewport.boardWidth * agCount < 200) {
                    panelWidth = viewport.boardWidth * agCount;
                    scrollCol = 0;
                } else {
                    panelWidth = 200;
                    scrollCol = BattleBoard.clamp(focusCol - panelWidth / 2 / agCount, 0, viewport.boardWidth - panelWidth / agCount);
                }
                if (viewport.height * agCount < panelHeight2) {
                    panelHeight = viewport.height * agCount;
                    scrollRow = 0;
                } else {
                    panelHeight = panelHeight2;
                    scrollRow = BattleBoard.clamp(focusRow - panelHeight / 2 / agCount, 0, viewport.height - panelHeight / agCount);
                }
                // This centres the panel on the 240-pixel-wide screen.
                viewX = (240 - panelWidth) / 2;
                viewY = (GameCanvas.screenHeight - panelHeight) / 2;
                drawSpriteGroup(1992, (int) (viewX - 90), (int) (viewY - 60));
                drawSpriteGroup(1993, (int) (viewX + panelWidth - 90), (int) (viewY - 60));
                drawSpriteGroup(1994, (int) (viewX + panelWidth - 90), (int) (viewY + panelHeight - 60));
                drawSpriteGroup(1995, (int) (viewX - 90), (int) (viewY + panelHeight - 60));
                
                
                
                // Edges are tiled every 20 px. The last piece overhangs when the size is not a
                // multiple of 20.
                for (int off = 0; off < panelWidth; off += 20) {
                    drawSpriteGroup( 1996, (int) (viewX + off - 90), (int) (viewY - 60));
                }
                for (int off = 0; off < panelHeight; off += 20) {
                    drawSpriteGroup( 1997, (int) (viewX + panelWidth - 90), (int) (viewY + off - 60));
                }
                for (int off = 0; off < panelWidth; off += 20) {
                    drawSpriteGroup( 1998, (int) (viewX + off - 90), (int) (viewY + panelHeight - 60));
                }
                for (int off = 0; off < panelHeight; off += 20) {
                    drawSpriteGroup( 1999, (int) (viewX - 90), (int) (viewY + off - 60));
                }
                graphics[activeLayer].setColor( 1825);
                fillRectangle(graphics[activeLayer], (int) (0 + viewX), (int) (0 + offsetY + viewY), panelWidth, panelHeight);
            }
            setClipRect(graphics[activeLayer], (int) (0 + viewX), (int) (0 + offsetY + viewY), panelWidth, panelHeight);
            
            int startX = (phase == 1) ? (viewX + panelWidth - 20) : viewX;
            int endX = (phase == 0) ? (viewX + 20) : (viewX + panelWidth);
            int startY = (phase == 3) ? (viewY + panelHeight - 20) : viewY;
            int endY = (phase == 2) ? (viewY + 1) : (viewY + panelHeight);
            // cells of a row that share a colour are filled as one run
            int runStart = 0;
            int runLength = 0;
            byte runTile = -1;
            int runMode = -1;
            // Each step of agCount pixels covers one map cell.
            for (int py = startY; py < endY; py += agCount) {
                for (int px = startX; px < endX; px += agCount) {
                    short tile = cellMap[scrollRow + (py - viewY) / agCount][scrollCol + (px - viewX) / agCount];
                    int mode = 0;
                    // Occupancy packs 32 columns per int: word col >> 5, bit col & 31. Column 37
                    // is word 1, bit 5. A clear bit in layer 0 marks the cell with -101, which
                    // lies outside the unit tags -1 to -100.
                    if (gameData.levelIndex < 2) {
                        if ((gameData.occupancy[0][(scrollCol + (px - viewX) / agCount) >> 5][scrollRow + (py - viewY) / agCount] >> ((scrollCol + (px - viewX) / agCount) & 0x1f) & 1) == 0) {
                            tile = -101;
                        } else {
                            if ((gameData.occupancy[1][(scrollCol + (px - viewX) / agCount) >> 5][scrollRow + (py - viewY) / agCount] >> ((scrollCol + (px - viewX) / agCount) & 0x1f) & 1) == 0) {
                                // A tile of -1 to -100 is a unit tag, -slot, so cellFlags[6060 -
                                // tile] reads that slot's field at 6060. Mode 3 switches to the
                                // second set of colour tables.
                                if (-tile >= 1 && -tile <= 100 && (cellFlags[6060 - tile] >> 1 & 1) == 0) {
                                    tile = 0;
                                }
                                mode = 3;
                            }
                        }
                    }
                    if (gameData.levelIndex == 2) {
                        if ((((int[]) null)[scrollRow + (py - viewY) / agCount] >> ((scrollCol + (px - viewX) / agCount) & 0x1f) & 1) == 0) {
                            tile = -101;
                        }
                    }
                    // This takes the first of 15 thresholds the tile does not exceed, so the
                    // thresholds must ascend. A tile above all of them is not drawn.
                    for (int index = 0; index < 15; index++) {
                        if (tile <= costTable[indexTable[3] + index]) {
                            // The last cell of a row always flushes the pending run. Clearing
                            // runTile afterwards makes the next row start a new run.
                            if (px >= endX - agCount) {
                                if (runTile == tileData[dataOffsets[79] + index] && runMode == mode) {
                                    runLength++;
                                    fillRectangle(graphics[activeLayer], (int) (runStart + 0), (int) (0 + offsetY + py), (int) (runLength * agCount), (int) (agCount));
                                } else {
                                    // The pending run is filled before setColor, so it keeps its
                                    // own colour.
                                    fillRectangle(graphics[activeLayer], (int) (runStart + 0), (int) (0 + offsetY + py), (int) (runLength * agCount), (int) (agCount));
                                    // & 255 reads the signed table bytes as 0 to 255 colour
                                    // components.
                                    graphics[activeLayer].setColor( (int) (tileData[dataOffsets[mode + 73] + index]) & 255,  (int) (tileData[dataOffsets[mode + 74] + index]) & 255,  (int) (tileData[dataOffsets[mode + 75] + index]) & 255);
                                    fillRectangle(graphics[activeLayer], (int) (px + 0), (int) (0 + offsetY + py), (int) (agCount), (int) (agCount));
                                }
                                runLength = 0;
                                runTile = -1;
                            } else if (runTile != tileData[dataOffsets[79] + index] || runMode != mode) {
                                // setColor affects every later fill, so the old run must be drawn
                                // before the colour changes.
                                if (runLength > 0) {
                                    fillRectangle(graphics[activeLayer], (int) (runStart + 0), (int) (0 + offsetY + py), (int) (runLength * agCount), (int) (agCount));
                                }
                                runLength = 1;
                                runTile = tileData[dataOffsets[79] + index];
                                runStart = px;
                                runMode = mode;
                                graphics[activeLayer].setColor( (int) (tileData[dataOffsets[mode + 73] + index]) & 255,  (int) (tileData[dataOffsets[mode + 74] + index]) & 255,  (int) (tileData[dataOffsets[mode + 75] + index]) & 255);
                            } else {
                                runLength++;
                            }
                            break;
                        }
                    }
                }
            }
            // The grid starts up to 20 px before the panel so its lines stay fixed to map cells
            // while scrolling. With scrollCol 7 and agCount 2 it starts 14 px left of the panel.
            // The clip rectangle hides the overhang.
            int py = startY - scrollRow * agCount % 20;
            while (py < endY) {
                int px = startX - scrollCol * agCount % 20;
                while (px < endX) {
                    drawSpriteGroup( 2000, px, py);
                    px += 20;
                }
                py += 20;
            }
            // This restores the full-screen clip for later drawing.
            setClipRect(graphics[activeLayer], 0, 0, 240, GameCanvas.screenSize);
            phase = -1;
        }
        activeLayer = 1;
        setClipRect(graphics[activeLayer], (int) (0 + viewX), (int) (0 + offsetY + viewY), panelWidth, panelHeight);
        drawSpriteGroup(1991, (int) (viewX + (focusCol - scrollCol) * agCount - 200), (int) (viewY + (focusRow - scrollRow) * agCount - 200));
        setClipRect(graphics[activeLayer], 0, 0, 240, GameCanvas.screenSize);
    }

    private void loadImages() {
        try {
            backgroundImage = Image.createImage("/logo/bg.png");
            imageList = new Image[6];
            for (int i = 0; i < 6; i++) {
                imageList[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
            noIcon = Image.createImage("/logo/logo51.png");
            yesIcon = Image.createImage("/logo/logo52.png");
        } catch (Exception ex) {
            System.out.println("there is a error when init");
        }
    }

    public static int counter = 0;

    public static void incrementStage() {
        counter++;
    }
    public final void paintTitleLogos(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
        graphics.drawImage(backgroundImage, 120, GameCanvas.screenHeight >> 1, 3);
        for (int index = 0; index < 3; index++) {
            // Each row of levelTable holds a (kind, offset) pair per column, and -1 skips the
            // column. Counter must stay below the table's length.
            if (levelTable[counter][index << 1] != -1) {
                int x = columnX[index] + 32;
                if (levelTable[counter][index << 1] == 3) {
                    x = columnX[0] + 32;
                } else if (levelTable[counter][index << 1] == 4) {
                    x = columnX[2] + 32;
                }

                // Kind 5 shows one of three images, depending on which deltas entry the offset
                // matches.
                if (levelTable[counter][index << 1] == 5) {
                    int[] nudge = {0, -1, -1};
                    if (levelTable[counter][(index << 1) + 1] == deltas[0]) {
                        graphics.drawImage(noIcon, x + nudge[index], 129, 17);
                    } else if (levelTable[counter][(index << 1) + 1] == deltas[1]) {
                        graphics.drawImage(imageList[levelTable[counter][index << 1]], x, 156, 3);
                    } else if (levelTable[counter][(index << 1) + 1] == deltas[2]) {
                        graphics.drawImage(yesIcon, x + nudge[index], 128, 17);
                    }
                } else {
                    // Anchor 3 is HCENTER|VCENTER, and 17 above is HCENTER|TOP.
                    graphics.drawImage(imageList[levelTable[counter][index << 1]], x, levelTable[counter][(index << 1) + 1] + 100 + 56, 3);
                }
            }
        }
    }

    
    /**
     * After this, loadImages must run again before paintTitleLogos.
     */
    public final void releaseImages() {
        backgroundImage = null;
        imageList = null;
        noIcon = null;
        yesIcon = null;
    }

    final void paintExitPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
        if (confirmState == 1) {
            // exitImage is static, so it is loaded once and shared by every instance.
            if (exitImage == null) {
                try { exitImage = Image.createImage("/logo/exit.png"); } catch (IOException copy) { copy.printStackTrace(); }
            }
            graphics.drawImage(exitImage, 120, GameCanvas.screenHeight >> 1, 3);
            graphics.setColor(255, 255, 255);
            graphics.drawString( "确定", 5, GameCanvas.screenHeight - 20, 0);
            graphics.drawString( "退出", 240 - Font.getDefaultFont().stringWidth("退出"), GameCanvas.screenHeight - 20, 0);
        } else {
            graphics.setColor( 16777215);
            graphics.drawString("确定退出？", (240 - Font.getDefaultFont().stringWidth("确定退出？")) >> 1, GameCanvas.screenHeight >> 1, 0);
            graphics.drawString( "是", 5, GameCanvas.screenHeight - 20, 0);
            graphics.drawString( "否", 240 - Font.getDefaultFont().stringWidth("否"), GameCanvas.screenHeight - 20, 0);
        }
    }



    final void updateMenu() {
        // A cancel is drawn as state 3. The return below restores CANCEL_ACTION and skips the
        // bottom bar.
        if (currentState == CANCEL_ACTION) {
            repeatCount++;
            currentState = 3;
        } else {
            repeatCount = 0;
        }
        if (phase != -1) {
            activeLayer = 0;
            if (canSelect || (currentState == BACK_ACTION && allowRepeat) || currentState == 11 || currentState == OK_ACTION) {
                graphics[activeLayer].setClip(0, 0, 240, GameCanvas.screenSize);
                graphics[activeLayer].setColor( 778);
                graphics[activeLayer].fillRect(0, 0, 240, GameCanvas.screenSize);
                if (image == null) {
                    try { image = Image.createImage("/menu.png"); } catch (IOException copy) { copy.printStackTrace(); }
                }
                // Shift binds looser than minus, so this is (240 - width) / 2. A width of 176
                // gives 32.
                graphics[activeLayer].drawImage(image, 240 - image.getWidth() >> 1, 0, 20);
            } else {
                render(false);
            }
            phase = -1;
        }
        activeLayer = 1;
        if (prevRow >= 0) {
            drawSprite(prevRow, 120, GameCanvas.screenHeight / 2, hintTimer, -1);
        } else {
            int extra = 0;
            if (canSelect) {
                // On 208- and 180-pixel screens the content is nudged down by 5 or 15 px.
                if (GameCanvas.screenHeight == 208) {
                    extra = 5;
                } else if (GameCanvas.screenHeight == 180) {
                    extra = 15;
                }
            }
            if (currentState == 12 || currentState == 9) {
                paintCells( 141, 120, GameCanvas.screenHeight / 2 + extra, 1, 0);
            } else if (currentState == 62) {
                paintCells( 142, 120, GameCanvas.screenHeight / 2 + ((GameCanvas.screenHeight == 208 && canSelect) ? 5 : (GameCanvas.screenHeight == 180 && canSelect) ? 15 : 0), 1, 0);
            } else if (currentState == 18) {
                paintCells( 140, 120, GameCanvas.screenHeight / 2, 1, 0);
            } else if (currentState == 8) {
                paintCells( 143, 120, GameCanvas.screenHeight / 2, 1, 0);
            } else if ((tileData[dataOffsets[89] + (currentState >> 3)] & 1 << (currentState & 7)) == 0) {
                active = false;
                paintCells( 139, 120, GameCanvas.screenHeight / 2 + extra, 1, 0);
            } else {
                active = true;
                paintCells( 139, 120, GameCanvas.screenHeight / 2 + extra, 1, 0);
            }
        }
        if (repeatCount > 0) {
            currentState = CANCEL_ACTION;
            return;
        }
        paintCells( 144, 0, GameCanvas.screenHeight, 1, 0);
    }

    private boolean isAreaFree(int x, int y, int unit) {
        // The footprint is spriteBytes[18] wide and spriteBytes[19] tall. The caller must keep it
        // inside cellMap.
        for (int row = y; row < y + gameData.spriteBytes[19][unit]; row++) {
            for (int col = x; col < x + gameData.spriteBytes[18][unit]; col++) {
                if (cellMap[row][col] != 0 || (gameData.levelIndex < 2 && ((gameData.occupancy[0][col >> 5][row] >> (col & 0x1f) & 1) == 0 || (gameData.occupancy[1][col >> 5][row] >> (col & 0x1f) & 1) == 0)) || (gameData.levelIndex == 2 && ((((int[]) null)[row] >> (col & 0x1f) & 1) == 0))) {
                    return false;
                }
            }
        }
        return blockWalls;
    }

    final boolean placeUnit(byte unit, int x, int y, int player, int group, boolean fullCost) {
        // The unit count is capped at the 50 slots each player owns.
        if (gameData.slotStats[player][1] >= 50) {
            return false;
        }
        // each slot's fields are stored at fixed offsets in cellFlags
        byte slot = (byte) (player * 50 + 1);
        while (slot <= (player + 1) * 50) {
            if (cellFlags[slot + 5454] == 0) {
                cellFlags[slot + 6363] = (byte) x;
                cellFlags[slot + 6464] = (byte) y;
                // This is the footprint's centre cell: x 10 with width 3 gives 11.
                cellFlags[slot + 5252] = (byte) (x + gameData.spriteBytes[18][unit] / 2);
                cellFlags[slot + 5353] = (byte) (y + gameData.spriteBytes[19][unit] / 2);
                // This is the inclusive right edge: x 10 with width 3 gives 12.
                cellFlags[slot + 6161] = (byte) (cellFlags[slot + 6363] + gameData.spriteBytes[18][unit] - 1);
                cellFlags[slot + 6262] = (byte) (cellFlags[slot + 6464] + gameData.spriteBytes[19][unit]);
                cellFlags[slot + 5656] = unit;
                if (fullCost) {
                    cellFlags[slot + 5454] = tileData[dataOffsets[59] + unit];
                    cellFlags[slot + 6060] = 0;
                } else {
                    // & 255 treats the stored value as unsigned, so a byte holding 200 gives 20.
                    cellFlags[slot + 5454] = (byte) ((tileData[dataOffsets[59] + unit] & 255) / 10);
                    cellFlags[slot + 6060] = 1;
                }
                byte[] cellsA = cellFlags;
                byte[] cellsB = cellFlags;
                byte[] cellsC = cellFlags;
                cellFlags[slot + 6565] = 0;
                cellsC[slot + 5959] = 0;
                cellsB[slot + 5757] = 0;
                cellsA[slot + 7070] = 0;
                byte[] cellsD = cellFlags;
                cellFlags[slot + 6868] = -1;
                cellsD[slot + 6767] = -1;
                cellFlags[slot + 6666] = (byte) group;
                cellFlags[slot + 5858] = gameData.tileCount;
                cellFlags[slot + 6969] = -1;
                cellFlags[slot + 5555] = 0;
                gameData.tileCount++;
                for (int row = y; row < y + gameData.spriteBytes[19][unit]; row++) {
                    for (int col = x; col < x + gameData.spriteBytes[18][unit]; col++) {
                        // Footprint cells hold -slot, the tag that renderMap and isAreaFree read
                        // back.
                        cellMap[row][col] = (byte) (-slot);
                    }
                }
                gameData.slotStats[player][1]++;
                if (player == gameData.cursor) {
                    focusIndex2 = -1;
                    if (gameData.levelIndex == 2) {
                        viewport.paintLine(cellFlags[slot + 5252], cellFlags[slot + 5353], viewport.colTable[unit]);
                    }
                }
                viewport.relinkNode(-slot);
                viewport.recountSector(player);
                if (player == gameData.cursorInverse && tileData[dataOffsets[94] + unit] % 3 == 0) {
                    viewport.groupCounts[group]++;
                }
                // If the unit overlaps the visible window (8 columns from flagA, playerHeight rows
                // from flagB), phase 4 forces a full map redraw.
                if (x + gameData.spriteBytes[18][unit] > viewport.flagA && y + gameData.spriteBytes[19][unit] > viewport.flagB && x < viewport.flagA + 8 && y < viewport.flagB + viewport.playerHeight) {
                    phase = 4;
                }
                return true;
            }
            slot = (byte) (slot + 1);
        }
        return false;
    }

    final void processKeyCommands() {
        // once the key sequence 3, 7, 7, 9 was entered, the next pending key picks an effect
        byte[] keys = { 3, 7, 7, 9};
        // repeatTicks counts the matched keys of the sequence. After the fourth match, the effect
        // fires and pendingKey is cleared so it does not fire again.
        if (repeatTicks >= 4) {
            repeatTicks = 0;
            switch (gameData.pendingKey) {
                case 1:
                    gameData.keyRepeatActive = !gameData.keyRepeatActive;
                    break;
                case 3:
                    gameData.needsRedraw = !gameData.needsRedraw;
                    if (gameData.levelIndex < 2) {
                        // This sets every bit in both layers: 4 words of 32 bits cover 128
                        // columns, over 128 rows.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 128; col++) {
                                int[] occupancyRow = gameData.occupancy[0][row];
                                gameData.occupancy[1][row][col] = -1;
                                occupancyRow[col] = -1;
                            }
                        }
                    }
                    if (gameData.levelIndex == 2) {
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 128; col++) {
                                ((int[]) null)[col] = -1;
                            }
                        }
                        break;
                    }
                    break;
                case 7:
                    // The clamp keeps the sum within 0 to 30000, which fits the short.
                    gameData.slotStats[gameData.cursor][4] = (short) BattleBoard.clamp(gameData.slotStats[gameData.cursor][4] + 5000, 0, 30000);
                    break;
                case 9:
                    viewport.bonusEnabled = 1;
                    viewport.actionTimer = 50;
                    break;
            }
            gameData.pendingKey = -1;
        } else {
            // On a mismatch the count resets and the same key is tested again. So 3, 7, 3 leaves
            // the count at 1, not 0.
            if (keys[repeatTicks] != gameData.pendingKey) {
                repeatTicks = 0;
            }
            if (keys[repeatTicks] == gameData.pendingKey) {
                repeatTicks = (byte) (repeatTicks + 1);
            }
        }
    }

    // packs each value into shift bits and writes the full bytes to the output stream
    private void writeBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int shift, int start, int count, int offset) {
        // Each value plus offset must fit in shift bits, because it is added after the buffer is
        // shifted left. A wider or negative value spills into the fields already packed. Bits that
        // do not fill a whole byte stay in bitBuffer and bitCount for the next call. For example,
        // shift 3 with values 5 and 2 leaves six pending bits, 101010, and writes nothing.
        try {
            bitIndex = start;
            while (bitIndex < start + count) {
                bitBuffer <<= shift;
                bitCount += shift;
                if (flags != null) {
                    if (flags[bitIndex]) {
                        bitBuffer++;
                    }
                } else if (bytes != null) {
                    bitBuffer += bytes[bitIndex] + offset;
                } else if (shorts != null) {
                    bitBuffer += shorts[bitIndex] + offset;
                } else if (ints != null) {
                    bitBuffer += ints[bitIndex] + offset;
                }
                // The buffer is flushed once 32 bits are pending. With a shift of at most 32, the
                // pending bits then stay within the 64-bit long.
                if (bitCount >= 32 || bitIndex == start + count - 1) {
                    while (bitCount >= 8) {
                        // DataOutputStream.write(int) keeps only the low 8 bits, so older bits
                        // still sitting above them never need masking. With bitCount 10, shifting
                        // right by 2 exposes the oldest 8 bits.
                        outputStream.write((int) (bitBuffer >> bitCount - 8));
                        bitCount -= 8;
                    }
                }
                bitIndex++;
            }
        } catch (Exception e) {
        }
    }

}
