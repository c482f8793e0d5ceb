import java.io.DataOutputStream;

public final class GameScreen {
    int stateValue;
    int modeValue;
    private byte selectionPalette;
    short selectedUnit;
    private short selectionFrame;
    private byte auxByte;
    byte drawLayer;
    private byte extraByte;
    private int x;
    private int y;
    private int segmentWidth;
    private int barFrame;
    byte[] keyBuffer = new byte[16];
    byte[] digitBuffer = new byte[6];
    private int optionGroup;
    int selectedIndex;
    private int itemCount;
    private int listTop;
    private int scrollOffset;
    private int visibleCount;
    private int highlightWidth;
    int counterValue;
    private int scrollShift;
    byte[] optionValues = new byte[5];
    private static byte customMenuId;
    private static String[] customMenuItems;
    private static String customMenuTitle;
    private int menuId;
    private boolean layoutDirty;
    private static byte lineHeight;
    private int menuAreaTop;
    private int menuAreaHeight;
    private short[] cellObjects;
    private short[] mapLimits;
    byte flagValue;
    byte[] optionIconOffsets = new byte[7];
    byte[] structureBaseTypes = new byte[2];
    int scrollY;
    byte sideIndex;
    private DataOutputStream output;
    private World world;
    Viewport view;
    private byte[] unitData;
    private short[] unitDataOffsets;
    private short[] statData;
    private short[] statOffsets;
    private byte[] unitState;
    private byte[][] statTable;
    private short[][] cellMap;
    private int firstExtraIndex;
    private int secondExtraIndex;
    private int thirdExtraIndex;
    private int textWidth;
    private String itemText;

