import java.util.Random;

// Battle state: unit table, item slots and projectiles.
public final class BattleBoard {
    byte phase;
    byte subPhase;

    private byte pendingPhase;
    // Projectile ring buffer (400 entries)
    byte[] projCellX = new byte[400]; // origin cell x
    byte[] projCellY = new byte[400]; // origin cell y
    byte[] projOffsetX = new byte[400]; // origin offset x within the cell
    byte[] projOffsetY = new byte[400]; // origin offset y within the cell
    byte[] projSource = new byte[400]; // firing unit
    byte[] projTarget = new byte[400]; // target index
    byte[] projTargetTag = new byte[400]; // tag the target had when fired
    byte[] projStepX = new byte[400]; // x movement per frame
    byte[] projStepY = new byte[400]; // y movement per frame
    byte[] projDirection = new byte[400]; // direction sector
    byte[] projAge = new byte[400];
    byte[] projDuration = new byte[400]; // frames of flight
    byte[] projParam = new byte[400];
    byte[] projType = new byte[400];
    byte[][][] projTrail = new byte[2][4][400];
    /**
     * Live projectiles run from projStart for projCount entries, modulo 400.
     */
    int projStart;
    int projCount;
    // Item slots: item id, remaining count and owning unit
    byte[] slotItem = new byte[60];
    byte[] slotCount = new byte[60];
    byte[] slotOwner = new byte[60];
    /**
     * Cost factor in tenths.
     */
    byte[] sideCostFactor = new byte[2];
    byte[] itemCostIndex = new byte[14];
    long startTime;
    long elapsedTime;
    private int terrainEffect;
    private int side;
    private int unit;
    Random random;
    private byte[][][] shapes = new byte[5][8][8];
    private int scanSlot;
    private boolean[] toggles = new boolean[3];
    private GameEngine engine;
    Mission mission;
    private byte[] rules;
    private short[] ruleOffsets;
    private short[] values;
    private short[] valueOffsets;
    private short[][] map;
    private byte[] unitData;
    private short[][] sideStats;
    private byte[][] classTables;

    private void selectNextItem() {
        byte slot = unitData[6767 + unit];
        if (unitData[6868 + unit] >= 0) {
            byte scan;
            // A unit's slots are contiguous from its first slot. The scan ends at the first slot
            // it does not own, or at 60.
            for (scan = unitData[6767 + unit]; scan < 60 && slotOwner[scan] == unit; scan++) {
                if (slotItem[scan] == unitData[6868 + unit]) {
                    slot = scan;
                    break;
                }
            }
            // step past the current item, wrapping to the unit's first slot
            if (scan < 60 && slotOwner[scan] == unit && (++slot >= 60 || slotOwner[slot] != unit)) {
                slot = unitData[6767 + unit];
            }
        }
        // If the chosen slot is empty, the other owned slots are searched, wrapping to the first.
        // Coming back to the start slot means none has stock.
        if (slotCount[slot] == 0) {
            int next = slot + 1;
            while (next != slot) {
                if (next < 60 && slotOwner[next] == unit) {
                    if (slotCount[next] <= 0) {
                        next++;
                        continue;
                    }
                } else {
                    next = unitData[6767 + unit];
                    if (slotCount[next] <= 0) {
                        continue;
                    }
                }
                break;
            }
            if (next == slot) {
                slot = -1;
            } else {
                slot = (byte) next;
            }
        }
        if (slot == -1) {
            // nothing left: release all of the unit's slots
            scanSlot = unitData[6767 + unit];
            while (scanSlot < 60 && slotOwner[scanSlot] == unit) {
                slotOwner[scanSlot] = 0;
                scanSlot++;
            }
            unitData[6868 + unit] = -1;
            unitData[6767 + unit] = -1;
            return;
        }
        unitData[6868 + unit] = slotItem[slot];
        byte loadoutIndex = rules[ruleOffsets[94] + unitData[5656 + unit]];
        byte itemKind = rules[ruleOffsets[95 + (loadoutIndex << 1)]
                + rules[ruleOffsets[96 + (loadoutIndex << 1)] + mission.loadout[loadoutIndex]] + unitData[6868 + unit]];
        // Example: value 40 with factor 12 costs 48.
        int cost = values[valueOffsets[5] + itemCostIndex[itemKind]] * sideCostFactor[side] / 10;
        // The player side never pays. Others need enough in stat 4, and stat 0 must be below 50.
        // On refusal the item is cleared but the slot count is kept.
        if (sideStats[side][0] < 50 && (side == engine.playerSide || sideStats[side][4] >= cost)) {
            if (side != engine.playerSide) {
                sideStats[side][4] -= cost;
            }
            slotCount[slot]--;
            // The tracked unit is stored negated. Supplies never drop below 0.
            if (mission.missionId == 135 && -mission.trackedUnit == unit) {
                mission.supplies[slotItem[slot]] = (byte) Math.max(mission.supplies[slotItem[slot]] - 1, 0);
            }
        } else {
            unitData[6868 + unit] = -1;
        }
        unitData[6565 + unit] = 0;
    }

