import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    int status;
    private int delay;
    private int ticks;
    int counter;
    int total;
    boolean paused;
    private byte menuRow;
    private byte menuColumn;
    /**
     * -1 means no pending scroll; 0 to 3 pick which edge strip render redraws before clearing it
     * back to -1.
     */
    byte scrollDirection;
    byte cursorX;
    byte cursorY;
    private byte selectionAnimFrame;
    short selectedUnit;
    private short cursorAnim;
    private short selectionAnim;
    private int cursorOffsetX;
    private int cursorOffsetY;
    private byte effectX;
    private byte effectY;
    private byte effectFrame;
    /**
     * Building index being placed, or negative when none; it also indexes the footprint sizes and
     * the cost table.
     */
    byte placingBuilding;
    private boolean placementValid;
    private short effectAnim;
    byte bufferIndex;
    short panelId;
    short panelArg;
    private byte popupFrame;
    private short popupAnim;
    private int barX;
    private int barY;
    private int barLength;
    private int barLevel;
    private short menuOption;
    int menuValue;
    byte[] slots = new byte[5];
    private static String[] texts;
    private int panelX;
    private int panelY;
    private short[] tileSprites;
    /**
     * Negative when no drag selection is in progress.
     */
    byte selectStartX;
    private byte selectStartY;
    private byte selectionCount;
    int selection;
    byte option;
    boolean drawingMap;
    int offsetX;
    int offsetY;
    /**
     * One range radius per player, indexed by canvas.player.
     */
    byte[] rangeRadius = new byte[2];
    byte level;
    /**
     * Up to 7 trail sample points for one projectile: row 0 holds x, row 1 holds y.
     */
    private short[][] trailPoints = new short[2][7];
    private DataOutputStream output;
    private boolean drawingEnemy;
    private GameCanvas canvas;
    GameMap map;
    TextRenderer text;
    private byte[] typeData;
    private short[] typeDataOffsets;
    private short[] tableData;
    private short[] tableOffsets;
    private Graphics[] graphics;
    private byte[] unitData;
    private byte[][] counts;
    private byte[][] effects;
    private byte[][] effectGrid;
    private byte[][] tileMap;
    private short[][] unitMap;
    private int redrawMinX;
    private int redrawMaxX;
    private int redrawMinY;
    private int redrawMaxY;
    private int scrollStep;

    /**
     * Draws one frame of the map view, then the overlay panels. Cells are 30 pixels wide and 20
     * high, and the view spans 8 columns by map.visibleRows rows. flag picks the buffer for
     * everything after the scrolled tile strip: buffer 1 when true, buffer 0 when false; popups
     * and panelId only show when it is true.
     */
    final void render(boolean flag) {
        graphics[0].setClip(0, 0, 1000, 1000);
        graphics[1].setClip(0, 0, 1000, 1000);
        offsetX = 0;
        // At the bottom edge of the map, shift up so the last row ends flush with the view, since
        // the view height need not be a multiple of 20. Non-touch layouts add 15. Example: touch
        // mode, viewHeight 290: 290 % 20 = 10, so offsetY = -10; a multiple of 20 gives 0 through
        // the outer % 20.
        offsetY = -(map.scrollY + map.visibleRows == map.height
                ? (20 - (canvas.touchMode ? (int) GameCanvas.viewHeight : GameCanvas.viewHeight - 15 - 15) % 20) % 20 : 0)
                + (canvas.touchMode ? 0 : 15);
        drawingMap = true;
        if (scrollDirection != -1) {
            // Redraw the strip of tiles uncovered by scrolling
            bufferIndex = 0;
            // A partial row is visible when the height is not a multiple of 20, so two rows or
            // columns have to be repainted instead of one.
            scrollStep = GameCanvas.viewHeight % 20 != 0 ? 2 : 1;
            // Only the axis being scrolled is narrowed to the new strip; the other axis covers the
            // whole view plus a one-cell margin. Direction 1 repaints the right columns, 0 the
            // left, 3 the bottom rows, 2 the top.
            redrawMinX = scrollDirection == 1 ? map.scrollX + 8 - scrollStep : map.scrollX - 1;
            redrawMaxX = scrollDirection == 0 ? map.scrollX + 1 : map.scrollX + 8 + 1;
            redrawMinY = scrollDirection == 3 ? map.scrollY + map.visibleRows - scrollStep : map.scrollY - 1;
            redrawMaxY = scrollDirection == 2 ? map.scrollY + 1 : map.scrollY + map.visibleRows + 1;
            for (int row = redrawMinY; row < redrawMaxY; row++) {
                if (row >= 0 && row < map.height) {
                    for (int col = redrawMinX; col < redrawMaxX; col++) {
                        if (col >= 0 && col < map.width) {
                            // Tile ids are stored as signed bytes; masking gives 0..255 so ids
                            // above 127 still index tileSprites.
                            drawSprite(tileSprites[tileMap[row][col] & 0xff], (col - map.scrollX) * 30,
                                    (row - map.scrollY) * 20);
                        }
                    }
                }
            }
            // Starts four cells above and left of the view, so cells outside it whose drawing
            // reaches into the view are included.
            for (int row = map.scrollY - 4; row < map.scrollY + map.visibleRows + 2; row++) {
                if (row >= 0 && row < map.height) {
                    for (int col = map.scrollX - 4; col < map.scrollX + 8 + 1; col++) {
                        if (col >= 0 && col < map.width) {
                            drawOverlay(col, row, 0);
                        }
                    }
                }
            }
            // Cleared so the strip is repainted only once per scroll step.
            scrollDirection = -1;
        }
        bufferIndex = 1;
        if (!flag) {
            bufferIndex = 0;
        }
        // Units, effects and projectiles
        for (int row = map.scrollY - 4; row < map.scrollY + map.visibleRows + 2; row++) {
            if (row >= 0 && row < map.height) {
                for (int col = map.scrollX - 4; col < map.scrollX + 8 + 1; col++) {
                    if (col >= 0 && col < map.width) {
                        // Fog level 2 means the layer-0 bit is clear, 1 means only the layer-1 bit
                        // is clear, 0 means both are set. Bits are packed 32 columns per int:
                        // column 37 is word 1, bit 5. Outside the one-cell margin fog stays 0, and
                        // fogMode 3 or more ignores it.
                        int fog = 0;
                        if (col >= map.scrollX - 1 && row >= map.scrollY - 1 && col < map.scrollX + 8 + 1
                                && row < map.scrollY + map.visibleRows + 1) {
                            fog = canvas.fogMode < 2 && (canvas.fogBits[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                    || canvas.fogMode == 2 && (((int[]) null)[row] >> (col & 0x1f) & 1) == 0 ? 2
                                    : canvas.fogMode < 2 && (canvas.fogBits[1][col >> 5][row] >> (col & 0x1f) & 1) == 0 ? 1 : 0;
                        }
                        // unitMap values 1..100 are unit ids: 1..50 belong to player 0, 51..100 to
                        // player 1. Any other value goes to the overlay pass instead.
                        if (unitMap[row][col] >= 1 && unitMap[row][col] <= 100) {
                            if (col >= map.scrollX - 1 && row >= map.scrollY - 1 && col < map.scrollX + 8 + 1
                                    && row < map.scrollY + map.visibleRows + 1 && (canvas.fogMode >= 3 || fog == 0)) {
                                short unit = unitMap[row][col];
                                int unitX = (col - map.scrollX) * 30;
                                int unitY = (row - map.scrollY) * 20;
                                // unitData holds one 101-byte block per field, indexed by unit id,
                                // so field k of a unit is at k * 101 + unit.
                                int drawX = unitX + unitData[unit + 202];
                                int drawY = unitY + unitData[unit + 303];
                                if (unitData[unit + 1616] > 0 && unit > canvas.player * 50 && unit <= (canvas.player + 1) * 50
                                        && (unitData[unit + 2929] & 1) != 0) {
                                    drawSprite(1746 + (3 - typeData[typeDataOffsets[57] + unitData[unit + 2323]]), drawX - 90,
                                            drawY - 60);
                                }
                                // States from 10 up map straight to animations from 231. Lower
                                // states come from the map's frame base plus the direction field,
                                // with 8 added for types 0..3 in state 0 when the low three bits
                                // of field 28 are set.
                                int animIndex = unitData[unit + 1414] >= 10 ? 231 + unitData[unit + 1414] - 10
                                        : map.unitFrameBase(unitData[unit + 2323], unitData[unit + 1414]) + ((0xf
                                        & 1 << unitData[unit + 2323]) != 0 && unitData[unit + 1414] == 0
                                        && (unitData[unit + 2828] & 7) != 0 ? 8 : 0) + unitData[unit + 404];
                                int frameCount = canvas.animShorts[12][animIndex] - canvas.animShorts[11][animIndex] + 1;
                                // Own unit inside the drag selection rectangle
                                int selected = selectStartX >= 0 && unit > canvas.player * 50 && unit <= (canvas.player + 1) * 50
                                        && Math.min(selectStartX, cursorX) <= unitData[unit + 0]
                                        && Math.max(selectStartX, cursorX) >= unitData[unit + 0]
                                        && Math.min(selectStartY, cursorY) <= unitData[unit + 101]
                                        && Math.max(selectStartY, cursorY) >= unitData[unit + 101] ? 1 : 0;
                                // Falls back to frame 0 when the stored frame counter runs past
                                // this animation's length.
                                int frame = canvas.animShorts[11][animIndex]
                                        + (unitData[unit + 1313] < frameCount ? unitData[unit + 1313] : (byte) 0);
                                short part = canvas.animShorts[13][frame];
                                int partX = drawX + canvas.animBytes[15][frame];
                                int partY = drawY + canvas.animBytes[16][frame];
                                // Layers 0..2 are always shown. Each of the three bits of field 28
                                // enables one more layer, taken from table 54 when the bit is
                                // clear and table 55 when it is set.
                                byte layerMask = 7;
                                drawingEnemy = unit >= 51;
                                for (int bit = 0; bit < 3; bit++) {
                                    layerMask |= 1 << typeData[typeDataOffsets[54 + (unitData[unit + 2828] >> bit & 1)] + bit];
                                }
                                for (int piece = canvas.animShorts[8][part]; piece <= canvas.animShorts[9][part]; piece++) {
                                    if ((layerMask & 1 << canvas.animBytes[13][piece]) != 0) {
                                        int sprite = canvas.animShorts[10][piece];
                                        byte slot;
                                        // A positive slot means the piece follows an attached
                                        // part: its sprite is shifted by that part's direction
                                        // relative to the unit's. Type 17 skips such pieces.
                                        if ((slot = typeData[typeDataOffsets[53] + canvas.animBytes[13][piece]]) > 0) {
                                            if (unitData[unit + 2323] == 17) {
                                                continue;
                                            }
                                            sprite += unitData[404 + slot * 101 + unit] - unitData[unit + 404];
                                        }
                                        // Piece mode 0 draws flipped and 1 draws plain. Otherwise,
                                        // layers 0..2 loop on the global counter plus the unit id,
                                        // so units do not animate in step. Other layers play once
                                        // on the slot's own frame while it is within the animation
                                        // length.
                                        if (canvas.animBytes[12][piece] == 0) {
                                            drawSpriteFlipped(sprite, partX + canvas.animBytes[10][piece],
                                                    partY + canvas.animBytes[11][piece]);
                                        } else if (canvas.animBytes[12][piece] == 1) {
                                            drawSprite(sprite, partX + canvas.animBytes[10][piece],
                                                    partY + canvas.animBytes[11][piece]);
                                        } else if (canvas.animBytes[13][piece] <= 2) {
                                            drawAnimation(sprite, partX + canvas.animBytes[10][piece],
                                                    partY + canvas.animBytes[11][piece], canvas.frameCounter + unit, -1);
                                        } else if (unitData[2525 + slot * 101 + unit]
                                                <= canvas.animShorts[6][sprite] - canvas.animShorts[5][sprite]) {
                                            // A layer that is playing its one-shot animation hides
                                            // later pieces mapped to it through table 54.
                                            layerMask &= ~(1 << typeData[typeDataOffsets[54] + canvas.animBytes[13][piece] - 3]);
                                            drawAnimation(sprite, partX + canvas.animBytes[10][piece],
                                                    partY + canvas.animBytes[11][piece], unitData[2525 + slot * 101 + unit], -1);
                                        }
                                    }
                                }
                                drawingEnemy = false;
                                // Health bar
                                if (unitData[unit + 1616] > 0 && (unit - 1) / 50 == canvas.player
                                        && ((unitData[unit + 2929] & 1) != 0 || selectedUnit == unit || selected != 0)) {
                                    // Bar frame size grows by one step per 12 points of maximum
                                    // health above 30.
                                    drawSprite(1789 + (typeData[typeDataOffsets[42] + unitData[unit + 2323]] - 30) / 12, drawX - 90,
                                            drawY - 60);
                                    // Example: maximum health 54 gives step 2, so the full length
                                    // is 12 + 4 = 16; at 27 health the length is 16 * 27 / 54 = 8.
                                    barLength = (12 + ((typeData[typeDataOffsets[42] + unitData[unit + 2323]] - 30) / 12 << 1))
                                            * unitData[unit + 1616] / typeData[typeDataOffsets[42] + unitData[unit + 2323]];
                                    // Level is 0..2 for health 1..max. Example with max 54: health
                                    // 54 gives 159 / 54 = 2, health 1 gives 0.
                                    barLevel = (unitData[unit + 1616] - 1) * 3 / typeData[typeDataOffsets[42] + unitData[unit + 2323]];
                                    drawSpriteFlipped(1432 - barLevel, barX, barY);
                                }
                                if (unitData[unit + 1616] > 0) {
                                    if (selectedUnit == unit && selectionAnim >= 0) {
                                        drawAnimation(selectionAnim, drawX, drawY, Math.max(selectionAnimFrame, 0), -1);
                                    }
                                    if (selected != 0) {
                                        // Types 0..5 and 14 (mask 0x403f) use selection animation
                                        // 242; all others use 243.
                                        drawAnimation(242 + ((0x403f & 1 << unitData[unit + 2323]) == 0 ? 1 : 0), drawX, drawY,
                                                Math.max(selectionAnimFrame, 0), -1);
                                    }
                                }
                            }
                        } else {
                            drawOverlay(col, row, 1);
                        }
                        if ((canvas.fogMode >= 3 || fog < 2) && col >= map.scrollX - 3 && row >= map.scrollY - 2
                                && col < map.scrollX + 8 && row < map.scrollY + map.visibleRows) {
                            // effectGrid starts 2 rows and 3 columns before the view, hence the
                            // offsets. Effects in a cell form a list linked through effects[6] and
                            // ended by a negative index.
                            for (byte effect = effectGrid[row - map.scrollY + 2][col - map.scrollX + 3]; effect >= 0;
                                    effect = effects[6][effect]) {
                                drawAnimation(effects[0][effect], (col - map.scrollX) * 30 + effects[4][effect],
                                        (row - map.scrollY) * 20 + effects[5][effect], effects[1][effect], -1);
                            }
                        }
                        if (col >= map.scrollX - 1 && row >= map.scrollY - 1 && col < map.scrollX + 8 + 1
                                && row < map.scrollY + map.visibleRows + 1) {
                            if ((canvas.fogMode >= 3 || fog == 0) && col >= map.scrollX - 1 && row >= map.scrollY - 1
                                    && col <= map.scrollX + 8 && row <= map.scrollY + map.visibleRows) {
                                int cellX = col - map.scrollX;
                                int cellY = row - map.scrollY;
                                // projectileGrid has a one-cell margin on each side. Each cell's
                                // list is linked through projectileNext and ended by a negative
                                // index.
                                for (short shot = map.projectileGrid[cellY + 1][cellX + 1]; shot >= 0; shot = map.projectileNext[shot]) {
                                    int shotX = cellX * 30 + map.projectileX[shot] + 15 - 90;
                                    // The arc lift shrinks linearly to zero as projectileTime
                                    // reaches duration + 1. Example: arc 20, duration 9, time 4
                                    // gives 20 * 6 / 10 = 12 pixels up. The +15 and +10 move to
                                    // the cell centre.
                                    int shotY = cellY * 20 + map.projectileY[shot]
                                            - map.projectileArc[shot] * (map.projectileDuration[shot] + 1 - map.projectileTime[shot])
                                            / (map.projectileDuration[shot] + 1)
                                            + 10 - 60 - 10;
                                    switch (typeData[typeDataOffsets[48] + map.projectileType[shot]]) {
                                        case 0:
                                            drawSprite(1277 + (typeData[typeDataOffsets[49] + map.projectileType[shot]] << 5)
                                                    + map.projectileDir[shot], shotX, shotY);
                                            break;
                                        case 1:
                                            drawSprite(1341 + (typeData[typeDataOffsets[49] + map.projectileType[shot]] << 5)
                                                    + map.projectileDir[shot], shotX, shotY);
                                            break;
                                        case 2:
                                            {
                                                if ((0 & 1 << map.projectileType[shot]) != 0) {
                                                    shotY -= typeData[typeDataOffsets[50] + 15 - map.projectileDuration[shot]
                                                            + (map.projectileTime[shot] << 1)]
                                                            - typeData[typeDataOffsets[50] + 15 - map.projectileDuration[shot]];
                                                }
                                                if (map.projectilePath[1][0][shot] >= 0) {
                                                    drawSprite(1405 + (typeData[typeDataOffsets[49] + map.projectileType[shot]] << 4)
                                                            + map.projectileDir[shot], shotX, shotY);
                                                }
                                                int pointX = shotX;
                                                int pointY = shotY;
                                                byte kind = typeData[typeDataOffsets[49] + map.projectileType[shot]];
                                                int stepSize;
                                                // Sample spacing is 4 sevenths of a segment in touch
                                                // mode and 2 sevenths otherwise.
                                                int pos = stepSize = 4 / (canvas.touchMode ? 1 : 2);
                                                int count = 0;
                                                // Sample trail points along the path segments
                                                for (int segment = 0; segment < 4 && (map.projectilePath[0][segment][shot] != 0
                                                        || map.projectilePath[1][segment][shot] != 0); segment++) {
                                                    // pos carries across segments, so spacing stays even
                                                    // over bends. With step 2 the first segment is
                                                    // sampled at 2, 4 and 6 sevenths, the next at 1, 3
                                                    // and 5. At most 7 points are kept.
                                                    for (; pos < 7 && count < 7; pos += stepSize, count++) {
                                                        trailPoints[0][count] = (short) (pointX
                                                                + map.projectilePath[0][segment][shot] * pos / 7);
                                                        trailPoints[1][count] = (short) (pointY
                                                                + map.projectilePath[1][segment][shot] * pos / 7);
                                                    }
                                                    pos -= 7;
                                                    pointX += map.projectilePath[0][segment][shot];
                                                    pointY += map.projectilePath[1][segment][shot];
                                                }
                                                // When the first segment does not point upward, the
                                                // head is drawn first and the trail follows from
                                                // first to last point. Otherwise the trail is drawn
                                                // from last to first and the head goes on top.
                                                int index = map.projectilePath[1][0][shot] >= 0 ? 0 : count - 1;
                                                while (true) {
                                                    if ((map.projectilePath[1][0][shot] < 0 || index >= count)
                                                            && (map.projectilePath[1][0][shot] >= 0 || index < 0)) {
                                                        break;
                                                    }
                                                    drawSprite(1440 + typeData[typeDataOffsets[49] + map.projectileType[shot]] * 7 + index,
                                                            trailPoints[0][index], trailPoints[1][index]);
                                                    index = index + (map.projectilePath[1][0][shot] >= 0 ? 1 : -1);
                                                }
                                                if (map.projectilePath[1][0][shot] < 0) {
                                                    drawSprite(1405 + (typeData[typeDataOffsets[49] + map.projectileType[shot]] << 4)
                                                            + map.projectileDir[shot], shotX, shotY);
                                                }
                                                break;
                                            }
                                        case 3:
                                            drawAnimation(48, cellX * 30 + map.projectileX[shot], cellY * 20 + map.projectileY[shot],
                                                    map.projectileTime[shot] - 1, shot);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (panelId == 135 && unitData[6161 - selectedUnit] == col && unitData[6262 - selectedUnit] == row) {
                                drawSprite(1765, (col - map.scrollX) * 30 - 90, (row - map.scrollY) * 20 - 60);
                            }
                            if (canvas.fogMode < 2 && fog == 1) {
                                // Seen-before but not currently visible cells get a shade sprite
                                // chosen by fogMode 0 or 1.
                                drawSprite(1787 + canvas.fogMode, (col - map.scrollX) * 30 - 90, (row - map.scrollY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }
        // Range circles of own units while placing a building
        if (placingBuilding >= 0) {
            // 65280 is pure green.
            graphics[bufferIndex].setColor(65280);
            for (int unit = canvas.player * 50 + 1; unit <= (canvas.player + 1) * 50; unit++) {
                // Field 54 + 1 masked to a byte is above 1 only when the field is neither 0 nor
                // -1.
                if ((unitData[unit + 5454] + 1 & 0xff) > 1 && (unitData[unit + 6060] & 1) == 0
                        && typeData[typeDataOffsets[94] + unitData[unit + 5656]] % 3 == 0) {
                    // Twenty segments join consecutive (x, y) unit-circle points from table 8,
                    // scaled by radius / 20, so the table needs 42 values. offsetY is added here
                    // by hand because the lines go straight to Graphics.
                    for (int point = 0; point < 20; point++) {
                        drawLine(graphics[bufferIndex],
                                0 + (unitData[unit + 5252] - map.scrollX) * 30
                                + tableData[tableOffsets[8] + (point << 1)] * rangeRadius[canvas.player] / 20,
                                0 + offsetY + (unitData[unit + 5353] - map.scrollY) * 20
                                + tableData[tableOffsets[8] + (point << 1) + 1] * rangeRadius[canvas.player] / 20,
                                0 + (unitData[unit + 5252] - map.scrollX) * 30
                                + tableData[tableOffsets[8] + (point << 1) + 2] * rangeRadius[canvas.player] / 20,
                                0 + offsetY + (unitData[unit + 5353] - map.scrollY) * 20
                                + tableData[tableOffsets[8] + (point << 1) + 3] * rangeRadius[canvas.player] / 20);
                    }
                }
            }
        }
        if (canvas.fogMode < 3) {
            // Cover unexplored tiles with black runs
            int inRun = 0;
            int runStart = 0;
            for (int row = map.scrollY - 1; row < map.scrollY + map.visibleRows + 1; row++) {
                if (row >= 0 && row < map.height) {
                    for (int col = map.scrollX - 1; col < map.scrollX + 8 + 1; col++) {
                        if (col >= 0) {
                            if (col >= map.width) {
                                if (inRun != 0) {
                                    int runLength = col - runStart + 1;
                                    graphics[bufferIndex].setColor(0);
                                    fillRect(graphics[bufferIndex], 0 + (runStart - map.scrollX) * 30,
                                            0 + offsetY + (row - map.scrollY) * 20, runLength * 30, 20);
                                    inRun = 0;
                                }
                            } else {
                                int fog;
                                if ((fog = canvas.fogMode < 2 && (canvas.fogBits[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                        || canvas.fogMode == 2 && (((int[]) null)[row] >> (col & 0x1f) & 1) == 0 ? 2
                                        : canvas.fogMode < 2 && (canvas.fogBits[1][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                        ? 1 : 0) == 2 && inRun == 0) {
                                    inRun = 1;
                                    runStart = col;
                                }
                                if ((fog < 2 || col + 1 >= map.scrollX + 8 + 1) && inRun != 0) {
                                    // At the last view column the current cell is counted in the
                                    // run only if it is itself unexplored.
                                    int runLength = col - runStart + (fog == 2 ? 1 : 0);
                                    graphics[bufferIndex].setColor(0);
                                    fillRect(graphics[bufferIndex], 0 + (runStart - map.scrollX) * 30,
                                            0 + offsetY + (row - map.scrollY) * 20, runLength * 30, 20);
                                    inRun = 0;
                                }
                            }
                        }
                    }
                }
            }
            // In fogMode 0, unexplored cells that touch an explored one on any of the four sides
            // get an edge mark.
            if (canvas.fogMode == 0) {
                // Edge marks on unexplored tiles next to explored ones
                for (int row = map.scrollY - 1; row < map.scrollY + map.visibleRows + 1; row++) {
                    if (row >= 0 && row < map.height) {
                        for (int col = map.scrollX - 1; col < map.scrollX + 8 + 1; col++) {
                            if (col >= 0 && col < map.width && (canvas.fogBits[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                                    && (col > 0 && (canvas.fogBits[0][col - 1 >> 5][row] >> (col - 1 & 0x1f) & 1) != 0 || col
                                    < map.width - 1
                                    && (canvas.fogBits[0][col + 1 >> 5][row] >> (col + 1 & 0x1f) & 1) != 0
                                    || row > 0 && (canvas.fogBits[0][col >> 5][row - 1] >> (col & 0x1f) & 1) != 0 || row
                                    < map.height - 1 && (canvas.fogBits[0][col >> 5][row + 1] >> (col & 0x1f) & 1) != 0)) {
                                drawSprite(1786, (col - map.scrollX) * 30 - 90, (row - map.scrollY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }
        if (effectAnim >= 0) {
            drawAnimation(effectAnim, (effectX - map.scrollX) * 30, (effectY - map.scrollY) * 20, effectFrame, -1);
        }
        // Building placement footprint or cursor
        if (canvas.touchMode) {
            if (placingBuilding >= 0) {
                // The footprint indexes unitMap without bounds checks, so the cursor must keep the
                // whole building (width in row 18, height in row 19) inside the map. A tile is
                // shown as free (1973) only if it is empty, placementValid is set and fog allows
                // it; otherwise it shows 1974.
                for (int tileY = cursorY; tileY < cursorY + canvas.animBytes[19][placingBuilding]; tileY++) {
                    for (int tileX = cursorX; tileX < cursorX + canvas.animBytes[18][placingBuilding]; tileX++) {
                        drawSprite(unitMap[tileY][tileX] == 0 && placementValid && (canvas.fogMode >= 2 || (canvas.fogBits[0][tileX >> 5][tileY]
                                >> (tileX & 0x1f) & 1) != 0 && (canvas.fogBits[1][tileX >> 5][tileY] >> (tileX & 0x1f) & 1) != 0)
                                && (canvas.fogMode != 2 || (((int[]) null)[tileY] >> (tileX & 0x1f) & 1) != 0) ? 1973 : 1974,
                                (tileX - map.scrollX) * 30 - cursorOffsetX, (tileY - map.scrollY) * 20 - cursorOffsetY);
                    }
                }
                drawSprite(1948, (cursorX - map.scrollX) * 30 - cursorOffsetX, (cursorY - map.scrollY) * 20 - cursorOffsetY);
                drawSprite(1949, (cursorX + canvas.animBytes[18][placingBuilding] - 1 - map.scrollX) * 30 - cursorOffsetX,
                        (cursorY - map.scrollY) * 20 - cursorOffsetY);
                drawSprite(1950, (cursorX - map.scrollX) * 30 - cursorOffsetX,
                        (cursorY + canvas.animBytes[19][placingBuilding] - 1 - map.scrollY) * 20 - cursorOffsetY);
                drawSprite(1951, (cursorX + canvas.animBytes[18][placingBuilding] - 1 - map.scrollX) * 30 - cursorOffsetX,
                        (cursorY + canvas.animBytes[19][placingBuilding] - 1 - map.scrollY) * 20 - cursorOffsetY);
                // Cost label from table 6, placed one row above the footprint.
                TextRenderer.queue((cursorX - map.scrollX) * 30 - cursorOffsetX + 2,
                        (cursorY - 1 - map.scrollY) * 20 - cursorOffsetY + 9, 0,
                        new StringBuffer().append("").append(tableData[tableOffsets[6] + placingBuilding]).append("$").toString(), 0);
                text.flush(graphics[bufferIndex]);
            } else {
                drawAnimation(cursorAnim, (cursorX - map.scrollX) * 30 - cursorOffsetX,
                        (cursorY - map.scrollY) * 20 - cursorOffsetY, canvas.frameCounter, -1);
                // A count from counts[0][50] is shown beside the cursor only when positive.
                if (counts[0][50] > 0) {
                    TextRenderer.queue((cursorX + 1 - map.scrollX) * 30 - cursorOffsetX - 7,
                            (cursorY + 1 - map.scrollY) * 20 - cursorOffsetY + 4, 0,
                            new StringBuffer().append("").append(counts[0][50]).toString(), 0);
                    text.flush(graphics[bufferIndex]);
                }
            }
            // The touch cursor offset applies to one frame only and is cleared here.
            cursorOffsetY = 0;
            cursorOffsetX = 0;
        } else if (placingBuilding >= 0) {
            for (int tileY = cursorY; tileY < cursorY + canvas.animBytes[19][placingBuilding]; tileY++) {
                for (int tileX = cursorX; tileX < cursorX + canvas.animBytes[18][placingBuilding]; tileX++) {
                    drawSprite(unitMap[tileY][tileX] == 0 && placementValid && (canvas.fogMode >= 2 || (canvas.fogBits[0][tileX >> 5][tileY]
                            >> (tileX & 0x1f) & 1) != 0 && (canvas.fogBits[1][tileX >> 5][tileY] >> (tileX & 0x1f) & 1) != 0)
                            && (canvas.fogMode != 2 || (((int[]) null)[tileY] >> (tileX & 0x1f) & 1) != 0) ? 1973 : 1974,
                            (tileX - map.scrollX) * 30, (tileY - map.scrollY) * 20);
                }
            }
            drawSprite(1948, (cursorX - map.scrollX) * 30, (cursorY - map.scrollY) * 20);
            drawSprite(1949, (cursorX + canvas.animBytes[18][placingBuilding] - 1 - map.scrollX) * 30, (cursorY - map.scrollY) * 20);
            drawSprite(1950, (cursorX - map.scrollX) * 30, (cursorY + canvas.animBytes[19][placingBuilding] - 1 - map.scrollY) * 20);
            drawSprite(1951, (cursorX + canvas.animBytes[18][placingBuilding] - 1 - map.scrollX) * 30,
                    (cursorY + canvas.animBytes[19][placingBuilding] - 1 - map.scrollY) * 20);
            TextRenderer.queue((cursorX - map.scrollX) * 30 + 2, (cursorY - 1 - map.scrollY) * 20 + 9, 0,
                    new StringBuffer().append("").append(tableData[tableOffsets[6] + placingBuilding]).append("$").toString(), 0);
            text.flush(graphics[bufferIndex]);
        } else {
            drawAnimation(cursorAnim, (cursorX - map.scrollX) * 30, (cursorY - map.scrollY) * 20, canvas.frameCounter, -1);
            if (counts[0][50] > 0) {
                TextRenderer.queue((cursorX + 1 - map.scrollX) * 30 - 7, (cursorY + 1 - map.scrollY) * 20 + 4, 0,
                        new StringBuffer().append("").append(counts[0][50]).toString(), 0);
                text.flush(graphics[bufferIndex]);
            }
        }
        // Drag selection rectangle
        if (selectStartX >= 0) {
            // The drawn area is clamped to the view plus one cell. The edge and corner sprites
            // still use the unclamped rectangle bounds.
            int minX = Math.max(map.scrollX - 1, Math.min(cursorX, selectStartX));
            int maxX = Math.min(map.scrollX + 8, Math.max(cursorX, selectStartX));
            int minY = Math.max(map.scrollY - 1, Math.min(cursorY, selectStartY));
            int maxY = Math.min(map.scrollY + map.visibleRows, Math.max(cursorY, selectStartY));
            if (canvas.showSelectionArea) {
                for (int tileX = minX; tileX <= maxX; tileX++) {
                    for (int tileY = minY; tileY <= maxY; tileY++) {
                        drawSprite(1972, (tileX - map.scrollX) * 30, (tileY - map.scrollY) * 20);
                    }
                }
            }
            for (int tileX = minX; tileX <= maxX; tileX++) {
                drawSprite(1968, (tileX - map.scrollX) * 30, (Math.min(cursorY, selectStartY) - map.scrollY) * 20);
                drawSprite(1969, (tileX - map.scrollX) * 30, (Math.max(cursorY, selectStartY) - map.scrollY) * 20);
            }
            for (int tileY = minY; tileY <= maxY; tileY++) {
                drawSprite(1970, (Math.min(cursorX, selectStartX) - map.scrollX) * 30, (tileY - map.scrollY) * 20);
                drawSprite(1971, (Math.max(cursorX, selectStartX) - map.scrollX) * 30, (tileY - map.scrollY) * 20);
            }
            drawSprite(1944, (Math.min(cursorX, selectStartX) - map.scrollX) * 30, (Math.min(cursorY, selectStartY) - map.scrollY) * 20);
            drawSprite(1945, (Math.max(cursorX, selectStartX) - map.scrollX) * 30, (Math.min(cursorY, selectStartY) - map.scrollY) * 20);
            drawSprite(1946, (Math.min(cursorX, selectStartX) - map.scrollX) * 30, (Math.max(cursorY, selectStartY) - map.scrollY) * 20);
            drawSprite(1947, (Math.max(cursorX, selectStartX) - map.scrollX) * 30, (Math.max(cursorY, selectStartY) - map.scrollY) * 20);
            TextRenderer.queue((cursorX + 1 - map.scrollX) * 30 - 7, (cursorY + 1 - map.scrollY) * 20 + 4, 0,
                    new StringBuffer().append("").append(selectionCount).toString(), -1);
            text.flush(graphics[bufferIndex]);
        }
        // Offsets are cleared so the panels below are positioned in screen coordinates.
        drawingMap = false;
        offsetY = 0;
        offsetX = 0;
        drawPanel(133, 0, 0, 1, 0);
        drawPanel(134, 0, GameCanvas.viewHeight, 1, 0);
        if (!flag) {
            if (canvas.layoutMode == 2) {
                // Layout mode 2 keeps the bottom 15 pixels free of the overlay sprite; the full
                // clip is restored afterwards.
                graphics[bufferIndex].setClip(0, 0, 240, GameCanvas.screenHeight - 15);
            }
            drawSprite(2062, 0, 0);
            graphics[bufferIndex].setClip(0, 0, 240, GameCanvas.screenHeight);
        }
        drawPanel(144, 0, GameCanvas.viewHeight, 1, 0);
        // An active popup replaces the panel for this frame.
        if (popupAnim >= 0 && flag) {
            drawAnimation(popupAnim, 120, GameCanvas.viewHeight / 2, popupFrame, -1);
            return;
        }
        if (panelId >= 0 && flag) {
            // Panel 145 has its own position; every other panel is centred at x 120, half of the
            // 240-pixel width.
            drawPanel(panelId, panelId != 145 ? 120 : panelX, panelId != 145 ? GameCanvas.viewHeight / 2 : panelY, 1, 0);
        }
    }
}