    // Cell codes: -1..-100 are units, 1001..1200 structures, 128 and above map objects.
    private void drawCell(int col, int row, int layer) {
        int isUnit = -cellMap[row][col] >= 1 && -cellMap[row][col] <= 100 ? 1 : 0;
        int isStructure = cellMap[row][col] >= 1001 && cellMap[row][col] <= 1200 ? 1 : 0;
        int isObject = cellMap[row][col] >= 128 ? 1 : 0;
        // Structure codes are also at or above 128, so the structure test must stay ahead of the
        // object test here and at the drawing branch below. Structures map to 15 or 16: code 1030
        // gives 15, code 1070 gives 16. Low object codes get -1.
        int type = isUnit != 0 ? (int) unitState[5656 - cellMap[row][col]]
                : isStructure != 0 ? 15 + (cellMap[row][col] - 1001) % 100 / 50
                : isObject != 0 && cellMap[row][col] - 128 >= mapLimits[14] ? (int) cellObjects[cellMap[row][col] - 128] : -1;
        // Hiding applies only on layer 1. Visibility is packed 32 columns per int: column 37 reads
        // word 1, bit 5. A clear bit means hidden. For mapMode above 2, nothing is hidden.
        int hidden = layer == 1 && (world.mapMode < 2 && (world.visibility[0][col >> 5][row] >> (col & 0x1f) & 1) == 0
                || world.mapMode == 2 && (((int[]) null)[row] >> (col & 0x1f) & 1) == 0) ? 1 : 0;
        // Draws within one cell of the view on the left, top and bottom. A typed sprite anchored
        // further left or up still draws if its width or height reaches into the view.
        if (col >= view.left - 1 && row >= view.top - 1 && row < view.top + view.rows + 1
                || type >= 0 && col >= view.left - world.properties[18][type] && row > view.top - world.properties[19][type]) {
            if (hidden != 0) {
                if (type < 0 || isStructure != 0) {
                    return;
                }
                // Stay hidden only if every cell under the sprite is hidden.
                for (int dx = 0; dx < world.properties[18][type] && hidden != 0; dx++) {
                    // Footprint is width properties[18] by height properties[19] from the anchor
                    // cell. On layer 1 the scan also starts one row above, except on row 0. It
                    // stops at the first visible cell.
                    int dy = row > 0 ? -layer : 0;
                    for (; dy < world.properties[19][type] && hidden != 0; hidden = world.mapMode < 2
                            && (world.visibility[0][col + dx >> 5][row + dy] >> (col + dx & 0x1f) & 1) == 0
                            || world.mapMode == 2 && (((int[]) null)[row + dy] >> (col + dx & 0x1f) & 1) == 0 ? 1 : 0, dy++) {}
                }
                if (hidden != 0) {
                    return;
                }
            }
            if (isUnit != 0) {
                if (world.mapMode < 2 && (world.visibility[1][col >> 5][row] >> (col & 0x1f) & 1) != 0
                        || world.mapMode == 2 && (((int[]) null)[row] >> (col & 0x1f) & 1) != 0 || world.mapMode > 2) {
                    // Unit data is read at a fixed base minus the cell code. Unit cells are
                    // negative, so for cell -3, 6363 - (-3) reads unitState[6366], the unit's
                    // anchor column, and 6464 reads its anchor row.
                    if ((unitState[6060 - cellMap[row][col]] & 2) == 0
                            && (unitState[6363 - cellMap[row][col]] != col || unitState[6464 - cellMap[row][col]] != row || layer != 0)) {
                        drawLayer = 0;
                        drawObject(type, (unitState[6363 - cellMap[row][col]] - view.left) * 30, (unitState[6464 - cellMap[row][col]] - view.top) * 20 - scrollY,
                                0, -cellMap[row][col]);
                        drawLayer = (byte) layer;
                    }
                    // Bit 2 is set even when the unit was not drawn just above, so only the first
                    // visible cell of a unit draws it early. This method never clears the bit.
                    unitState[6060 - cellMap[row][col]] |= 2;
                }
                if (unitState[6363 - cellMap[row][col]] == col && unitState[6464 - cellMap[row][col]] == row
                        && (unitState[6060 - cellMap[row][col]] & 2) != 0) {
                    int unitType = type;
                    int unitLayer = layer;
                    int unitRow = row;
                    int unitCol = col;
                    GameScreen screen = this;
                    drawObject(unitType, (unitCol - screen.view.left) * 30, (unitRow - screen.view.top) * 20, unitLayer, -screen.cellMap[unitRow][unitCol]);
                    // Byte values 0 and -1 both fail this test: (-1 + 1) & 0xff is 0 and (0 + 1)
                    // is 1. Bars then draw only for other values, and only on layer 1.
                    if (unitLayer == 1 && (screen.unitState[5454 - screen.cellMap[unitRow][unitCol]] + 1 & 0xff) > 1) {
                        int segment = 0;
                        // Bar length steps by 10 per 35 of the unsigned maximum above 100. A
                        // maximum of 170 gives 30 + 2 * 10 = 50. Below 100 the quotient truncates
                        // toward zero, so 66 still gives 30. Frame 1798 uses the same step.
                        int barLength = 30 + ((screen.unitData[screen.unitDataOffsets[59] + unitType] & 0xff) - 100) / 35 * 10;
                        int segmentSize = screen.world.properties[3][1432] & 0xff;
                        // Player is (unit number - 1) / 50: units 1..50 are player 0 and 51..100
                        // player 1. A bar shows for the current player's selected unit or any unit
                        // with flag bit 1.
                        if (screen.selectedUnit == screen.cellMap[unitRow][unitCol] && (-screen.cellMap[unitRow][unitCol] - 1) / 50 == screen.world.currentPlayer
                                || (screen.unitState[6060 - screen.cellMap[unitRow][unitCol]] & 1) != 0) {
                            screen.drawFrame(1798 + ((screen.unitData[screen.unitDataOffsets[59] + unitType] & 0xff) - 100) / 35,
                                    (unitCol - screen.view.left) * 30 + screen.world.properties[18][unitType] * 15 - 90, (unitRow - screen.view.top) * 20 - 60);
                            // With bit 1 clear, (value - 1) * 3 / max is 0..2. For max 150, a
                            // value of 150 gives frame 1430 and a value of 1 gives 1432. Flag bit
                            // 1 forces 1434.
                            screen.barFrame = (screen.unitState[6060 - screen.cellMap[unitRow][unitCol]] & 1) == 0
                                    ? 1432 - ((screen.unitState[5454 - screen.cellMap[unitRow][unitCol]] & 0xff) - 1) * 3
                                    / (screen.unitData[screen.unitDataOffsets[59] + unitType] & 0xff) : 1434;
                            // Example: length 50, value 75, max 150 gives 25 pixels. A max of 0
                            // throws ArithmeticException.
                            int filled = barLength * (screen.unitState[5454 - screen.cellMap[unitRow][unitCol]] & 0xff) / (screen.unitData[screen.unitDataOffsets[59] + unitType] & 0xff);
                            screen.segmentWidth = segmentSize;
                            for (; segment < filled / segmentSize; segment++) {
                                screen.drawBarSegment(screen.barFrame, screen.x + segment * screen.segmentWidth, screen.y);
                            }
                            screen.segmentWidth = filled % segmentSize;
                            // segmentWidth now holds the remainder, so the last piece is placed
                            // with the full segmentSize step; using segmentWidth here would put it
                            // in the wrong place. Example: filled 25, size 8 gives three 8-pixel
                            // pieces at 0, 8 and 16, then a 1-pixel piece at 24.
                            screen.drawBarSegment(screen.barFrame, screen.x + segment * segmentSize, screen.y);
                        }
                        if (screen.unitState[6868 - screen.cellMap[unitRow][unitCol]] >= 0 && (-screen.cellMap[unitRow][unitCol] - 1) / 50 == screen.world.currentPlayer
                                && (screen.unitData[screen.unitDataOffsets[94] + unitType] > 0 || unitType == 4 || unitType == 12)) {
                            // Types 4 and 12 have no kind lookup. Their bar capacity comes from
                            // unitState[6767 - cell] instead.
                            byte unitKind = unitType != 4 && unitType != 12
                                    ? screen.view.unitTypes[screen.unitData[screen.unitDataOffsets[95 + (screen.unitData[screen.unitDataOffsets[94] + unitType] << 1)] + screen.unitData[screen.unitDataOffsets[96
                                    + (screen.unitData[screen.unitDataOffsets[94] + unitType] << 1)] + screen.digitBuffer[screen.unitData[screen.unitDataOffsets[94] + unitType]]]
                                    + screen.unitState[6868 - screen.cellMap[unitRow][unitCol]]]] : (byte) 0;
                            // The same frame as the first bar is drawn 5 pixels lower, so the
                            // second bar sits below it.
                            screen.drawFrame(1798 + ((screen.unitData[screen.unitDataOffsets[59] + unitType] & 0xff) - 100) / 35,
                                    (unitCol - screen.view.left) * 30 + screen.world.properties[18][unitType] * 15 - 90,
                                    (unitRow - screen.view.top) * 20 - 60 + 5);
                            // Capacity is unitData[42 + kind] scaled by strengthFactors / 10. For
                            // example, 40 * 15 / 10 = 60, and a value of 30 fills 25 of 50 pixels.
                            // Capacity must not be 0.
                            int filled = barLength * screen.unitState[6565 - screen.cellMap[unitRow][unitCol]] / (unitType != 4 && unitType != 12
                                    ? screen.unitData[screen.unitDataOffsets[42] + unitKind] * screen.view.strengthFactors[screen.unitData[screen.unitDataOffsets[94] + unitType]] / 10
                                    : (int) screen.unitState[6767 - screen.cellMap[unitRow][unitCol]]);
                            screen.segmentWidth = segmentSize;
                            int seg;
                            for (seg = 0; seg < filled / segmentSize; seg++) {
                                screen.drawBarSegment(1433, screen.x + seg * screen.segmentWidth, screen.y);
                            }
                            screen.segmentWidth = filled % segmentSize;
                            screen.drawBarSegment(1433, screen.x + seg * segmentSize, screen.y);
                        }
                        // Marker is centred on the footprint: (width - 1) * 15 is half of (width -
                        // 1) cells of 30 pixels. Its tint is paletteBase plus the unit number.
                        if (screen.unitState[7171 - screen.cellMap[unitRow][unitCol]] == 0) {
                            screen.drawTintedFrame(258,
                                    (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] - screen.view.left) * 30 + (screen.world.properties[18][unitType] - 1) * 15,
                                    (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] - screen.view.top) * 20 + (screen.world.properties[19][unitType] - 1) * 10,
                                    screen.world.paletteBase - screen.cellMap[unitRow][unitCol], -1);
                        }
                        // Selection corners around the selected unit.
                        if (screen.selectedUnit == screen.cellMap[unitRow][unitCol] && screen.selectionFrame >= 0) {
                            // Corner frames are selectionFrame + 0..3: top-left, top-right,
                            // bottom-left, bottom-right of the footprint. They are tinted when
                            // selectionPalette is 0 or more, and plain otherwise.
                            if (screen.selectionPalette >= 0) {
                                screen.drawTintedFrame(screen.selectionFrame, (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] - screen.view.left) * 30,
                                        (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] - screen.view.top) * 20, screen.selectionPalette, -1);
                                screen.drawTintedFrame(screen.selectionFrame + 1,
                                        (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[18][unitType] - 1 - screen.view.left) * 30,
                                        (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] - screen.view.top) * 20, screen.selectionPalette, -1);
                                screen.drawTintedFrame(screen.selectionFrame + 2, (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] - screen.view.left) * 30,
                                        (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[19][unitType] - 1 - screen.view.top) * 20,
                                        screen.selectionPalette, -1);
                                screen.drawTintedFrame(screen.selectionFrame + 3,
                                        (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[18][unitType] - 1 - screen.view.left) * 30,
                                        (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[19][unitType] - 1 - screen.view.top) * 20,
                                        screen.selectionPalette, -1);
                                return;
                            }
                            screen.drawFrame(screen.selectionFrame, (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] - screen.view.left) * 30,
                                    (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] - screen.view.top) * 20);
                            screen.drawFrame(screen.selectionFrame + 1,
                                    (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[18][unitType] - 1 - screen.view.left) * 30,
                                    (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] - screen.view.top) * 20);
                            screen.drawFrame(screen.selectionFrame + 2, (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] - screen.view.left) * 30,
                                    (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[19][unitType] - 1 - screen.view.top) * 20);
                            screen.drawFrame(screen.selectionFrame + 3,
                                    (screen.unitState[6363 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[18][unitType] - 1 - screen.view.left) * 30,
                                    (screen.unitState[6464 - screen.cellMap[unitRow][unitCol]] + screen.world.properties[19][unitType] - 1 - screen.view.top) * 20);
                        }
                    }
                    return;
                }
            } else {
                if (isStructure != 0) {
                    // Codes 1001..1100 use structureBaseTypes[0] and 1101..1200 use [1]. (code -
                    // 1001) % 100 / 20 adds 0..4, so code 1145 gives base[1] + 2.
                    drawObject(structureBaseTypes[cellMap[row][col] / 1101] + (cellMap[row][col] - 1001) % 100 / 20, (col - view.left) * 30,
                            (row - view.top) * 20, layer, 0);
                    return;
                }
                if (isObject != 0) {
                    // Object codes below 128 + mapLimits[14] are plain frames drawn only on layer
                    // 1. Higher ones are typed objects drawn on every layer.
                    if (cellMap[row][col] - 128 < mapLimits[14]) {
                        if (layer == 1) {
                            drawFrame(cellObjects[cellMap[row][col] - 128], (col - view.left) * 30, (row - view.top) * 20);
                            return;
                        }
                    } else {
                        drawObject(cellObjects[cellMap[row][col] - 128], (col - view.left) * 30, (row - view.top) * 20, layer, 0);
                    }
                }
            }
            return;
        }
    }

    private void drawOptionElement(int element, int part, int frame, int x, int y) {
        // The kind is looked up for every element, so the table indexes must be valid even for
        // elements that do not use it.
        byte unitKind = unitData[unitDataOffsets[95 + (optionGroup << 1)] + unitData[unitDataOffsets[96 + (optionGroup << 1)] + digitBuffer[optionGroup]] + selectedIndex];
        byte unitType = view.unitTypes[unitKind];
        switch (element) {
            case 0:
                if (selectedIndex > 0) {
                    if (part == 0) {
                        drawFrame(frame, x, y);
                        return;
                    }
                    // Part 0 draws the plain frame. Part 1 adds a tint from keyBuffer[10..13] only
                    // when that entry is 0 or more. Arrows appear only when a move is possible,
                    // and values stay within 0..50.
                    if (keyBuffer[10] >= 0) {
                        drawTintedFrame(frame, x, y, keyBuffer[10], -1);
                    }
                }
                return;
            case 1:
                if (selectedIndex < itemCount - 1) {
                    if (part == 0) {
                        drawFrame(frame, x, y);
                        return;
                    }
                    if (keyBuffer[11] >= 0) {
                        drawTintedFrame(frame, x, y, keyBuffer[11], -1);
                    }
                }
                return;
            case 2:
                if (optionValues[selectedIndex] < 50) {
                    if (part == 0) {
                        drawFrame(frame, x, y);
                        return;
                    }
                    if (keyBuffer[12] >= 0) {
                        drawTintedFrame(frame, x, y, keyBuffer[12], -1);
                    }
                }
                return;
            case 3:
                if (optionValues[selectedIndex] > 0) {
                    if (part == 0) {
                        drawFrame(frame, x, y);
                        return;
                    }
                    if (keyBuffer[13] >= 0) {
                        drawTintedFrame(frame, x, y, keyBuffer[13], -1);
                    }
                }
                return;
            case 4:
                Text.drawStringById(x, y, 1, unitKind + 49);
                return;
            case 5:
                drawFrame(frame + optionIconOffsets[unitData[unitDataOffsets[95 + (optionGroup << 1)] + unitData[unitDataOffsets[96 + (optionGroup << 1)] + digitBuffer[optionGroup]] + selectedIndex]], x, y);
                return;
            case 6:
                Text.drawText(x, y, 1, new StringBuffer().append("").append(optionValues[selectedIndex]).toString(), -1);
                return;
            case 7:
                Text.drawText(x, y, 1, new StringBuffer().append("").append(statTable[4][unitType]).toString(), -1);
                return;
            case 8:
                Text.drawText(x, y, 1, new StringBuffer().append("").append(statTable[2][unitType]).toString(), -1);
                return;
            case 9:
                // A lower stored value displays higher: a stored 3 shows as 7.
                Text.drawText(x, y, 1, new StringBuffer().append("").append(10 - statTable[0][unitType]).toString(), -1);
                return;
            case 10:
                Text.drawText(x, y, 1, new StringBuffer().append("").append(statData[statOffsets[5] + unitType] * view.statFactors[0] / 10).toString(), -1);
                return;
            case 11:
                // selectedUnit is a negative cell code, so 6868 - selectedUnit reads the selected
                // unit's current slot. Only the option in that slot shows this bar.
                if (selectedIndex == unitState[6868 - selectedUnit]) {
                    if (part == 0) {
                        drawFrame(frame, x, y);
                        return;
                    }
                    int seg = 0;
                    int capacity = unitData[unitDataOffsets[42] + unitType] * view.strengthFactors[unitData[unitDataOffsets[94] + unitState[5656 - selectedUnit]]] / 10;
                    // Fixed 52-pixel bar. A value of 30 with capacity 60 fills 26 pixels. A
                    // capacity of 0 throws ArithmeticException.
                    int filled = 52 * unitState[6565 - selectedUnit] / capacity;
                    for (; seg < filled / (world.properties[3][1435] & 0xff); seg++) {
                        segmentWidth = world.properties[3][1435] & 0xff;
                        drawBarSegment(frame, x + seg * segmentWidth, y);
                    }
                    segmentWidth = filled % (world.properties[3][1435] & 0xff);
                    // The position uses the raw segment size because segmentWidth was just set to
                    // the remainder.
                    drawBarSegment(frame, x + seg * (world.properties[3][1435] & 0xff), y);
                }
                return;
            default:
                return;
        }
    }

    private void drawMenuElement(int element, int part, int frame, int x, int y) {
        switch (element) {
            case 0:
                if (unitData[unitDataOffsets[82] + menuId] >= 0) {
                    switch (part) {
                        case 0:
                            if (menuId == customMenuId) {
                                if (customMenuTitle != null) {
                                    Text.drawText(x, y, 1, customMenuTitle, -1);
                                    return;
                                }
                                break;
                            }
                            if (menuId == 1) {
                                Text.drawSymbol(x, y, 1, 51);
                                return;
                            }
                            Text.drawStringById(x, y, 1, 0 + unitData[unitDataOffsets[82] + menuId]);
                            return;
                        case 1:
                            drawFrame(frame, x, y);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 1:
                // menuAreaTop is recorded only while layoutDirty, and element 2 clears the flag.
                // Element 1 must therefore be drawn before element 2 in the same pass.
                if (layoutDirty) {
                    if (menuId == customMenuId && customMenuTitle != null) {
                        menuAreaTop = y;
                    }
                    if (unitData[unitDataOffsets[82] + menuId] >= 0 && part == 1 || unitData[unitDataOffsets[82] + menuId] < 0 && part == 0) {
                        menuAreaTop = y;
                    }
                }
                return;
            case 2:
                {
                    // Recompute the list layout once after the menu changed.
                    if (layoutDirty) {
                        menuAreaHeight = y - menuAreaTop;
                        if (menuId == 11) {
                            itemCount = 1;
                        } else if (menuId == customMenuId) {
                            itemCount = customMenuItems.length;
                        } else {
                            // The item count is the gap between consecutive start offsets. Starts
                            // of 5 and 9 give 4 items.
                            itemCount = unitData[unitDataOffsets[81] + menuId + 1] - unitData[unitDataOffsets[81] + menuId];
                            if (menuId == 0) {
                                // One table entry is dropped here. The drawing loop skips it just
                                // before the last row. Extras take rows from index 2 up: with only
                                // the secondary extra, secondExtraIndex is 2.
                                itemCount--;
                                int extraCount = 0;
                                System.out.println(App.primaryExtra);
                                if (App.primaryExtra != null) {
                                    itemCount++;
                                    firstExtraIndex = 2;
                                    extraCount++;
                                }
                                if (App.secondaryExtra != null) {
                                    secondExtraIndex = extraCount + 2;
                                    itemCount++;
                                    extraCount++;
                                }
                                if (Features.isAvailable()) {
                                    itemCount++;
                                    thirdExtraIndex = extraCount + 2;
                                }
                            }
                        }
                        // The list is centred when it fits. Example: area 100, 4 lines of 16 gives
                        // 59, so the list starts at menuAreaTop + 20 + 2. Otherwise it starts at
                        // the top and shows as many whole lines as fit, possibly 0.
                        listTop = itemCount * lineHeight - 5;
                        if (listTop > menuAreaHeight) {
                            listTop = menuAreaTop + 2;
                            visibleCount = menuAreaHeight / lineHeight;
                        } else {
                            listTop = menuAreaTop + (menuAreaHeight - listTop) / 2 + 2;
                            visibleCount = itemCount;
                        }
                        // Clamps selection and scroll so the selected item stays within the
                        // visible window.
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                        if (scrollOffset > selectedIndex) {
                            scrollOffset = selectedIndex;
                        }
                        if (scrollOffset + visibleCount > itemCount) {
                            scrollOffset = Math.max(0, itemCount - visibleCount);
                        }
                        layoutDirty = false;
                    }
                    byte lineShift = 4;
                    int reserved = 0;
                    int spare = 0;
                    int itemOffset = 0;
                    // itemOffset + scrollOffset indexes the item table. Each extra row scrolled
                    // past steps it back, so no table item is skipped.
                    if (menuId == 0) {
                        if (App.primaryExtra != null && scrollOffset > firstExtraIndex) {
                            itemOffset--;
                        }
                        if (App.secondaryExtra != null && scrollOffset > secondExtraIndex) {
                            itemOffset--;
                        }
                        if (Features.isAvailable() && scrollOffset > thirdExtraIndex) {
                            itemOffset--;
                        }
                    }
                    int row = 0;
                    for (int line = 0; line < visibleCount; line++) {
                        // lineShift drops by 2 at the selected line and at the line after it (4,
                        // 2, 0). Lines from the selection on are pushed down to make room for the
                        // highlight.
                        if (selectedIndex == line + scrollOffset || selectedIndex == line + scrollOffset - 1) {
                            lineShift -= 2;
                        }
                        int lineY = listTop + lineHeight * row - lineShift - (scrollShift != 0 && (selectedIndex == row + scrollOffset || selectedIndex + scrollShift == row + scrollOffset) ? scrollShift : 0);
                        if (menuId == 0 && App.primaryExtra != null && line + scrollOffset == firstExtraIndex) {
                            Text.drawStringById(120, lineY, 1, 4);
                            if (row + scrollOffset == selectedIndex) {
                                textWidth = Text.fonts[0].stringWidth(Text.strings[0][4]);
                            }
                        } else if (menuId == 0 && App.secondaryExtra != null && line + scrollOffset == secondExtraIndex) {
                            Text.drawSymbol(120, lineY, 1, 0);
                            if (row + scrollOffset == selectedIndex) {
                                textWidth = Text.fonts[0].stringWidth(Text.strings[3][0]);
                            }
                        } else if (menuId == 0 && Features.isAvailable() && line + scrollOffset == thirdExtraIndex) {
                            Text.drawSymbol(120, lineY, 1, 35);
                            if (row + scrollOffset == selectedIndex) {
                                textWidth = Text.fonts[0].stringWidth(Text.strings[3][35]);
                            }
                        } else {
                            // Skips the table entry left out by the itemCount decrement, so the
                            // last row shows the entry after it.
                            if (menuId == 0 && line + scrollOffset == itemCount - 1) {
                                itemOffset++;
                            }
                            itemText = null;
                            int stringId = -1;
                            if (menuId == customMenuId) {
                                itemText = customMenuItems[itemOffset + scrollOffset];
                            } else {
                                // For menu 11, the first item's string is offset by 1 when
                                // Settings.enabled is set. Other items are offset by
                                // world.optionState.
                                stringId = 0 + unitData[unitDataOffsets[80] + unitData[unitDataOffsets[81] + menuId] + itemOffset + scrollOffset]
                                        + (menuId == 11 ? itemOffset == 0 ? Settings.enabled ? (byte) 1 : (byte) 0 : world.optionState : (byte) 0);
                            }
                            if (itemText != null) {
                                Text.drawText(120, lineY, 1, itemText, -1);
                                if (row + scrollOffset == selectedIndex) {
                                    textWidth = Text.fonts[0].stringWidth(itemText);
                                }
                                itemText = null;
                            } else if (stringId > -1) {
                                Text.drawStringById(120, lineY, 1, stringId);
                                if (row + scrollOffset == selectedIndex) {
                                    textWidth = Text.fonts[0].stringWidth(Text.strings[0][stringId]);
                                }
                            }
                            itemOffset++;
                        }
                        if (row + scrollOffset == selectedIndex) {
                            if (scrollShift != 0) {
                                // While scrolling, the highlight moves halfway toward the new text
                                // width each pass. The width is capped at 139.
                                highlightWidth = (textWidth + highlightWidth) / 2;
                            } else {
                                highlightWidth = textWidth;
                            }
                            if (highlightWidth > 139) {
                                highlightWidth = 139;
                            }
                        }
                        row++;
                    }
                    // Highlight frame steps by width: a width of 95 gives 1831 + 5, and widths
                    // under 50 give 1831.
                    drawFrame(1831 + Math.max((highlightWidth - 40) / 10, 0), 30, listTop + (selectedIndex - scrollOffset) * lineHeight + lineHeight / 2 * scrollShift + 3 - 2 - 60);
                    return;
                }
            case 3:
                // Element 3 shows when items lie below the window, element 4 when scrolled down.
                // Their tints use keyBuffer[13] and [12].
                if (scrollOffset + visibleCount < itemCount) {
                    if (part == 0) {
                        drawBarSegment(frame, x, y);
                        return;
                    }
                    if (keyBuffer[13] >= 0) {
                        drawTintedFrame(frame, x, y, keyBuffer[13], -1);
                    }
                }
                return;
            case 4:
                if (scrollOffset > 0) {
                    if (part == 0) {
                        drawBarSegment(frame, x, y);
                        return;
                    }
                    if (keyBuffer[12] >= 0) {
                        drawTintedFrame(frame, x, y, keyBuffer[12], -1);
                    }
                }
                return;
            default:
                return;
        }
    }
}