    private void moveStep() {
        int parity = unitData[404 + unit] & 1;
        byte unitClass = classTables[0][unitData[2323 + unit]];
        unitData[1212 + unit] = (byte) ((unitData[1212 + unit] + 1) % rules[ruleOffsets[parity + 23] + unitClass]);
        unitData[202 + unit] = rules[ruleOffsets[parity + 17] + rules[ruleOffsets[20 + (parity << 1)] + unitClass]
                + (rules[ruleOffsets[parity + 23] + unitClass] + unitData[1212 + unit] * rules[ruleOffsets[1] + unitData[404 + unit]])
                % rules[ruleOffsets[parity + 23] + unitClass]];
        unitData[303 + unit] = rules[ruleOffsets[19 + (parity << 1)] + rules[ruleOffsets[20 + (parity << 1)] + unitClass]
                + (rules[ruleOffsets[parity + 23] + unitClass] + unitData[1212 + unit] * rules[ruleOffsets[1] + 8 + unitData[404 + unit]])
                % rules[ruleOffsets[parity + 23] + unitClass]];
        // halfway through the step the unit changes cell
        if (unitData[1212 + unit] == (rules[ruleOffsets[parity + 23] + unitClass] + 1) / 2) {
            // With an even frame count, an offset along a negative axis is moved up by one cell,
            // 30 px in x or 20 px in y.
            if ((rules[ruleOffsets[parity + 23] + unitClass] & 1) == 0) {
                if (rules[ruleOffsets[1] + unitData[404 + unit]] < 0) {
                    unitData[202 + unit] += 30;
                }
                if (rules[ruleOffsets[1] + 8 + unitData[404 + unit]] < 0) {
                    unitData[303 + unit] += 20;
                }
            }
            // Sectors are 16-cell blocks, found by >> 4. leaveSector has to run before the
            // coordinates change and enterSector after.
            boolean crossesSector = !(unitData[0 + unit] >> 4 == unitData[0 + unit] + rules[ruleOffsets[1] + unitData[404 + unit]] >> 4
                    && unitData[101 + unit] >> 4 == unitData[101 + unit] + rules[ruleOffsets[1] + 8 + unitData[404 + unit]] >> 4);
            // Puts back the saved cell content, or 127 when flag bit 8 is set, before the unit
            // leaves.
            map[unitData[101 + unit]][unitData[0 + unit]] = (short) ((unitData[2828 + unit] & 8) == 0 ? unitData[4949 + unit] : (byte) 127);
            unitData[4949 + unit] = unitData[5050 + unit];
            if (crossesSector) {
                leaveSector(unit);
            }
            unitData[0 + unit] += rules[ruleOffsets[1] + unitData[404 + unit]];
            unitData[101 + unit] += rules[ruleOffsets[1] + 8 + unitData[404 + unit]];
            if (crossesSector) {
                enterSector(unit);
            }
            short occupant;
            // Ids from 1 to 50 belong to side 0 and 51 to 100 to side 1, so this tests for an
            // enemy unit in the new cell.
            if ((occupant = map[unitData[101 + unit]][unitData[0 + unit]]) > (side ^ 1) * 50 && occupant <= ((side ^ 1) + 1) * 50
                    && (0x403f & 1 << unitData[occupant + 2323]) != 0 && (unitData[occupant + 2828] & 8) != 0) {
                alertUnit((byte) occupant, (int) unitData[occupant + 1616], 4);
            }
            map[unitData[101 + unit]][unitData[0 + unit]] = (byte) unit;
            unitData[2828 + unit] &= 0xe7;
            if (engine.viewMode == 2 && side == engine.viewSide) {
                markVisible(unitData[0 + unit], unitData[101 + unit], classTables[1][unitData[2323 + unit]]);
            }
        }
        // Cell values 121..123 give terrain effects 0..2. They apply to side 0 only, at the start
        // of a step.
        if (side == 0 && unitData[1212 + unit] == 0 && unitData[4949 + unit] >= 121 && unitData[4949 + unit] <= 123
                && (unitData[4949 + unit] != 123 || (0x403f & 1 << unitData[2323 + unit]) == 0)) {
            terrainEffect = unitData[4949 + unit] - 121;
        }
    }

