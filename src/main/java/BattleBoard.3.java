import java.util.Random;

public final class BattleBoard {
    byte cursorMode;
    byte xCoord;
    byte yCoord;
    short[] heroOccupied = new short[400];
    private byte[][] regenPeriod = new byte[2][2];
    private byte[][][] rangeTable = new byte[3][2][96];
    byte[] armorType = new byte[400];
    byte[] heroHpMask = new byte[400];
    byte[] heroAtkSkillMask = new byte[400];
    byte[] heroSpeed = new byte[400];
    byte[] heroElement = new byte[400];
    byte[] heroTask = new byte[400];
    byte[] heroFacing = new byte[400];
    byte[] heroActionState = new byte[400];
    byte[] heroSlot = new byte[400];
    byte[][][] heroRanges = new byte[2][4][400];
    int activeCount;
    int activeIndex;
    byte[] moveStepIdx = new byte[60];
    byte[] moveStepCost = new byte[60];
    byte[] moveStepTarget = new byte[60];
    byte[] unitTypeMap;
    long pasteIndex;
    long rightRule;
    long cnt;
    private int isWaitingFor;
    byte modeFlag;
    byte pasteType;
    byte spawnScale;
    private int auxCounter;
    private byte timesAttackTaken;
    private byte killCount;
    private byte poisonCount;
    private byte processOffset;
    private int sideIdx;
    private int unitIdx;
    private int slotIdx;
    private int stopRange;
    private int targetDistance;
    byte playerHeight;
    private byte[][][] layerData;
    boolean[] waveComplete = new boolean[3];
    byte[][][] spawnAreas = new byte[2][3][21];
    byte[][] crisisAreas = new byte[3][41];
    byte[][] blockAreas = new byte[3][41];
    byte[] waveIndex = new byte[3];
    byte[][] waveUnits;
    byte[][] guardZones = new byte[3][9];
    boolean[] victoryFlag = new boolean[3];
    boolean[] isLockd = new boolean[3];
    private boolean raidBlocked;
    /**
     * Rows hold opcode, point x, point y, value, unsigned delay in tens of ticks, and group, with
     * up to 100 commands.
     */
    byte[][] script = new byte[6][100];
    int scriptLength;
    byte difficultyModifier;
    byte window;
    byte alertLevel;
    int paraCnt;
    int lastScriptIssueTick;
    int timeRateDenom;
    byte[][] reinforceLevel = new byte[2][3];
    byte[] patrolRate = new byte[3];
    int[] patrolTick = new int[3];
    int[] patrolBusyUntil = new int[3];
    int[] reinforceTick = new int[3];
    byte[][] patrolPaths = new byte[3][100];
    byte[][] patrolPathStarts = new byte[3][11];
    byte[] patrolPathCount = new byte[3];
    byte timeRateBuf;
    byte[] sideActive = new byte[3];
    byte[][] movementPathSeed = new byte[3][10];
    byte isOpen;
    Random random;
    private byte nStep;
    private byte[][][] tileMasks = new byte[5][8][8];
    private int loopIdx;
    private int spawnCount;
    private boolean[] sideFlags = new boolean[3];
    private int posX1;
    private int posY1;
    private GameCanvas canvas;
    GameScreen parentTickable;
    short[][] rangeActions;
    private byte[] mapData;
    private short[] dataOffsets;
    private short[][] cells;
    /**
     * Fields are stored in 101-byte blocks, so field k of unit n is at k * 101 + n. Block 0 is x
     * and block 1 is y. Side 0 uses units 1..50 and side 1 uses 51..100.
     */
    private byte[] units;
    private short[][] budget;
    private byte[][] unitStats;
    private byte[][] animFrames;