    private void turnTowards(int layer) {
        // A turn rate of 0 or less snaps to the wanted direction. Otherwise the unit turns once
        // every rate frames, offset by its id so units turn on different frames.
        if (rules[ruleOffsets[32] + unitData[2323 + unit] * 3 + layer] <= 0) {
            unitData[404 + layer * 101 + unit] = unitData[707 + layer * 101 + unit];
        } else if ((engine.frame + unit) % rules[ruleOffsets[32] + unitData[2323 + unit] * 3 + layer] == 0) {
            // The table is indexed by 7 + wanted - current, so 0..14. & 7 wraps the result over 8
            // directions.
            unitData[404 + layer * 101 + unit] = (byte) (unitData[404 + layer * 101 + unit]
                    + rules[ruleOffsets[33] + 7 + unitData[707 + layer * 101 + unit] - unitData[404 + layer * 101 + unit]] & 7);
        }
        if (layer > 0 && (0x403f & 1 << unitData[2323 + unit]) != 0 && unitData[1414 + unit] == 0 && unitData[2323 + unit] < 14) {
            unitData[707 + unit] = unitData[404 + unit] = unitData[404 + layer * 101 + unit];
        }
    }

    private void resetAction(boolean keepPosition) {
        if (keepPosition) {
            unitData[1717 + unit] = unitData[0 + unit];
            unitData[1818 + unit] = unitData[101 + unit];
            unitData[1919 + unit] = 0;
            unitData[4545 + unit] = 0;
        }
        byte[] bArr = unitData;
        unitData[2222 + unit] = 0;
        bArr[2121 + unit] = 0;
        bArr[2020 + unit] = 0;
        unitData[1111 + unit] = 0;
        unitData[1515 + unit] = 0;
        unitData[1414 + unit] = 0;
        unitData[2828 + unit] &= 0xf8;
        unitData[2929 + unit] |= 0x40;
        // 16447 is the same mask as 0x403f.
        if ((16447 >> unitData[2323 + unit] & 1) == 0) {
            unitData[707 + unit] = 0;
        }
    }

    private void spawnProjectile(int cellX, int cellY, int offsetX, int offsetY, int target, int source, int type, byte targetTag,
            int param, int extra) {
        // Targets above 100 skip the tag check and aim at the source's own 1717/1818 cell. Others
        // are dropped if their tag changed since firing.
        if (target <= 100 && targetTag != (target > 0 ? unitData[target + 3030] : unitData[5858 - target])) {
            return;
        }
        // The buffer holds at most 400 projectiles; the new entry goes right after the last live
        // one, wrapping at 400. With projStart 390 and projCount 15, it lands in slot 5.
        int slot = (projStart + projCount) % 400;
        int dx = (target > 0 ? target > 100 ? unitData[source + 1717] : unitData[target + 0] : unitData[5252 - target]) - cellX;
        int dy = (target > 0 ? target > 100 ? unitData[source + 1818] : unitData[target + 101] : unitData[5353 - target]) - cellY;
        // For a source whose bit is set in 0x10000, a target within one cell counts as twice as
        // far, and a target in the same cell as 2 cells away in x.
        if ((0x10000 & 1 << unitData[source + 2323]) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }
        if (engine.slowMotion) {
            // The duration table is 21 entries wide per |dy|, so |dx| has to stay below 21. Slow
            // motion doubles the duration.
            projDuration[slot] = (byte) ((rules[ruleOffsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] << 1) / rules[ruleOffsets[38] + type]);
        } else {
            projDuration[slot] = (byte) (rules[ruleOffsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] / rules[ruleOffsets[38] + type]);
        }
        int pixelDx = dx * 30 + (target > 0 ? target > 100 ? 0 : (int) unitData[target + 202]
                : rules[ruleOffsets[63] + (unitData[5656 - target] << 2)]
                + (cellX * 7 + cellY * 5 + source * 10) % rules[ruleOffsets[63] + (unitData[5656 - target] << 2) + 2]) - offsetX;
        int pixelDy = dy * 20 + (target > 0 ? target > 100 ? 0 : (int) unitData[target + 303]
                : rules[ruleOffsets[63] + (unitData[5656 - target] << 2) + 1]
                + (cellX * 10 + cellY * 7 + source * 5) % rules[ruleOffsets[63] + (unitData[5656 - target] << 2) + 3]) - offsetY;
        // pick the direction sector from the slope
        byte angleShift = rules[ruleOffsets[51] + rules[ruleOffsets[48] + type]];
        // A slope of 666 means 0.666, as for pixelDx 30 and pixelDy 20. A vertical shot has no
        // pixelDx, so it uses pixelDy * 10000 and keeps its sign.
        int slope = pixelDx != 0 ? pixelDy * 1000 / pixelDx : pixelDy * 10000;
        int sector = 0;
        int sectors = 16 >> angleShift;
        if (pixelDx >= 0) {
            for (; sector < sectors && slope > values[valueOffsets[angleShift + 0] + sector]; sector++) {}
        } else {
            for (sector = sectors; sector < sectors << 1 && slope > values[valueOffsets[angleShift + 0] + sector - sectors]; sector++) {}
        }
        // The mask wraps sector 2 * sectors back to 0. With angleShift 0 that is 32 sectors in
        // all.
        projDirection[slot] = (byte) (sector & (sectors << 1) - 1);
        // Dividing by duration + 1 keeps a zero duration from dividing by zero. pixelDx 90 with
        // duration 2 gives a step of 30.
        projStepX[slot] = (byte) (pixelDx / (projDuration[slot] + 1));
        projStepY[slot] = (byte) (pixelDy / (projDuration[slot] + 1));
        if (type == 10) {
            if (engine.slowMotion) {
                projDuration[slot] /= 2;
            }
            // The divisor is duration + 1 rounded down to even, then held to 2..6. Duration 4
            // gives 5 & 0xfe = 4.
            projStepX[slot] = (byte) clamp(pixelDx / clamp(projDuration[slot] + 1 & 0xfe, 2, 6), -15, 15);
            projStepY[slot] = (byte) clamp(pixelDy / clamp(projDuration[slot] + 1 & 0xfe, 2, 6), -10, 10);
            projDuration[slot] = (byte) (engine.stats[6][48] - engine.stats[5][48] + 1);
        }
        projTarget[slot] = (byte) target;
        projTargetTag[slot] = targetTag;
        projSource[slot] = (byte) source;
        // random spread
        if (rules[ruleOffsets[39] + type] != 0) {
            // (nextInt() & 0xffff) is never negative, so with spread s the step changes by between
            // -s and s-1. With s 3 the change is -3..+2.
            projStepX[slot] -= rules[ruleOffsets[39] + type] - (random.nextInt() & 0xffff) % (rules[ruleOffsets[39] + type] << 1);
            projStepY[slot] -= rules[ruleOffsets[39] + type] - (random.nextInt() & 0xffff) % (rules[ruleOffsets[39] + type] << 1);
        }
        projCellX[slot] = (byte) cellX;
        projCellY[slot] = (byte) cellY;
        projOffsetX[slot] = (byte) offsetX;
        projOffsetY[slot] = (byte) offsetY;
        projType[slot] = (byte) type;
        projParam[slot] = (byte) param;
        projAge[slot] = 0;
        if (rules[ruleOffsets[48] + type] == 2) {
            for (int row = 0; row < 4; row++) {
                byte[] trailRow = projTrail[0][row];
                projTrail[1][row][slot] = 0;
                trailRow[slot] = 0;
            }
        }
        projCount++;
        // When the buffer is full, the oldest projectile is overwritten: projStart moves on one
        // and projCount stays at 400.
        if (projCount > 400) {
            projCount = 400;
            projStart = (projStart + 1) % 400;
        }
    }
}