    final void update() {
        if (canvas.cursorTarget % 30 == 0) {
            parentTickable.animPhase = 0;
        }
        if (canvas.cursorTarget % 10 == 0 && canvas.cursorInverse >= 0) {
            // respawn wave units that are no longer on the field
            for (int i = 0; i < 3; i++) {
                if (waveIndex[i] >= 0 && sideActive[i] > 0
                        && canvas.cursorTarget % (waveComplete[i] ? parentTickable.difficulty == 0 ? 800 : 300 : 200) / 10 == i + 1) {
                    // Bit (unit number minus the side's first unit, 0..49) marks a unit already
                    // matched to a wave entry. Each field unit can satisfy only one entry, so two
                    // entries of the same type need two units.
                    long found = 0L;
                    int i1 = 0;
                    while (i1 < waveUnits[i][50]) {
                        int i2 = canvas.cursorInverse == 1 ? 51 : 1;
                        byte type = waveUnits[i][i1];
                        for (; i2 <= (canvas.cursorInverse == 1 ? 100 : 50); i2++) {
                            // (v + 1 & 0xff) > 1 is false only for byte values 0 and -1, so it
                            // accepts every other value of field 5454.
                            if ((units[i2 + 5454] + 1 & 0xff) > 1 && units[i2 + 5656] == type
                                    && units[i2 + 6666] == i
                                    && (found & 1L << i2 - (canvas.cursorInverse == 1 ? 51 : 1)) == 0L) {
                                found |= 1L << i2 - (canvas.cursorInverse == 1 ? 51 : 1);
                                break;
                            }
                        }
                        // If the scan ran past the last unit, no match exists for this entry, so
                        // it is respawned below.
                        if (i2 <= (canvas.cursorInverse == 1 ? 100 : 50)) {
                            i1++;
                            continue;
                        }
                        byte area = mapData[dataOffsets[109] + type];
                        // Up to 20 random positions are tried. If none is free, nothing spawns
                        // until the next period.
                        for (int i3 = 0; i3 < 20; i3++) {
                            // spawnAreas[area][i] holds rectangles as (x, y, w, h) quadruples with
                            // their count at index 20. Masking with 0xffff keeps the random value
                            // non-negative before the modulo, and the modulo requires a non-zero
                            // count and size.
                            int i4 = (random.nextInt() & 0xffff) % spawnAreas[area][i][20];
                            int x = spawnAreas[area][i][i4 << 2]
                                    + (random.nextInt() & 0xffff) % spawnAreas[area][i][(i4 << 2) + 2];
                            int y = spawnAreas[area][i][(i4 << 2) + 1]
                                    + (random.nextInt() & 0xffff) % spawnAreas[area][i][(i4 << 2) + 3];
                            boolean free = true;
                            // Scans x - 1 through x + width inclusive (and the same for y), so the
                            // spot needs a free border around the unit's footprint.
                            for (int px = x - 1; px <= x + canvas.spriteBytes[18][type] && free; px++) {
                                for (int py = y - 1; py <= y + canvas.spriteBytes[19][type] && free; py++) {
                                    if (cells[py][px] != 0) {
                                        free = false;
                                    }
                                }
                            }
                            if (free) {
                                parentTickable.placeUnit(type, x, y, canvas.cursorInverse, i, false);
                                break;
                            }
                        }
                        // At most one missing entry is respawned per group per period. i1 stays on
                        // that entry, which also keeps waveComplete false below.
                        break;
                    }
                    if (!waveComplete[i]) {
                        // i1 reaches the table count only when every wave entry was matched. Once
                        // true, the flag is never cleared here.
                        waveComplete[i] = i1 >= mapData[dataOffsets[108] + waveIndex[i] + 1];
                    }
                }
            }
            // block cells of a side's area unless an own unit stands in its guard zone
            for (int i = 0; i < 3; i++) {
                if (victoryFlag[i] && sideActive[i] > 0 && canvas.cursorTarget % 200 / 10 == i + 7) {
                    isLockd[i] = false;
                    // Scans the unit range opposite to the one used for respawns and stops at the
                    // first unit found inside a zone.
                    for (int i1 = canvas.cursorInverse == 1 ? 1 : 51; i1 <= (canvas.cursorInverse == 1 ? 50 : 100) && !isLockd[i]; i1++) {
                        if (units[i1 + 1616] > 0) {
                            for (int i2 = 0; i2 < guardZones[i][8]; i2++) {
                                // guardZones[i] holds two inclusive (minX, minY, maxX, maxY)
                                // rectangles, with their count at index 8.
                                if (units[i1] >= guardZones[i][i2 << 2]
                                        && units[i1 + 101] >= guardZones[i][(i2 << 2) + 1]
                                        && units[i1] <= guardZones[i][(i2 << 2) + 2]
                                        && units[i1 + 101] <= guardZones[i][(i2 << 2) + 3]) {
                                    isLockd[i] = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isLockd[i]) {
                        boolean placed = false;
                        // At most one empty cell is filled per check, so the area closes
                        // gradually.
                        for (int i2 = 0; i2 < blockAreas[i][40] && !placed; i2++) {
                            for (int i3 = blockAreas[i][i2 << 2]; i3 < blockAreas[i][i2 << 2] + blockAreas[i][(i2 << 2) + 2]
                                    && !placed; i3++) {
                                for (int i4 = blockAreas[i][(i2 << 2) + 1]; i4
                                        < blockAreas[i][(i2 << 2) + 1] + blockAreas[i][(i2 << 2) + 3] && !placed; i4++) {
                                    if (cells[i4][i3] == 0) {
                                        cells[i4][i3] = canvas.cursorInverse == 1 ? (short) 1101 : (short) 1001;
                                        // Strict comparisons exclude the first visible column and
                                        // row.
                                        if (i3 > xCoord && i4 > yCoord && i3 < xCoord + 8 && i4 < yCoord + playerHeight) {
                                            parentTickable.phase = 4;
                                        }
                                        placed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (canvas.cursorInverse == 1) {
                for (int i = 0; i < 3; i++) {
                    // Fires at tick offsets 40, 50 and 60 of every 100 ticks for groups 0..2.
                    if (crisisAreas[i][40] > 0 && sideActive[i] > 0 && canvas.cursorTarget % 100 / 10 == i + 4 && !isLockd[i]) {
                        triggerCrisis(i);
                    }
                }
            }
            if (!raidBlocked) {
                if (canvas.cursorTarget % 420 / 10 == 12) {
                    for (byte unit = canvas.cursorInverse == 1 ? (byte) 51 : (byte) 1;
                            unit <= (canvas.cursorInverse == 1 ? 100 : 50) && !raidBlocked; unit++) {
                        // nextInt() % 10 can be negative, so at difficulty 0 the test passes for
                        // remainders -9 through 3.
                        if ((units[unit + 5454] + 1 & 0xff) > 1 && (units[unit + 5656] == 4 || units[unit + 5656] == 12)
                                && units[unit + 6868] < 0 && random.nextInt() % 10 < 4 * (1 + parentTickable.difficulty)) {
                            // Set before the search and cleared only when a free bit is found. If
                            // every bit is taken, raids stop being assigned from then on.
                            raidBlocked = true;
                            // Side 0 draws from bits 0..23 and side 1 from bits 24..47. A bit must
                            // be set in rightRule and clear in both pasteIndex and cnt, and it is
                            // then claimed in pasteIndex.
                            for (int i = canvas.cursorInverse == 1 ? 24 : 0; i < (canvas.cursorInverse == 1 ? 48 : 24); i++) {
                                if ((pasteIndex & 1L << i) == 0L && (rightRule & 1L << i) != 0L && (cnt & 1L << i) == 0L) {
                                    units[unit + 6868] = (byte) i;
                                    units[unit + 6767] = 100;
                                    pasteIndex |= 1L << i;
                                    raidBlocked = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // run due script commands
            while (paraCnt < scriptLength && canvas.cursorTarget >= lastScriptIssueTick + (script[4][paraCnt] & 0xff) * 10) {
                switch (script[0][paraCnt]) {
                    case 20:
                        // Values 0..29 set both reinforcement kinds to the same level. 30..59 set
                        // kind 0 and 60..89 set kind 1, each to value % 30; for example, 65 gives
                        // reinforceLevel[1][group] = 5.
                        if (script[3][paraCnt] / 30 == 0) {
                            reinforceLevel[0][script[5][paraCnt]] = reinforceLevel[1][script[5][paraCnt]] = script[3][paraCnt];
                        } else {
                            reinforceLevel[script[3][paraCnt] / 30 - 1][script[5][paraCnt]] = (byte) (script[3][paraCnt] % 30);
                        }
                        reinforceTick[script[5][paraCnt]] = canvas.cursorTarget;
                        break;
                    case 21:
                        patrolRate[script[5][paraCnt]] = script[3][paraCnt];
                        patrolTick[script[5][paraCnt]] = canvas.cursorTarget;
                        break;
                    case 23:
                        // Value -1 loops forever. Otherwise the body repeats until the shared
                        // counter reaches the value, then the counter resets and execution carries
                        // on past this command.
                        if (timeRateDenom >= script[3][paraCnt] && script[3][paraCnt] != -1) {
                            timeRateDenom = 0;
                            timeRateBuf = 0;
                            break;
                        }
                        // jump back to the loop start marker
                        while (script[0][paraCnt] != 22 && paraCnt > 0) {
                            paraCnt--;
                        }
                        timeRateDenom++;
                        break;
                    case 24:
                        difficultyModifier = script[3][paraCnt];
                        parentTickable.actionScope2 = script[1][paraCnt];
                        parentTickable.showBn = script[2][paraCnt];
                        if (difficultyModifier == 2) {
                            modeFlag = 1;
                        }
                        break;
                    case 25:
                        window = script[3][paraCnt];
                        budget[0][4] = (short) ((script[1][paraCnt] & 0xff) * 10);
                        budget[1][4] = (short) ((script[2][paraCnt] & 0xff) * 10);
                        break;
                    case 26:
                        movementPathSeed[script[5][paraCnt]][script[3][paraCnt] << 1] = script[1][paraCnt];
                        movementPathSeed[script[5][paraCnt]][(script[3][paraCnt] << 1) + 1] = script[2][paraCnt];
                        break;
                    case 27: {
                        int side = script[5][paraCnt] < 3 ? 1 : 0;
                        // The value packs three numbers. For example, 47 gives level 2, group 5
                        // and kind 1.
                        int level = script[3][paraCnt] % 3;
                        int group = script[3][paraCnt] % 30 / 3;
                        int kind = script[3][paraCnt] / 30;
                        // With a pending command-38 value, the command is skipped if it would lift
                        // the player's budget above 50.
                        if (timeRateBuf != 0 && budget[canvas.cursor][0] + timeRateBuf > 50) {
                            break;
                        }
                        // kind 0 runs both tables (loopIdx 0 and 1), kind 1 only table 0, kind 2
                        // only table 1, and kind 3 none.
                        loopIdx = kind / 2;
                        while (loopIdx < 2 - (kind & 1)) {
                            int base = 116 + (side << 2) + (loopIdx << 1);
                            spawnCount = 0;
                            // The base count is scaled by spawnScale or pasteType in tenths;
                            // difficulty 0 uses 10, i.e. unscaled. For example, a base of 6 with a
                            // scale of 15 gives 9. Spawning for the cursor side stops at the cap
                            // from table 130 unless a command-38 value is pending.
                            while (spawnCount < mapData[dataOffsets[114 + loopIdx] + level] * (parentTickable.difficulty > 0
                                    ? side == canvas.cursorInverse ? spawnScale : pasteType : (byte) 10) / 10
                                    && (timeRateBuf != 0 || side != canvas.cursor
                                    || budget[side][0] < mapData[dataOffsets[130] + parentTickable.scrollX])) {
                                findSpawnPoint(127, script[1][paraCnt], script[2][paraCnt]);
                                // Picks uniformly from the group's entries between start[group]
                                // and start[group + 1]. This range must be non-empty.
                                int pick = dataOffsets[base] + mapData[dataOffsets[base + 1] + group]
                                        + (random.nextInt() & 0xffff) % (mapData[dataOffsets[base + 1] + group
                                        + 1] - mapData[dataOffsets[base + 1] + group]);
                                // Type 13 is replaced by the entry before it until bit 13 of
                                // pasteIndex is set.
                                if (mapData[pick] == 13 && (pasteIndex >> 13 & 1L) == 0L) {
                                    pick--;
                                }
                                spawnUnit(mapData[pick], posX1, posY1, side, script[5][paraCnt]);
                                spawnCount++;
                            }
                            loopIdx++;
                        }
                        // A positive pending value is consumed here, and the extra increment also
                        // skips the command that follows.
                        if (timeRateBuf > 0) {
                            timeRateBuf = 0;
                            paraCnt++;
                        }
                        break;
                    }
                    case 28:
                        parentTickable.chanll = (byte) (script[3][paraCnt] + parentTickable.speedLimit);
                        break;
                    case 29:
                        alertLevel = script[3][paraCnt];
                        // A negative value is replaced at once; otherwise 50 is queued in
                        // pendingChanll.
                        if (parentTickable.chanll < 0) {
                            parentTickable.chanll = 50;
                            break;
                        }
                        parentTickable.pendingChanll = 50;
                        break;
                    case 30:
                        // Value 0 disables both kinds, while 1 or 2 disables only kind value - 1.
                        if (script[3][paraCnt] == 0) {
                            reinforceLevel[0][script[5][paraCnt]] = reinforceLevel[1][script[5][paraCnt]] = -1;
                            break;
                        }
                        reinforceLevel[script[3][paraCnt] - 1][script[5][paraCnt]] = -1;
                        break;
                    case 31:
                        patrolRate[script[5][paraCnt]] = -1;
                        break;
                    case 32:
                        waveIndex[script[5][paraCnt]] = script[3][paraCnt];
                        // Wave length is the difference of consecutive table-108 entries and must
                        // fit in the 50 slots before the count at index 50.
                        waveUnits[script[5][paraCnt]][50] = (byte) (mapData[dataOffsets[108]
                                + waveIndex[script[5][paraCnt]] + 1]
                                - mapData[dataOffsets[108] + waveIndex[script[5][paraCnt]]]);
                        loopIdx = 0;
                        while (loopIdx < waveUnits[script[5][paraCnt]][50]) {
                            waveUnits[script[5][paraCnt]][loopIdx] = unitTypeMap[mapData[dataOffsets[107]
                                    + mapData[dataOffsets[108] + waveIndex[script[5][paraCnt]]] + loopIdx]];
                            loopIdx++;
                        }
                        break;
                    case 33:
                        // Values are read unsigned. 0..1 set the victory flag, 2..9 set pasteType,
                        // 10..19 set spawnScale, 20..28 apply an effect, 29 opens, and 30 and up
                        // trigger that many crises; for example, 32 gives 32 calls, not 2.
                        if ((script[3][paraCnt] & 0xff) <= 1) {
                            victoryFlag[script[5][paraCnt]] = true;
                            // Value 1 also fills every empty block-area cell at once, unlike the
                            // gradual fill in the guard-zone check.
                            if (script[3][paraCnt] == 1) {
                                byte side = script[5][paraCnt];
                                for (int i = 0; i < blockAreas[side][40]; i++) {
                                    for (int i1 = blockAreas[side][i << 2]; i1
                                            < blockAreas[side][i << 2] + blockAreas[side][(i << 2) + 2]; i1++) {
                                        for (int i2 = blockAreas[side][(i << 2) + 1]; i2
                                                < blockAreas[side][(i << 2) + 1] + blockAreas[side][(i << 2) + 3]; i2++) {
                                            if (cells[i2][i1] == 0) {
                                                cells[i2][i1] = canvas.cursorInverse == 1 ? (short) 1101 : (short) 1001;
                                                if (i1 > xCoord && i2 > yCoord && i1 < xCoord + 8 && i2 < yCoord + playerHeight) {
                                                    parentTickable.phase = 4;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        if ((script[3][paraCnt] & 0xff) < 10) {
                            pasteType = script[3][paraCnt];
                            break;
                        }
                        if ((script[3][paraCnt] & 0xff) < 20) {
                            // Stored one higher, so value 14 gives 15, which scales spawn counts
                            // by 15/10.
                            spawnScale = (byte) (script[3][paraCnt] + 1);
                            break;
                        }
                        if ((script[3][paraCnt] & 0xff) < 29) {
                            applyEffect(script[3][paraCnt] & 0xff);
                            break;
                        }
                        if ((script[3][paraCnt] & 0xff) < 30) {
                            isOpen = 1;
                            break;
                        }
                        if ((script[3][paraCnt] & 0xff) >= 30 && crisisAreas[script[5][paraCnt]][40] > 0) {
                            loopIdx = 0;
                            while (loopIdx < (script[3][paraCnt] & 0xff)) {
                                triggerCrisis(script[5][paraCnt]);
                                loopIdx++;
                            }
                        }
                        break;
                    case 34:
                        parentTickable.phase2 = (byte) (script[3][paraCnt] + parentTickable.speedLimit);
                        break;
                    case 35:
                        // send every unit of the group to the given point
                        for (loopIdx = script[5][paraCnt] < 3 && canvas.cursorInverse == 1 ? 51 : 1;
                                loopIdx <= (script[5][paraCnt] < 3 && canvas.cursorInverse == 1 ? 100 : 50); loopIdx++) {
                            if (units[4848 + loopIdx] == script[5][paraCnt]) {
                                units[1919 + loopIdx] = 0;
                                units[1515 + loopIdx] = 0;
                                units[1111 + loopIdx] = 0;
                                units[707 + loopIdx] = units[404 + loopIdx];
                                units[1717 + loopIdx] = script[1][paraCnt];
                                units[1818 + loopIdx] = script[2][paraCnt];
                            }
                        }
                        break;
                    case 36:
                        parentTickable.pressIdx = -1;
                        parentTickable.pressCnt = -1;
                        parentTickable.pressTarget = -1;
                        parentTickable.cursorX = script[1][paraCnt];
                        parentTickable.cursorY = script[2][paraCnt];
                        parentTickable.goon();
                        break;
                    case 37:
                        timesAttackTaken = 0;
                        processOffset = script[3][paraCnt];
                        killCount = script[1][paraCnt];
                        poisonCount = script[2][paraCnt];
                        // The effect is applied for both nStep passes with the same arguments.
                        nStep = 0;
                        applyAreaEffect(killCount, poisonCount, processOffset);
                        nStep = 1;
                        applyAreaEffect(killCount, poisonCount, processOffset);
                        break;
                    case 38:
                        timeRateBuf = script[3][paraCnt];
                        break;
                    case 39:
                        if (parentTickable.deathFlag) {
                            parentTickable.chanll = (byte) (script[3][paraCnt] + parentTickable.speedLimit);
                        }
                        break;
                    default:
                        break;
                }
                // Delays count from the previous command's issue tick, so zero-delay commands run
                // in the same tick.
                paraCnt++;
                lastScriptIssueTick = canvas.cursorTarget;
            }
            // hand out reinforcement orders to spawner buildings
            for (int i = 0; i < 3; i++) {
                if (reinforceTick[i] <= canvas.cursorTarget) {
                    // Interval is 1500 * (4 - difficulty) / 4 ticks: 1500 at difficulty 0, 1125 at
                    // 1 and 750 at 2.
                    reinforceTick[i] = canvas.cursorTarget + 1500 * (4 - parentTickable.difficulty) / 4;
                    for (int i1 = 0; i1 < 2; i1++) {
                        if (reinforceLevel[i1][i] >= 0) {
                            for (byte unit = canvas.cursorInverse == 1 ? (byte) 51 : (byte) 1;
                                    unit <= (canvas.cursorInverse == 1 ? 100 : 50); unit++) {
                                if ((units[unit + 5454] + 1 & 0xff) > 1 && units[unit + 6666] == i
                                        && mapData[dataOffsets[94] + units[unit + 5656]] > 3 && units[unit + 6767] < 0) {
                                    int kind = mapData[dataOffsets[94] + units[unit + 5656]] - 4;
                                    if (i1 == kind) {
                                        byte level = reinforceLevel[i1][i];
                                        units[unit + 6767] = allocMoveStep(1);
                                        // allocMoveStep may return a negative value, in which case
                                        // no order is written.
                                        if (units[unit + 6767] >= 0) {
                                            moveStepIdx[units[unit + 6767]] = mapData[dataOffsets[110 + (kind << 1)]
                                                    + mapData[dataOffsets[111 + (kind << 1)] + level / 3] + (random.nextInt()
                                                    & 0xffff) % (mapData[dataOffsets[111 + (kind << 1)] + level / 3 + 1]
                                                    - mapData[dataOffsets[111 + (kind << 1)] + level / 3])];
                                            moveStepCost[units[unit + 6767]] = (byte) (mapData[dataOffsets[kind + 114] + level % 3]
                                                    * (parentTickable.difficulty > 0 ? spawnScale : (byte) 10) / 10);
                                            moveStepTarget[units[unit + 6767]] = unit;
                                        }
                                        // The rally point moves to the next seed point only while
                                        // fields 6161/6262 still equal the position derived from
                                        // 6363/6464 and the type's size. Index 9 cycles modulo the
                                        // count at index 8.
                                        if (movementPathSeed[i][8] > 0 && units[unit + 6161]
                                                == units[unit + 6363] + canvas.spriteBytes[18][units[unit + 5656]] - 1
                                                && units[unit + 6262]
                                                == units[unit + 6464] + canvas.spriteBytes[19][units[unit + 5656]]) {
                                            units[unit + 6161] = movementPathSeed[i][movementPathSeed[i][9] << 1];
                                            units[unit + 6262] = movementPathSeed[i][(movementPathSeed[i][9] << 1) + 1];
                                            movementPathSeed[i][9] = (byte) ((movementPathSeed[i][9] + 1) % movementPathSeed[i][8]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // assign patrol paths to idle units of each group
            for (int i = 0; i < 3; i++) {
                if (patrolRate[i] >= 0 && patrolTick[i] <= canvas.cursorTarget) {
                    int count = 0;
                    for (int unit = canvas.cursorInverse == 1 ? 51 : 1; unit <= (canvas.cursorInverse == 1 ? 100 : 50); unit++) {
                        if (units[unit + 1616] > 0 && units[unit + 4848] == i) {
                            count++;
                        }
                    }
                    if (count != 0) {
                        patrolBusyUntil[i] = canvas.cursorTarget;
                        // Consecutive idle units share one random path, and a new path is drawn
                        // every groupSize units. For example, count 30 gives 30 / 2 + 1 = 16 or 30
                        // / 3 + 1 = 11, and count 5 gives 6.
                        int groupSize = count / Math.max(count / 12 + (random.nextInt() & 1), 1) + 1;
                        int path = 0;
                        int member = 0;
                        for (int unit = canvas.cursorInverse == 1 ? 51 : 1; unit <= (canvas.cursorInverse == 1 ? 100 : 50); unit++) {
                            if (units[unit + 1616] > 0 && units[unit + 4848] == i && units[unit + 4545] == 0
                                    && (units[unit + 2929] & 6) == 0) {
                                if (patrolPathCount[i] <= 0) {
                                    break;
                                }
                                if (member == 0) {
                                    path = (random.nextInt() & 0xffff) % patrolPathCount[i];
                                }
                                units[unit + 4646] = -1;
                                // Paths are stored as x, y pairs between start[path] and
                                // start[path + 1]. Each byte goes to its own 101-byte block, and
                                // field 4545 holds the pair count.
                                int length = patrolPathStarts[i][path + 1] - patrolPathStarts[i][path];
                                for (int step = 0; step < length; step++) {
                                    units[3535 + step * 101 + unit] = patrolPaths[i][patrolPathStarts[i][path] + step];
                                }
                                units[unit + 4545] = (byte) (length / 2);
                                if (units[unit + 4545] > 2) {
                                    // Estimates travel to the third point from the end as straight
                                    // steps times table-23 cost plus diagonal steps times table-24
                                    // cost, scaled by 7/4. For example, dx 6, dy 2 with costs 10
                                    // and 14 gives (40 + 28) * 7 / 4 = 119.
                                    int dx = Math.abs(units[3535 + (units[unit + 4545] - 3 << 1) * 101 + unit]
                                            - units[unit]);
                                    int dy = Math.abs(units[3636 + (units[unit + 4545] - 3 << 1) * 101 + unit]
                                            - units[unit + 101]);
                                    int travel = (Math.abs(dx - dy)
                                            * mapData[dataOffsets[23] + unitStats[0][units[unit + 2323]]] + Math.min(dx,
                                            dy) * mapData[dataOffsets[24] + unitStats[0][units[unit + 2323]]]) * 7 / 4;
                                    // Keeps the latest expected arrival over all group members.
                                    if (patrolBusyUntil[i] < canvas.cursorTarget + travel) {
                                        patrolBusyUntil[i] = canvas.cursorTarget + travel;
                                    }
                                }
                                member = (member + 1) % groupSize;
                            }
                        }
                    }
                    // Next assignment comes patrolRate * 200 ticks later plus 0..199 random ticks.
                    patrolTick[i] = canvas.cursorTarget + patrolRate[i] * 200 + (random.nextInt() & 0xffff) % 200;
                }
            }
        }
        if (canvas.pasteTarget < 2 && (canvas.cursorTarget & 3) == 0) {
            // Visibility is refreshed every fourth tick.
            refreshVisibility();
        }
        // per-unit animation, regeneration and behaviour
        sideIdx = 0;
        while (sideIdx < 2) {
            unitIdx = sideIdx * 50 + 1;
            while (unitIdx <= (sideIdx + 1) * 50) {
                if (units[1616 + unitIdx] != 0) {
                    // States 10 and up map straight to animations 231 onward. Types 0..3 standing
                    // still with any of the low 3 bits of field 2828 set use the variant 8 entries
                    // later.
                    int anim = units[1414 + unitIdx] >= 10 ? 231 + units[1414 + unitIdx] - 10
                            : animBase[units[2323 + unitIdx]][units[1414 + unitIdx]] + ((0xf & 1 << units[2323 + unitIdx])
                            != 0 && units[1414 + unitIdx] == 0 && (units[2828 + unitIdx] & 7) != 0 ? 8 : 0);
                    // Frame counters wrap at the animation's length, and units at or below zero
                    // are removed only then, so their last animation finishes first.
                    if (units[1313 + unitIdx] >= canvas.spriteShorts[12][anim] - canvas.spriteShorts[11][anim]) {
                        units[1313 + unitIdx] = 0;
                        if (units[1616 + unitIdx] <= 0) {
                            removeUnit(unitIdx);
                        } else if (units[1414 + unitIdx] == 3) {
                            units[2323 + unitIdx] = mapData[dataOffsets[52] + units[2323 + unitIdx]];
                            units[2929 + unitIdx] &= 0x9f;
                            units[1414 + unitIdx] = 0;
                            // The two masks share only bit 14, so only type 14 takes this branch.
                            if ((16447 >> units[2323 + unitIdx] & 1) != 0 && (114688 >> units[2323 + unitIdx] & 1) != 0) {
                                units[505 + unitIdx] = units[808 + unitIdx] = units[404 + unitIdx];
                                units[707 + unitIdx] = 0;
                                units[404 + unitIdx] = 0;
                            }
                        }
                    } else {
                        units[1313 + unitIdx]++;
                    }
                    if (units[1616 + unitIdx] > 0) {
                        if (units[1616 + unitIdx] < mapData[dataOffsets[42] + units[2323 + unitIdx]] && canvas.cursorTarget
                                % regenPeriod[sideIdx][16447 >> units[2323 + unitIdx] & 1]
                                == unitIdx % regenPeriod[sideIdx][16447 >> units[2323 + unitIdx] & 1]) {
                            units[1616 + unitIdx]++;
                        }
                        isWaitingFor = -1;
                        if (sideIdx != canvas.cursor) {
                            if (units[5151 + unitIdx] < 0) {
                                if (canvas.pasteTarget < 2 && (canvas.pasteStyle[1][units[unitIdx] >> 5][units[101
                                        + unitIdx]] >> (units[unitIdx] & 0x1f) & 1) != 0) {
                                    units[5151 + unitIdx] = 0;
                                }
                                if (canvas.pasteTarget == 2 && (((int[]) null)[units[101 + unitIdx]]
                                        >> (units[unitIdx] & 0x1f) & 1) != 0) {
                                    units[5151 + unitIdx] = 0;
                                }
                                if (canvas.pasteTarget > 2) {
                                    units[5151 + unitIdx] = 0;
                                }
                            } else if (units[5151 + unitIdx] <= canvas.spriteShorts[6][274] - canvas.spriteShorts[5][274]) {
                                units[5151 + unitIdx]++;
                            } else {
                                if (canvas.pasteTarget < 2 && (canvas.pasteStyle[1][units[unitIdx] >> 5][units[101
                                        + unitIdx]] >> (units[unitIdx] & 0x1f) & 1) == 0) {
                                    units[5151 + unitIdx]++;
                                }
                                if (canvas.pasteTarget == 2 && (((int[]) null)[units[101 + unitIdx]]
                                        >> (units[unitIdx] & 0x1f) & 1) == 0) {
                                    units[5151 + unitIdx]++;
                                }
                            }
                        }
                        slotIdx = 0;
                        while (slotIdx < 3) {
                            if (mapData[dataOffsets[34] + units[2323 + unitIdx] * 3 + slotIdx] >= 0
                                    && (units[2525 + slotIdx * 101 + unitIdx] > 0 || (units[2828 + unitIdx] & 1 << slotIdx) != 0)) {
                                units[2525 + slotIdx * 101 + unitIdx] = (byte) ((units[2525 + slotIdx * 101 + unitIdx] + 1)
                                        % animFrames[2][mapData[dataOffsets[34] + units[2323 + unitIdx] * 3 + slotIdx]]);
                                // Slot kinds in mask 0x3f3 that reach the table-46 frame restart
                                // at frame 0 half the time.
                                if ((0x3f3 & 1 << mapData[dataOffsets[34] + units[2323 + unitIdx] * 3 + slotIdx]) != 0 && units[2525
                                        + slotIdx * 101 + unitIdx] == mapData[dataOffsets[46] + mapData[dataOffsets[34] + units[2323 + unitIdx] * 3 + slotIdx]]
                                        && (random.nextInt() & 1) == 0) {
                                    units[2525 + slotIdx * 101 + unitIdx] = 0;
                                }
                                if (units[2525 + slotIdx * 101 + unitIdx] == 0
                                        && mapData[dataOffsets[34] + units[2323 + unitIdx] * 3 + slotIdx] == 10) {
                                    units[2929 + unitIdx] &= 0x7f;
                                    units[2929 + unitIdx] |= (random.nextInt() & 1) << 7;
                                }
                            }
                            slotIdx++;
                        }
                        // While bit 6 is set, the unit turns toward field 707 and then enters
                        // state 3. Slots 1 and 2 follow the body's facing.
                        if ((units[2929 + unitIdx] & 0x40) != 0) {
                            if (units[1414 + unitIdx] == 0) {
                                if (units[404 + unitIdx] != units[707 + unitIdx]) {
                                    turnPart(0);
                                } else {
                                    units[1414 + unitIdx] = 3;
                                    units[1313 + unitIdx] = 0;
                                    if ((16447 >> units[2323 + unitIdx] & 1) == 0) {
                                        units[707 + unitIdx] = 0;
                                        units[404 + unitIdx] = 0;
                                    } else if ((114688 >> units[2323 + unitIdx] & 1) != 0) {
                                        units[404 + unitIdx] = units[707 + unitIdx] = units[505 + unitIdx];
                                    }
                                }
                            }
                            slotIdx = 1;
                            while (slotIdx < 3) {
                                if (mapData[dataOffsets[32] + units[2323 + unitIdx] * 3 + slotIdx] >= 0
                                        && units[404 + unitIdx] != units[404 + slotIdx * 101 + unitIdx]) {
                                    units[707 + slotIdx * 101 + unitIdx] = units[404 + unitIdx];
                                    turnPart(slotIdx);
                                }
                                slotIdx++;
                            }
                        } else {
                            if (units[202 + unitIdx] == 0 && units[303 + unitIdx] == 0) {
                                stopRange = units[1919 + unitIdx] != 0 ? (int) unitStats[3][units[2323 + unitIdx]] : 0;
                                targetDistance = measureTargetDistance(0);
                            }
                            // A successful attack ends the unit's turn. A non-zero field 2424
                            // skips the attack attempt.
                            if (units[2424 + unitIdx] != 0 || !tryAttack()) {
                                if (units[202 + unitIdx] == 0 && units[303 + unitIdx] == 0
                                        && (units[1010 + unitIdx] >= units[1111 + unitIdx] || targetDistance <= stopRange)) {
                                    units[1414 + unitIdx] = 0;
                                    units[1111 + unitIdx] = 0;
                                    stepMovement();
                                } else {
                                    units[1414 + unitIdx] = 1;
                                    if (units[202 + unitIdx] == 0 && units[303 + unitIdx] == 0) {
                                        // If no path can be planned, the unit still takes a
                                        // movement step.
                                        if (!planPath()) {
                                            stepMovement();
                                        }
                                    } else {
                                        followPath();
                                        stepMovement();
                                    }
                                }
                            }
                        }
                    }
                }
                unitIdx++;
            }
            sideIdx++;
        }
        postUpdate();
    }
}
