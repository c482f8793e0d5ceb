import java.util.Random;

// Board state of the battle map, its reset routine and route planning between cells.
public final class BattleBoard {
    /**
     * Board size in cells. traceSegments, moveProjectiles, blastArea, findEmptyCell and
     * revealCircle treat coordinates outside 0..width-1 and 0..height-1 as off the map.
     */
    byte width;
    byte height;
    /**
     * Top-left cell of the visible window. spawnEffect, rebuildCellLists and the redraw checks
     * measure against a window 8 columns wide and viewRows rows high that starts here.
     */
    byte viewX;
    byte viewY;
    /**
     * Next-link of each projectile slot in the per-cell lists built by rebuildCellLists; a list
     * starts at projectileCellHeads[row][column] and ends at a link of -1, since the first slot
     * pushed onto an empty cell copies the -1 head.
     */
    short[] nextInCell;
    /**
     * Regeneration period in ticks, indexed by side and by bit 0 of 16447 >> type, so unit types
     * 0..5 and 14 read column 1 and all other types column 0. initBoard loads the four bytes from
     * table 16, and applyRule cases 1, 10, 25 and 34 each divide one entry by 3.
     */
    private byte[][] regenIntervals;
    /**
     * Current walking position of each of the three candidate paths, x at 2p and y at 2p + 1 for
     * path p; buildSegments and traceSegments move these one step at a time.
     */
    private byte[] points;
    /**
     * Per candidate path: in buildSegments, the number of steps that isObstacle flagged; after
     * traceSegments, for a detour that reached an obstacle exit marker, the index of that
     * obstacle, which mergeSegments and planRoute use to jump ahead.
     */
    private byte[] segmentCost;
    /**
     * Number of valid points in each row of segmentPoints; placeRun copies segmentLength[order[0]]
     * points of the chosen row into unitRoutes.
     */
    private byte[] segmentLength;
    /**
     * Points of the three candidate paths, indexed [path][0 for x, 1 for y][step]. Rows have 96
     * columns, while traceSegments stops a detour at 50 points and mergeSegments clamps merged
     * lengths to 50.
     */
    private byte[][][] segmentPoints;
    /**
     * Permutation of the path numbers 0..2: order[0] is the path being followed and order[1] and
     * order[2] are the rows reused for the two detours around the current obstacle. mergeSegments
     * rotates the entries whenever it splices a detour in.
     */
    private byte[] order;
    /**
     * Obstacle records of the followed path, indexed [0 entry, 1 exit][0 x, 1 y, 2 step
     * index][obstacle]. The entry is the last free point before the blocked run and the exit is
     * the first free point after it; an exit x of -1 means the run never ended, so no exit cell
     * was marked.
     */
    private byte[][][] breakpoints;
    /**
     * groundTiles values that buildSegments overwrote with exit markers, one per obstacle;
     * planRoute and placeRun write them back when tracing is done so the markers do not outlive
     * one planning call.
     */
    private byte[] savedCells;
    /**
     * isObstacle results for the current and previous step while buildSegments scans the followed
     * path; a change from 0 to nonzero records an obstacle entry and a change back records its
     * exit.
     */
    private byte stepBlocked;
    private byte previousStepBlocked;
    /**
     * Direction class of the straight line being planned: 4 when dx > 0, plus 2 when dy > 0, plus
     * 1 when |dx| > |dy|. Times 4 it selects the two step vectors stored in table 0. For example
     * dx = 5, dy = -2 gives 4 + 1 = 5.
     */
    private byte shapeFlags;
    /**
     * Heading 0..7 of the wall-following walk in traceSegments; the x and y parts of a heading are
     * the table 1 entries at stepDir and at 8 + stepDir.
     */
    private byte stepDir;
    /**
     * Number of obstacles recorded on the followed path, at most 10, which bounds breakpoints,
     * savedCells and the marker values -1..-10.
     */
    private byte obstacleCount;
    /**
     * Step counts of the two step kinds of the straight line: when |dx| > |dy|, deltas[0] = |dx| -
     * |dy| and deltas[1] = |dy|, otherwise dx and dy swap roles. Their sum is the length of every
     * candidate path, so dx = 5, dy = -2 gives 3 and 2 and paths of 5 points.
     */
    private byte[] deltas;
    /**
     * Cell coordinates of each projectile slot; fineX and fineY hold the pixel offset inside the
     * 30 by 20 pixel cell, and moveProjectiles carries whole cells from the offsets into these
     * coordinates every step.
     */
    byte[] projectileX;
    byte[] projectileY;
    byte[] fineX;
    byte[] fineY;
    /**
     * Firing unit id, a negated building id for building shots, or 0 for blasts; applyHit compares
     * its side with the victim's before retaliating.
     */
    byte[] projectileSource;
    /**
     * Target code of each slot: a positive unit id, a negated building id, or a value above 100
     * for a map point. A value of 0 marks a finished slot that moveProjectiles skips and later
     * releases.
     */
    byte[] projectileTarget;
    /**
     * Serial tag the target carried when the shot was fired; a direct hit only lands while the
     * target still carries the same tag, so a slot that was reused by a new unit is not hit.
     */
    byte[] projectileTargetTag;
    byte[] projectileStepX;
    byte[] projectileStepY;
    /**
     * Direction sector of the shot, chosen in spawnProjectile from the slope of the pixel offset.
     */
    byte[] projectileDirection;
    /**
     * Ticks each projectile has flown; it expires once this exceeds projectileDuration.
     */
    byte[] age;
    byte[] projectileDuration;
    /**
     * The param argument of spawnProjectile; updateTick passes 15 for building types 7 and 14 and
     * 0 for others.
     */
    byte[] projectileArc;
    /**
     * Weapon type of each shot, indexing weaponTypeStats and tables 38, 39, 47 and 48.
     */
    byte[] kind;
    // trail history of reversed per-tick movement
    byte[][][] projectileTrail;
    // projectiles live in a ring buffer starting at projectileStart
    int projectileStart;
    /**
     * Number of live ring entries counted from projectileStart; spawnProjectile keeps it at
     * MAX_PROJECTILES or below and moveProjectiles lowers it as leading entries finish.
     */
    int projectileCount;
    /**
     * Sixty production slots shared by all buildings. A building owns a contiguous run of slots
     * starting at its 6767 entry, found with findFreeSlots; productionOwner 0 marks a free slot,
     * productionItem holds an item index and productionCount how many of it remain.
     */
    byte[] productionItem;
    byte[] productionCount;
    byte[] productionOwner;
    /**
     * Defense per side used in the damage formula for negated building ids; initBoard sets 8 for
     * both sides and applyRule cases 15 and 39 set it again and recount power.
     */
    private byte[] defenseTable;
    /**
     * Supply that each finished building of type 1 or 9 adds to sideCounters[side][3] in
     * recountPower; 6 after initBoard and 9 after applyRule case 16 or 40.
     */
    private byte[] generatorOutput;
    /**
     * Build time multipliers in tenths. updateTick indexes it by the producing building's category
     * from table 94; initBoard sets all six to 10, and applyRule cases 19, 20, 43 and 44 set
     * single entries to 7, which shortens that category to 70 percent.
     */
    byte[] buildTimeFactors;
    /**
     * Starting amount of the periodic income per side in updateTick, 100 by default and 120 after
     * applyRule case 21 or 45.
     */
    private byte[] sideIncome;
    /**
     * Item cost multiplier per side in tenths, used by selectNextItem; 10 keeps the listed cost.
     */
    byte[] priceFactors;
    /**
     * Percent of a destroyed unit's value that removeUnit credits to the opposing side; 20 after
     * initBoard and 30 after applyRule case 22 or 46.
     */
    private byte[] killRewardPercent;
    /**
     * Unit type for each production kind, loaded from the bytes between offsetTable[92] and
     * offsetTable[93]; applyRule cases 6 and 12 overwrite entries 3 and 5.
     */
    byte[] unitTypeByKind;
    /**
     * Building type for each kind, loaded from the bytes between offsetTable[93] and
     * offsetTable[94]; applyRule case 17 overwrites entry 15.
     */
    byte[] buildingTypeByKind;
    /**
     * Reveal radius of each building type, used by updateVisibility for the player's buildings.
     */
    byte[] buildingSightRange;
    /**
     * One bit per applyRule case that has been claimed or completed; enemy research in update only
     * picks bits that are still clear here.
     */
    long researchedMask;
    /**
     * Values that initBoard copies into availableMask and loads from table 128 into blockedMask
     * for the current slot.
     */
    long baseAvailableMask;
    long baseBlockedMask;
    /**
     * -1, or 0..2 for the tile values 121..123 a unit stepped on or a shot detonated; it selects
     * the radius and damage rows of blastArea, and update resets it to -1 before each unit.
     */
    private int attackIndex;
    /**
     * 0 while the battle runs; updateTick, removeUnit and script command 24 set 1 for an enemy
     * defeat and 2 for a player defeat, and the loss checks only run while it is still 0.
     */
    byte battleResult;
    byte resultFrames;
    /**
     * Spawn count multipliers in tenths, applied only from difficulty 1 on; both start at 10 and
     * script command 33 changes them.
     */
    byte playerSpawnScale;
    byte enemySpawnScale;
    /**
     * -1 when idle; applyDamage and damageBuilding reset it to 0 when the player's side is hit,
     * and updateTick counts it up to 200 and back to -1, so the hit feedback frame only restarts
     * after a quiet spell.
     */
    private int damageAlertTimer;
    /**
     * Script-triggered reveal: -1 when idle, otherwise updateVisibility redraws the circle at
     * revealX, revealY with revealRadius on each call until the count reaches 13.
     */
    private byte revealTimer;
    private byte revealX;
    private byte revealY;
    private byte revealRadius;
    /**
     * Side 0 or 1 and unit slot currently processed by update and updateTick; isObstacle,
     * processStep, moveStep and most other helpers read these instead of taking parameters.
     */
    private int side;
    private int unitIndex;
    /**
     * Weapon slot 0..2 being handled by updateBoardState; slot k works with seat k + 1.
     */
    private int weaponSlot;
    /**
     * Distance at which the current unit stops approaching its destination: 0 without a target,
     * otherwise unitTypeStats[3] of its type.
     */
    private int stopDistance;
    /**
     * Distance table value from the current unit to its seat 0 aim point, refreshed at cell
     * centers in update and by assignTarget and stepUnit.
     */
    private int distanceToTarget;
    byte viewRows;
    /**
     * Computed from GameCanvas.viewHeight in the constructor; for a view height of 181 it is 180 /
     * 20 - 150 / 20 = 9 - 7 = 2.
     */
    static byte columnStep;
    /**
     * Indexed [layer][unitIndex][column], with layer 0 for x and layer 1 for y, and 50 columns per
     * run.
     */
    private byte[][][] unitRoutes;
    /**
     * Per group, true once every entry of the current wave has been matched to a living unit;
     * after that the respawn period grows from 200 to 300 or 800 ticks.
     */
    boolean[] waveAssembled;
    /**
     * Spawn rectangles indexed [area][group]: up to five (x, y, width, height) quadruples with the
     * count at index 20; the area comes from table 109 by unit type.
     */
    byte[][][] spawnRects;
    /**
     * Up to ten (x, y, width, height) rectangles per group, with the count at index 40, where
     * placeRandomBlock drops tiles 121..123.
     */
    byte[][] randomBlockRects;
    /**
     * Up to ten (x, y, width, height) rectangles per group, with the count at index 40, whose
     * empty cells update and script command 33 fill with 1001 or 1101.
     */
    byte[][] regionRects;
    /**
     * Wave phase per group, set by script command 32; it indexes table 108 for the range of wave
     * entries.
     */
    byte[] phaseIndex;
    /**
     * Unit types of the current wave per group, with their count at index 50.
     */
    byte[][] waveUnitTypes;
    /**
     * Per group, two inclusive (minX, minY, maxX, maxY) rectangles with their count at index 8.
     */
    byte[][] guardRects;
    /**
     * triggered turns on the periodic area filling of a group; blocked records whether a non-enemy
     * unit stood in the group's guard rectangles at the last check.
     */
    boolean[] triggered;
    boolean[] blocked;
    /**
     * Set by enemy research in update when no selectable rule bit was left, which stops further
     * research attempts for the battle.
     */
    private boolean researchExhausted;
    /**
     * Number of tile values starting at 121 that placeRandomBlock may choose: 1 after initBoard, 2
     * or 3 after applyRule case 41 or 42.
     */
    private byte kindCount;
    /**
     * Event script indexed [field][event]: field 0 is the command, 1 and 2 are x and y arguments,
     * 3 is the value, 4 is the delay in tens of ticks read unsigned, and 5 is the group.
     */
    byte[][] eventScript;
    /**
     * Number of events; update runs them while eventPointer is below this.
     */
    int eventCount;
    byte activeVariant;
    byte offsetY;
    byte paramLevel;
    /**
     * eventPointer is the next event to run, lastTick the tick the previous event ran on, and
     * scriptLoopCount how often command 23 has jumped back so far.
     */
    int eventPointer;
    int lastTick;
    int scriptLoopCount;
    /**
     * Reinforcement level per [kind 0 or 1][group], or -1 when that kind is off; script commands
     * 20 and 30 write it.
     */
    byte[][] reinforcementLevels;
    /**
     * Patrol period per group in units of 200 ticks, -1 when patrols are off; script commands 21
     * and 31 write it.
     */
    byte[] patrolPeriods;
    /**
     * Tick at which the next patrol assignment or reinforcement order of each group is due.
     */
    int[] nextPatrolTicks;
    /**
     * Estimated tick at which the last patrol of a group reaches its third-to-last waypoint; enemy
     * patrol units wait there until it passes.
     */
    int[] patrolArrivalTicks;
    int[] nextReinforcementTicks;
    /**
     * Patrol paths per group as flattened x, y bytes; path p uses the bytes from
     * patrolPathOffsets[g][p] to patrolPathOffsets[g][p + 1], and patrolPathCounts[g] is the
     * number of paths.
     */
    byte[][] patrolPathPoints;
    byte[][] patrolPathOffsets;
    byte[] patrolPathCounts;
    /**
     * Value from script command 38. While it is nonzero, command 27 ignores the spawn cap from
     * table 130, unless the extra units would lift the player's count above 50, and the next
     * command 27 clears it and also skips the event after it.
     */
    byte skipCount;
    /**
     * Per group, decremented by updateTick when an enemy building whose table 94 category is
     * divisible by 3 is removed; wave respawns, area blocking and random blocks only run while it
     * is positive.
     */
    byte[] groupCounts;
    /**
     * Per group, four rally points as x, y pairs at indices 0..7, their count at 8 and the index
     * of the next one at 9.
     */
    byte[][] rallyPoints;
    /**
     * Set to 1 by script command 33 with value 29; while set, scoreSegment does not give up on an
     * enemy patrol unit waiting at its third-to-last waypoint before the group's arrival tick.
     */
    byte forceFlag;
    Random random;
    private byte[] sizeTable;
    private byte[] thresholdTable;
    /**
     * Indexed kind * 3 + hit column from moveProjectiles; each value selects a group in
     * effectGroupStarts.
     */
    private byte[] hitEffectGroups;
    /**
     * Effect group shown when a building of the given type is destroyed.
     */
    private byte[] destructionEffectGroups;
    /**
     * Effect group of a blast, indexed by attackIndex.
     */
    private byte[] blastEffectGroups;
    /**
     * First death animation frame per damage kind; applyDamage stores start + variant + 10 - 231
     * as the unit state, and update adds 231 - 10 back to find the frame.
     */
    private short[] deathAnimationStart;
    /**
     * Which fogLayers layer markRow writes in fogMode below 2; initBoard sets 1, the layer
     * updateVisibility rebuilds on each call.
     */
    private byte layerIndex;
    // Head of the per-cell unit list, indexed by group, grid row and grid column
    private byte[][][] sectorHeads;
    // Next-node links of the per-cell unit lists
    private byte[][] nodeLinks;
    /**
     * Loop counters shared by many methods; during route planning stepIndex also carries the
     * current obstacle between buildSegments, traceSegments, mergeSegments and findBestCandidate.
     */
    private int stepIndex;
    private int innerIndex;
    private int probeX;
    /**
     * Index of the next waypoint planRoute writes into path.
     */
    private int pathLength;
    private int probeY;
    /**
     * Cell chosen by scanArea, or set by callers, that assignTarget copies into a unit's
     * destination for seat 0.
     */
    private int targetX;
    private int targetY;
    private int routeCost;
    /**
     * Per detour, true when traceSegments reached the exit marker of an obstacle; false when it
     * returned to the entry, left the map or used up 50 points.
     */
    private boolean[] detourBlocked;
    private int restoreIndex;
    private int bestScore;
    private int routeState;
    /**
     * -1, or candidate c from findBestCandidate: bit 0 picks detour order[1] (0) or order[2] (1),
     * and c >> 1 is the point index in that detour. For c = 5 this is point 2 of order[2].
     */
    private int bestCandidate;
    private int scanLimit;
    /**
     * Waypoints built by planRoute, indexed [0 x, 1 y][index], at most 50.
     */
    private byte[][] path;
    private byte segmentMode;
    private byte segmentSide;
    private byte segmentTurn;
    /**
     * When false, isObstacle lets routes pass over the opposing side's structure ids; tryReplace
     * turns it off for one scoring pass.
     */
    private boolean checkLegal;
    /**
     * Sum of the lengths placeRun wrote while checkLegal was true; tryReplace zeroes it before a
     * pass and compares it afterwards.
     */
    private byte lastCost;
    private int anchorX;
    private int anchorY;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private int scanX;
    private int scanY;
    private int scanDx;
    private int scanDy;
    private int nearX;
    private int nearY;
    private int farX;
    private int farY;
    private int spanWidth;
    private int spanHeight;
    private int rowStart;
    private int rowEnd;
    private int colStart;
    private int colEnd;
    private int tickBase;
    private int tickLimit;
    private int frameBase;
    private int frameLimit;
    private int markerX;
    private int markerY;
    /**
     * First animation frame per [unit type][state], read by update and unitStateAnimation; states
     * 0 to 3 use these and higher states are death frames.
     */
    private short[][] unitStateAnimations;
    private GameCanvas canvas;
    GameScreen screen;
    /**
     * Projectile list heads [row][column] of the view window with a one-cell border on each side,
     * -1 for an empty cell.
     */
    short[][] projectileCellHeads;
    // --- Lookup tables ---
    private byte[] dataTable;
    private short[] offsetTable;
    private short[] dataShorts;
    private short[] dataShortOffsets;
    /**
     * Cell grid indexed [y][x]: 0 is free, 1..100 are unit slots, 127 is a cell reserved by a
     * moving unit, 121..123 are tiles that units and shots treat specially, 1001..1200 are
     * structure cells, and negative values are negated building ids.
     */
    private short[][] boardMap;
    // Per-unit attributes, stored as consecutive blocks of 101 entries
    // per-unit attributes, one block of 101 entries per attribute
    private byte[] unitAttributes;
    /**
     * Counters per side: [0] rises in spawnUnit and falls in removeUnit, [1] falls when a building
     * slot is freed, [2] and [3] are demand and supply from recountPower, [4] receives income and
     * rewards, and [5] to [9] are tallies kept for the player's side.
     */
    private short[][] sideCounters;
    /**
     * Per selection group, unit ids in order with the length at index 50; group j matches bit j of
     * a unit's 2929 entry in removeUnit.
     */
    private byte[][] selectionGroups;
    /**
     * Effect slots by row: 0 kind, 1 age or -1 for a free slot, 2 and 3 window column and row, 4
     * and 5 pixel offsets, 6 next link in the cell list.
     */
    private byte[][] effects;
    /**
     * Effect list heads [row][column] over a window reaching 3 columns left and 2 rows above the
     * view.
     */
    private byte[][] effectCellHeads;
    /**
     * Stats per unit type copied from tables 27 to 31: row 0 movement class, row 1 sight and
     * search radius, row DEFENSE_STAT defense, row 3 the reach used as stopDistance, and row 4
     * raised by several applyRule cases.
     */
    private byte[][] unitTypeStats;
    /**
     * Stats per weapon type copied from tables 35 to 37: row 0 damage, row 1 range on the distance
     * table scale, and row 2 the length of the fire cycle, which must not be 0 since it is used as
     * a modulus.
     */
    private byte[][] weaponTypeStats;
    private byte[] dirTable;
    private byte[] dirTable2;
    public static String statusText = null;
    public static String[] menuNames = null;
    public static boolean statusShown = false;
    public long elapsedTicks;
    // GameCanvas stores half the frame start time here every frame; nothing in this build reads it.
    long seed;

    /**
     * Creates all arrays at their fixed sizes and binds the shared tables of the given canvas;
     * canvas.screen must already exist, since its flags are read here.
     */
    public BattleBoard(GameCanvas canvas) {
        short[] markerOffsets = {1676, 1682, 1688, 1694, 1699, 1704, 1708, 1719, 1728, 1737, 1746};
        // The sizes set here are limits the rest of the class relies on: 400 projectile slots, 60
        // production slots, 101 unit slots per route row, three groups for waves and patrols, and
        // 50-column routes.
        this.nextInCell = new short[400];
        this.regenIntervals = new byte[2][2];
        this.points = new byte[6];
        this.segmentCost = new byte[3];
        this.segmentLength = new byte[3];
        this.segmentPoints = new byte[3][2][96];
        this.order = new byte[3];
        this.breakpoints = new byte[2][3][10];
        this.savedCells = new byte[10];
        this.deltas = new byte[2];
        this.projectileX = new byte[400];
        this.projectileY = new byte[400];
        this.fineX = new byte[400];
        this.fineY = new byte[400];
        this.projectileSource = new byte[400];
        this.projectileTarget = new byte[400];
        this.projectileTargetTag = new byte[400];
        this.projectileStepX = new byte[400];
        this.projectileStepY = new byte[400];
        this.projectileDirection = new byte[400];
        this.age = new byte[400];
        this.projectileDuration = new byte[400];
        this.projectileArc = new byte[400];
        this.kind = new byte[400];
        this.projectileTrail = new byte[2][4][400];
        this.productionItem = new byte[60];
        this.productionCount = new byte[60];
        this.productionOwner = new byte[60];
        this.defenseTable = new byte[2];
        this.generatorOutput = new byte[2];
        this.buildTimeFactors = new byte[6];
        this.sideIncome = new byte[2];
        this.priceFactors = new byte[2];
        this.killRewardPercent = new byte[2];
        this.unitTypeByKind = new byte[14];
        this.sizeTable = new byte[]{16, 10, 10, 3, 2};
        this.thresholdTable = new byte[]{11, 13, 15, 17, 21, 23, 25, 26, 27, 28, 31, 34, 37, 40, 44, 48};
        this.hitEffectGroups = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
                12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2,
                2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
        this.destructionEffectGroups = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
        this.blastEffectGroups = new byte[]{1, 4, 0};
        this.deathAnimationStart = new short[]{231, 249, 249, 259, 247};
        this.sectorHeads = new byte[5][8][8];
        this.nodeLinks = new byte[5][50];
        this.detourBlocked = new boolean[3];
        this.path = new byte[2][50];
        this.checkLegal = true;
        this.unitStateAnimations = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
                {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
                {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
                {40, 32, 40}, {8, 0, 8}};
        this.elapsedTicks = 0L;
        this.canvas = canvas;
        this.random = new Random();
        this.width = 0;
        this.height = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.viewRows = GameCanvas.rowCount;
        // Difference between two row counts of the view height divided into 20-pixel rows, one
        // taken with 30 pixels removed.
        columnStep = (byte) ((GameCanvas.viewHeight - 1) / 20 - (GameCanvas.viewHeight - 1 - 15 - 15) / 20);
        this.unitRoutes = new byte[2][101][50];
        this.waveAssembled = new boolean[3];
        this.spawnRects = new byte[2][3][21];
        this.randomBlockRects = new byte[3][41];
        this.regionRects = new byte[3][41];
        this.phaseIndex = new byte[3];
        this.waveUnitTypes = new byte[3][51];
        this.guardRects = new byte[3][9];
        this.triggered = new boolean[3];
        this.blocked = new boolean[3];
        this.eventScript = new byte[6][100];
        this.reinforcementLevels = new byte[2][3];
        this.patrolPeriods = new byte[3];
        this.nextPatrolTicks = new int[3];
        this.patrolArrivalTicks = new int[3];
        this.nextReinforcementTicks = new int[3];
        this.patrolPathPoints = new byte[3][100];
        this.patrolPathOffsets = new byte[3][11];
        this.patrolPathCounts = new byte[3];
        this.groupCounts = new byte[3];
        this.rallyPoints = new byte[3][10];
        this.buildingTypeByKind = new byte[16];
        this.buildingSightRange = new byte[15];
        this.layerIndex = 0;
        this.stepBlocked = 0;
        this.previousStepBlocked = 0;
        this.shapeFlags = 0;
        this.stepDir = 0;
        this.obstacleCount = 0;
        this.projectileStart = 0;
        this.projectileCount = 0;
        this.researchedMask = 0L;
        this.baseAvailableMask = 0L;
        this.baseBlockedMask = 0L;
        this.attackIndex = 0;
        this.battleResult = 0;
        this.resultFrames = 0;
        this.playerSpawnScale = 0;
        this.enemySpawnScale = 0;
        this.damageAlertTimer = 0;
        this.revealTimer = 0;
        this.revealX = 0;
        this.revealY = 0;
        this.revealRadius = 0;
        this.side = 0;
        this.unitIndex = 0;
        this.weaponSlot = 0;
        this.stopDistance = 0;
        this.distanceToTarget = 0;
        this.researchExhausted = false;
        this.kindCount = 0;
        this.eventCount = 0;
        this.activeVariant = 0;
        this.offsetY = 0;
        this.paramLevel = 0;
        this.eventPointer = 0;
        this.lastTick = 0;
        this.scriptLoopCount = 0;
        this.skipCount = 0;
        this.forceFlag = 0;
        // These fields hold the same array objects as the canvas, so writes made here are seen by
        // the canvas and the other way round; the canvas must have created them before this
        // constructor runs.
        this.projectileCellHeads = this.canvas.projectileCellHeads;
        this.dataTable = this.canvas.dataBuffer;
        this.offsetTable = this.canvas.dataOffsets;
        this.dataShorts = this.canvas.dataShorts;
        this.dataShortOffsets = this.canvas.dataShortOffsets;
        this.unitAttributes = this.canvas.unitAttributes;
        this.sideCounters = this.canvas.sideCounters;
        this.selectionGroups = this.canvas.selectionGroups;
        this.effects = this.canvas.effects;
        this.effectCellHeads = this.canvas.effectCellHeads;
        this.unitTypeStats = this.canvas.unitTypeStats;
        this.weaponTypeStats = this.canvas.weaponTypeStats;
        this.boardMap = this.canvas.boardMap;
        // When the screen reports any of these four states, the platform text is rebuilt from its
        // seed, stored as the primary text and printed to standard output.
        if (this.canvas.screen.isPaused || this.canvas.screen.isOver || this.canvas.screen.isWon || this.canvas.screen.isLoaded) {
            Platform.lastName = null;
            Platform.text = Platform.buildText(Platform.textSeed);
            Platform.primaryText = Platform.text;
            System.out.println(Platform.text);
        }

        this.dirTable = new byte[]{0, 0, 3, 3, 0, 1, 1, 2, 2, 3, 9, 4, 4, 5, 6, 7, 7, 7, 8, 8, 7, 8, -1, 1, 1};
        this.dirTable2 = new byte[]{2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 2, 2, -1, -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * Resets everything a new battle needs in the order shown; an exception anywhere stops the
     * reset at that point and is swallowed. It reads the current slot through this.screen, so that
     * field must be set before the call.
     */
    final void initBoard() {
        // Battle start time measured from the canvas start time.
        GameScreen.startTime = System.currentTimeMillis() - this.canvas.startTime;

        try {
            this.stepIndex = 1;

            // The loop bounds are 1..100 inclusive, so unitAttributes 5455..5554 is cleared and 5454
            // itself is left as it was.
            while(this.stepIndex <= 100) {
                this.unitAttributes[5454 + this.stepIndex] = 0;
                ++this.stepIndex;
            }

            this.stepIndex = 1;

            // Clears the 1616 entry of every slot 1..100; spawnUnit looks for a 0 there to find a
            // free unit slot, and update skips slots holding 0.
            while(this.stepIndex <= 100) {
                this.unitAttributes[1616 + this.stepIndex] = 0;
                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Clears the first ten counters of both sides, including unit counts, supply and
            // money.
            while(this.stepIndex < 2) {
                this.innerIndex = 0;

                while(this.innerIndex < 10) {
                    this.sideCounters[this.stepIndex][this.innerIndex] = 0;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Sets the length of all five selection groups to 0.
            while(this.stepIndex <= 4) {
                this.selectionGroups[this.stepIndex][50] = 0;
                ++this.stepIndex;
            }

            this.projectileCount = 0;
            this.projectileStart = 0;
            this.stepIndex = 0;

            // Clears targets and trail history of every ring slot; target 0 is what
            // moveProjectiles treats as finished.
            while(this.stepIndex < MAX_PROJECTILES) {
                this.projectileTarget[this.stepIndex] = 0;
                this.innerIndex = 0;

                while(this.innerIndex < 4) {
                    this.projectileTrail[1][this.innerIndex][this.stepIndex] = 0;
                    this.projectileTrail[0][this.innerIndex][this.stepIndex] = 0;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Empties the projectile list heads over the 10 window columns and rowCount + 2 rows.
            while(this.stepIndex < 10) {
                this.innerIndex = 0;

                while(this.innerIndex < GameCanvas.rowCount + 2) {
                    this.projectileCellHeads[this.innerIndex][this.stepIndex] = -1;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Marks all 50 effect slots free (age -1) and unlinked, which spawnEffect and
            // updateTick test for.
            while(this.stepIndex < 50) {
                this.effects[6][this.stepIndex] = -1;
                this.effects[1][this.stepIndex] = -1;
                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Empties the effect list heads over the 11 window columns and rowCount + 2 rows.
            while(this.stepIndex < 11) {
                this.innerIndex = 0;

                while(this.innerIndex < GameCanvas.rowCount + 2) {
                    this.effectCellHeads[this.innerIndex][this.stepIndex] = -1;
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            // The occupancy entries of all slots were zeroed above, and buildLinks only links
            // slots whose entry is neither 0 nor -1, so every sector list ends up empty.
            this.buildLinks();
            this.stepIndex = 0;

            // In fogMode 0 or 1 the explored layer fogLayers[0] is cleared; in fogMode 2 the
            // single-word rows are cleared instead; other modes keep no fog.
            while(this.stepIndex < 4) {
                this.innerIndex = 0;

                while(this.innerIndex < 128) {
                    if (this.canvas.fogMode < 2) {
                        this.canvas.fogLayers[0][this.stepIndex][this.innerIndex] = 0;
                    } else if (this.canvas.fogMode < 3) {
                        this.canvas.fogRows[this.innerIndex] = 0;
                    }

                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            // Subsequent markRow calls in fogMode 0 or 1 write the current-vision layer that
            // updateVisibility rebuilds each time.
            if (this.canvas.fogMode < 2) {
                this.layerIndex = 1;
            }

            this.stepIndex = 0;

            // Copies the five stat rows of 19 unit types from tables 27 to 31; applyRule then
            // modifies these copies during the battle.
            while(this.stepIndex < 5) {
                this.innerIndex = 0;

                while(this.innerIndex < 19) {
                    this.unitTypeStats[this.stepIndex][this.innerIndex] = this.dataTable[this.offsetTable[27 + this.stepIndex] + this.innerIndex];
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Copies the three stat rows of 25 weapon types from tables 35 to 37.
            while(this.stepIndex < 3) {
                this.innerIndex = 0;

                while(this.innerIndex < 25) {
                    this.weaponTypeStats[this.stepIndex][this.innerIndex] = this.dataTable[this.offsetTable[35 + this.stepIndex] + this.innerIndex];
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Per-side defaults that applyRule later raises or lowers: tile damage divisor 2,
            // supply 6 per generator, building defense 8, build time factors 10, income 100, price
            // factor 10 and kill reward 20 percent.
            while(this.stepIndex < 2) {
                this.canvas.tileDamageDivisors[this.stepIndex] = 2;
                this.generatorOutput[this.stepIndex] = 6;
                this.defenseTable[this.stepIndex] = 8;
                this.buildTimeFactors[this.stepIndex * 3 + 2] = 10;
                this.buildTimeFactors[this.stepIndex * 3 + 1] = 10;
                this.buildTimeFactors[this.stepIndex * 3] = 10;
                this.sideIncome[this.stepIndex] = 100;
                this.priceFactors[this.stepIndex] = 10;
                this.killRewardPercent[this.stepIndex] = 20;
                this.innerIndex = 0;

                while(this.innerIndex < 2) {
                    // Two regeneration periods per side, read from table 16 at 2 * side + column.
                    this.regenIntervals[this.stepIndex][this.innerIndex] = this.dataTable[this.offsetTable[16] + (this.stepIndex << 1) + this.innerIndex];
                    ++this.innerIndex;
                }

                ++this.stepIndex;
            }

            this.stepIndex = 0;

            // Frees all production slots so findFreeSlots can hand them out again.
            while(this.stepIndex < 60) {
                this.productionOwner[this.stepIndex] = 0;
                ++this.stepIndex;
            }

            this.baseBlockedMask = 0L;
            this.researchedMask = 0L;
            this.stepIndex = 0;

            // Packs six bytes of the current slot's tables into each word.
            while(this.stepIndex < 6) {
                // Byte k of the selected slot's six bytes lands in bits 8k..8k + 7; slot 2, for
                // example, reads bytes 12..17 of tables 127 and 128, and any slot above 7 reads
                // the bytes of slot 7.
                this.researchedMask |= ((long)(this.dataTable[this.offsetTable[127] + 6 * Math.min(this.screen.currentSlot, 7) + this.stepIndex] & 255)) << (this.stepIndex << 3);
                this.baseBlockedMask |= ((long)(this.dataTable[this.offsetTable[128] + 6 * Math.min(this.screen.currentSlot, 7) + this.stepIndex] & 255)) << (this.stepIndex << 3);
                ++this.stepIndex;
            }

            this.baseAvailableMask = 281138895495613L;
            // The research code elsewhere reads these two words as availableMask and blockedMask.
            this.availableMask = this.baseAvailableMask;
            this.blockedMask = this.baseBlockedMask;
            // Entry 10 of table 52 is the type that update turns unit type 10 into when its state
            // 3 animation ends; -1 blocks that change and processStep's test for it, until
            // applyRule case 36 stores 15.
            this.dataTable[this.offsetTable[52] + 10] = -1;
            this.attackIndex = -1;
            this.stepIndex = this.offsetTable[92];

            // The range [offsetTable[92], offsetTable[93]) must hold at most 14 entries. A longer
            // range throws, and the catch then ends the reset at this point. The same limit is 16
            // for buildingTypeByKind and 15 for buildingSightRange below.
            while(this.stepIndex < this.offsetTable[93]) {
                this.unitTypeByKind[this.stepIndex - this.offsetTable[92]] = this.dataTable[this.stepIndex];
                ++this.stepIndex;
            }

            this.stepIndex = this.offsetTable[93];

            while(this.stepIndex < this.offsetTable[94]) {
                this.buildingTypeByKind[this.stepIndex - this.offsetTable[93]] = this.dataTable[this.stepIndex];
                ++this.stepIndex;
            }

            this.stepIndex = this.offsetTable[65];

            while(this.stepIndex < this.offsetTable[66]) {
                this.buildingSightRange[this.stepIndex - this.offsetTable[65]] = this.dataTable[this.stepIndex];
                ++this.stepIndex;
            }

            // Types 11 and 17, and 7 and 18, are swapped in this range; applyRule cases 12 and 6
            // turn 17 back into 11 and 18 back into 7.
            this.stepIndex = this.offsetTable[118];

            while(this.stepIndex < this.offsetTable[119]) {
                if (this.dataTable[this.stepIndex] == 11) {
                    this.dataTable[this.stepIndex] = 17;
                }

                if (this.dataTable[this.stepIndex] == 7) {
                    this.dataTable[this.stepIndex] = 18;
                }

                ++this.stepIndex;
            }

            // Per-battle outcome, spawn scales and script position; the timers start at -1, which
            // means idle.
            this.battleResult = 0;
            this.resultFrames = 0;
            this.playerSpawnScale = 10;
            this.enemySpawnScale = 10;
            this.damageAlertTimer = -1;
            this.revealTimer = -1;
            this.scriptLoopCount = 0;
            this.lastTick = 0;
            this.eventPointer = 0;
            // Defeat rules of the player and of the enemy side: -1 (none) until script commands 25
            // and 24 set them.
            this.playerLossRule = -1;
            this.enemyLossRule = -1;
            this.stepIndex = 0;

            // Per group: wave not assembled, both reinforcement kinds and patrols off, phase 0, no
            // area filling or blocking, and no rally points.
            while(this.stepIndex < 3) {
                this.waveAssembled[this.stepIndex] = false;
                this.reinforcementLevels[1][this.stepIndex] = -1;
                this.reinforcementLevels[0][this.stepIndex] = -1;
                this.patrolPeriods[this.stepIndex] = -1;
                this.phaseIndex[this.stepIndex] = 0;
                this.triggered[this.stepIndex] = false;
                this.blocked[this.stepIndex] = false;
                this.innerIndex = 0;

                while(this.innerIndex <= 8) {
                    this.rallyPoints[this.stepIndex][this.innerIndex] = -1;
                    ++this.innerIndex;
                }

                // rallyPoints[g][8] was just set to -1 by the loop, so update's rally rotation
                // stays off while that count is not positive; index 9 is the rotation cursor.
                this.rallyPoints[this.stepIndex][9] = 0;
                this.groupCounts[this.stepIndex] = 0;
                ++this.stepIndex;
            }

            // placeRandomBlock picks only tile 121 until applyRule case 41 or 42 raises this.
            this.kindCount = 1;
            this.researchExhausted = false;
            this.skipCount = 0;
            this.forceFlag = 0;
            // Serial tags handed out by spawnUnit start again at 0, and map reveal and player
            // invulnerability are off.
            this.canvas.nextSerialTag = 0;
            this.canvas.mapRevealed = false;
            this.canvas.playerInvulnerable = false;
        } catch (Exception ignored) {
            ;
        }

    }

    // Plans the segments from (x, y) to (endX, endY) and copies the chosen run into the map layers at offset.
    private byte placeRun(int y, int x, int endY, int endX, int offset) {
        try {
            // buildSegments picks the path with the fewest blocked steps, marks obstacle exits on
            // groundTiles and records up to obstacleCount obstacles.
            this.buildSegments(x, y, endX, endY);
            this.stepIndex = 0;

            // Each pass handles one obstacle: traceSegments walks both detours, and either the
            // route is cut near this obstacle or a detour is spliced in and the loop moves on to
            // the obstacle that detour reached.
            while(this.stepIndex < this.obstacleCount) {
                this.traceSegments();
                // With both detours clear, neither walk reached a later exit marker, so the
                // obstacle cannot be passed and the route is cut here.
                if (!this.detourBlocked[0] && !this.detourBlocked[1]) {
                    this.findBestCandidate();
                    // No detour point is closer to the target than the entry, so the route keeps
                    // its points up to and including the entry point.
                    if (this.bestCandidate < 0) {
                        this.segmentLength[this.order[0]] = (byte)(this.breakpoints[0][2][this.stepIndex] + 1);
                    } else {
                        // Setting this flag makes the swap test in mergeSegments leave the
                        // candidate's detour in order[1]: for bit 0 no swap happens, for bit 1 the
                        // swap moves order[2] into order[1]. mergeSegments(false) then appends
                        // that detour cut after the candidate point without extending past the
                        // obstacle.
                        this.segmentLength[this.order[(this.bestCandidate & 1) + 1]] = (byte)((this.bestCandidate >> 1) + 1);
                        this.detourBlocked[this.bestCandidate & 1] = true;
                        this.mergeSegments(false);
                        this.detourBlocked[this.bestCandidate & 1] = false;
                    }
                    break;
                }

                // At least one detour reached a later obstacle's exit; mergeSegments splices the
                // shorter reaching detour in, appends the rest of the old path and sets stepIndex
                // to that obstacle, so the increment below continues after it.
                this.mergeSegments(true);
                // unitRoutes rows hold 50 columns, so tracing stops once this run would reach the
                // end of the row from offset.
                if (this.segmentLength[this.order[0]] + offset >= 50) {
                    break;
                }

                ++this.stepIndex;
            }

            // Restore the cells that were overwritten while tracing.
            this.restoreIndex = 0;

            while(this.restoreIndex < this.obstacleCount) {
                // A negative x marks a breakpoint whose cell was not saved, so nothing is written
                // back for it. groundTiles is indexed [y][x].
                if (this.breakpoints[1][0][this.restoreIndex] >= 0) {
                    this.canvas.groundTiles[this.breakpoints[1][1][this.restoreIndex]][this.breakpoints[1][0][this.restoreIndex]] = this.savedCells[this.restoreIndex];
                }

                ++this.restoreIndex;
            }

            // Only runs of a legal pass count, so tryReplace can compare the legal route length
            // with the shortcut.
            if (this.checkLegal && this.segmentLength[this.order[0]] > 0) {
                this.lastCost += this.segmentLength[this.order[0]];
            }

            // A route row holds 50 columns, so a run starting at offset keeps at most 50 - offset
            // points; offset 44 leaves 6.
            if (this.segmentLength[this.order[0]] + offset >= 50) {
                this.segmentLength[this.order[0]] = (byte)(50 - offset);
            }

            this.stepIndex = 0;

            // Copies the run into the unit's route row at columns offset.., after earlier legs of
            // the same route.
            while(this.stepIndex < this.segmentLength[this.order[0]]) {
                // Layer 0 receives the x coordinates and layer 1 the y coordinates of the chosen
                // segment, in the row for unitIndex.
                this.unitRoutes[0][this.unitIndex][this.stepIndex + offset] = this.segmentPoints[this.order[0]][0][this.stepIndex];
                this.unitRoutes[1][this.unitIndex][this.stepIndex + offset] = this.segmentPoints[this.order[0]][1][this.stepIndex];
                ++this.stepIndex;
            }

            // The unit restarts at route column 0 and its 1313 frame counter is zeroed.
            this.unitAttributes[1010 + this.unitIndex] = 0;
            this.unitAttributes[1313 + this.unitIndex] = 0;
        } catch (Exception ignored) {
            ;
        }

        return this.segmentLength[this.order[0]];
    }

    // Builds a waypoint path from (x, y) to (endX, endY) and returns its last index.
    private byte planRoute(int y, int x, int endY, int endX) {
        try {
            this.path[0][0] = (byte)x;
            this.path[1][0] = (byte)y;
            this.pathLength = 1;
            this.buildSegments(x, y, endX, endY);
            this.stepIndex = 0;

            while(this.stepIndex < this.obstacleCount) {
                this.traceSegments();
                if (!this.detourBlocked[0] && !this.detourBlocked[1]) {
                    this.findBestCandidate();
                    // When both detours are clear, the last waypoint is the best candidate point
                    // or the obstacle entry, and the route ends there instead of at the requested
                    // end point.
                    this.path[0][this.pathLength] = this.bestCandidate < 0 ? this.breakpoints[0][0][this.stepIndex] : this.segmentPoints[this.order[(this.bestCandidate & 1) + 1]][0][this.bestCandidate >> 1];
                    this.path[1][this.pathLength] = this.bestCandidate < 0 ? this.breakpoints[0][1][this.stepIndex] : this.segmentPoints[this.order[(this.bestCandidate & 1) + 1]][1][this.bestCandidate >> 1];
                    this.restoreIndex = 0;

                    while(this.restoreIndex < this.obstacleCount) {
                        if (this.breakpoints[1][0][this.restoreIndex] >= 0) {
                            this.canvas.groundTiles[this.breakpoints[1][1][this.restoreIndex]][this.breakpoints[1][0][this.restoreIndex]] = this.savedCells[this.restoreIndex];
                        }

                        ++this.restoreIndex;
                    }

                    // The markers must be cleared before returning, or the next planning call
                    // would read them as obstacle exits.
                    return (byte)this.pathLength;
                }

                // Picks 1 when detour order[1] reached a marker and is the shorter one, or when
                // order[2] did not reach one; otherwise 2. The middle point of that detour becomes
                // the next waypoint.
                this.innerIndex = this.detourBlocked[0] && this.segmentLength[this.order[1]] < this.segmentLength[this.order[2]] || !this.detourBlocked[1] ? 1 : 2;
                this.path[0][this.pathLength] = this.segmentPoints[this.order[this.innerIndex]][0][this.segmentLength[this.order[this.innerIndex]] / 2];
                this.path[1][this.pathLength] = this.segmentPoints[this.order[this.innerIndex]][1][this.segmentLength[this.order[this.innerIndex]] / 2];
                // segmentCost of the chosen detour is the obstacle it reached, so planning
                // continues after that obstacle.
                this.stepIndex = this.segmentCost[this.order[this.innerIndex]];
                ++this.pathLength;
                ++this.stepIndex;
            }

            // Having passed every obstacle, the end point closes the path at index pathLength.
            this.routeState = 0;
            this.path[0][this.pathLength] = (byte)endX;
            this.path[1][this.pathLength] = (byte)endY;
            this.restoreIndex = 0;

            while(this.restoreIndex < this.obstacleCount) {
                if (this.breakpoints[1][0][this.restoreIndex] >= 0) {
                    this.canvas.groundTiles[this.breakpoints[1][1][this.restoreIndex]][this.breakpoints[1][0][this.restoreIndex]] = this.savedCells[this.restoreIndex];
                }

                ++this.restoreIndex;
            }
        } catch (Exception ignored) {
            ;
        }

        return (byte)this.pathLength;
    }

    /**
     * Path state is shared through fields: stepIndex holds the current obstacle for tracing, merging
     * and candidate search, and buildSegments overwrites it, so these methods must not be interleaved.
     */

    private int loopIndex;
    private int deadCount;
    private int deltaX2;
    private int count2;
    private int direction;
    private int pointIdx;
    private int candidate;
    private int dist;
    private int bestDist;
    private int bestIdx;
    private int candidateCount;
    private byte moveCount;
    private byte totalCost;
    private byte moveIdx;
    /**
     * Target code handed between scanArea, assignTarget and their callers: a positive unit id, a
     * negated building id, or a value above 100 for a map point such as 126.
     */
    private int chosenTarget;

    // Picks the point on the two detour segments that lies closest to the unit's target.
    private void findBestCandidate() {
        // Squared distance from the unit's destination (1717, 1818) to the entry of the current
        // obstacle, the value a detour point has to beat.
        bestDist = (unitAttributes[1717 + unitIndex] - breakpoints[0][0][stepIndex]) * (unitAttributes[1717 + unitIndex] - breakpoints[0][0][stepIndex]) + (unitAttributes[1818 + unitIndex] - breakpoints[0][1][stepIndex]) * (unitAttributes[1818 + unitIndex] - breakpoints[0][1][stepIndex]);
        bestCandidate = -1;
        // Detour points are only searched when this squared distance exceeds stopDistance.
        if (bestDist > stopDistance) {
            // Twice the length of the longer detour, so even candidates walk detour order[1] and
            // odd ones order[2] in step; candidate 6 is point 3 of order[1].
            candidateCount = segmentLength[order[segmentLength[order[1]] > segmentLength[order[2]] ? 1 : 2]] << 1;
            candidate = 0;

            while (candidate < candidateCount) {
                // Skips candidate indices beyond the end of the shorter detour.
                if (segmentLength[order[(candidate & 1) + 1]] > candidate >> 1) {
                    dist = (unitAttributes[1717 + unitIndex] - segmentPoints[order[(candidate & 1) + 1]][0][candidate >> 1]) * (unitAttributes[1717 + unitIndex] - segmentPoints[order[(candidate & 1) + 1]][0][candidate >> 1]) + (unitAttributes[1818 + unitIndex] - segmentPoints[order[(candidate & 1) + 1]][1][candidate >> 1]) * (unitAttributes[1818 + unitIndex] - segmentPoints[order[(candidate & 1) + 1]][1][candidate >> 1]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestCandidate = candidate;
                        // Stop at the first improving point that is already within stopDistance of
                        // the target.
                        if (getDistance(segmentPoints[order[(candidate & 1) + 1]][0][candidate >> 1], segmentPoints[order[(candidate & 1) + 1]][1][candidate >> 1]) >> 3 <= stopDistance) {
                            return;
                        }
                    }
                }

                ++candidate;
            }
        }

    }

    /**
     * Plans a route from the start to the end cell, writes it into the unit's route row and
     * returns the number of columns written. Parameters come y before x. When nothing can be
     * written and the unit has no target, it counts failures and after five gives the unit up on
     * its destination.
     */
    private byte scoreSegment(int startY, int startX, int endY, int endX) {
        totalCost = 0;
        // 0x1c000 holds bits 14, 15 and 16, so unit types 14 to 16 never plan a route here.
        if ((0x1c000 & 1 << unitAttributes[2323 + unitIndex]) == 0) {
            moveCount = planRoute(startY, startX, endY, endX);

            for (moveIdx = 0; moveIdx < moveCount; ++moveIdx) {
                // Each leg is written at offset totalCost so the legs join end to end in the row;
                // the loop stops after a leg that left both detour flags clear, which means
                // placeRun cut that leg short of an obstacle.
                totalCost = (byte)(totalCost + placeRun(path[1][moveIdx], path[0][moveIdx], path[1][moveIdx + 1], path[0][moveIdx + 1], totalCost));
                if (!detourBlocked[0] && !detourBlocked[1]) {
                    break;
                }
            }
        } else {
            // Types 14 to 16 keep a target code of 127 and return 0; any other target is dropped
            // and the failure counter 1515 is set to 5.
            if (unitAttributes[1919 + unitIndex] == Byte.MAX_VALUE) {
                return 0;
            }
            unitAttributes[1919 + unitIndex] = 0;
            unitAttributes[1515 + unitIndex] = 5;
        }

        // The counter moves away from 0 by one on each failed call: starting at 0 it goes -1, -2
        // and reaches -5 after five failures, while starting at 1 it reaches 5 after four.
        if (totalCost == 0 && unitAttributes[1919 + unitIndex] == 0) {
            unitAttributes[1515 + unitIndex] = (byte)(unitAttributes[1515 + unitIndex] + (unitAttributes[1515 + unitIndex] > 0 ? 1 : -1));
            if (unitAttributes[1515 + unitIndex] >= 5 || unitAttributes[1515 + unitIndex] <= -5) {
                // An enemy patrol unit waiting at waypoint count - 3 before its group's arrival
                // tick keeps its counter one step short of the limit while forceFlag is set, so it
                // retries instead of giving up.
                if (forceFlag != 0 && side == canvas.enemySide && unitAttributes[4646 + unitIndex] == unitAttributes[4545 + unitIndex] - 3 && patrolArrivalTicks[unitAttributes[4848 + unitIndex]] > canvas.levelTicks) {
                    unitAttributes[1515 + unitIndex] = (byte)(unitAttributes[1515 + unitIndex] - (unitAttributes[1515 + unitIndex] > 0 ? 1 : -1));
                } else {
                    unitAttributes[1515 + unitIndex] = 0;
                    // If the unit stands on its current stored waypoint k, it moves on to k + 1;
                    // point k is read at 3535 + 202k for x and 3636 + 202k for y, so k = 2 reads
                    // 3939 and 4040. Passing the last point ends the waypoint list.
                    if (unitAttributes[4545 + unitIndex] > 0 && unitAttributes[4646 + unitIndex] >= 0 && unitAttributes[1717 + unitIndex] == unitAttributes[3535 + (unitAttributes[4646 + unitIndex] * 101 << 1) + unitIndex] && unitAttributes[1818 + unitIndex] == unitAttributes[3636 + (unitAttributes[4646 + unitIndex] * 101 << 1) + unitIndex]) {
                        ++unitAttributes[4646 + unitIndex];
                        if (unitAttributes[4646 + unitIndex] >= unitAttributes[4545 + unitIndex]) {
                            unitAttributes[4545 + unitIndex] = 0;
                        }
                    }

                    // Giving up sets the destination to the unit's own cell, which stops it.
                    unitAttributes[1717 + unitIndex] = unitAttributes[unitIndex];
                    unitAttributes[1818 + unitIndex] = unitAttributes[101 + unitIndex];
                }
            }
        }

        return totalCost;
    }

    /**
     * Plans a new route for the current unit and stores its length in 1111. Units with positive
     * reach first plan as if the opposing side's structures were passable; if that route crosses
     * one within reach, they also plan the legal route and, when it is more than 10 columns
     * longer, attack the structure instead.
     */
    private void tryReplace(int startY, int startX, int endY, int endX) {
        // Units with no reach just take the normal route.
        if (unitTypeStats[3][unitAttributes[2323 + unitIndex]] <= 0) {
            unitAttributes[1111 + unitIndex] = scoreSegment(startY, startX, endY, endX);
        } else {
            // Scored with checkLegal false so cells in the opposing side's range do not block (see
            // isObstacle); the flag is restored right after.
            checkLegal = false;
            unitAttributes[1111 + unitIndex] = scoreSegment(startY, startX, endY, endX);
            checkLegal = true;
            int reach = Math.min(unitTypeStats[3][unitAttributes[2323 + unitIndex]], unitAttributes[1111 + unitIndex]);

            byte step;
            // Finds the first route column within reach that lies on a structure id inside the
            // opposing side's STRUCTURE_ID_RANGES pair.
            for (step = 0; step < reach && (boardMap[unitRoutes[1][unitIndex][step]][unitRoutes[0][unitIndex][step]] < dataShorts[dataShortOffsets[STRUCTURE_ID_RANGES] + ((side ^ 1) << 1)] || boardMap[unitRoutes[1][unitIndex][step]][unitRoutes[0][unitIndex][step]] > dataShorts[dataShortOffsets[STRUCTURE_ID_RANGES] + ((side ^ 1) << 1) + 1]); ++step) {}

            // With no such column in reach, the shortcut route stays as planned.
            if (step < reach) {
                byte blockX = unitRoutes[0][unitIndex][step];
                byte blockY = unitRoutes[1][unitIndex][step];
                // Columns of the shortcut still ahead of the unit, counted from its current route
                // position 1010.
                int costBefore = unitAttributes[1111 + this.unitIndex] - unitAttributes[1010 + this.unitIndex];
                // step < reach <= the score, so the score is at least 1 here and this index is
                // never negative.
                byte lastX = unitRoutes[0][this.unitIndex][unitAttributes[1111 + this.unitIndex] - 1];
                byte lastY = unitRoutes[1][this.unitIndex][unitAttributes[1111 + this.unitIndex] - 1];
                lastCost = 0;
                // Replans legally from the unit's own cell to the shortcut's last cell;
                // scoreSegment takes y before x here.
                unitAttributes[1111 + this.unitIndex] = scoreSegment(unitAttributes[101 + this.unitIndex], unitAttributes[0 + this.unitIndex], lastY, lastX);
                // For example 8 columns ahead on the shortcut against a legal route of 19 gives 19
                // > 18, so the unit targets the blocking structure with code 126.
                if (lastCost > costBefore + 10) {
                    chosenTarget = 126;
                    targetX = blockX;
                    targetY = blockY;
                    assignTarget(this.unitIndex, 0, false);
                }
            }
        }
    }

    /**
     * Builds three candidate straight-line paths of equal length from start to end, picks the one
     * with the fewest blocked cells as order[0], and records every obstacle on it with entry and
     * exit, marking each exit cell on groundTiles. Exceptions end the method silently with partly
     * built state.
     */
    private void buildSegments(int startX, int startY, int endX, int endY) {
        try {
            int dy = endY - startY;
            int dx = endX - startX;
            // Worked example: from (2, 2) to (7, 0) gives dx = 5 and dy = -2, so shapeFlags = 5,
            // deltas = (3, 2) and every path has 5 points.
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

            // The larger axis decides which table 0 vector pair is used and which count goes
            // first.
            if (dx > dy) {
                ++this.shapeFlags;
                this.deltas[0] = (byte)(dx - dy);
                this.deltas[1] = (byte)dy;
            } else {
                this.deltas[0] = (byte)(dy - dx);
                this.deltas[1] = (byte)dx;
            }

            // All three walks start on the start cell; the start itself is never stored as a path
            // point.
            for (stepIndex = 0; stepIndex < 3; ++stepIndex) {
                points[stepIndex << 1] = (byte)startX;
                points[(stepIndex << 1) + 1] = (byte)startY;
            }

            // Every path has deltas[0] + deltas[1] points, and costs start at 0.
            for (this.stepIndex = 0; this.stepIndex < 3; ++this.stepIndex) {
                this.segmentLength[this.stepIndex] = (byte)(this.deltas[0] + this.deltas[1]);
                this.segmentCost[this.stepIndex] = 0;
            }

            // Two paths that take the straight and the diagonal steps in opposite order
            for (deltaX2 = 0; deltaX2 < 2; ++deltaX2) {
                this.deadCount = 0;

                // With deltaX2 0, stepIndex runs 0 then 1 and stops at 2; with deltaX2 1 it runs 1
                // then 0 and stops at -1, so the two paths take the same steps in opposite order.
                for (this.stepIndex = this.deltaX2; this.stepIndex != 2 - 3 * this.deltaX2; this.stepIndex = this.stepIndex + (1 - 2 * this.deltaX2)) {
                    // Takes deltas[stepIndex] steps of kind stepIndex, storing each new point at
                    // index deadCount, which keeps counting across both kinds.
                    for (this.innerIndex = 0; this.innerIndex < this.deltas[this.stepIndex]; ++this.deadCount) {
                        // Table 0 holds, for each shapeFlags value, the x and y of step kind 0 at
                        // +0 and +1 and of step kind 1 at +2 and +3.
                        points[deltaX2 << 1] = (byte)(points[deltaX2 << 1] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + (this.stepIndex << 1)]);
                        points[(deltaX2 << 1) + 1] = (byte)(points[(deltaX2 << 1) + 1] + dataTable[offsetTable[0] + (this.shapeFlags << 2) + (this.stepIndex << 1) + 1]);
                        segmentPoints[deltaX2][0][deadCount] = points[deltaX2 << 1];
                        segmentPoints[deltaX2][1][deadCount] = points[(deltaX2 << 1) + 1];
                        // Free cells cost nothing; occupied cells cost isObstacle's 0 or 1, so
                        // cells that the current unit may pass do not count.
                        segmentCost[deltaX2] = (byte)(segmentCost[deltaX2] + (boardMap[points[(deltaX2 << 1) + 1]][points[deltaX2 << 1]] == 0 ? 0 : this.isObstacle(points[deltaX2 << 1], points[(deltaX2 << 1) + 1])));
                        ++this.innerIndex;
                    }
                }
            }

            // Third path interleaves both step kinds evenly
            this.deltaX2 = 0;
            this.count2 = 0;
            // innerIndex accumulates in units of 50 per step of kind 0 and direction per step of
            // kind 1; with deltas (2, 2), direction is 50 and the path alternates kind 0, kind 1,
            // kind 0, kind 1.
            innerIndex = direction = this.deltas[1] > 0 ? this.deltas[0] * 50 / this.deltas[1] : 1000000;

            for (this.stepIndex = 0; this.stepIndex < this.deltas[0] + this.deltas[1]; ++this.stepIndex) {
                // A kind 0 step is taken while the accumulator is at least 50 and kind 0 steps
                // remain, or once every kind 1 step is used up.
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

                this.segmentPoints[2][0][this.stepIndex] = points[4];
                this.segmentPoints[2][1][this.stepIndex] = points[5];
                this.segmentCost[2] = (byte)(this.segmentCost[2] + (boardMap[points[5]][points[4]] == 0 ? 0 : this.isObstacle(points[4], points[5])));
            }

            // Picks the lowest cost; on a tie the lower path number wins because the comparison is
            // strict.
            this.innerIndex = 1000;

            for (this.stepIndex = 0; this.stepIndex < 3; ++this.stepIndex) {
                if (this.segmentCost[this.stepIndex] < this.innerIndex) {
                    this.innerIndex = this.segmentCost[this.stepIndex];
                    this.order[0] = (byte)this.stepIndex;
                }
            }

            // The other two paths follow cyclically; order[0] = 2 gives order[1] = 0 and order[2]
            // = 1.
            this.order[1] = (byte)((this.order[0] + 1) % 3);
            this.order[2] = (byte)((this.order[0] + 2) % 3);
            stepBlocked = 0;
            obstacleCount = 0;
            // A path without blocked cells needs no obstacle records, and obstacleCount stays 0.
            if (segmentCost[order[0]] > 0) {
                stepIndex = 0;
                while (stepIndex < segmentLength[order[0]]) {
                    previousStepBlocked = stepBlocked;
                    byte px = segmentPoints[order[0]][0][stepIndex];
                    byte py = segmentPoints[order[0]][1][stepIndex];
                    stepBlocked = boardMap[py][px] == 0 ? 0 : this.isObstacle(px, py);
                    // A free-to-blocked change starts an obstacle; an eleventh one ends the scan,
                    // so at most 10 are recorded.
                    if (previousStepBlocked == 0 && stepBlocked != 0) {
                        if (obstacleCount >= 10) {
                            break;
                        }

                        // The entry is the last free point, or the start cell when the very first
                        // step is blocked.
                        breakpoints[0][0][obstacleCount] = (stepIndex == 0) ? (byte)startX : segmentPoints[order[0]][0][stepIndex - 1];
                        breakpoints[0][1][obstacleCount] = (stepIndex == 0) ? (byte)startY : segmentPoints[order[0]][1][stepIndex - 1];
                        // Index of the entry in the followed path, -1 when the first step is
                        // blocked; mergeSegments keeps points 0..this index.
                        breakpoints[0][2][obstacleCount] = (byte)(stepIndex - 1);
                        // No exit is known yet; a run that lasts to the end of the path keeps -1,
                        // and the restore loops then skip it.
                        breakpoints[1][0][obstacleCount] = -1;
                        ++obstacleCount;
                    } else if (previousStepBlocked != 0 && stepBlocked == 0) {
                        // An exit always follows an entry because previousStepBlocked starts at 0, so
                        // obstacleCount - 1 is a recorded obstacle.
                        breakpoints[1][0][obstacleCount - 1] = px;
                        breakpoints[1][1][obstacleCount - 1] = py;
                        breakpoints[1][2][obstacleCount - 1] = (byte)stepIndex;
                        // The marker written next is (byte)(256 - obstacleCount), which is -1 for
                        // the first obstacle and -10 for the tenth, i.e. -(index + 1).
                        savedCells[obstacleCount - 1] = canvas.groundTiles[py][px];
                        // Mark the exit cell with the obstacle's number
                        canvas.groundTiles[py][px] = (byte)(256 - obstacleCount);
                    }
                    stepIndex++;
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Walks around the current obstacle in both directions, recording each detour.
    private void traceSegments() {
        // The walk keeps the obstacle on one side: it turns from its heading until a free cell
        // appears, moves there and turns back by two steps; the first detour turns with direction
        // +1 and the second with -1.
        try {
            // direction is +1 for the detour in order[1] and becomes -1 for order[2] at the end of
            // the first pass.
            direction = 1;
            deltaX2 = 1;
            while (deltaX2 < 3) {
                // pointIdx is the path row and position slot that this detour reuses.
                pointIdx = order[deltaX2];
                segmentLength[pointIdx] = 0;
                detourBlocked[deltaX2 - 1] = false;
                // Starting heading is the step from the entry into the first blocked point: table
                // 2 at 4 + dx + 3 * dy for dx and dy in -1..1.
                stepDir = dataTable[this.offsetTable[2] + (segmentPoints[order[0]][0][breakpoints[0][2][stepIndex] + 1] - breakpoints[0][0][stepIndex]) + (segmentPoints[order[0]][1][breakpoints[0][2][stepIndex] + 1] - breakpoints[0][1][stepIndex]) * 3 + 4];
                points[pointIdx << 1] = breakpoints[0][0][stepIndex];
                points[(pointIdx << 1) + 1] = breakpoints[0][1][stepIndex];
                // innerIndex counts stored detour points; 130 is a stop value above the 127 check
                // below.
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
                                // deadCount is 2 for a probe off the map, otherwise 0 for a
                                // passable cell and 1 for a blocked one.
                                deadCount = probeX < width && probeY < this.height && probeX >= 0 && probeY >= 0 ? (boardMap[probeY][probeX] == 0 ? 0 : this.isObstacle(probeX, probeY)) : 2;
                                if (deadCount == 2) {
                                    // Leaving the map ends this detour with detourBlocked false.
                                    innerIndex = 130;
                                } else {
                                    if (deadCount == 0) {
                                        // On odd headings the neighbouring heading is also
                                        // examined, so a marker or the entry diagonal to the move
                                        // is noticed before stepping.
                                        if ((stepDir & 1) > 0) {
                                            byte cellVal;
                                            // A marked value below -stepIndex, down to -10, is the
                                            // exit of a later obstacle; -(cellVal + 1) turns it
                                            // back into that obstacle's index, so -3 gives index
                                            // 2, which matches while tracing obstacle 0 or 1.
                                            if ((cellVal = canvas.groundTiles[points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + (stepDir + direction & 7)]][points[pointIdx << 1] + dataTable[this.offsetTable[1] + (stepDir + direction & 7)]]) < -stepIndex && cellVal >= -10) {
                                                segmentCost[pointIdx] = (byte)-(cellVal + 1);
                                                detourBlocked[deltaX2 - 1] = true;
                                                innerIndex = 130;
                                                break step;
                                            }

                                            // Reaching the entry again means the walk went all the
                                            // way round without finding an exit marker, and this
                                            // detour ends unblocked.
                                            if (points[pointIdx << 1] + dataTable[this.offsetTable[1] + (stepDir + direction & 7)] == breakpoints[0][0][stepIndex] && points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + (stepDir + direction & 7)] == breakpoints[0][1][stepIndex]) {
                                                innerIndex = 130;
                                                break step;
                                            }
                                        }

                                        // Moves onto the free probe cell.
                                        points[pointIdx << 1] = (byte)(points[pointIdx << 1] + dataTable[this.offsetTable[1] + stepDir]);
                                        points[(pointIdx << 1) + 1] = (byte)(points[(pointIdx << 1) + 1] + dataTable[this.offsetTable[1] + 8 + stepDir]);
                                        break step;
                                    }

                                    // The probe is blocked, so the heading turns one step in this
                                    // detour's direction; eight turns without a free cell end the
                                    // walk.
                                    stepDir = (byte)(stepDir + direction & 7);
                                    ++count2;
                                    continue;
                                }
                            }
                        }

                        // The walk moved and is not back on the entry, so the new point is either
                        // a marker hit or another detour point.
                        if (count2 < 8 && (points[pointIdx << 1] != breakpoints[0][0][stepIndex] || points[(pointIdx << 1) + 1] != breakpoints[0][1][stepIndex])) {
                            if (innerIndex <= 127) {
                                byte cellVal;
                                // Standing on an exit marker ends the detour successfully:
                                // segmentCost keeps that obstacle's index, -(marker + 1).
                                if ((cellVal = canvas.groundTiles[points[(pointIdx << 1) + 1]][points[pointIdx << 1]]) < -stepIndex && cellVal >= -10) {
                                    segmentCost[pointIdx] = (byte)-(cellVal + 1);
                                    detourBlocked[deltaX2 - 1] = true;
                                    break;
                                } else {
                                    segmentPoints[pointIdx][0][innerIndex] = points[pointIdx << 1];
                                    segmentPoints[pointIdx][1][innerIndex] = points[(pointIdx << 1) + 1];
                                    ++segmentLength[pointIdx];
                                    // Turning back by two headings keeps the walk pressed against
                                    // the obstacle.
                                    stepDir = (byte)(stepDir - (direction << 1) & 7);
                                    ++innerIndex;
                                    continue outerLoop;
                                }
                            }
                            break;
                        }

                        if (count2 >= 8) {
                            detourBlocked[2] = false;
                        }
                        break;
                    }
                    break;
                }
                // The second detour walks round the other way.
                direction = -direction;
                ++deltaX2;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Replaces the followed path with its prefix up to the current obstacle's entry plus one
     * detour; with extend true it also appends the old path from the exit of the obstacle that
     * detour reached and shifts the later obstacle records to match.
     */
    private void mergeSegments(boolean extend) {
        // After this swap order[1] is the detour to splice: detour 2 when detour 1 did not reach a
        // marker, or the shorter one when both did.
        if (!detourBlocked[0] || segmentLength[order[1]] > segmentLength[order[2]] && detourBlocked[1]) {
            deltaX2 = order[1];
            order[1] = order[2];
            order[2] = (byte)deltaX2;
        }

        // The prefix, points 0 up to the entry index, goes into the spare row order[2].
        for (deltaX2 = 0; deltaX2 <= breakpoints[0][2][stepIndex]; ++deltaX2) {
            segmentPoints[order[2]][0][deltaX2] = segmentPoints[order[0]][0][deltaX2];
            segmentPoints[order[2]][1][deltaX2] = segmentPoints[order[0]][1][deltaX2];
        }

        segmentLength[order[2]] = (byte)(breakpoints[0][2][stepIndex] + 1);

        // Appends the detour after the prefix while staying below 50 points.
        for (deltaX2 = 0; deltaX2 <= segmentLength[order[1]] && deltaX2 + segmentLength[order[2]] < 50; ++deltaX2) {
            segmentPoints[order[2]][0][deltaX2 + segmentLength[order[2]]] = segmentPoints[order[1]][0][deltaX2];
            segmentPoints[order[2]][1][deltaX2 + segmentLength[order[2]]] = segmentPoints[order[1]][1][deltaX2];
        }

        segmentLength[order[2]] = (byte)clamp(segmentLength[order[2]] + segmentLength[order[1]], 0, 50);
        // The merged row becomes order[0], and the old followed path moves to order[2] so its
        // points can still be appended.
        deltaX2 = order[0];
        order[0] = order[2];
        order[2] = (byte)deltaX2;
        // Extension needs room left in the 50-point limit.
        if (extend && segmentLength[order[0]] < 50) {

            // direction is the exit step index of the obstacle the detour reached, where the old
            // path is picked up again.
            direction = breakpoints[1][2][segmentCost[order[1]]];
            // Amount by which old path indices shift: with entry index 4, a detour of 7 points and
            // exit step 9, the merged row has 5 + 7 = 12 points, old index 9 lands at 12, and the
            // shift is 7 - 9 + 4 + 1 = 3.
            pointIdx = segmentLength[order[1]] - direction + breakpoints[0][2][stepIndex] + 1;

            for (deltaX2 = 0; deltaX2 <= segmentLength[order[2]] - direction && deltaX2 + segmentLength[order[0]] < 50; ++deltaX2) {
                segmentPoints[order[0]][0][deltaX2 + segmentLength[order[0]]] = segmentPoints[order[2]][0][deltaX2 + direction];
                segmentPoints[order[0]][1][deltaX2 + segmentLength[order[0]]] = segmentPoints[order[2]][1][deltaX2 + direction];
            }

            segmentLength[order[0]] = (byte)clamp(segmentLength[order[0]] + segmentLength[order[2]] - direction, 0, 50);
            // The current obstacle jumps to the one the detour reached; the caller's increment
            // then moves past it.
            stepIndex = segmentCost[order[1]];

            // Shift the indices of the remaining breakpoints by the inserted detour
            for (deltaX2 = stepIndex + 1; deltaX2 < obstacleCount; ++deltaX2) {
                breakpoints[0][2][deltaX2] = (byte)(breakpoints[0][2][deltaX2] + pointIdx);
                breakpoints[1][2][deltaX2] = (byte)(breakpoints[1][2][deltaX2] + pointIdx);
            }
        }

    }

    // Returns 1 when the occupied cell counts as an obstacle for the current unit, else 0.
    private byte isObstacle(int x, int y) {
        // The unit's own cell is never an obstacle.
        if (boardMap[y][x] == unitIndex) {
            return 0;
        } else if (canvas.fogMode < 2 && side == canvas.playerSide && (canvas.fogLayers[0][x >> 5][y] >> (x & 31) & 1) == 0) {
            return 0;
        } else if (canvas.fogMode == 2 && side == canvas.playerSide && (canvas.fogRows[y] >> (x & 31) & 1) == 0) {
            return 0;
        } else if (boardMap[y][x] >= 121 && boardMap[y][x] <= 123) {
            return 0;
        } else if (!checkLegal && boardMap[y][x] >= dataShorts[dataShortOffsets[STRUCTURE_ID_RANGES] + ((side ^ 1) << 1)] && boardMap[y][x] <= dataShorts[dataShortOffsets[STRUCTURE_ID_RANGES] + ((side ^ 1) << 1) + 1]) {
            return 0;
        } else if (boardMap[y][x] > (side ^ 1) * 50 && boardMap[y][x] <= ((side ^ 1) + 1) * 50 && (0x403f & 1 << unitAttributes[2323 + boardMap[y][x]]) != 0 && (16256 & 1 << unitAttributes[2323 + unitIndex]) != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    // Table lookup of the distance to the unit's target; 255 when farther than 15 cells on an axis.
    private int getDistance(int x, int y) {
        int dx = unitAttributes[1717 + unitIndex] - x;
        int dy = unitAttributes[1818 + unitIndex] - y;
        // Table 4 is 31 by 31 around the center (15, 15); callers shift the value right by 3 for a
        // distance and mask it with 7 for a heading.
        return dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15 ? dataTable[offsetTable[4] + (dy + 15) * 31 + 15 + dx] & 255 : 255;
    }

    byte cursorMode;
    byte xCoord;
    byte yCoord;
    short[] heroOccupied = new short[400];
    private byte[][] regenPeriod = new byte[2][2];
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
    private byte nStep;
    private byte[][][] tileMasks = new byte[5][8][8];
    private int loopIdx;
    private int spawnCount;
    private boolean[] sideFlags = new boolean[3];
    private int posX1;
    private int posY1;
    GameScreen parentTickable;
    short[][] rangeActions;
    private byte[] mapData;
    private short[] dataOffsets;
    private short[][] cells;
    private byte[] units;
    private byte[][] unitStats;
    private byte[][] animFrames;

    /**
     * One simulation tick. Every tenth tick it runs the group logic and the event script, every
     * fourth tick in fogMode 0 or 1 it refreshes vision, and every tick it processes all 100 unit
     * slots and then calls updateTick.
     */
    final void update() {
        // Every 30 ticks the screen's animation phase restarts.
        if (canvas.levelTicks % 30 == 0) {
            screen.animPhase = 0;
        }
        // The group logic only runs on ticks divisible by 10 and only when an enemy side exists.
        if (canvas.levelTicks % 10 == 0 && canvas.enemySide >= 0) {
            // respawn wave units that are no longer on the field
            for (int i = 0; i < 3; i++) {
                // ticks % period equals 10 * (i + 1), so group 0 with a period of 200 checks at
                // ticks 10, 210, 410; the period is 200 until the wave is assembled, then 800 at
                // difficulty 0 and 300 otherwise.
                if (phaseIndex[i] >= 0 && groupCounts[i] > 0
                        && canvas.levelTicks % (waveAssembled[i] ? screen.currentDifficulty == 0 ? 800 : 300 : 200) / 10 == i + 1) {
                    // Bits of slots already matched to an entry, so that two entries of the same
                    // type need two distinct slots; bit k stands for the k-th slot of the enemy
                    // side.
                    long found = 0L;
                    int entry = 0;
                    while (entry < waveUnitTypes[i][50]) {
                        int unitId = canvas.enemySide == 1 ? 51 : 1;
                        byte type = waveUnitTypes[i][entry];
                        for (; unitId <= (canvas.enemySide == 1 ? 100 : 50); unitId++) {
                            // A value v passes (v + 1 & 0xff) > 1 unless it is 0 or -1: 0 gives 1
                            // and -1 gives 0, so empty and dying slots are skipped.
                            if ((unitAttributes[unitId + 5454] + 1 & 0xff) > 1 && unitAttributes[unitId + 5656] == type
                                    && unitAttributes[unitId + 6666] == i
                                    && (found & 1L << unitId - (canvas.enemySide == 1 ? 51 : 1)) == 0L) {
                                found |= 1L << unitId - (canvas.enemySide == 1 ? 51 : 1);
                                break;
                            }
                        }
                        // The entry was matched, so the next entry is checked.
                        if (unitId <= (canvas.enemySide == 1 ? 100 : 50)) {
                            entry++;
                            continue;
                        }
                        // The spawn area for the missing entry comes from table 109 by unit type.
                        byte area = dataTable[offsetTable[109] + type];
                        for (int attempt = 0; attempt < 20; attempt++) {
                            // spawnRects[area][i] holds rectangles as (x, y, w, h) quadruples with
                            // their count at index 20. Masking with 0xffff keeps the random value
                            // non-negative before the modulo, and the modulo requires a non-zero
                            // count and size.
                            int rect = (random.nextInt() & 0xffff) % spawnRects[area][i][20];
                            int x = spawnRects[area][i][rect << 2]
                                    + (random.nextInt() & 0xffff) % spawnRects[area][i][(rect << 2) + 2];
                            int y = spawnRects[area][i][(rect << 2) + 1]
                                    + (random.nextInt() & 0xffff) % spawnRects[area][i][(rect << 2) + 3];
                            boolean free = true;
                            // The footprint from spriteBytes[18] and [19] plus a one-cell border
                            // must be empty; a 2 by 2 type at (10, 5) checks columns 9..12 and
                            // rows 4..7.
                            for (int px = x - 1; px <= x + canvas.spriteBytes[18][type] && free; px++) {
                                for (int py = y - 1; py <= y + canvas.spriteBytes[19][type] && free; py++) {
                                    if (boardMap[py][px] != 0) {
                                        free = false;
                                    }
                                }
                            }
                            if (free) {
                                // Up to 20 random positions are tried; if none is free, the entry
                                // stays missing until the next period.
                                screen.placeUnit(type, x, y, canvas.enemySide, i, false);
                                break;
                            }
                        }
                        // At most one missing entry is respawned per group per period. It stays on
                        // that entry, which also keeps waveAssembled false below.
                        break;
                    }
                    if (!waveAssembled[i]) {
                        // entry reaches the table count only when every wave entry was matched. Once
                        // true, the flag is never cleared here.
                        waveAssembled[i] = entry >= dataTable[offsetTable[108] + phaseIndex[i] + 1];
                    }
                }
            }
            // block cells of a side's area unless an own unit stands in its guard zone
            for (int i = 0; i < 3; i++) {
                // Checks once every 200 ticks at offset 10 * (i + 7), only for triggered groups
                // with buildings left.
                if (triggered[i] && groupCounts[i] > 0 && canvas.levelTicks % 200 / 10 == i + 7) {
                    blocked[i] = false;
                    // Scans the units of the non-enemy side for one inside the group's guard
                    // rectangles.
                    for (int unitId = canvas.enemySide == 1 ? 1 : 51; unitId <= (canvas.enemySide == 1 ? 50 : 100) && !blocked[i]; unitId++) {
                        if (unitAttributes[unitId + 1616] > 0) {
                            for (int rect = 0; rect < guardRects[i][8]; rect++) {
                                // guardRects[i] holds two inclusive (minX, minY, maxX, maxY)
                                // rectangles, with their count at index 8.
                                if (unitAttributes[unitId] >= guardRects[i][rect << 2]
                                        && unitAttributes[unitId + 101] >= guardRects[i][(rect << 2) + 1]
                                        && unitAttributes[unitId] <= guardRects[i][(rect << 2) + 2]
                                        && unitAttributes[unitId + 101] <= guardRects[i][(rect << 2) + 3]) {
                                    blocked[i] = true;
                                    break;
                                }
                            }
                        }
                    }
                    // With the guard zone empty, one empty cell of the group's region is filled
                    // per check, 1101 for enemy side 1 and 1001 otherwise.
                    if (!blocked[i]) {
                        boolean placed = false;
                        for (int rect = 0; rect < regionRects[i][40] && !placed; rect++) {
                            for (int fillX = regionRects[i][rect << 2]; fillX < regionRects[i][rect << 2] + regionRects[i][(rect << 2) + 2]
                                    && !placed; fillX++) {
                                for (int fillY = regionRects[i][(rect << 2) + 1]; fillY
                                        < regionRects[i][(rect << 2) + 1] + regionRects[i][(rect << 2) + 3] && !placed; fillY++) {
                                    if (boardMap[fillY][fillX] == 0) {
                                        boardMap[fillY][fillX] = canvas.enemySide == 1 ? (short) 1101 : (short) 1001;
                                        // A cell inside the view window requests redraw mode 4.
                                        if (fillX > viewX && fillY > viewY && fillX < viewX + 8 && fillY < viewY + viewRows) {
                                            screen.redrawMode = 4;
                                        }
                                        placed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (canvas.enemySide == 1) {
                for (int i = 0; i < 3; i++) {
                    // Random blocks are only dropped when the enemy is side 1, once every 100
                    // ticks at offset 10 * (i + 4), while the group is not blocked.
                    if (randomBlockRects[i][40] > 0 && groupCounts[i] > 0 && canvas.levelTicks % 100 / 10 == i + 4 && !blocked[i]) {
                        placeRandomBlock(i);
                    }
                }
            }
            if (!researchExhausted) {
                // Enemy research is attempted once every 420 ticks, at offset 120.
                if (canvas.levelTicks % 420 / 10 == 12) {
                    for (byte unit = canvas.enemySide == 1 ? (byte) 51 : (byte) 1;
                            unit <= (canvas.enemySide == 1 ? 100 : 50) && !researchExhausted; unit++) {
                        // Only idle buildings of type 4 or 12 start research; nextInt() % 10 lies
                        // in -9..9, and the test passes for any remainder below 4 * (1 +
                        // difficulty).
                        if ((unitAttributes[unit + 5454] + 1 & 0xff) > 1 && (unitAttributes[unit + 5656] == 4 || unitAttributes[unit + 5656] == 12)
                                && unitAttributes[unit + 6868] < 0 && random.nextInt() % 10 < 4 * (1 + screen.currentDifficulty)) {
                            // The flag stays set if no bit qualifies, which ends research attempts
                            // for the battle; a found bit clears it again.
                            researchExhausted = true;
                            // Side 0 draws from bits 0..23 and side 1 from bits 24..47. A bit must
                            // be set in availableMask and clear in both researchedMask and blockedMask, and it is
                            // then claimed in researchedMask.
                            for (int i = canvas.enemySide == 1 ? 24 : 0; i < (canvas.enemySide == 1 ? 48 : 24); i++) {
                                if ((researchedMask & 1L << i) == 0L && (availableMask & 1L << i) != 0L && (blockedMask & 1L << i) == 0L) {
                                    unitAttributes[unit + 6868] = (byte) i;
                                    // Research time 100 is reached by updateTick, which adds 1
                                    // every fourth tick, after 400 ticks.
                                    unitAttributes[unit + 6767] = 100;
                                    researchedMask |= 1L << i;
                                    researchExhausted = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // run due script commands
            while (eventPointer < eventCount && canvas.levelTicks >= lastTick + (eventScript[4][eventPointer] & 0xff) * 10) {
                switch (eventScript[0][eventPointer]) {
                    case 20:
                        // Values 0..29 set both reinforcement kinds to the same level. 30..59 set
                        // kind 0 and 60..89 set kind 1, each to value % 30; for example, 65 gives
                        // reinforcementLevels[1][group] = 5.
                        if (eventScript[3][eventPointer] / 30 == 0) {
                            reinforcementLevels[0][eventScript[5][eventPointer]] = reinforcementLevels[1][eventScript[5][eventPointer]] = eventScript[3][eventPointer];
                        } else {
                            reinforcementLevels[eventScript[3][eventPointer] / 30 - 1][eventScript[5][eventPointer]] = (byte) (eventScript[3][eventPointer] % 30);
                        }
                        nextReinforcementTicks[eventScript[5][eventPointer]] = canvas.levelTicks;
                        break;
                    case 21:
                        // Patrol period for the group; the first assignment is due at once.
                        patrolPeriods[eventScript[5][eventPointer]] = eventScript[3][eventPointer];
                        nextPatrolTicks[eventScript[5][eventPointer]] = canvas.levelTicks;
                        break;
                    case 23:
                        // Loop end: a value of -1 loops forever; otherwise the block runs value +
                        // 1 times, since value 2 jumps back on counts 0 and 1 and falls through on
                        // count 2.
                        if (scriptLoopCount >= eventScript[3][eventPointer] && eventScript[3][eventPointer] != -1) {
                            scriptLoopCount = 0;
                            skipCount = 0;
                            break;
                        }
                        // jump back to the loop start marker
                        while (eventScript[0][eventPointer] != 22 && eventPointer > 0) {
                            eventPointer--;
                        }
                        scriptLoopCount++;
                        break;
                    case 24:
                        // Rule 2 declares the enemy beaten immediately; updateTick and removeUnit
                        // evaluate rules 0, 1 and values above 50.
                        enemyLossRule = eventScript[3][eventPointer];
                        screen.bonusLevel = eventScript[1][eventPointer];
                        screen.scoreGoal = eventScript[2][eventPointer];
                        if (enemyLossRule == 2) {
                            battleResult = 1;
                        }
                        break;
                    case 25:
                        playerLossRule = eventScript[3][eventPointer];
                        // Starting money of both sides, read unsigned and times 10, so 30 gives
                        // 300.
                        sideCounters[0][4] = (short) ((eventScript[1][eventPointer] & 0xff) * 10);
                        sideCounters[1][4] = (short) ((eventScript[2][eventPointer] & 0xff) * 10);
                        break;
                    case 26:
                        // Stores x, y as rally point number value of the group; the rally count at
                        // index 8 is left unchanged.
                        rallyPoints[eventScript[5][eventPointer]][eventScript[3][eventPointer] << 1] = eventScript[1][eventPointer];
                        rallyPoints[eventScript[5][eventPointer]][(eventScript[3][eventPointer] << 1) + 1] = eventScript[2][eventPointer];
                        break;
                    case 27: {
                        // Groups 0..2 spawn for side 1, others for side 0.
                        int side = eventScript[5][eventPointer] < 3 ? 1 : 0;
                        // The value packs level, group and kind: level = v % 3, group = v % 30 / 3
                        // and kind = v / 30, so v = 47 gives level 2, group 5 and kind 1.
                        int level = eventScript[3][eventPointer] % 3;
                        int group = eventScript[3][eventPointer] % 30 / 3;
                        int kind = eventScript[3][eventPointer] / 30;
                        // With a pending command-38 value, the command is skipped if it would lift
                        // the player's unit count above 50.
                        if (skipCount != 0 && sideCounters[canvas.playerSide][0] + skipCount > 50) {
                            break;
                        }
                        // Kind 0 spawns from both unit lists 0 and 1, kind 1 only from list 0,
                        // kind 2 only from list 1, and kind 3 from neither.
                        loopIdx = kind / 2;
                        while (loopIdx < 2 - (kind & 1)) {
                            // Tables base and base + 1 are a unit list and its per-group offsets
                            // for this side and list.
                            int base = 116 + (side << 2) + (loopIdx << 1);
                            spawnCount = 0;
                            // The base count is scaled by enemySpawnScale or playerSpawnScale in tenths;
                            // difficulty 0 uses 10, i.e. unscaled. For example, a base of 6 with a
                            // scale of 15 gives 9. Spawning for the cursor side stops at the cap
                            // from table 130 unless a command-38 value is pending.
                            while (spawnCount < dataTable[offsetTable[114 + loopIdx] + level] * (screen.currentDifficulty > 0
                                    ? side == canvas.enemySide ? enemySpawnScale : playerSpawnScale : (byte) 10) / 10
                                    && (skipCount != 0 || side != canvas.playerSide
                                    || sideCounters[side][0] < dataTable[offsetTable[130] + screen.scrollX])) {
                                // Searches outward from the script point; spawnUnit then uses
                                // freeCellX and freeCellY.
                                findEmptyCell(127, eventScript[1][eventPointer], eventScript[2][eventPointer]);
                                // A random unit is picked from the group's range of the list,
                                // between its offset and the next group's offset.
                                int pick = offsetTable[base] + dataTable[offsetTable[base + 1] + group]
                                        + (random.nextInt() & 0xffff) % (dataTable[offsetTable[base + 1] + group
                                        + 1] - dataTable[offsetTable[base + 1] + group]);
                                // Type 13 is replaced by the entry before it until bit 13 of
                                // researchedMask is set.
                                if (dataTable[pick] == 13 && (researchedMask >> 13 & 1L) == 0L) {
                                    pick--;
                                }
                                // spawnUnit returns -1 when the side is at 50 units or the cell is
                                // taken, and the loop still counts that attempt.
                                spawnUnit(dataTable[pick], freeCellX, freeCellY, side, eventScript[5][eventPointer]);
                                spawnCount++;
                            }
                            loopIdx++;
                        }
                        // With a command 38 value pending, this command consumes it and the event
                        // after it is skipped as well.
                        if (skipCount > 0) {
                            skipCount = 0;
                            eventPointer++;
                        }
                        break;
                    }
                    case 28:
                        screen.currentStory = (byte) (eventScript[3][eventPointer] + screen.levelStoryBase);
                        break;
                    case 29:
                        paramLevel = eventScript[3][eventPointer];
                        // A negative value is replaced at once; otherwise 50 is queued in
                        // activeVariant.
                        if (screen.currentStory < 0) {
                            screen.currentStory = 50;
                            break;
                        }
                        screen.queuedStory = 50;
                        break;
                    case 30:
                        // Value 0 turns both reinforcement kinds off; 1 or 2 turns off kind value
                        // - 1.
                        if (eventScript[3][eventPointer] == 0) {
                            reinforcementLevels[0][eventScript[5][eventPointer]] = reinforcementLevels[1][eventScript[5][eventPointer]] = -1;
                            break;
                        }
                        reinforcementLevels[eventScript[3][eventPointer] - 1][eventScript[5][eventPointer]] = -1;
                        break;
                    case 31:
                        patrolPeriods[eventScript[5][eventPointer]] = -1;
                        break;
                    case 32:
                        // The wave of the phase spans table 108 entries phase to phase + 1;
                        // entries 4 and 7 give a wave of three units, read through table 107 and
                        // unitTypeByKind.
                        phaseIndex[eventScript[5][eventPointer]] = eventScript[3][eventPointer];
                        waveUnitTypes[eventScript[5][eventPointer]][50] = (byte) (dataTable[offsetTable[108]
                                + phaseIndex[eventScript[5][eventPointer]] + 1]
                                - dataTable[offsetTable[108] + phaseIndex[eventScript[5][eventPointer]]]);
                        loopIdx = 0;
                        while (loopIdx < waveUnitTypes[eventScript[5][eventPointer]][50]) {
                            waveUnitTypes[eventScript[5][eventPointer]][loopIdx] = unitTypeByKind[dataTable[offsetTable[107]
                                    + dataTable[offsetTable[108] + phaseIndex[eventScript[5][eventPointer]]] + loopIdx]];
                            loopIdx++;
                        }
                        break;
                    case 33:
                        // Values are read unsigned. 0..1 set the victory flag, 2..9 set playerSpawnScale,
                        // 10..19 set enemySpawnScale, 20..28 apply an effect, 29 opens, and 30 and up
                        // trigger that many crises; for example, 32 gives 32 calls, not 2.
                        if ((eventScript[3][eventPointer] & 0xff) <= 1) {
                            triggered[eventScript[5][eventPointer]] = true;
                            if (eventScript[3][eventPointer] == 1) {
                                byte areaGroup = eventScript[5][eventPointer];
                                for (int i = 0; i < regionRects[areaGroup][40]; i++) {
                                    for (int cellX = regionRects[areaGroup][i << 2]; cellX
                                            < regionRects[areaGroup][i << 2] + regionRects[areaGroup][(i << 2) + 2]; cellX++) {
                                        for (int cellY = regionRects[areaGroup][(i << 2) + 1]; cellY
                                                < regionRects[areaGroup][(i << 2) + 1] + regionRects[areaGroup][(i << 2) + 3]; cellY++) {
                                            if (boardMap[cellY][cellX] == 0) {
                                                boardMap[cellY][cellX] = canvas.enemySide == 1 ? (short) 1101 : (short) 1001;
                                                if (cellX > viewX && cellY > viewY && cellX < viewX + 8 && cellY < viewY + viewRows) {
                                                    screen.redrawMode = 4;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        if ((eventScript[3][eventPointer] & 0xff) < 10) {
                            playerSpawnScale = eventScript[3][eventPointer];
                            break;
                        }
                        if ((eventScript[3][eventPointer] & 0xff) < 20) {
                            enemySpawnScale = (byte) (eventScript[3][eventPointer] + 1);
                            break;
                        }
                        if ((eventScript[3][eventPointer] & 0xff) < 29) {
                            applyStatus(eventScript[3][eventPointer] & 0xff);
                            break;
                        }
                        if ((eventScript[3][eventPointer] & 0xff) < 30) {
                            forceFlag = 1;
                            break;
                        }
                        if ((eventScript[3][eventPointer] & 0xff) >= 30 && randomBlockRects[eventScript[5][eventPointer]][40] > 0) {
                            loopIdx = 0;
                            while (loopIdx < (eventScript[3][eventPointer] & 0xff)) {
                                placeRandomBlock(eventScript[5][eventPointer]);
                                loopIdx++;
                            }
                        }
                        break;
                    case 34:
                        screen.victoryStory = (byte) (eventScript[3][eventPointer] + screen.levelStoryBase);
                        break;
                    case 35:
                        // send every unit of the group to the given point
                        for (loopIdx = eventScript[5][eventPointer] < 3 && canvas.enemySide == 1 ? 51 : 1;
                                loopIdx <= (eventScript[5][eventPointer] < 3 && canvas.enemySide == 1 ? 100 : 50); loopIdx++) {
                            // Units are chosen by their owner group in 4848; the target, failure
                            // counter and route length are cleared so processStep replans toward
                            // the given point.
                            if (unitAttributes[4848 + loopIdx] == eventScript[5][eventPointer]) {
                                unitAttributes[1919 + loopIdx] = 0;
                                unitAttributes[1515 + loopIdx] = 0;
                                unitAttributes[1111 + loopIdx] = 0;
                                // Copying the current facing into 707 cancels any pending turn.
                                unitAttributes[707 + loopIdx] = unitAttributes[404 + loopIdx];
                                unitAttributes[1717 + loopIdx] = eventScript[1][eventPointer];
                                unitAttributes[1818 + loopIdx] = eventScript[2][eventPointer];
                            }
                        }
                        break;
                    case 36:
                        // Clears placement, selection and any open panel, then centers the view on
                        // the given cell.
                        screen.placementType = -1;
                        screen.selectionStartX = -1;
                        screen.openPanel = -1;
                        screen.cursorX = eventScript[1][eventPointer];
                        screen.cursorY = eventScript[2][eventPointer];
                        screen.centerViewport();
                        break;
                    case 37:
                        revealTimer = 0;
                        revealRadius = eventScript[3][eventPointer];
                        revealX = eventScript[1][eventPointer];
                        revealY = eventScript[2][eventPointer];
                        // The effect is applied for both layerIndex passes with the same arguments.
                        layerIndex = 0;
                        revealCircle(revealX, revealY, revealRadius);
                        layerIndex = 1;
                        revealCircle(revealX, revealY, revealRadius);
                        break;
                    case 38:
                        // Pending value read by the next command 27.
                        skipCount = eventScript[3][eventPointer];
                        break;
                    case 39:
                        if (screen.hintsEnabled) {
                            screen.currentStory = (byte) (eventScript[3][eventPointer] + screen.levelStoryBase);
                        }
                        break;
                    default:
                        break;
                }
                // Moves past the event just run; a jump by command 23 lands just after its 22
                // marker.
                eventPointer++;
                lastTick = canvas.levelTicks;
            }
            // hand out reinforcement orders to spawner buildings
            for (int i = 0; i < 3; i++) {
                if (nextReinforcementTicks[i] <= canvas.levelTicks) {
                    // The next order comes 1500 * (4 - difficulty) / 4 ticks later: 1500 at
                    // difficulty 0, 1125 at 1 and 750 at 2.
                    nextReinforcementTicks[i] = canvas.levelTicks + 1500 * (4 - screen.currentDifficulty) / 4;
                    for (int slotKind = 0; slotKind < 2; slotKind++) {
                        if (reinforcementLevels[slotKind][i] >= 0) {
                            for (byte unit = canvas.enemySide == 1 ? (byte) 51 : (byte) 1;
                                    unit <= (canvas.enemySide == 1 ? 100 : 50); unit++) {
                                // Only live, idle buildings of the group whose table 94 category
                                // is 4 or 5 take orders; category 4 maps to kind 0 and 5 to kind
                                // 1.
                                if ((unitAttributes[unit + 5454] + 1 & 0xff) > 1 && unitAttributes[unit + 6666] == i
                                        && dataTable[offsetTable[94] + unitAttributes[unit + 5656]] > 3 && unitAttributes[unit + 6767] < 0) {
                                    int kind = dataTable[offsetTable[94] + unitAttributes[unit + 5656]] - 4;
                                    if (slotKind == kind) {
                                        byte level = reinforcementLevels[slotKind][i];
                                        unitAttributes[unit + 6767] = findFreeSlots(1);
                                        // findFreeSlots may return a negative value, in which case
                                        // no order is written.
                                        if (unitAttributes[unit + 6767] >= 0) {
                                            // The item is a random entry of the tier level / 3 in
                                            // table 110 + 2k, using the tier offsets in table 111
                                            // + 2k; level 5 picks from tier 1.
                                            productionItem[unitAttributes[unit + 6767]] = dataTable[offsetTable[110 + (kind << 1)]
                                                    + dataTable[offsetTable[111 + (kind << 1)] + level / 3] + (random.nextInt()
                                                    & 0xffff) % (dataTable[offsetTable[111 + (kind << 1)] + level / 3 + 1]
                                                    - dataTable[offsetTable[111 + (kind << 1)] + level / 3])];
                                            // The count comes from table 114 + k at level % 3,
                                            // scaled by enemySpawnScale from difficulty 1 on.
                                            productionCount[unitAttributes[unit + 6767]] = (byte) (dataTable[offsetTable[kind + 114] + level % 3]
                                                    * (screen.currentDifficulty > 0 ? enemySpawnScale : (byte) 10) / 10);
                                            productionOwner[unitAttributes[unit + 6767]] = unit;
                                        }
                                        // A building whose rally point is still at its default
                                        // spot, the last column and one row below its footprint,
                                        // gets the group's next rally point; with three points the
                                        // cursor runs 0, 1, 2, 0.
                                        if (rallyPoints[i][8] > 0 && unitAttributes[unit + 6161]
                                                == unitAttributes[unit + 6363] + canvas.spriteBytes[18][unitAttributes[unit + 5656]] - 1
                                                && unitAttributes[unit + 6262]
                                                == unitAttributes[unit + 6464] + canvas.spriteBytes[19][unitAttributes[unit + 5656]]) {
                                            unitAttributes[unit + 6161] = rallyPoints[i][rallyPoints[i][9] << 1];
                                            unitAttributes[unit + 6262] = rallyPoints[i][(rallyPoints[i][9] << 1) + 1];
                                            rallyPoints[i][9] = (byte) ((rallyPoints[i][9] + 1) % rallyPoints[i][8]);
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
                // Patrols are handed out when the period is set and the group's next tick has
                // come.
                if (patrolPeriods[i] >= 0 && nextPatrolTicks[i] <= canvas.levelTicks) {
                    int count = 0;
                    for (int unit = canvas.enemySide == 1 ? 51 : 1; unit <= (canvas.enemySide == 1 ? 100 : 50); unit++) {
                        if (unitAttributes[unit + 1616] > 0 && unitAttributes[unit + 4848] == i) {
                            count++;
                        }
                    }
                    if (count != 0) {
                        patrolArrivalTicks[i] = canvas.levelTicks;
                        // Members are grouped so that consecutive idle units share one random
                        // path: 30 members give groups of 16 or 11, depending on whether the
                        // random bit adds 1 to 30 / 12.
                        int groupSize = count / Math.max(count / 12 + (random.nextInt() & 1), 1) + 1;
                        int path = 0;
                        int member = 0;
                        for (int unit = canvas.enemySide == 1 ? 51 : 1; unit <= (canvas.enemySide == 1 ? 100 : 50); unit++) {
                            // Only idle members take a path: no waypoint list (4545 is 0) and bits
                            // 1 and 2 of 2929 clear.
                            if (unitAttributes[unit + 1616] > 0 && unitAttributes[unit + 4848] == i && unitAttributes[unit + 4545] == 0
                                    && (unitAttributes[unit + 2929] & 6) == 0) {
                                if (patrolPathCounts[i] <= 0) {
                                    break;
                                }
                                if (member == 0) {
                                    path = (random.nextInt() & 0xffff) % patrolPathCounts[i];
                                }
                                // Waypoint index -1 makes processStep advance to waypoint 0 on its
                                // next pass.
                                unitAttributes[unit + 4646] = -1;
                                int length = patrolPathOffsets[i][path + 1] - patrolPathOffsets[i][path];
                                for (int step = 0; step < length; step++) {
                                    // The path bytes go to 3535 + step * 101 + unit, so x of point
                                    // k sits at step 2k and y at step 2k + 1.
                                    unitAttributes[3535 + step * 101 + unit] = patrolPathPoints[i][patrolPathOffsets[i][path] + step];
                                }
                                // Each point takes two bytes, so the waypoint count is half the
                                // byte length.
                                unitAttributes[unit + 4545] = (byte) (length / 2);
                                if (unitAttributes[unit + 4545] > 2) {
                                    int dx = Math.abs(unitAttributes[3535 + (unitAttributes[unit + 4545] - 3 << 1) * 101 + unit]
                                            - unitAttributes[unit]);
                                    int dy = Math.abs(unitAttributes[3636 + (unitAttributes[unit + 4545] - 3 << 1) * 101 + unit]
                                            - unitAttributes[unit + 101]);
                                    // Travel estimate to waypoint count - 3 from the unit's cell,
                                    // using the per-cell step counts of tables 23 and 24 that
                                    // moveStep uses: with dx 6, dy 2 and step counts 4 and 6, (4 *
                                    // 4 + 2 * 6) * 7 / 4 = 49 ticks.
                                    int travel = (Math.abs(dx - dy)
                                            * dataTable[offsetTable[23] + unitTypeStats[0][unitAttributes[unit + 2323]]] + Math.min(dx,
                                            dy) * dataTable[offsetTable[24] + unitTypeStats[0][unitAttributes[unit + 2323]]]) * 7 / 4;
                                    // The group waits for its slowest member, so the arrival tick
                                    // only moves later.
                                    if (patrolArrivalTicks[i] < canvas.levelTicks + travel) {
                                        patrolArrivalTicks[i] = canvas.levelTicks + travel;
                                    }
                                }
                                member = (member + 1) % groupSize;
                            }
                        }
                    }
                    // Next assignment comes patrolPeriods * 200 ticks later plus 0..199 random ticks.
                    nextPatrolTicks[i] = canvas.levelTicks + patrolPeriods[i] * 200 + (random.nextInt() & 0xffff) % 200;
                }
            }
        }
        // In fogMode 0 or 1, vision is rebuilt every fourth tick.
        if (canvas.fogMode < 2 && (canvas.levelTicks & 3) == 0) {
            updateVisibility();
        }
        // per-unit animation, regeneration and behaviour
        side = 0;
        while (side < 2) {
            // Side 0 owns slots 1..50 and side 1 slots 51..100.
            unitIndex = side * 50 + 1;
            while (unitIndex <= (side + 1) * 50) {
                if (unitAttributes[1616 + unitIndex] != 0) {
                    // States from 10 up are death frames: state 15 gives frame 231 + 5 = 236. Idle
                    // units of types 0 to 3 with an aim bit in 2828 use the frames 8 further on.
                    int anim = unitAttributes[1414 + unitIndex] >= 10 ? 231 + unitAttributes[1414 + unitIndex] - 10
                            : unitStateAnimations[unitAttributes[2323 + unitIndex]][unitAttributes[1414 + unitIndex]] + ((0xf & 1 << unitAttributes[2323 + unitIndex])
                            != 0 && unitAttributes[1414 + unitIndex] == 0 && (unitAttributes[2828 + unitIndex] & 7) != 0 ? 8 : 0);
                    // Frame counter 1313 wraps at the animation length, spriteShorts[12] minus
                    // spriteShorts[11] of the frame.
                    if (unitAttributes[1313 + unitIndex] >= canvas.spriteShorts[12][anim] - canvas.spriteShorts[11][anim]) {
                        unitAttributes[1313 + unitIndex] = 0;
                        // A dead unit is only removed once its death animation has played through.
                        if (unitAttributes[1616 + unitIndex] <= 0) {
                            removeUnit(unitIndex);
                        } else if (unitAttributes[1414 + unitIndex] == 3) {
                            // At the end of state 3 the unit turns into the type from table 52 and
                            // clears bits 5 and 6 of 2929.
                            unitAttributes[2323 + unitIndex] = dataTable[offsetTable[52] + unitAttributes[2323 + unitIndex]];
                            unitAttributes[2929 + unitIndex] &= 0x9f;
                            unitAttributes[1414 + unitIndex] = 0;
                            // Only type 14 lies in both 16447 and 114688; it copies its facing
                            // into the 505 and 808 entries and zeroes 404 and 707.
                            if ((16447 >> unitAttributes[2323 + unitIndex] & 1) != 0 && (114688 >> unitAttributes[2323 + unitIndex] & 1) != 0) {
                                unitAttributes[505 + unitIndex] = unitAttributes[808 + unitIndex] = unitAttributes[404 + unitIndex];
                                unitAttributes[707 + unitIndex] = 0;
                                unitAttributes[404 + unitIndex] = 0;
                            }
                        }
                    } else {
                        unitAttributes[1313 + unitIndex]++;
                    }
                    if (unitAttributes[1616 + unitIndex] > 0) {
                        // Health below the table 42 maximum grows by 1 once per period, staggered
                        // by slot: with period 6, slot 13 heals on ticks 1, 7, 13 and so on.
                        if (unitAttributes[1616 + unitIndex] < dataTable[offsetTable[42] + unitAttributes[2323 + unitIndex]] && canvas.levelTicks
                                % regenIntervals[side][16447 >> unitAttributes[2323 + unitIndex] & 1]
                                == unitIndex % regenIntervals[side][16447 >> unitAttributes[2323 + unitIndex] & 1]) {
                            unitAttributes[1616 + unitIndex]++;
                        }
                        // attackIndex is per unit: moveStep may set it, and updateBoardState reads
                        // it at the end of this unit's turn.
                        attackIndex = -1;
                        // For units not on the player's side, 5151 is -1 until the unit is seen,
                        // then counts up through the length of frame 274, and past that only
                        // counts further while the unit is unseen.
                        if (side != canvas.playerSide) {
                            if (unitAttributes[5151 + unitIndex] < 0) {
                                if (canvas.fogMode < 2 && (canvas.fogLayers[1][unitAttributes[unitIndex] >> 5][unitAttributes[101
                                        + unitIndex]] >> (unitAttributes[unitIndex] & 0x1f) & 1) != 0) {
                                    unitAttributes[5151 + unitIndex] = 0;
                                }
                                if (canvas.fogMode == 2 && (canvas.fogRows[unitAttributes[101 + unitIndex]]
                                        >> (unitAttributes[unitIndex] & 0x1f) & 1) != 0) {
                                    unitAttributes[5151 + unitIndex] = 0;
                                }
                                if (canvas.fogMode > 2) {
                                    unitAttributes[5151 + unitIndex] = 0;
                                }
                            } else if (unitAttributes[5151 + unitIndex] <= canvas.spriteShorts[6][274] - canvas.spriteShorts[5][274]) {
                                unitAttributes[5151 + unitIndex]++;
                            } else {
                                if (canvas.fogMode < 2 && (canvas.fogLayers[1][unitAttributes[unitIndex] >> 5][unitAttributes[101
                                        + unitIndex]] >> (unitAttributes[unitIndex] & 0x1f) & 1) == 0) {
                                    unitAttributes[5151 + unitIndex]++;
                                }
                                if (canvas.fogMode == 2 && (canvas.fogRows[unitAttributes[101 + unitIndex]]
                                        >> (unitAttributes[unitIndex] & 0x1f) & 1) == 0) {
                                    unitAttributes[5151 + unitIndex]++;
                                }
                            }
                        }
                        slotIdx = 0;
                        while (slotIdx < 3) {
                            // A slot's fire cycle 2525 advances while it runs or while the slot's
                            // aim bit is set, wrapping at weaponTypeStats[2] of the slot's weapon.
                            if (dataTable[offsetTable[34] + unitAttributes[2323 + unitIndex] * 3 + slotIdx] >= 0
                                    && (unitAttributes[2525 + slotIdx * 101 + unitIndex] > 0 || (unitAttributes[2828 + unitIndex] & 1 << slotIdx) != 0)) {
                                unitAttributes[2525 + slotIdx * 101 + unitIndex] = (byte) ((unitAttributes[2525 + slotIdx * 101 + unitIndex] + 1)
                                        % weaponTypeStats[2][dataTable[offsetTable[34] + unitAttributes[2323 + unitIndex] * 3 + slotIdx]]);
                                // For weapon types in 0x3f3 (0, 1 and 4 to 9), reaching the table
                                // 46 count restarts the cycle with a chance of one half.
                                if ((0x3f3 & 1 << dataTable[offsetTable[34] + unitAttributes[2323 + unitIndex] * 3 + slotIdx]) != 0 && unitAttributes[2525
                                        + slotIdx * 101 + unitIndex] == dataTable[offsetTable[46] + dataTable[offsetTable[34] + unitAttributes[2323 + unitIndex] * 3 + slotIdx]]
                                        && (random.nextInt() & 1) == 0) {
                                    unitAttributes[2525 + slotIdx * 101 + unitIndex] = 0;
                                }
                                // Weapon type 10 sets bit 7 of 2929 to a random value each time
                                // its cycle wraps to 0.
                                if (unitAttributes[2525 + slotIdx * 101 + unitIndex] == 0
                                        && dataTable[offsetTable[34] + unitAttributes[2323 + unitIndex] * 3 + slotIdx] == 10) {
                                    unitAttributes[2929 + unitIndex] &= 0x7f;
                                    unitAttributes[2929 + unitIndex] |= (random.nextInt() & 1) << 7;
                                }
                            }
                            slotIdx++;
                        }
                        // Bit 0x40 is set by resetAction: the unit first turns to its 707 heading,
                        // then enters state 3 with frame 0; its weapon slots follow the hull
                        // heading.
                        if ((unitAttributes[2929 + unitIndex] & 0x40) != 0) {
                            if (unitAttributes[1414 + unitIndex] == 0) {
                                if (unitAttributes[404 + unitIndex] != unitAttributes[707 + unitIndex]) {
                                    turnTowards(0);
                                } else {
                                    unitAttributes[1414 + unitIndex] = 3;
                                    unitAttributes[1313 + unitIndex] = 0;
                                    // Types outside 16447 face heading 0 during state 3, while
                                    // type 14 takes the heading stored at 505.
                                    if ((16447 >> unitAttributes[2323 + unitIndex] & 1) == 0) {
                                        unitAttributes[707 + unitIndex] = 0;
                                        unitAttributes[404 + unitIndex] = 0;
                                    } else if ((114688 >> unitAttributes[2323 + unitIndex] & 1) != 0) {
                                        unitAttributes[404 + unitIndex] = unitAttributes[707 + unitIndex] = unitAttributes[505 + unitIndex];
                                    }
                                }
                            }
                            slotIdx = 1;
                            while (slotIdx < 3) {
                                if (dataTable[offsetTable[32] + unitAttributes[2323 + unitIndex] * 3 + slotIdx] >= 0
                                        && unitAttributes[404 + unitIndex] != unitAttributes[404 + slotIdx * 101 + unitIndex]) {
                                    unitAttributes[707 + slotIdx * 101 + unitIndex] = unitAttributes[404 + unitIndex];
                                    turnTowards(slotIdx);
                                }
                                slotIdx++;
                            }
                        } else {
                            // At the center of a cell (both offsets 0) the stop distance and the
                            // distance to the aim point are refreshed.
                            if (unitAttributes[202 + unitIndex] == 0 && unitAttributes[303 + unitIndex] == 0) {
                                stopDistance = unitAttributes[1919 + unitIndex] != 0 ? unitTypeStats[3][unitAttributes[2323 + unitIndex]] : 0;
                                distanceToTarget = computeDistance(0);
                            }
                            // processStep only runs when the 2424 counter is 0, and
                            // updateBoardState cycles that counter; a true result means the unit
                            // was reset and does not move this tick.
                            if (unitAttributes[2424 + unitIndex] != 0 || !processStep()) {
                                // At a cell center with the route used up or the aim point within
                                // stopDistance, the unit goes idle.
                                if (unitAttributes[202 + unitIndex] == 0 && unitAttributes[303 + unitIndex] == 0
                                        && (unitAttributes[1010 + unitIndex] >= unitAttributes[1111 + unitIndex] || distanceToTarget <= stopDistance)) {
                                    unitAttributes[1414 + unitIndex] = 0;
                                    unitAttributes[1111 + unitIndex] = 0;
                                    updateBoardState();
                                } else {
                                    unitAttributes[1414 + unitIndex] = 1;
                                    // At a cell center advanceMove starts the next step; between
                                    // centers moveStep continues the current one.
                                    if (unitAttributes[202 + unitIndex] == 0 && unitAttributes[303 + unitIndex] == 0) {
                                        if (!advanceMove()) {
                                            updateBoardState();
                                        }
                                    } else {
                                        moveStep();
                                        updateBoardState();
                                    }
                                }
                            }
                        }
                    }
                }
                unitIndex++;
            }
            side++;
        }
        // Buildings, effects and projectiles follow once all units have acted.
        updateTick();
    }

    /**
     * Seat being served by processStep: 0 for the unit itself and 1..3 for weapon slots 0..2;
     * scanArea reads it for the facing test.
     */
    private int targetSeat;

    private int searchIndex;

    private int scanGroup;

    // Returns true when the unit's 0x20 state flag is set, after resetting its slot.
    private boolean processStep() {
        if ((this.unitAttributes[2929 + this.unitIndex] & 32) != 0) {
            resetAction(this.canvas.enemySide != this.side);
            return true;
        } else {
            // With a target set, stepUnit(0) checks it and may move the destination onto it.
            if (this.unitAttributes[1919 + this.unitIndex] != 0) {
                this.stepUnit(0);
            } else if (this.unitAttributes[0 + this.unitIndex] == this.unitAttributes[1717 + this.unitIndex] && this.unitAttributes[101 + this.unitIndex] == this.unitAttributes[1818 + this.unitIndex]) {
                this.unitAttributes[1515 + this.unitIndex] = 0;
                // A unit on its destination steps through its stored waypoints, except types 14 to
                // 16.
                if (this.unitAttributes[4545 + this.unitIndex] > 0 && (114688 & 1 << this.unitAttributes[2323 + this.unitIndex]) == 0) {
                    // Advance to the next stored waypoint once the current one is reachable
                    if (this.unitAttributes[4646 + this.unitIndex] >= 0) {
                        // The next waypoint is taken once the current one is within 5 on the
                        // distance table; an enemy unit at waypoint count - 3 also waits for its
                        // group's arrival tick.
                        int dx = this.unitAttributes[3535 + (this.unitAttributes[4646 + this.unitIndex] * 101 << 1) + this.unitIndex] - this.unitAttributes[0 + this.unitIndex];
                        int dy = this.unitAttributes[3636 + (this.unitAttributes[4646 + this.unitIndex] * 101 << 1) + this.unitIndex] - this.unitAttributes[101 + this.unitIndex];
                        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                                && (this.dataTable[this.offsetTable[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3 <= 5
                                && (this.side != this.canvas.enemySide
                                || this.unitAttributes[4646 + this.unitIndex] != this.unitAttributes[4545 + this.unitIndex] - 3
                                || this.patrolArrivalTicks[this.unitAttributes[4848 + this.unitIndex]] <= this.canvas.levelTicks)) {
                            this.unitAttributes[4646 + this.unitIndex]++;
                        }
                    } else {
                        this.unitAttributes[4646 + this.unitIndex]++;
                    }

                    if (this.unitAttributes[4646 + this.unitIndex] >= this.unitAttributes[4545 + this.unitIndex]) {
                        this.unitAttributes[4545 + this.unitIndex] = 0;
                    } else {
                        this.unitAttributes[1717 + this.unitIndex] = this.unitAttributes[3535 + (this.unitAttributes[4646 + this.unitIndex] * 101 << 1) + this.unitIndex];
                        this.unitAttributes[1818 + this.unitIndex] = this.unitAttributes[3636 + (this.unitAttributes[4646 + this.unitIndex] * 101 << 1) + this.unitIndex];
                        this.unitAttributes[707 + this.unitIndex] = this.unitAttributes[404 + this.unitIndex];
                        this.unitAttributes[1111 + this.unitIndex] = 0;
                        // Non-enemy units set the failure counter to 1, so scoreSegment counts
                        // their failures upward.
                        this.unitAttributes[1515 + this.unitIndex] = (byte) (this.side == this.canvas.enemySide ? 0 : 1);
                    }
                }
            }

            // Units whose type has no reach skip target search for all seats.
            byte[] maxCosts = this.unitTypeStats[3];
            byte unitType = this.unitAttributes[2323 + this.unitIndex];
            if (maxCosts[unitType] > 0) {
                for (this.targetSeat = 0; this.targetSeat < 4; ++this.targetSeat) {
                    // Seat 0 searches only without pending failures and without a target inside
                    // stopDistance; a weapon seat needs a weapon and must not already share the
                    // unit's target.
                    if ((this.targetSeat != 0 || this.unitAttributes[1515 + this.unitIndex] <= 0 && (this.unitAttributes[1919 + this.unitIndex] <= 0 || this.unitAttributes[1919 + this.unitIndex] > 100 || this.distanceToTarget > this.stopDistance))
                            && (this.targetSeat <= 0 || this.dataTable[this.offsetTable[34] + this.unitAttributes[2323 + this.unitIndex] * 3 + this.targetSeat - 1] != -1 && (this.unitAttributes[1919 + this.unitIndex] == 0 || this.unitAttributes[1919 + this.unitIndex] != this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex]) && (this.unitAttributes[1919 + this.unitIndex] != 0 || this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] <= 0))) {
                        // A seat holding a point target while the unit now chases a unit drops the
                        // point and its aim bit.
                        if (this.targetSeat > 0 && this.unitAttributes[1919 + this.unitIndex] != 0 && this.unitAttributes[1919 + this.unitIndex] <= 100 && this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] > 100) {
                            this.unitAttributes[this.unitIndex + 2828] &= (byte) (~(1 << this.targetSeat - 1));
                            this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] = 0;
                        }

                        // A new search runs unless the seat can take over the unit's target, which
                        // it can when the target is within the weapon's range and, while moving,
                        // inside the weapon's firing arc.
                        if (this.targetSeat <= 0 || this.unitAttributes[1919 + this.unitIndex] == 0 || this.distanceToTarget > this.weaponTypeStats[1][this.dataTable[this.offsetTable[34] + this.unitAttributes[2323 + this.unitIndex] * 3 + this.targetSeat - 1]] || this.unitAttributes[1414 + this.unitIndex] != 0 && !this.isWithinRange(this.getDirection(0), this.targetSeat)) {
                            int limit = 4;
                            // A seat already holding a unit target searches only unit groups;
                            // otherwise building groups are searched too.
                            if (this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] != 0 && this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] <= 100) {
                                limit = 2;
                            }

                            int range;
                            // For targetSeat 0 with a type outside 14..16, the search range is the
                            // larger of unitTypeStats[1] and unitTypeStats[3]. Slots use weaponTypeStats[1] of
                            // their slot type.
                            if (this.targetSeat == 0 && (114688 & 1 << this.unitAttributes[2323 + this.unitIndex]) == 0) {
                                range = Math.max(this.unitTypeStats[1][this.unitAttributes[2323 + this.unitIndex]], this.unitTypeStats[3][this.unitAttributes[2323 + this.unitIndex]]);
                            } else if (this.targetSeat > 0) {
                                range = this.weaponTypeStats[1][this.dataTable[this.offsetTable[34] + this.unitAttributes[2323 + this.unitIndex] * 3 + this.targetSeat - 1]];
                            } else {
                                range = this.unitTypeStats[3][this.unitAttributes[2323 + this.unitIndex]];
                            }

                            this.setScanBounds(this.unitAttributes[0 + this.unitIndex], this.unitAttributes[101 + this.unitIndex], range);

                            // Groups side ^ 1 and side ^ 1 + 2 are the opposing side's units and
                            // buildings; side 0 searches groups 1 then 3.
                            for (this.searchIndex = this.side ^ 1; this.searchIndex < limit; this.searchIndex += 2) {
                                this.scanGroup = this.searchIndex;
                                if (this.scanArea(this.unitAttributes[0 + this.unitIndex], this.unitAttributes[101 + this.unitIndex], 0, range, this.unitTypeStats[3][this.unitAttributes[2323 + this.unitIndex]])) {
                                    this.assignTarget(this.unitIndex, this.targetSeat, true);
                                    break;
                                }
                            }
                        } else {
                            // Taking over the unit's target: a different target clears the seat's
                            // aim bit so stepUnit re-aims.
                            if (this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] != this.unitAttributes[1919 + this.unitIndex]) {
                                this.unitAttributes[this.unitIndex + 2828] &= (byte) (~(1 << this.targetSeat - 1));
                            }

                            this.unitAttributes[1919 + this.targetSeat * 101 + this.unitIndex] = this.unitAttributes[1919 + this.unitIndex];
                            this.unitAttributes[3131 + this.targetSeat * 101 + this.unitIndex] = this.unitAttributes[3131 + this.unitIndex];
                        }
                    }
                }
            }

            // Enemy units that can change type (table 52 not negative) do so when they reach a
            // unit target and either it is a building or opposing strength near it reaches the
            // threshold in dataShorts table 4; types 14 to 16 otherwise change whenever no such
            // target is in reach.
            if (this.side == this.canvas.enemySide) {
                if (this.distanceToTarget <= this.unitTypeStats[(114688 & 1 << this.unitAttributes[2323 + this.unitIndex]) == 0 ? 1 : 3][this.unitAttributes[2323 + this.unitIndex]] && this.unitAttributes[1919 + this.unitIndex] != 0 && this.unitAttributes[1919 + this.unitIndex] <= 100) {
                    if (this.dataTable[this.offsetTable[52] + this.unitAttributes[2323 + this.unitIndex]] >= 0 && this.dataShorts[this.dataShortOffsets[4] + this.unitAttributes[2323 + this.unitIndex]] > 1) {
                        this.scanGroup = this.side ^ 1;
                        if (this.unitAttributes[1919 + this.unitIndex] < 0 || this.scanArea(this.unitAttributes[1717 + this.unitIndex], this.unitAttributes[1818 + this.unitIndex], this.dataShorts[this.dataShortOffsets[4] + this.unitAttributes[2323 + this.unitIndex]], 5, 0)) {
                            this.unitAttributes[2929 + this.unitIndex] = (byte) (this.unitAttributes[2929 + this.unitIndex] | 32);
                        }
                    }
                } else if ((114688 & 1 << this.unitAttributes[2323 + this.unitIndex]) != 0) {
                    this.unitAttributes[2929 + this.unitIndex] = (byte) (this.unitAttributes[2929 + this.unitIndex] | 32);
                }
            }

            if ((this.unitAttributes[2929 + this.unitIndex] & 32) != 0) {
                this.resetAction(this.canvas.enemySide != this.side);
                return true;
            } else {
                // A used-up route that has not reached the destination, while the aim point is
                // still out of reach, triggers a replan.
                if (this.unitAttributes[1010 + this.unitIndex] >= this.unitAttributes[1111 + this.unitIndex] && (this.unitAttributes[0 + this.unitIndex] != this.unitAttributes[1717 + this.unitIndex] || this.unitAttributes[101 + this.unitIndex] != this.unitAttributes[1818 + this.unitIndex]) && this.distanceToTarget > this.stopDistance) {
                    this.tryReplace(this.unitAttributes[101 + this.unitIndex], this.unitAttributes[0 + this.unitIndex], this.unitAttributes[1818 + this.unitIndex], this.unitAttributes[1717 + this.unitIndex]);
                }

                return false;
            }
        }
    }

    /**
     * Starts the step to route column 1010: checks the next cell, replans when it is blocked,
     * turns toward it and, once aligned, reserves it and calls moveStep. Returns true when it gave
     * up or replanned, false otherwise.
     */
    private boolean advanceMove() {
        short tile;
        // Cells are read as boardMap[unitRoutes[1]][unitRoutes[0]] at the current step 1010. Tiles 0
        // and 121..123 count as free.
        if ((tile = this.boardMap[this.unitRoutes[1][this.unitIndex][this.unitAttributes[1010 + this.unitIndex]]][this.unitRoutes[0][this.unitIndex][this.unitAttributes[1010 + this.unitIndex]]]) != 0 && (tile < 50 * 2 + 21 || tile > 50 * 2 + 23)) {
            // Only a mover of types 7 to 13 may run onto an opposing unit of types 0 to 5 or 14
            // that is not yet flagged with bit 3; any other occupied cell blocks.
            if (tile <= (this.side ^ 1) * 50 || tile > ((this.side ^ 1) + 1) * 50 || (0x403f & 1 << this.unitAttributes[tile + 2323]) == 0 || (16256 & 1 << this.unitAttributes[2323 + this.unitIndex]) == 0 || (this.unitAttributes[tile + 2828] & 8) != 0) {
                boolean replan = this.unitAttributes[1919 + this.unitIndex] != 0;
                if (!replan) {
                    // A replan is needed if any remaining path cell is 0 or isObstacle returns 0
                    // for it.
                    for (int step = this.unitAttributes[1010 + this.unitIndex]; step < this.unitAttributes[1111 + this.unitIndex]; ++step) {
                        if (this.boardMap[this.unitRoutes[1][this.unitIndex][step]][this.unitRoutes[0][this.unitIndex][step]] == 0 || this.isObstacle(this.unitRoutes[0][this.unitIndex][step], this.unitRoutes[1][this.unitIndex][step]) == 0) {
                            replan = true;
                            break;
                        }
                    }
                }
                if (!replan) {
                    // Replanning also happens when the aim point is more than 5 away; otherwise
                    // the unit stops on its own cell.
                    replan = this.computeDistance(0) > 5;
                }
                if (replan) {
                    this.unitAttributes[this.unitIndex + 707] = this.unitAttributes[404 + this.unitIndex];
                    this.tryReplace(this.unitAttributes[101 + this.unitIndex], this.unitAttributes[0 + this.unitIndex], this.unitAttributes[1818 + this.unitIndex], this.unitAttributes[1717 + this.unitIndex]);
                } else {
                    this.unitAttributes[1515 + this.unitIndex] = 0;
                    this.unitAttributes[1717 + this.unitIndex] = this.unitAttributes[0 + this.unitIndex];
                    this.unitAttributes[1818 + this.unitIndex] = this.unitAttributes[101 + this.unitIndex];
                }
                return true;
            } else {
                // The run-over victim is flagged, and its remembered ground tile becomes the one
                // this unit restores after leaving.
                this.unitAttributes[tile + 2828] |= 8;
                this.unitAttributes[this.unitIndex + 5050] = this.unitAttributes[tile + 4949];
            }
        }
        // Facing already matched the old heading, so a new heading is read from table 3 at (dx +
        // 1) * 3 + dy + 1 for the step to the next cell.
        if (this.unitAttributes[this.unitIndex + 404] == this.unitAttributes[707 + this.unitIndex]) {
            this.unitAttributes[707 + this.unitIndex] = this.dataTable[this.offsetTable[3] + (this.unitRoutes[0][this.unitIndex][this.unitAttributes[1010 + this.unitIndex]] - this.unitAttributes[this.unitIndex + 0] + 1) * 3 + this.unitRoutes[1][this.unitIndex][this.unitAttributes[1010 + this.unitIndex]] - this.unitAttributes[this.unitIndex + 101] + 1];
        }
        if (this.unitAttributes[404 + this.unitIndex] != this.unitAttributes[707 + this.unitIndex]) {
            this.turnTowards(0);
        }
        if (this.unitAttributes[this.unitIndex + 404] == this.unitAttributes[707 + this.unitIndex]) {
            // A free or 121..123 cell is reserved with 127 and its old value kept in 5050 for
            // moveStep to restore.
            if (tile == 0 || (tile >= 50 * 2 + 21 && tile <= 50 * 2 + 23)) {
                this.unitAttributes[this.unitIndex + 5050] = (byte) tile;
                this.boardMap[this.unitRoutes[1][this.unitIndex][this.unitAttributes[1010 + this.unitIndex]]][this.unitRoutes[0][this.unitIndex][this.unitAttributes[1010 + this.unitIndex]]] = 127;
            }
            // Bit 4 marks a step in progress, which removeUnit uses to release the reserved cell.
            ++this.unitAttributes[1010 + this.unitIndex];
            this.unitAttributes[this.unitIndex + 2828] |= 16;
            this.moveStep();
        }
        return false;
    }

    /**
     * Handles the weapon slots of the current unit after it moved or idled: checks each slot's
     * target, turns the slot, fires when its cycle count matches, and turns idle slots back to the
     * hull heading; then advances the 2424 counter.
     */
    private void updateBoardState() {
        for (this.weaponSlot = 0; this.weaponSlot < 3; ++this.weaponSlot) {
            // Slot k's target sits at 2020 + 101k, the same place as seat k + 1 at 1919 + 101(k +
            // 1); stepUnit checks it when the fire cycle is at 0.
            if (this.unitAttributes[2020 + this.weaponSlot * 101 + this.unitIndex] != 0 && this.unitAttributes[2525 + this.weaponSlot * 101 + this.unitIndex] == 0) {
                this.stepUnit(this.weaponSlot + 1);
            }

            if (this.unitAttributes[2020 + this.weaponSlot * 101 + this.unitIndex] != 0) {
                // Slot 0 shares the hull heading, so it only turns while the unit stands still.
                if ((this.weaponSlot > 0 || this.unitAttributes[1414 + this.unitIndex] == 0) && this.unitAttributes[404 + this.weaponSlot * 101 + this.unitIndex] != this.unitAttributes[707 + this.weaponSlot * 101 + this.unitIndex]) {
                    this.turnTowards(this.weaponSlot);
                }

                if ((this.unitAttributes[2828 + this.unitIndex] & 1 << this.weaponSlot) != 0) {
                    byte slotType = this.dataTable[this.offsetTable[34] + this.unitAttributes[2323 + this.unitIndex] * 3 + this.weaponSlot];
                    // With table 46 at 0, the slot fires once when the count equals table 45;
                    // otherwise it fires on counts where count % table 45 is 1 below table 46, so
                    // 2 and 7 give shots at 1, 3 and 5. Weapon 14 also fires at count 2.
                    if (this.dataTable[this.offsetTable[46] + slotType] == 0 && this.unitAttributes[2525 + this.weaponSlot * 101 + this.unitIndex] == this.dataTable[this.offsetTable[45] + slotType] || this.dataTable[this.offsetTable[46] + slotType] != 0 && this.unitAttributes[2525 + this.weaponSlot * 101 + this.unitIndex] % this.dataTable[this.offsetTable[45] + slotType] == 1 && this.unitAttributes[2525 + this.weaponSlot * 101 + this.unitIndex] < this.dataTable[this.offsetTable[46] + slotType] || slotType == 14 && this.unitAttributes[2525 + this.weaponSlot * 101 + this.unitIndex] == 2) {
                        // The shot starts at the unit's cell and pixel offset and carries the
                        // seat's stored serial tag so a reused target slot is not hit.
                        this.spawnProjectile(this.unitAttributes[0 + this.unitIndex], this.unitAttributes[101 + this.unitIndex], this.unitAttributes[2 * 101 + this.unitIndex], this.unitAttributes[3 * 101 + this.unitIndex], this.unitAttributes[2020 + this.weaponSlot * 101 + this.unitIndex], this.unitIndex, slotType, this.unitAttributes[3232 + this.weaponSlot * 101 + this.unitIndex], 0, -1);
                    }
                }
            }

            // Unused slots of types outside 14..16 turn back to the hull heading.
            if (this.weaponSlot > 0 && (114688 >> this.unitAttributes[2323 + this.unitIndex] & 1) == 0 && this.unitAttributes[2020 + this.weaponSlot * 101 + this.unitIndex] == 0 && (this.unitAttributes[2828 + this.unitIndex] & 1 << this.weaponSlot) == 0) {
                this.unitAttributes[707 + this.weaponSlot * 101 + this.unitIndex] = this.unitAttributes[404 + this.unitIndex];
                if (this.unitAttributes[707 + this.weaponSlot * 101 + this.unitIndex] != this.unitAttributes[404 + this.weaponSlot * 101 + this.unitIndex]) {
                    this.turnTowards(this.weaponSlot);
                }
            }
        }

        if (this.unitAttributes[2 * 101 + this.unitIndex] == 0 && this.unitAttributes[3 * 101 + this.unitIndex] == 0) {
            // While fields 202 and 303 are both zero, this cycles 0..n-1 modulo
            // unitTypeStats[0][type], which must be nonzero. Otherwise it is set to -1, so counting
            // restarts at 0.
            this.unitAttributes[2424 + this.unitIndex] = (byte) ((this.unitAttributes[2424 + this.unitIndex] + 1) % this.unitTypeStats[0][this.unitAttributes[2323 + this.unitIndex]]);
        } else {
            this.unitAttributes[2424 + this.unitIndex] = -1;
        }

        if (this.attackIndex != -1) {
            // Field 4949 is cleared before isObstacle runs on the current cell.
            this.unitAttributes[4949 + this.unitIndex] = 0;
            this.isObstacle(this.unitAttributes[0 + this.unitIndex], this.unitAttributes[101 + this.unitIndex]);
        }

    }

  byte activeMode;
  byte activeSubMode;
  private byte[][] playerPairs = new byte[2][2];
  byte[] cellOwners = new byte[400];
  byte[][][] cellLayers = new byte[2][4][400];
  int stepCount;
  byte[] slots = new byte[60];
  byte[] buildSpeed = new byte[6];
  private byte[] playerIncome = new byte[2];
  byte[] unitTypes = new byte[14];
  long researchDone;
  long researchQueued;
  byte gameResult;
  byte alertType;
  private int eventTimer;
  private int player;
  private int unit;
  byte alertSource;
  byte[][][] playerLists = new byte[2][3][21];
  byte[][] categoryLists = new byte[3][41];
  byte enemyDefeatRule;
  byte playerDefeatRule;
  int elapsed;
  byte[] factoryCounts = new byte[3];
  private byte[][][] tileLayers = new byte[5][8][8];
  private boolean[] categoryFlags = new boolean[3];
  private int spawnX;
  private int spawnY;
  private int searchTeam;
  private int currentTeam;
  private int targetId;
  private byte[] tables;
  private short[] tableOffsets;
  private short[][] occupancy;
  private byte[] entityData;
  private short[][] playerStats;
  private byte[][] effectHeads;
  private byte[][] weaponStats;

  /**
   * Runs per-tick work for buildings of both sides, then ages effects, moves projectiles, rebuilds
   * the projectile cell lists, advances canvas.levelTicks and counts down the damage alert.
   */
  private void updateTick() {
    side = 0;
    while (side < 2) {
      // Income is reset per side here and shrinks with each paying building, so the order of slots
      // matters.
      int income = sideIncome[side];
      unitIndex = side * 50 + 1;
      while (unitIndex <= (side + 1) * 50) {
        if (unitAttributes[5454 + unitIndex] != 0) {
          // A destroyed building (-1) is freed on the second pass after damageBuilding zeroed its
          // 6565 counter.
          if (unitAttributes[5454 + unitIndex] == -1) {
            unitAttributes[6565 + unitIndex]++;
            if (unitAttributes[6565 + unitIndex] == 2) {
              // the index is copied because the calls below may move the unit cursor
              int index = unitIndex;
              unitAttributes[index + 5454] = 0;
              if ((unitAttributes[index + 5656] == 4 || unitAttributes[index + 5656] == 12) && unitAttributes[index + 6868] >= 0) {
                researchedMask &= ~(1L << unitAttributes[6868 + unitIndex]);
              }
              // free the footprint of the removed building
              for (int row = unitAttributes[index + 6464]; row
                  < unitAttributes[index + 6464] + canvas.spriteBytes[19][unitAttributes[index + 5656]]; row++) {
                for (int col = unitAttributes[index + 6363]; col
                    < unitAttributes[index + 6363] + canvas.spriteBytes[18][unitAttributes[index + 5656]]; col++) {
                  // Clears the building's whole footprint from the grid.
                  boardMap[row][col] = 0;
                }
              }
              // The building's side loses one from its building count and its power is recounted.
              sideCounters[(index - 1) / 50][1]--;
              recountPower((index - 1) / 50);
              screen.redrawMode = 4;
              if ((index - 1) / 50 == canvas.enemySide && dataTable[offsetTable[94] + unitAttributes[index + 5656]] % 3 == 0) {
                groupCounts[unitAttributes[index + 6666]]--;
              }
              if ((index - 1) / 50 == canvas.playerSide) {
                sideCounters[canvas.playerSide][8]++;
              }
              else {
                sideCounters[canvas.playerSide][6]++;
              }
              if (battleResult == 0) {
                if ((index - 1) / 50 != canvas.playerSide) {
                  if (enemyLossRule == 0 && sideCounters[(index - 1) / 50][0] <= 0 && sideCounters[(index - 1) / 50][1] <= 0) {
                    battleResult = 1;
                  }
                  if (enemyLossRule == 1) {
                    battleResult = 1;
                    // Rule 1: the side loses once it has no live building whose table 94 category
                    // is divisible by 3.
                    for (int other = (index - 1) / 50 * 50 + 1; other <= ((index - 1) / 50 + 1) * 50; other++) {
                      if ((unitAttributes[other + 5454] + 1 & 0xff) > 1
                          && dataTable[offsetTable[94] + unitAttributes[other + 5656]] % 3 == 0) {
                        battleResult = 0;
                        break;
                      }
                    }
                  }
                  if (enemyLossRule > 50) {
                    battleResult = 1;
                    // Only the first enemyLossRule - 50 slots of the owner count. With rule 53,
                    // slots 1 to 3 are checked, and the enemy loses when none of them is alive.
                    for (int other = (index - 1) / 50 * 50 + 1; other <= (index - 1) / 50 * 50 + enemyLossRule - 50; other++) {
                      if ((unitAttributes[other + 5454] + 1 & 0xff) > 1) {
                        battleResult = 0;
                        break;
                      }
                    }
                  }
                }
                if ((index - 1) / 50 == canvas.playerSide) {
                  // Rule 0: the player loses when both its unit and building counts have reached
                  // 0.
                  if (playerLossRule == 0 && sideCounters[(index - 1) / 50][0] <= 0 && sideCounters[(index - 1) / 50][1] <= 0) {
                    battleResult = 2;
                  }
                  if (playerLossRule == 1) {
                    battleResult = 2;
                    for (int other = (index - 1) / 50 * 50 + 1; other <= ((index - 1) / 50 + 1) * 50; other++) {
                      if ((unitAttributes[other + 5454] + 1 & 0xff) > 1
                          && dataTable[offsetTable[94] + unitAttributes[other + 5656]] % 3 == 0) {
                        battleResult = 0;
                        break;
                      }
                    }
                  }
                  if (playerLossRule > 50) {
                    // The human loses as soon as any one of the first playerLossRule - 50 slots
                    // is empty or dying.
                    for (int other = (index - 1) / 50 * 50 + 1; other <= (index - 1) / 50 * 50 + playerLossRule - 50; other++) {
                      if ((unitAttributes[other + 5454] + 1 & 0xff) <= 1) {
                        battleResult = 2;
                        break;
                      }
                    }
                  }
                }
              }
            }
          }
          else {
            // An attacker recorded by applyHit is handled once every 16 ticks per building,
            // staggered by slot: units of the building's side within 7 that are idle are sent
            // after it, then the record is cleared.
            if (unitAttributes[5555 + unitIndex] != 0 && (canvas.levelTicks & 0xf) == (unitIndex & 0xf)) {
              chosenTarget = unitAttributes[5555 + unitIndex];
              targetX = chosenTarget > 0 ? unitAttributes[0 + chosenTarget] : unitAttributes[5252 - chosenTarget];
              targetY = chosenTarget > 0 ? unitAttributes[101 + chosenTarget] : unitAttributes[5353 - chosenTarget];
              alertNearby(unitAttributes[5252 + unitIndex], unitAttributes[5353 + unitIndex], 7, side);
              unitAttributes[5555 + unitIndex] = 0;
            }
            boolean inactive;
            // A building left without power by recountPower drops its target and stops its fire
            // counter.
            if (unitAttributes[7171 + unitIndex] == 0) {
              unitAttributes[5757 + unitIndex] = 0;
              unitAttributes[6969 + unitIndex] = -1;
              inactive = true;
            }
            else if ((unitAttributes[6060 + unitIndex] & 1) != 0) {
              // still under construction
              if (canvas.levelTicks % 3 == unitIndex % 3) {
                unitAttributes[5454 + unitIndex]++;
                if ((unitAttributes[5454 + unitIndex] & 0xff)
                    >= (dataTable[offsetTable[59] + unitAttributes[5656 + unitIndex]] & 0xff)) {
                  unitAttributes[6060 + unitIndex] &= 0xfe;
                  recountPower(side);
                }
              }
              inactive = true;
            }
            else {
              // A finished building repairs 1 point every 15 ticks up to the same maximum.
              if (canvas.levelTicks % 15 == unitIndex % 15 && (unitAttributes[5454 + unitIndex] & 0xff)
                  < (dataTable[offsetTable[59] + unitAttributes[5656 + unitIndex]] & 0xff)) {
                unitAttributes[5454 + unitIndex]++;
              }
              inactive = false;
            }
            if (!inactive) {
              // Building weapon from table 60; -1 means the building does not fire.
              byte weapon = dataTable[offsetTable[60] + unitAttributes[5656 + unitIndex]];
              if (weapon >= 0) {
                // weaponTypeStats[2][weapon] must be nonzero, or this modulo throws.
                if ((canvas.levelTicks + unitIndex) % weaponTypeStats[2][weapon] == 0) {
                  if (unitAttributes[5757 + unitIndex] != 0) {
                    // keep the current target only while it lives and stays in range
                    byte target = unitAttributes[5757 + unitIndex];
                    int aliveBase = target > 0 ? 1616 : 5454;
                    int serialBase = target > 0 ? 3030 : 5858;
                    int slot = Math.abs(target);
                    // The target is kept only while it is alive and carries the stored serial tag.
                    if ((unitAttributes[aliveBase + slot] + 1 & 0xff) > 1
                        && unitAttributes[5959 + unitIndex] == unitAttributes[serialBase + slot]) {
                      int dx = (unitAttributes[5757 + unitIndex] > 0 ? unitAttributes[0 + unitAttributes[5757 + unitIndex]]
                          : unitAttributes[5252 - unitAttributes[5757 + unitIndex]]) - unitAttributes[5252 + unitIndex];
                      int dy = (unitAttributes[5757 + unitIndex] > 0
                          ? unitAttributes[101 + unitAttributes[5757 + unitIndex]]
                          : unitAttributes[5353 - unitAttributes[5757 + unitIndex]]) - unitAttributes[5353 + unitIndex];
                      if ((dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                          ? (dataTable[offsetTable[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3
                          : 127) <= weaponTypeStats[1][weapon]) {
                        unitAttributes[7070 + unitIndex] = (byte) currentDirection();
                      }
                      else {
                        unitAttributes[5757 + unitIndex] = 0;
                      }
                    }
                    else {
                      unitAttributes[5757 + unitIndex] = 0;
                    }
                  }
                  if (unitAttributes[5757 + unitIndex] == 0) {
                    byte range = weaponTypeStats[1][weapon];
                    setScanBounds(unitAttributes[5252 + unitIndex], unitAttributes[5353 + unitIndex], range);
                    searchTeam = side ^ 1;
                    // Searches the opposing side's units first and then its buildings; mode -1
                    // ignores facing.
                    while (searchTeam < 4) {
                      scanGroup = searchTeam;
                      if (scanArea(unitAttributes[5252 + unitIndex], unitAttributes[5353 + unitIndex], -1, range, 0)) {
                        unitAttributes[5757 + unitIndex] = (byte) chosenTarget;
                        unitAttributes[5959 + unitIndex] = chosenTarget > 0 ? unitAttributes[3030 + chosenTarget]
                            : unitAttributes[5858 - chosenTarget];
                        unitAttributes[7070 + unitIndex] = (byte) currentDirection();
                        break;
                      }
                      searchTeam += 2;
                    }
                  }
                }
                // The fire counter 6969 cycles while a target exists and returns to -1 once there
                // is none at the end of a cycle.
                if (unitAttributes[6969 + unitIndex] >= 0 || unitAttributes[5757 + unitIndex] != 0) {
                  unitAttributes[6969 + unitIndex]++;
                  if (unitAttributes[6969 + unitIndex] >= weaponTypeStats[2][weapon]) {
                    unitAttributes[6969 + unitIndex] = (byte) (unitAttributes[5757 + unitIndex] != 0 ? 0 : -1);
                  }
                }
                // With a step of 2, shots come on counts 1, 3, 5 and so on while below the limit;
                // weapon 9 fires on even counts instead. dataTable[offsetTable[45] + weapon] must be
                // nonzero.
                if (unitAttributes[5757 + unitIndex] != 0 && unitAttributes[6969 + unitIndex] < dataTable[offsetTable[46] + weapon]
                    && unitAttributes[6969 + unitIndex] % dataTable[offsetTable[45] + weapon] == (weapon == 9 ? 0 : 1)) {
                  spawnProjectile(unitAttributes[5252 + unitIndex], unitAttributes[5353 + unitIndex],
                      dataTable[offsetTable[62] + (unitAttributes[5656 + unitIndex] << 1)],
                      dataTable[offsetTable[62] + (unitAttributes[5656 + unitIndex] << 1) + 1],
                      unitAttributes[5757 + unitIndex], -unitIndex, weapon, unitAttributes[5959 + unitIndex],
                      unitAttributes[5656 + unitIndex] != 7 && unitAttributes[5656 + unitIndex] != 14 ? 0 : 15, -1);
                }
              }
              // Categories not divisible by 3 produce units.
              if (dataTable[offsetTable[94] + unitAttributes[5656 + unitIndex]] % 3 > 0) {
                // unit production
                if (unitAttributes[6868 + unitIndex] >= 0) {
                  byte category = dataTable[offsetTable[94] + unitAttributes[5656 + unitIndex]];
                  // The product is entry item of the building category's list for the current tech
                  // level: table 95 + 2c at the offset from table 96 + 2c.
                  byte product = dataTable[offsetTable[95 + (category << 1)]
                      + dataTable[offsetTable[96 + (category << 1)] + screen.techLevels[category]]
                      + unitAttributes[6868 + unitIndex]];
                  // Build time is the unit's table 42 value times the category factor / 10, times
                  // (4 - (side + difficulty) / 2) / 4; 40 with factor 10, side 1 and difficulty 2
                  // gives 40 * 3 / 4 = 30, reached after 60 ticks since the counter rises every
                  // second tick.
                  int buildTime = dataTable[offsetTable[42] + unitTypeByKind[product]]
                      * buildTimeFactors[dataTable[offsetTable[94] + unitAttributes[5656 + unitIndex]]] / 10
                      * (4 - (side + screen.currentDifficulty) / 2) / 4;
                  if ((canvas.levelTicks & 1) == 0) {
                    unitAttributes[6565 + unitIndex]++;
                    // At the unit cap the counter is held just below the build time until room
                    // appears.
                    if (sideCounters[side][0] >= (side == canvas.playerSide
                        ? dataTable[offsetTable[130] + screen.scrollX] : (byte) 50)
                        && unitAttributes[6565 + unitIndex] >= buildTime) {
                      unitAttributes[6565 + unitIndex] = (byte) (buildTime - 1);
                    }
                  }
                  if (unitAttributes[6565 + unitIndex] >= buildTime) {
                    // The new unit appears near the bottom middle of the building's footprint.
                    findEmptyCell(127,
                        unitAttributes[6363 + unitIndex] + canvas.spriteBytes[18][unitAttributes[5656 + unitIndex]] / 2,
                        unitAttributes[6464 + unitIndex] + canvas.spriteBytes[19][unitAttributes[5656 + unitIndex]] - 1);
                    int spawned;
                    // A rally point outside the footprint becomes the new unit's destination.
                    if ((spawned = spawnUnit(unitTypeByKind[product], freeCellX, freeCellY, side, unitAttributes[6666 + unitIndex]))
                        > 0 && (unitAttributes[6161 + unitIndex] < unitAttributes[6363 + unitIndex]
                        || unitAttributes[6262 + unitIndex] < unitAttributes[6464 + unitIndex]
                        || unitAttributes[6161 + unitIndex]
                        >= unitAttributes[6363 + unitIndex] + canvas.spriteBytes[18][unitAttributes[5656 + unitIndex]]
                        || unitAttributes[6262 + unitIndex]
                        >= unitAttributes[6464 + unitIndex] + canvas.spriteBytes[19][unitAttributes[5656 + unitIndex]])) {
                      // rally point outside the building
                      unitAttributes[spawned + 1717] = unitAttributes[6161 + unitIndex];
                      unitAttributes[spawned + 1818] = unitAttributes[6262 + unitIndex];
                    }
                    // Picks the next item to build, or releases the slots when nothing is left.
                    selectNextItem();
                    if (side == canvas.playerSide) {
                      screen.feedbackFrames[6] = 0;
                    }
                  }
                }
                else if (unitAttributes[6767 + unitIndex] >= 0) {
                  // A building with slots but no current item tries again to start one.
                  selectNextItem();
                }
              }
              if ((unitAttributes[5656 + unitIndex] == 4 || unitAttributes[5656 + unitIndex] == 12) && unitAttributes[6868 + unitIndex] >= 0) {
                // research in progress
                if ((canvas.levelTicks & 3) == 0) {
                  unitAttributes[6565 + unitIndex]++;
                }
                if (unitAttributes[6565 + unitIndex] >= unitAttributes[6767 + unitIndex]) {
                  unitAttributes[6565 + unitIndex] = unitAttributes[6868 + unitIndex];
                  // Completing the research applies its rule and marks it done.
                  applyRule(unitAttributes[6868 + unitIndex]);
                  researchedMask |= 1L << unitAttributes[6868 + unitIndex];
                  unitAttributes[6868 + unitIndex] = -1;
                  // If the researching building is selected on the screen, the screen's cursor
                  // moves to a free slot and a redraw is requested.
                  if (-screen.selectedId == unitIndex) {
                    int previousCursor = screen.cellIndex;
                    screen.cellIndex = screen.findFreeSlot(screen.cellIndex, 1);
                    if (screen.cellIndex < 0) {
                      screen.cellIndex = previousCursor;
                    }
                    screen.needsRedraw = true;
                  }
                }
              }
              // Category 0 buildings of the non-enemy sides pay income once every 128 ticks; each
              // further one pays 70 percent of the one before, so 100, 70, 49, 34, capped between
              // 0 and 30000 in total.
              if (side != canvas.enemySide && dataTable[offsetTable[94] + unitAttributes[5656 + unitIndex]] == 0
                  && (canvas.levelTicks & 0x7f) == 127) {
                sideCounters[side][4] = (short) clamp(sideCounters[side][4] + income, 0, 30000);
                income = income * 7 / 10;
                if (side == canvas.playerSide) {
                  screen.feedbackFrames[7] = 0;
                }
              }
            }
          }
        }
        unitIndex++;
      }
      side++;
    }
    for (byte effect = 0; effect < 50; effect++) {
      if (effects[1][effect] != -1) {
        effects[1][effect]++;
        // Effects expire after the length of their kind's animation.
        if (effects[1][effect] > canvas.spriteShorts[6][effects[0][effect]] - canvas.spriteShorts[5][effects[0][effect]]) {
          effects[1][effect] = -1;
          // unlink the expired effect from its cell's list
          if (effectCellHeads[effects[3][effect]][effects[2][effect]] != effect) {
            // Walks the cell's list to the predecessor and links past the expired slot.
            for (byte prev = effectCellHeads[effects[3][effect]][effects[2][effect]]; effects[6][prev] >= 0; prev = effects[6][prev]) {
              if (effects[6][prev] == effect) {
                effects[6][prev] = effects[6][effect];
                break;
              }
            }
          }
          else {
            effectCellHeads[effects[3][effect]][effects[2][effect]] = effects[6][effect];
          }
          effects[6][effect] = -1;
        }
      }
    }
    // true lets weapon type 10 age and hit this tick.
    moveProjectiles(true);
    rebuildCellLists();
    // The tick counter advances only after all work of this tick is done.
    canvas.levelTicks++;
    if (damageAlertTimer >= 0) {
      damageAlertTimer++;
      if (damageAlertTimer >= 200) {
        damageAlertTimer = -1;
      }
    }
  }

  // returns the first index of a run of free slots of the given length, or -1
  final byte findFreeSlots(int count) {
    byte found = -1;
    byte run;
    // After a run breaks at an owned slot the search jumps past it: for count 3 with only slot 2
    // owned, start 0 finds a run of 2 and the next start is 3, which is returned.
    for (byte start = 0; start <= 60 - count; start = (byte) ((byte) (start + run) + 1)) {
      for (run = 0; run < count && productionOwner[start + run] == 0; run++) {}
      if (run >= count) {
        found = start;
        break;
      }
    }
    return found;
  }

    // Battle state: unit table, item slots and projectiles.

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
    int projStart;
    int projCount;
    // Item slots: item id, remaining count and owning unit
    byte[] slotItem = new byte[60];
    byte[] slotCount = new byte[60];
    byte[] slotOwner = new byte[60];
    byte[] sideCostFactor = new byte[2];
    byte[] itemCostIndex = new byte[14];
    long startTime;
    long elapsedTime;
    private int terrainEffect;
    private byte[][][] shapes = new byte[5][8][8];
    private int scanSlot;
    private boolean[] toggles = new boolean[3];
    private GameCanvas engine;
    GameScreen mission;
    private byte[] rules;
    private short[] ruleOffsets;
    private short[] values;
    private short[] valueOffsets;
    private short[][] map;
    private byte[] unitData;
    private short[][] sideStats;
    private byte[][] classTables;

    /**
     * Chooses the next production slot of the current building and starts its item: the slot after
     * the current item within the building's run, wrapping to the first, skipping empty counts;
     * with nothing left it releases all of the building's slots.
     */
    private void selectNextItem() {
        byte slot = unitAttributes[6767 + unitIndex];
        if (unitAttributes[6868 + unitIndex] >= 0) {
            byte scan;
            // Finds the slot holding the current item within the building's run.
            for (scan = unitAttributes[6767 + unitIndex]; scan < 60 && productionOwner[scan] == unitIndex; scan++) {
                if (productionItem[scan] == unitAttributes[6868 + unitIndex]) {
                    slot = scan;
                    break;
                }
            }
            // step past the current item, wrapping to the unit's first slot
            if (scan < 60 && productionOwner[scan] == unitIndex && (++slot >= 60 || productionOwner[slot] != unitIndex)) {
                slot = unitAttributes[6767 + unitIndex];
            }
        }
        // An empty count looks forward through the run, wrapping to the first slot, for a slot
        // with items left.
        if (productionCount[slot] == 0) {
            int next = slot + 1;
            while (next != slot) {
                if (next < 60 && productionOwner[next] == unitIndex) {
                    if (productionCount[next] <= 0) {
                        next++;
                        continue;
                    }
                } else {
                    next = unitAttributes[6767 + unitIndex];
                    if (productionCount[next] <= 0) {
                        continue;
                    }
                }
                break;
            }
            // Back at the starting slot means no slot has items left.
            if (next == slot) {
                slot = -1;
            } else {
                slot = (byte) next;
            }
        }
        if (slot == -1) {
            // nothing left: release all of the unit's slots
            scanSlot = unitAttributes[6767 + unitIndex];
            while (scanSlot < 60 && productionOwner[scanSlot] == unitIndex) {
                productionOwner[scanSlot] = 0;
                scanSlot++;
            }
            unitAttributes[6868 + unitIndex] = -1;
            unitAttributes[6767 + unitIndex] = -1;
            return;
        }
        unitAttributes[6868 + unitIndex] = productionItem[slot];
        byte loadoutIndex = dataTable[offsetTable[94] + unitAttributes[5656 + unitIndex]];
        byte itemKind = dataTable[offsetTable[95 + (loadoutIndex << 1)]
                + dataTable[offsetTable[96 + (loadoutIndex << 1)] + screen.techLevels[loadoutIndex]] + unitAttributes[6868 + unitIndex]];
        // Cost is the unit type's value in dataShorts table 5 times the side's price factor in
        // tenths.
        int cost = dataShorts[dataShortOffsets[5] + unitTypeByKind[itemKind]] * priceFactors[side] / 10;
        // Starting needs room below 50 units; only non-player sides pay here, and only when they
        // can afford it.
        if (sideCounters[side][0] < 50 && (side == canvas.playerSide || sideCounters[side][4] >= cost)) {
            if (side != canvas.playerSide) {
                sideCounters[side][4] -= cost;
            }
            productionCount[slot]--;
            // The screen's count display is updated when panel 135 shows this building.
            if (screen.openPanel == 135 && -screen.targetId == unitIndex) {
                screen.productionCounts[productionItem[slot]] = (byte) Math.max(screen.productionCounts[productionItem[slot]] - 1, 0);
            }
        } else {
            // Without room or money the item is not started, and updateTick retries on a later
            // tick.
            unitAttributes[6868 + unitIndex] = -1;
        }
        unitAttributes[6565 + unitIndex] = 0;
    }

    /**
     * Advances the current unit one sub-step along its heading: updates its pixel offsets from the
     * movement tables and, halfway through the step, moves it into the next cell, updates the grid
     * and its sector list, and runs over a flagged victim.
     */
    private void moveStep() {
        // Even and odd headings use different step tables.
        int parity = unitAttributes[404 + unitIndex] & 1;
        byte unitClass = unitTypeStats[0][unitAttributes[2323 + unitIndex]];
        // Sub-step counter wraps at the class's step count from table 23 or 24.
        unitAttributes[1212 + unitIndex] = (byte) ((unitAttributes[1212 + unitIndex] + 1) % dataTable[offsetTable[parity + 23] + unitClass]);
        // The offset index runs backward for a negative heading component and stays at 0 for a
        // zero one, since the component from table 1 multiplies the counter.
        unitAttributes[202 + unitIndex] = dataTable[offsetTable[parity + 17] + dataTable[offsetTable[20 + (parity << 1)] + unitClass]
                + (dataTable[offsetTable[parity + 23] + unitClass] + unitAttributes[1212 + unitIndex] * dataTable[offsetTable[1] + unitAttributes[404 + unitIndex]])
                % dataTable[offsetTable[parity + 23] + unitClass]];
        unitAttributes[303 + unitIndex] = dataTable[offsetTable[19 + (parity << 1)] + dataTable[offsetTable[20 + (parity << 1)] + unitClass]
                + (dataTable[offsetTable[parity + 23] + unitClass] + unitAttributes[1212 + unitIndex] * dataTable[offsetTable[1] + 8 + unitAttributes[404 + unitIndex]])
                % dataTable[offsetTable[parity + 23] + unitClass]];
        // halfway through the step the unit changes cell
        if (unitAttributes[1212 + unitIndex] == (dataTable[offsetTable[parity + 23] + unitClass] + 1) / 2) {
            // With an even step count, a negative component adds a cell's width of 30 or height of
            // 20 to the offset.
            if ((dataTable[offsetTable[parity + 23] + unitClass] & 1) == 0) {
                if (dataTable[offsetTable[1] + unitAttributes[404 + unitIndex]] < 0) {
                    unitAttributes[202 + unitIndex] += 30;
                }
                if (dataTable[offsetTable[1] + 8 + unitAttributes[404 + unitIndex]] < 0) {
                    unitAttributes[303 + unitIndex] += 20;
                }
            }
            // Sectors are 16-cell blocks, found by >> 4. unlinkUnit has to run before the
            // coordinates change and relinkUnit after.
            boolean crossesSector = !(unitAttributes[0 + unitIndex] >> 4 == unitAttributes[0 + unitIndex] + dataTable[offsetTable[1] + unitAttributes[404 + unitIndex]] >> 4
                    && unitAttributes[101 + unitIndex] >> 4 == unitAttributes[101 + unitIndex] + dataTable[offsetTable[1] + 8 + unitAttributes[404 + unitIndex]] >> 4);
            // The cell left behind gets back its remembered ground value, or 127 while the unit is
            // flagged as run over.
            boardMap[unitAttributes[101 + unitIndex]][unitAttributes[0 + unitIndex]] = (short) ((unitAttributes[2828 + unitIndex] & 8) == 0 ? unitAttributes[4949 + unitIndex] : (byte) 127);
            unitAttributes[4949 + unitIndex] = unitAttributes[5050 + unitIndex];
            if (crossesSector) {
                unlinkUnit(unitIndex);
            }
            unitAttributes[0 + unitIndex] += dataTable[offsetTable[1] + unitAttributes[404 + unitIndex]];
            unitAttributes[101 + unitIndex] += dataTable[offsetTable[1] + 8 + unitAttributes[404 + unitIndex]];
            if (crossesSector) {
                relinkUnit(unitIndex);
            }
            short occupant;
            // An opposing unit of types 0 to 5 or 14 flagged by advanceMove on the new cell takes
            // damage equal to its full health, kind 4.
            if ((occupant = boardMap[unitAttributes[101 + unitIndex]][unitAttributes[0 + unitIndex]]) > (side ^ 1) * 50 && occupant <= ((side ^ 1) + 1) * 50
                    && (0x403f & 1 << unitAttributes[occupant + 2323]) != 0 && (unitAttributes[occupant + 2828] & 8) != 0) {
                applyDamage((byte) occupant, unitAttributes[occupant + 1616], 4);
            }
            boardMap[unitAttributes[101 + unitIndex]][unitAttributes[0 + unitIndex]] = (byte) unitIndex;
            // Clears the run-over flag and the step-in-progress bit.
            unitAttributes[2828 + unitIndex] &= 0xe7;
            // In fogMode 2 vision is marked as the unit moves instead of in updateVisibility.
            if (canvas.fogMode == 2 && side == canvas.playerSide) {
                revealCircle(unitAttributes[0 + unitIndex], unitAttributes[101 + unitIndex], unitTypeStats[1][unitAttributes[2323 + unitIndex]]);
            }
        }
        // On side 0, a unit finishing a step over tile 121..123 records its index; units of types
        // 0 to 5 and 14 ignore tile 123.
        if (side == 0 && unitAttributes[1212 + unitIndex] == 0 && unitAttributes[4949 + unitIndex] >= 121 && unitAttributes[4949 + unitIndex] <= 123
                && (unitAttributes[4949 + unitIndex] != 123 || (0x403f & 1 << unitAttributes[2323 + unitIndex]) == 0)) {
            attackIndex = unitAttributes[4949 + unitIndex] - 121;
        }
    }

    /**
     * Turns layer layer of the current unit's facing toward its wanted heading: at once when the
     * type's turn rate in table 32 is 0 or less, otherwise one table 33 step every rate ticks.
     */
    private void turnTowards(int layer) {
        if (dataTable[offsetTable[32] + unitAttributes[2323 + unitIndex] * 3 + layer] <= 0) {
            unitAttributes[404 + layer * 101 + unitIndex] = unitAttributes[707 + layer * 101 + unitIndex];
        } else if ((canvas.levelTicks + unitIndex) % dataTable[offsetTable[32] + unitAttributes[2323 + unitIndex] * 3 + layer] == 0) {
            // Table 33 is indexed by 7 + wanted - current, so 1 to 6 reads index 12; the result is
            // masked to 0..7.
            unitAttributes[404 + layer * 101 + unitIndex] = (byte) (unitAttributes[404 + layer * 101 + unitIndex]
                    + dataTable[offsetTable[33] + 7 + unitAttributes[707 + layer * 101 + unitIndex] - unitAttributes[404 + layer * 101 + unitIndex]] & 7);
        }
        // For types 0 to 5 standing idle, the hull follows a turning weapon slot.
        if (layer > 0 && (0x403f & 1 << unitAttributes[2323 + unitIndex]) != 0 && unitAttributes[1414 + unitIndex] == 0 && unitAttributes[2323 + unitIndex] < 14) {
            unitAttributes[707 + unitIndex] = unitAttributes[404 + unitIndex] = unitAttributes[404 + layer * 101 + unitIndex];
        }
    }

    /**
     * Drops all targets and the route of the current unit and sets bit 0x40 so update starts its
     * state 3 change; with keepPosition it also stops it on its own cell and clears its waypoints.
     */
    private void resetAction(boolean keepPosition) {
        if (keepPosition) {
            unitAttributes[1717 + unitIndex] = unitAttributes[0 + unitIndex];
            unitAttributes[1818 + unitIndex] = unitAttributes[101 + unitIndex];
            unitAttributes[1919 + unitIndex] = 0;
            unitAttributes[4545 + unitIndex] = 0;
        }
        unitAttributes[2222 + unitIndex] = 0;
        unitAttributes[2121 + unitIndex] = 0;
        unitAttributes[2020 + unitIndex] = 0;
        unitAttributes[1111 + unitIndex] = 0;
        unitAttributes[1515 + unitIndex] = 0;
        unitAttributes[1414 + unitIndex] = 0;
        // Clears the aim bits of all three weapon slots.
        unitAttributes[2828 + unitIndex] &= 0xf8;
        unitAttributes[2929 + unitIndex] |= 0x40;
        // Types outside 16447 are turned to heading 0 before changing.
        if ((16447 >> unitAttributes[2323 + unitIndex] & 1) == 0) {
            unitAttributes[707 + unitIndex] = 0;
        }
    }

    /**
     * Adds a shot to the projectile ring from a cell and pixel offset toward a target code,
     * working out its flight time, per-tick steps, direction sector and random spread; shots at a
     * slot whose serial tag changed are dropped.
     */
    private void spawnProjectile(int cellX, int cellY, int offsetX, int offsetY, int target, int source, int type, byte targetTag,
            int param, int extra) {
        if (target <= 100 && targetTag != (target > 0 ? unitAttributes[target + 3030] : unitAttributes[5858 - target])) {
            return;
        }
        // The buffer holds at most 400 projectiles; the new entry goes right after the last live
        // one, wrapping at 400. With projectileStart 390 and projectileCount 15, it lands in slot 5.
        int slot = (projectileStart + projectileCount) % MAX_PROJECTILES;
        // Point targets above 100 aim at the source unit's destination; buildings at their
        // 5252/5353 cell.
        int dx = (target > 0 ? target > 100 ? unitAttributes[source + 1717] : unitAttributes[target + 0] : unitAttributes[5252 - target]) - cellX;
        int dy = (target > 0 ? target > 100 ? unitAttributes[source + 1818] : unitAttributes[target + 101] : unitAttributes[5353 - target]) - cellY;
        // A source of type 16 doubles the offset to an adjacent target and uses 2 for a target on
        // its own cell.
        if ((0x10000 & 1 << unitAttributes[source + 2323]) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }
        if (canvas.twoUpdatesPerFrame) {
            // Flight time is table 5 at 21 * |dy| + |dx| divided by the weapon speed from table
            // 38, twice that with two updates per frame.
            projectileDuration[slot] = (byte) ((dataTable[offsetTable[5] + 21 * Math.abs(dy) + Math.abs(dx)] << 1) / dataTable[offsetTable[38] + type]);
        } else {
            projectileDuration[slot] = (byte) (dataTable[offsetTable[5] + 21 * Math.abs(dy) + Math.abs(dx)] / dataTable[offsetTable[38] + type]);
        }
        // Pixel distance uses 30 by 20 pixel cells plus the target's offset; a building target is
        // aimed at a point inside the box from table 63, spread by the cell coordinates and
        // source.
        int pixelDx = dx * 30 + (target > 0 ? target > 100 ? 0 : (int) unitAttributes[target + 202]
                : dataTable[offsetTable[63] + (unitAttributes[5656 - target] << 2)]
                + (cellX * 7 + cellY * 5 + source * 10) % dataTable[offsetTable[63] + (unitAttributes[5656 - target] << 2) + 2]) - offsetX;
        int pixelDy = dy * 20 + (target > 0 ? target > 100 ? 0 : (int) unitAttributes[target + 303]
                : dataTable[offsetTable[63] + (unitAttributes[5656 - target] << 2) + 1]
                + (cellX * 10 + cellY * 7 + source * 5) % dataTable[offsetTable[63] + (unitAttributes[5656 - target] << 2) + 3]) - offsetY;
        // pick the direction sector from the slope
        byte angleShift = dataTable[offsetTable[51] + dataTable[offsetTable[48] + type]];
        // A vertical line gets a slope of pixelDy * 10000 instead of dividing by zero.
        int slope = pixelDx != 0 ? pixelDy * 1000 / pixelDx : pixelDy * 10000;
        int sector = 0;
        // Table 51 by the weapon's table 48 group shifts 16 down to the sectors per half; shift 2
        // gives 4 per half and 8 in total, masked to 0..7.
        int sectors = 16 >> angleShift;
        if (pixelDx >= 0) {
            for (; sector < sectors && slope > dataShorts[dataShortOffsets[angleShift + 0] + sector]; sector++) {}
        } else {
            for (sector = sectors; sector < sectors << 1 && slope > dataShorts[dataShortOffsets[angleShift + 0] + sector - sectors]; sector++) {}
        }
        projectileDirection[slot] = (byte) (sector & (sectors << 1) - 1);
        // The step per tick covers the distance in duration + 1 steps.
        projectileStepX[slot] = (byte) (pixelDx / (projectileDuration[slot] + 1));
        projectileStepY[slot] = (byte) (pixelDy / (projectileDuration[slot] + 1));
        // Weapon 10 takes large clamped steps over a few ticks and then lingers for the length of
        // animation 48.
        if (type == 10) {
            if (canvas.twoUpdatesPerFrame) {
                projectileDuration[slot] /= 2;
            }
            projectileStepX[slot] = (byte) clamp(pixelDx / clamp(projectileDuration[slot] + 1 & 0xfe, 2, 6), -15, 15);
            projectileStepY[slot] = (byte) clamp(pixelDy / clamp(projectileDuration[slot] + 1 & 0xfe, 2, 6), -10, 10);
            projectileDuration[slot] = (byte) (canvas.spriteShorts[6][48] - canvas.spriteShorts[5][48] + 1);
        }
        projectileTarget[slot] = (byte) target;
        projectileTargetTag[slot] = targetTag;
        projectileSource[slot] = (byte) source;
        // random spread
        if (dataTable[offsetTable[39] + type] != 0) {
            // A spread of 3 subtracts 3 - r for r in 0..5, changing the step by -3..2.
            projectileStepX[slot] -= dataTable[offsetTable[39] + type] - (random.nextInt() & 0xffff) % (dataTable[offsetTable[39] + type] << 1);
            projectileStepY[slot] -= dataTable[offsetTable[39] + type] - (random.nextInt() & 0xffff) % (dataTable[offsetTable[39] + type] << 1);
        }
        projectileX[slot] = (byte) cellX;
        projectileY[slot] = (byte) cellY;
        fineX[slot] = (byte) offsetX;
        fineY[slot] = (byte) offsetY;
        kind[slot] = (byte) type;
        projectileArc[slot] = (byte) param;
        age[slot] = 0;
        // Trail history is only cleared for weapons whose table 48 group is 2.
        if (dataTable[offsetTable[48] + type] == 2) {
            for (int row = 0; row < 4; row++) {
                projectileTrail[1][row][slot] = 0;
                projectileTrail[0][row][slot] = 0;
            }
        }
        projectileCount++;
        // When the buffer is full, the oldest projectile is overwritten: projectileStart moves on one
        // and projectileCount stays at 400.
        if (projectileCount > MAX_PROJECTILES) {
            projectileCount = MAX_PROJECTILES;
            projectileStart = (projectileStart + 1) % MAX_PROJECTILES;
        }
    }

    /**
     * Projectiles live in fixed ring arrays of MAX_PROJECTILES slots. Slot i holds tile x in projectileX, tile y
     * in projectileY, sub-tile offsets in fineX/fineY, and per-tick steps in projectileStepX/projectileStepY.
     */

	private static final int MAX_PROJECTILES = 400;

	/**
	 * Row of unitTypeStats read as defense in every damage formula and raised by applyRule cases
	 * 0, 9, 24 and 33.
	 */
	private static final int DEFENSE_STAT = 2;

	/**
	 * Index into dataShortOffsets of two (min, max) structure id pairs, the pair for side s at 2s.
	 */
	private static final int STRUCTURE_ID_RANGES = 2;

	/**
	 * Rule bits that markBit will not open and enemy research will not pick; loaded by initBoard
	 * and raised by applyStatus.
	 */
	long blockedMask;

	/**
	 * Number of death animation variants per damage kind, read by applyDamage.
	 */
	private byte[] deathAnimationVariants = {16, 10, 10, 3, 2};
	/**
	 * Rising boundaries of effect kinds per group: group g covers kinds from effectGroupStarts[g]
	 * up to but not including effectGroupStarts[g + 1], so group 10 draws from 31..33.
	 */
	private byte[] effectGroupStarts = {11, 13, 15, 17, 21, 23, 25, 26, 27, 28, 31, 34, 37, 40, 44, 48};

	/**
	 * Moves every live shot one tick, applies hits when a shot expires, and frees the leading run
	 * of finished ring entries. With fire false, weapon type 10 neither ages nor moves.
	 */
	final void moveProjectiles(boolean fire) {
		boolean canMove = true;

		deadCount = 0;
		for (loopIndex = 0; loopIndex < projectileCount; loopIndex++) {
			// Ring position of the loopIndex-th entry counted from projectileStart.
			innerIndex = (projectileStart + loopIndex) % MAX_PROJECTILES;
			if (projectileTarget[innerIndex] == 0) {
				// free slots at the head of the ring are released
				if (canMove) {
					// Only finished entries before the first live one count; a finished entry
					// after a live one keeps its slot until it reaches the head.
					deadCount++;
				}
			} else {
				if (kind[innerIndex] != 10 || fire) {
					age[innerIndex]++;
				}
				if (kind[innerIndex] != 10 || (age[innerIndex] <= 6 && fire)) {
					fineX[innerIndex] += projectileStepX[innerIndex];
					fineY[innerIndex] += projectileStepY[innerIndex];
					// shift trail history
					if (dataTable[offsetTable[48] + kind[innerIndex]] == 2) {
						for (int t = 3; t > 0 ; t--) {
							projectileTrail[0][t][innerIndex] = projectileTrail[0][t - 1][innerIndex];
							projectileTrail[1][t][innerIndex] = projectileTrail[1][t - 1][innerIndex];
						}
						projectileTrail[0][0][innerIndex] = (byte) -projectileStepX[innerIndex];
						projectileTrail[1][0][innerIndex] = (byte) -projectileStepY[innerIndex];
					}
					// random jitter
					if (dataTable[offsetTable[39] + kind[innerIndex]] != 0) {
						fineX[innerIndex] += random.nextInt() & 1;
						fineY[innerIndex] += random.nextInt() & 1;
					}
					// carry sub-tile offsets into tile coordinates
					deltaX2 = (fineX[innerIndex] + 3000 + 15) / 30 - 100;
					count2 = (fineY[innerIndex] + 2000 + 10) / 20 - 100;
					projectileX[innerIndex] += deltaX2;
					projectileY[innerIndex] += count2;
					fineX[innerIndex] -= deltaX2 * 30;
					fineY[innerIndex] -= count2 * 20;
				}
				if (projectileX[innerIndex] >= 0
						&& projectileY[innerIndex] >= 0
						&& projectileX[innerIndex] < width
						&& projectileY[innerIndex] < height) {
					// Kind 10 hits its current tile on even ages up to 6. It skips tiles holding
					// ids 1..100 of side canvas.playerSide, where the group is (id-1)/50.
					if (kind[innerIndex] == 10
							&& fire
							&& age[innerIndex] <= 6
							&& (age[innerIndex] & 1) == 0
							&& (boardMap[projectileY[innerIndex]][projectileX[innerIndex]] < 1
								|| boardMap[projectileY[innerIndex]][projectileX[innerIndex]] > 100
								|| (boardMap[projectileY[innerIndex]][projectileX[innerIndex]] - 1) / 50 != canvas.playerSide)) {
						// Mask 0x403f admits type values 0..5 and 14. Those ids take their full
						// unitAttributes[1616+id] value as the amount.
						if (boardMap[projectileY[innerIndex]][projectileX[innerIndex]] >= 1
								&& boardMap[projectileY[innerIndex]][projectileX[innerIndex]] <= 100
								&& (0x403f
								& 1 << unitAttributes[2323
								+ boardMap[projectileY[innerIndex]][projectileX[innerIndex]]]) != 0) {
							applyHit(
									boardMap[projectileY[innerIndex]][projectileX[innerIndex]],
									projectileSource[innerIndex],
									kind[innerIndex],
									unitAttributes[1616 + boardMap[projectileY[innerIndex]][projectileX[innerIndex]]],
									projectileX[innerIndex],
									projectileY[innerIndex]);
						} else if ((boardMap[projectileY[innerIndex]][projectileX[innerIndex]] >= 1
								&& boardMap[projectileY[innerIndex]][projectileX[innerIndex]] <= 100)
								|| (-boardMap[projectileY[innerIndex]][projectileX[innerIndex]] >= 1
								&& -boardMap[projectileY[innerIndex]][projectileX[innerIndex]] <= 100)
								|| (boardMap[projectileY[innerIndex]][projectileX[innerIndex]] >= 1001
								&& boardMap[projectileY[innerIndex]][projectileX[innerIndex]] <= 1200)) {
							// Ids 1001..1200 get defense 0. Positive ids use unitTypeStats by type,
							// and negative ids use defenseTable by group.
							byte defense = boardMap[projectileY[innerIndex]][projectileX[innerIndex]] > 100 ? 0 :
										   boardMap[projectileY[innerIndex]][projectileX[innerIndex]] > 0 ?
												   unitTypeStats[DEFENSE_STAT][
													   unitAttributes[2323 + boardMap[projectileY[innerIndex]][projectileX[innerIndex]]]] :
												   defenseTable[(-boardMap[projectileY[innerIndex]][projectileX[innerIndex]] - 1) / 50];

							applyHit(boardMap[projectileY[innerIndex]][projectileX[innerIndex]],
									projectileSource[innerIndex],
									kind[innerIndex],
									Math.max(Math.min(weaponTypeStats[0][kind[innerIndex]]
											* (10 - defense) / 10,
										weaponTypeStats[0][kind[innerIndex]] - defense), 1), // damage
									projectileX[innerIndex],
									projectileY[innerIndex]);
						}
					}
					// A shot expires when its age passes its flight time.
					if (age[innerIndex] > projectileDuration[innerIndex]) {
						if (canMove) {
							deadCount++;
						}
						if (this.kind[this.innerIndex] != 10) {
							// Hit column 1 for a direct weapon (table 47 is 0) whose unit target
							// died or sits outside the table 56 box around the shot; column 2 for
							// a unit target of types 0 to 5 or 14; column 0 otherwise.
							int hitColumn = (dataTable[offsetTable[47] + this.kind[this.innerIndex]] == 0
									&& this.projectileTarget[this.innerIndex] > 0
									&& this.projectileTarget[this.innerIndex] <= 100
									&& (unitAttributes[1616 + this.projectileTarget[this.innerIndex]]
									<= 0
									|| Math.abs((this.unitAttributes[this.projectileTarget[this.innerIndex]]
									- this.projectileX[this.innerIndex]) * 30
									+ unitAttributes[202 + this.projectileTarget[this.innerIndex]]
									- this.fineX[this.innerIndex]) > dataTable[offsetTable[56]
									+ (this.unitAttributes[2323 + this.projectileTarget[this.innerIndex]]
									<< 1)]
									|| Math.abs((unitAttributes[101 + this.projectileTarget[this.innerIndex]]
									- this.projectileY[this.innerIndex]) * 20
									+ unitAttributes[303 + this.projectileTarget[this.innerIndex]]
									- fineY[innerIndex]) > this.dataTable[offsetTable[56]
									+ (unitAttributes[2323 + this.projectileTarget[this.innerIndex]]
									<< 1) + 1]))
									? 1 :
									(this.projectileTarget[this.innerIndex] >= 0
											&& this.projectileTarget[this.innerIndex] <= 100
											&& (this.projectileTarget[this.innerIndex] <= 0
											|| (0x403f
											& 1
											<< unitAttributes[2323
											+ this.projectileTarget[this.innerIndex]])
											!= 0))
											? 2
											: 0;
							// Delay is uniform in [effectGroupStarts[i], effectGroupStarts[i+1]). The & 65535
							// keeps the modulo non-negative, and effectGroupStarts rising keeps the
							// divisor positive.
							int delay = effectGroupStarts[
									hitEffectGroups[kind[innerIndex] * 3 + hitColumn]
									]
									+ (random.nextInt() & 65535)
									% (effectGroupStarts[
									hitEffectGroups[kind[innerIndex] * 3 + hitColumn] + 1]
									- effectGroupStarts[
									hitEffectGroups[kind[innerIndex] * 3 + hitColumn]
									]);

							// Weapons with table 47 at 0 hit their target directly; others hit the
							// 3 by 3 area around the shot.
							if (dataTable[offsetTable[47] + kind[innerIndex]]
									== 0) {
								// A direct hit lands only on ids above 100 or when projectileTargetTag still
								// equals the target's stored value.
								if (projectileTarget[innerIndex] > 100
										|| (projectileTargetTag[innerIndex]
											== (this.projectileTarget[this.innerIndex] > 0
													? this.unitAttributes[3030
														+ this.projectileTarget[this.innerIndex]]
													: this.unitAttributes[5858
														- this.projectileTarget[this.innerIndex]]))) {
									// Effect kinds 34..39 are drawn on the target instead of at
									// the shot.
									if (delay >= 34 && delay < 40) {
										spawnEffect(unitAttributes[projectileTarget[innerIndex]],
											unitAttributes[101 + projectileTarget[innerIndex]],
											unitAttributes[202 + projectileTarget[innerIndex]],
											unitAttributes[303 + projectileTarget[innerIndex]],
											delay);
									} else {
										spawnEffect(projectileX[innerIndex],
											projectileY[innerIndex],
											fineX[innerIndex],
											fineY[innerIndex],
											delay);
									}
									// Damage is max(min(w * (10 - d) / 10, w - d), 1): weapon
									// damage 20 and defense 4 give min(12, 16) = 12.
									byte defense = projectileTarget[innerIndex] > 100 ? 0 :
											(projectileTarget[innerIndex] > 0 ?
													unitTypeStats[DEFENSE_STAT][unitAttributes[2323 + projectileTarget[innerIndex]]] :
													defenseTable[
														(-projectileTarget[innerIndex] - 1) / 50
													]);

									applyHit(projectileTarget[innerIndex],
											projectileSource[innerIndex],
											kind[innerIndex],
											Math.max(Math.min(weaponTypeStats[0][kind[innerIndex]]
													* (10 - defense) / 10,
												weaponTypeStats[0][kind[innerIndex]] - defense),
													1), // damage
											projectileX[innerIndex],
											projectileY[innerIndex]);
								}
							} else {
								// area hit on the surrounding tiles
								for (int y = Math.max(projectileY[innerIndex] - 1, 0);
										y <= Math.min(projectileY[innerIndex] + 1, height - 1);
										y++) {
									// The area is clipped to the board edges.
									for (int x = Math.max(projectileX[innerIndex] - 1, 0);
											x <= Math.min(projectileX[innerIndex] + 1, width - 1);
											x++) {
										if ((boardMap[y][x] >= 1 && boardMap[y][x] <= 100)
												|| (-boardMap[y][x] >= 1
												&& -boardMap[y][x] <= 100)
												|| (boardMap[y][x] >= 1001
												&& boardMap[y][x] <= 1200)) {
											byte defense = boardMap[y][x] > 100 ? 0
													: (boardMap[y][x] > 0 ?
														unitTypeStats[DEFENSE_STAT][unitAttributes[2323 + boardMap[y][x]]] :
														defenseTable[
															(-boardMap[y][x] - 1)
															/ 50]);

											// full damage at the center, scaled around it
											applyHit(boardMap[y][x],
												projectileSource[innerIndex],
												kind[innerIndex],
												Math.max(Math.min(weaponTypeStats[0][kind[innerIndex]]
														* (10 - defense) / 10,
													weaponTypeStats[0][kind[innerIndex]] - defense)
														* (x == projectileX[innerIndex]
														&& y == projectileY[innerIndex]
													? 12
													: dataTable[offsetTable[47]
														+ kind[innerIndex]]) / 12,
														1), // damage
												x,
												y);
										}
									}
								}
								// A shot ending on tile 121..123 sets off a blast there and clears
								// the tile.
								if (boardMap[projectileY[innerIndex]][projectileX[innerIndex]] >= 121
										&& boardMap[projectileY[innerIndex]][projectileX[innerIndex]]
										<= 123) {
									attackIndex = boardMap[projectileY[innerIndex]][projectileX[innerIndex]]
											- 121;
									blastArea(projectileX[innerIndex], projectileY[innerIndex]);
									boardMap[projectileY[innerIndex]][projectileX[innerIndex]] = 0;
								}

								spawnEffect(projectileX[innerIndex],
									projectileY[innerIndex],
									fineX[innerIndex],
									fineY[innerIndex],
									delay);
							}
						}
						projectileTarget[innerIndex] = 0;
					} else {
						canMove = false;
					}
				} else {
					if (canMove) {
						deadCount++;
					}
					// A shot leaving the board is dropped.
					projectileTarget[innerIndex] = 0;
				}
			}
		}

		// Releases the leading finished entries, so projectileStart moves on and projectileCount
		// falls by the same number.
		projectileStart = (projectileStart + deadCount) % MAX_PROJECTILES;
		projectileCount -= deadCount;
	}

	/**
	 * Ids above 100 are handled only in 1001..1200. Positive ids go through applyDamage, and
	 * negative ids through damageBuilding.
	 */
	private void applyHit(int tile, int origin, int kind, int amount, int x, int y) {
		if (tile > 100) {
			if (boardMap[y][x] >= 1001
					&& boardMap[y][x] <= 1200) {
				for (int slot = 0; slot < 2; slot++) {
					if (boardMap[y][x]
							>= dataShorts[dataShortOffsets[STRUCTURE_ID_RANGES] + (slot << 1)]
							&& boardMap[y][x]
							<= dataShorts[dataShortOffsets[STRUCTURE_ID_RANGES] + (slot << 1) + 1]) {
						// Clears the tile when the scaled amount wraps the last two digits past a
						// multiple of 100. For example, 1095 + 10 gives 4 < 94. Inside the view
						// window this sets redrawMode 4.
						if ((boardMap[y][x]
								+ amount
								/ canvas.tileDamageDivisors[slot] - 1001) % 100
								<
								(boardMap[y][x] - 1001) % 100) {
							boardMap[y][x] = 0;
							if (x >= viewX
									&& y >= viewY
									&& x < viewX + 8
									&& y < viewY + viewRows) {
								screen.redrawMode = 4;
							}
						} else {
							// The structure value itself carries the damage in its last two
							// digits, scaled down by the side's divisor.
							boardMap[y][x] += amount / canvas.tileDamageDivisors[slot];
							// Repaints when the value crosses a 20-step band or jumps by 20 or
							// more. structureTypeBase picks 0 for 1001..1100 and 1 for 1101..1200, and
							// the band gives frame 0..4.
							if (amount / canvas.tileDamageDivisors[slot] >= 20
									|| ((boardMap[y][x]
							     		- amount
							     		/ canvas.tileDamageDivisors[slot] - 1001) % 20 >
							     		(boardMap[y][x] - 1001) % 20)) {
								screen.activeLayer = 0;
								screen.paintLayout(
									screen.structureTypeBase[boardMap[y][x] / 1101]
										+ (boardMap[y][x] - 1001) % 100 / 20,
									(x - canvas.frameViewX) * 30,
									(y - canvas.frameViewY) * 20,
									0,
									0);
							}
						}
					}
				}
			}
		} else if (tile > 0) {
			// Unit damage uses the weapon's table 48 group as the damage kind.
			applyDamage((byte) tile, amount, dataTable[offsetTable[48] + kind]);
			// Kind 22 comes from blasts, which never trigger retaliation.
			if (kind != 22 && (tile - 1) / 50 != (origin - 1) / 50 &&
				unitAttributes[1616 + tile] > 0 &&
				unitAttributes[1515 + tile] == 0 &&
				unitAttributes[1919 + tile] == 0) {
				chosenTarget = origin;
				targetX = chosenTarget > 0 ? unitAttributes[chosenTarget] : unitAttributes[5252 - chosenTarget];
				targetY = chosenTarget > 0 ? unitAttributes[101 + chosenTarget] : unitAttributes[5353 - chosenTarget];
				assignTarget(tile, 0, true);
			}
		} else {
			damageBuilding((byte) -tile, amount);
			if (kind != 22 && (-tile - 1) / 50 != (origin - 1) / 50 &&
				unitAttributes[5555 - tile] == 0) {
				// The first attacker is recorded; updateTick handles and clears it.
				unitAttributes[5555 - tile] = (byte) origin;
			}
		}
	}

	/**
	 * Subtracts damage from a living unit; at 0 or below it sets health to -1, picks a death
	 * state, spawns explosion effects for types outside 0 to 5 and 14, and removes the unit from
	 * its sector list, while the grid cell stays until removeUnit runs after the animation.
	 */
	private void applyDamage(byte cell, int amount, int kind) {
		if (unitAttributes[1616 + cell] <= 0) {
			return;
		}

		// While playerInvulnerable, side canvas.playerSide takes damage only from kind 4.
		if (!canvas.playerInvulnerable
			|| (cell - 1) / 50 !=
				canvas.playerSide
			|| kind == 4) {
			unitAttributes[1616 + cell] -= amount;
		}
		if (unitAttributes[1616 + cell] <= 0) {
			unitAttributes[1616 + cell] = -1;
			// Types 0 to 5 and 14 get state deathAnimationStart[kind] + variant + 10 - 231, which
			// update turns back into the frame; kind 0 with variant 5 gives state 15 and frame
			// 236. Other types get state 2.
			unitAttributes[1414 + cell] =
				(byte) ((0x403f
					& 1 << unitAttributes[2323 + cell]) != 0 ?
					deathAnimationStart[kind] +
					(random.nextInt() & 65535) %
						deathAnimationVariants[kind] + 10 - 231 : 2);
			unitAttributes[1313 + cell] = 0;
			if ((0x403f
					& 1 << unitAttributes[2323 + cell]) == 0) {
				spawnEffect(unitAttributes[cell],
							unitAttributes[101 + cell],
							unitAttributes[202 + cell],
							unitAttributes[303 + cell],
							11 + (random.nextInt() & 65535)
								% 2);
				spawnEffect(unitAttributes[cell],
							unitAttributes[101 + cell],
							unitAttributes[202 + cell],
							unitAttributes[303 + cell],
							23 + (random.nextInt() & 65535) % 2);
			}
			unlinkUnit(cell);
		}

		// Any hit on the player's side restarts the alert timer, and shows the feedback only when
		// the timer was idle.
		if ((cell - 1) / 50 == canvas.playerSide) {
			if (damageAlertTimer < 0) {
				screen.feedbackFrames[9] = 0;
			}
			damageAlertTimer = 0;
		}
	}

	/**
	 * Subtracts damage from a living building, comparing unsigned; reaching 0 marks it -1 so
	 * updateTick frees it two passes later, unlinks it and spawns a destruction effect chosen by
	 * its type.
	 */
	final void damageBuilding(byte cell, int amount) {
		if ((unitAttributes[5454 + cell] + 1 & 255) <= 1) {
			return;
		}
		if (!canvas.playerInvulnerable ||
			(cell - 1) / 50 != canvas.playerSide) {
			if ((unitAttributes[5454 + cell] & 255) <= amount) {
				unitAttributes[5454 + cell] = -1;
				unitAttributes[6565 + cell] = 0;
				unlinkUnit(-cell);
				spawnEffect(
					unitAttributes[6363 + cell],
					unitAttributes[6464 + cell],
					(byte) 0,
					(byte) 0,
					effectGroupStarts[destructionEffectGroups[unitAttributes[5656 + cell]]]
						+ (random.nextInt() & 65535)
							% (effectGroupStarts[destructionEffectGroups[unitAttributes[5656 + cell]] + 1]
								- effectGroupStarts[destructionEffectGroups[unitAttributes[5656 + cell]]]));
				if ((cell - 1) / 50 == canvas.playerSide) {
					screen.feedbackFrames[9] = 0;
					damageAlertTimer = 0;
				}
			} else {
				unitAttributes[5454 + cell] -= amount;
			}
			if ((cell - 1) / 50 == canvas.playerSide) {
				if (damageAlertTimer < 0) {
					screen.feedbackFrames[9] = 0;
				}
				damageAlertTimer = 0;
			}
		}
	}

	/**
	 * Rebuilds the per-cell projectile lists for the view window with a one-cell border: 10
	 * columns and rowCount + 2 rows, where a shot at viewX - 1 lands in column 0.
	 */
	final void rebuildCellLists() {
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			for (innerIndex = 0; innerIndex < GameCanvas.rowCount + 2; innerIndex++) {
				projectileCellHeads[innerIndex][loopIndex] = -1;
			}
		}

		// link visible projectiles into per-cell lists
		for (loopIndex = 0; loopIndex < projectileCount; loopIndex++) {
			innerIndex = (projectileStart + loopIndex) % MAX_PROJECTILES;
			if (projectileTarget[innerIndex] != 0 &&
					projectileX[innerIndex] >= viewX - 1 &&
					projectileX[innerIndex] <= viewX + 8 &&
					projectileY[innerIndex] >= viewY - 1 &&
					projectileY[innerIndex] <= viewY + viewRows) {
				// Each shot is pushed onto the front of its cell's list, so later ring entries
				// come first.
				nextInCell[innerIndex] =
						projectileCellHeads[projectileY[innerIndex] - viewY + 1][projectileX[innerIndex] - viewX + 1];
				projectileCellHeads[projectileY[innerIndex] - viewY + 1][projectileX[innerIndex] - viewX + 1] =
						(short) innerIndex;
			}
		}
	}

	/**
	 * Places an effect in the first free slot of 50 if its cell lies in the window from 3 columns
	 * left and 2 rows above the view; otherwise, or with every slot busy, the effect is dropped.
	 */
	private void spawnEffect(byte x, byte y, byte spreadX, byte spreadY, int kind) {
		if (x < viewX - 3 || y < viewY - 2 || x >= viewX + 8 || y >= viewY + viewRows) {
			return;
		}

		for (byte slot = 0; slot < 50; slot++) {
			if (effects[1][slot] == -1) {
				effects[1][slot] = 0;
				effects[0][slot] = (byte) kind;
				effects[2][slot] = (byte) (x - viewX + 3);
				effects[3][slot] = (byte) (y - viewY + 2);
				// Pixel offsets get a random shift of -1, 0 or 1.
				effects[4][slot] = (byte) (spreadX
						- 1
						+ (random.nextInt() & 65535)
						% 3);
				effects[5][slot] = (byte) (spreadY
						- 1
						+ (random.nextInt() & 65535)
						% 3);
				effects[6][slot] = effectCellHeads[effects[3][slot]][effects[2][slot]];
				effectCellHeads[effects[3][slot]][effects[2][slot]] = slot;
				return;
			}
		}
	}

	/**
	 * Damages every unit, building and structure within the radius of table 69 around the cell,
	 * scaled by the falloff row table 70 + attackIndex, then shows a blast effect.
	 */
	private void blastArea(byte x, byte y) {
		for (int dx = -dataTable[offsetTable[69] + attackIndex];
				dx <= dataTable[offsetTable[69] + attackIndex];
				dx++) {
			for (int dy = -dataTable[offsetTable[69] + attackIndex];
					dy <= dataTable[offsetTable[69] + attackIndex];
					dy++) {
				int nx = x + dx;
				int ny = y + dy;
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
									   unitTypeStats[DEFENSE_STAT][unitAttributes[2323 + boardMap[ny][nx]]] :
									   defenseTable[(-boardMap[ny][nx] - 1) / 50];

					// falloff by distance from the center
					int cost = dataTable[offsetTable[68] + attackIndex]
							* dataTable[offsetTable[70 + attackIndex]
							+ Math.abs(dy)
							* (dataTable[offsetTable[69] + attackIndex] + 1)
							+ Math.abs(dx)]
							/ 12;

					// Origin 0 and kind 22 mark the hit as a blast, which applyHit never
					// retaliates against.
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
				effectGroupStarts[blastEffectGroups[attackIndex]]
						+ (random.nextInt() & 65535)
						% (effectGroupStarts[blastEffectGroups[attackIndex] + 1]
							- effectGroupStarts[blastEffectGroups[attackIndex]]));
	}

	/**
	 * 20 and 21 reset techLevels[2] to 0. 22 and 23 return early and keep 2 or 4, with 23 falling
	 * through to default.
	 */
	final void applyStatus(int state) {
		screen.appliedStatus = state;
		switch (state) {
			case 20:
				break;
			case 21:
				// Setting blockedMask bits 13 and 14 keeps markBit from opening those rules and
				// research from picking them.
				blockedMask |= 0x2000L;
				blockedMask |= 0x4000L;
				break;
			case 22:
				blockedMask |= 0x7800L;
				screen.techLevels[2] = 2;
				return;
			case 23:
				blockedMask |= 0x117e80L;
				screen.techLevels[2] = 4;
			default:
				return;
		}
		screen.techLevels[2] = 0;
	}

	/**
	 * Rule bits that research may pick: initBoard copies baseAvailableMask, markBit adds follow-up
	 * bits, and enemy research takes bits set here but clear in researchedMask and blockedMask.
	 */
	long availableMask;
	/**
	 * Defeat rules set by script commands 24 and 25: 0 when the side has no units and no
	 * buildings, 1 when it has no building of a category divisible by 3, and above 50 a check of
	 * the first rule - 50 slots.
	 */
	byte enemyLossRule,playerLossRule;
	/**
	 * Cell found by the last successful findEmptyCell call.
	 */
	private int freeCellX, freeCellY;

	private void placeRandomBlock( int sector ) {
		// Each sector holds randomBlockRects[s][40] rectangles of four bytes: x, y, width, height. The
		// 0xFFFF mask keeps the value non-negative before %.
		int rect = (random.nextInt() & 0xFFFF) % randomBlockRects[sector][40];
		int x = randomBlockRects[sector][(rect << 2) + 0] + (random.nextInt() & 0xFFFF) % randomBlockRects[sector][(rect << 2) + 2],
			y = randomBlockRects[sector][(rect << 2) + 1] + (random.nextInt() & 0xFFFF) % randomBlockRects[sector][(rect << 2) + 3];
		// Only empty cells receive a tile.
		if ( boardMap[y][x] != 0 ) {
			return;
		}
		byte count = 0;
		// Counts 121..123 tiles in the 3 by 3 block; the center is empty, so only neighbours
		// count.
		for ( int i = x - 1; i <= x + 1; i++ ) for ( int j = y - 1; j <= y + 1; j++ ) {
			if ( boardMap[j][i] >= 121 && boardMap[j][i] <= 123 ) {
				count++;
			}
		}
		// Tiles are not dropped next to five or more others; the value is a random pick among the
		// first kindCount tiles from 121.
		if ( count < 5 ) {
			boardMap[y][x] = (short)( 121 + (random.nextInt() & 0xFFFF) % kindCount );
		}
	}

	// Places a new unit of the given kind in the first free slot of the sector; returns its id or -1.
	private int spawnUnit( byte kind, int x, int y, int sector, int owner ) {
		// A side may hold at most 50 units, and the cell must be empty.
		if ( sideCounters[sector][0] < 50 && boardMap[y][x] == 0 ) {
			for ( byte i = (byte)( sector * 50 + 1 ); i <= ( sector + 1 ) * 50; i++ ) {
				if ( unitAttributes[i + 1616] == 0 ) {
					unitAttributes[i +    0] = unitAttributes[i + 1717] = (byte)x;
					unitAttributes[i +  101] = unitAttributes[i + 1818] = (byte)y;
					unitAttributes[i +  202] = 0;
					unitAttributes[i +  303] = 0;
					unitAttributes[i + 2323] = kind;
					unitAttributes[i + 1616] = dataTable[offsetTable[42] + kind];
					// All six facing entries start on the same random heading 0..7.
					unitAttributes[i +  404] = unitAttributes[i +  505] = unitAttributes[i +  606] = unitAttributes[i +  707] = unitAttributes[i + 808] = unitAttributes[i + 909] = (byte)( random.nextInt() & 7 );
					unitAttributes[i + 1111] = 0;
					unitAttributes[i + 1212] = 0;
					unitAttributes[i + 1313] = 0;
					unitAttributes[i + 1414] = 0;
					unitAttributes[i + 4545] = 0;
					unitAttributes[i + 1919] = unitAttributes[i + 2020] = unitAttributes[i + 2121] = unitAttributes[i + 2222] = unitAttributes[i + 4949] = unitAttributes[i + 5050] = 0;
					// Each new unit gets the next serial tag, which shots and targets compare to
					// tell a reused slot from the old unit.
					unitAttributes[i + 3030] = canvas.nextSerialTag;
					canvas.nextSerialTag++;
					unitAttributes[i + 2424] = 0;
					unitAttributes[i + 4848] = (byte)owner;
					unitAttributes[i + 2525] = unitAttributes[i + 2626] = unitAttributes[i + 2727] = 0;
					// 5151 at -1 marks the unit as not yet seen.
					unitAttributes[i + 5151] = -1;
					unitAttributes[i + 2828] = 0;
					unitAttributes[i + 2929] = 0;
					boardMap[y][x] = (short)i;
					sideCounters[sector][0]++;
					// The unit joins its sector list at once so scanArea can find it.
					this.relinkUnit( i );
					return i;
				}
			}
		}
		return -1;
	}

	// Spirals outward from the start cell and stores the nearest empty cell in freeCellX/freeCellY.
	private void findEmptyCell( int sector, int startX, int startY ) {
		// The spiral visits (1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1),(0,-1)... The start cell is
		// never tested. If nothing is found, freeCellX/freeCellY keep their old values.
		byte count = 0, dir = 1;
		// loc holds the offset from the start; each pass walks count cells along x, then count
		// along y, then reverses direction, so the arms grow 1, 1, 2, 2, 3, 3.
		byte[] loc = new byte[2];
		while ( count < 127 ) {
			count++;
			for ( byte k = 0 ; k < 2 ; k++ ) {
				for ( byte i = 0 ; i < count ; i++ ) {
					loc[k] += dir;
					if ( startX + loc[0] >= 0 && startX + loc[0] < this.width && startY + loc[1] >= 0 && startY + loc[1] < this.height ) {
						if ( boardMap[startY + loc[1]][startX + loc[0]] == 0 ) {
							freeCellX = startX + loc[0];
							freeCellY = startY + loc[1];
							return;
						}
					}
				}
			}
			dir = (byte) - dir;
		}
	}

	/**
	 * Frees a unit slot after its death animation: restores the grid cells it held, lowers its
	 * side's unit count, removes it from selection groups, updates tallies and the kill reward,
	 * and checks the defeat rules.
	 */
	private void removeUnit( int id ) {
		unitAttributes[id + 1616] = 0;
		// The cell gets back the ground value the unit stood on.
		if ( boardMap[unitAttributes[id + 101]][unitAttributes[id + 0]] == id ) {
			boardMap[unitAttributes[id + 101]][unitAttributes[id + 0]] = unitAttributes[id + 4949];
		}
		// A unit that died mid-step also releases the cell it had reserved ahead with 127.
		if ( ( unitAttributes[id + 2828] & 0x10 ) != 0 ) {
			if ( boardMap[unitAttributes[id + 101] + dataTable[offsetTable[1] + 8 + unitAttributes[id + 404]]][unitAttributes[id + 0] + dataTable[offsetTable[1] + unitAttributes[id + 404]]] == 127 ) {
				boardMap[unitAttributes[id + 101] + dataTable[offsetTable[1] + 8 + unitAttributes[id + 404]]][unitAttributes[id + 0] + dataTable[offsetTable[1] + unitAttributes[id + 404]]] = unitAttributes[id + 5050];
			}
		}
		// Side of slot id is (id - 1) / 50, so slot 50 is side 0 and slot 51 side 1.
		sideCounters[(id - 1) / 50][0]--;
		if ( id > canvas.playerSide * 50 && id <= (canvas.playerSide + 1) * 50 ) {
			for ( int j = 0; j <= 4; j++ ) {
				if ( ( unitAttributes[id + 2929] & (1 << j) ) != 0 ) {
					// selectionGroups[j][50] holds the length. Removal shifts later entries left, so
					// order is kept.
					for ( int i = 0; i < selectionGroups[j][50]; i++ ) {
						if ( selectionGroups[j][i] == id ) {
							for ( ; i < selectionGroups[j][50] - 1; i++ ) {
								selectionGroups[j][i] = selectionGroups[j][i + 1];
							}
							selectionGroups[j][50]--;
							if ( j > 0 ) {
								screen.feedbackFrames[j - 1] = 0;
								if ( screen.activeGroup == j && selectionGroups[j][50] <= 0 ) {
									screen.activeGroup = 0;
								}
							}
							break;
						}
					}
				}
			}
			screen.feedbackFrames[4] = 0;
		}
		if ( ( id - 1 ) / 50 == canvas.playerSide ) {
			sideCounters[canvas.playerSide][7]++;
			// The player's tally [9] falls by table 44 for its own losses and rises by table 43
			// for the other side's.
			sideCounters[canvas.playerSide][9] -= dataTable[offsetTable[44] + unitAttributes[id + 2323]];
		}
		else {
			sideCounters[canvas.playerSide][5]++;
			sideCounters[canvas.playerSide][9] += dataTable[offsetTable[43] + unitAttributes[id + 2323]];
		}
		// The ^1 selects the opposing sector (0↔1). Division truncates: weight 250 with killRewardPercent
		// 40 adds 100, and weight 3 with killRewardPercent 30 adds 0.
		sideCounters[(id - 1) / 50 ^ 1][4] += dataShorts[dataShortOffsets[5] + unitAttributes[id + 2323]] * killRewardPercent[(id - 1) / 50 ^ 1] / 100;
		if ( battleResult == 0 ) {
			// battleResult is set at most once: 1 when the opposing sector is empty, 2 when the
			// cursor side's own sector is empty.
			if ( (id - 1) / 50 != canvas.playerSide && enemyLossRule == 0 && sideCounters[(id - 1) / 50][0] <= 0 && sideCounters[(id - 1) / 50][1] <= 0 ) {
				battleResult = 1;
			}
			if ( (id - 1) / 50 == canvas.playerSide && playerLossRule == 0 && sideCounters[(id - 1) / 50][0] <= 0 && sideCounters[(id - 1) / 50][1] <= 0 ) {
				battleResult = 2;
			}
		}
	}

	/**
	 * Checks the target of a seat of the current unit and returns false after dropping it; on
	 * success, seat 0 may move its destination onto the target and weapon seats set their wanted
	 * heading and aim bit.
	 */
	private boolean stepUnit( int seat ) {
		int dir = 0;
		if ( seat > 0 ) {
			dir = getDirection( seat );
		}
		int code, xBase, yBase, aliveBase, serialBase, absId;
		code = unitAttributes[seat * 101 + 1919 + this.unitIndex];
		// Positive codes read unit blocks and negative codes building blocks.
		xBase = code > 0 ? 0 : 5252;
		yBase = code > 0 ? 101 : 5353;
		aliveBase = code > 0 ? 1616 : 5454;
		serialBase = code > 0 ? 3030 : 5858;
		absId = Math.abs( code );
		
		boolean inRange, inRange2;
		int distMove, distCurr;
		// inRange2 compares the unit's distance to its destination and inRange the distance to the
		// seat's target with the sight radius unitTypeStats[1].
		inRange2 = (distMove = this.getDistance( unitAttributes[0 + this.unitIndex], unitAttributes[101 + this.unitIndex] ) >> 3) <= this.unitTypeStats[1][unitAttributes[2323 + this.unitIndex]];
		inRange = (distCurr = this.computeDistance( seat )) <= this.unitTypeStats[1][unitAttributes[2323 + this.unitIndex]];
		if ( seat == 0 && inRange ) {
			// A unit target in sight pulls the destination onto its cell.
			if ( absId <= 100 && xBase == 0 ) {
				unitAttributes[1717 + this.unitIndex] = unitAttributes[absId + xBase];
				unitAttributes[1818 + this.unitIndex] = unitAttributes[absId + yBase];
			}
			stopDistance = unitTypeStats[3][unitAttributes[2323 + this.unitIndex]];
		}
		if ( seat == 0 && inRange ) {
			distanceToTarget = distCurr;
		}
		// A point target 127 beyond a weapon's range clears the aim bit and the target of both the
		// seat and the unit.
		if ( unitAttributes[1919 + this.unitIndex] == 127 ) {
			if ( seat > 0 && distCurr > weaponTypeStats[1][dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + ( seat - 1 ) ]] ) {
				unitAttributes[2828 + this.unitIndex] &= ~( 1 << ( seat - 1 ) );
				unitAttributes[1515 + this.unitIndex] = 0;
				unitAttributes[seat * 101 + 1919 + this.unitIndex] = unitAttributes[1919 + this.unitIndex] = 0;
				return false;
			}
		}
		// The target is dropped when a structure target's cell no longer holds a structure, when a
		// unit or building target died or changed serial, when it is out of reach for the seat,
		// when type 16 is within distance 1, or when a moving unit's weapon can no longer bear on
		// it.
		if ( absId == 126 && ( seat > 0 && distCurr > weaponTypeStats[1][dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + ( seat - 1 ) ]] || boardMap[unitAttributes[1818 + this.unitIndex]][unitAttributes[1717 + this.unitIndex]] < 1000 + 1 || boardMap[unitAttributes[1818 + this.unitIndex]][unitAttributes[1717 + this.unitIndex]] > 1000 + 200 )
				|| absId <= 100 && ( ( ( unitAttributes[absId + aliveBase] + 1 & 255 ) <= 1 || unitAttributes[3131 + seat * 101 + unitIndex] != unitAttributes[absId + serialBase] ) && ( inRange || unitAttributes[1515 + unitIndex] <= 0 ) || inRange2 && !inRange || ( seat > 0 || ( 114688 & ( 1 << unitAttributes[2323 + unitIndex] ) ) != 0 ) && ( distCurr > ( seat > 0 ? weaponTypeStats[1][dataTable[offsetTable[34] + unitAttributes[2323 + unitIndex] * 3 + ( seat - 1 )]] : unitTypeStats[3][unitAttributes[2323 + unitIndex]] ) || distCurr <= ( 65536 >> unitAttributes[2323 + unitIndex] & 1 ) ) || seat > 0 && unitAttributes[1414 + unitIndex] == 1 && !isWithinRange( dir, seat ) ) ) {
			if ( seat > 0 ) {
				unitAttributes[2828 + unitIndex] &= ~( 1 << ( seat - 1 ) );
			}
			else {
				unitAttributes[1515 + unitIndex] = 0;
				unitAttributes[1111 + unitIndex] = 0;
				unitAttributes[1717 + unitIndex] = unitAttributes[0 + unitIndex];
				unitAttributes[1818 + unitIndex] = unitAttributes[101 + unitIndex];
				distanceToTarget = 0;
				stopDistance = 0;
			}
			unitAttributes[seat * 101 + 1919 + unitIndex] = 0;
			return false;
		}
		if ( seat != 0 ) {
			// A weapon that is not aimed sets its wanted heading and gets the aim bit once its
			// facing matches; an aimed weapon follows the target directly.
			if ( ( unitAttributes[2828 + unitIndex] & 1 << ( seat - 1 ) ) == 0 ) {
				unitAttributes[707 + ( seat - 1 ) * 101 + this.unitIndex] = (byte)dir;
				if ( unitAttributes[404 + ( seat - 1 ) * 101 + unitIndex] == unitAttributes[707 + ( seat - 1 ) * 101 + unitIndex] ) {
					unitAttributes[2828 + unitIndex] |= 1 << ( seat - 1 );
				}
			}
			else {
				unitAttributes[707 + ( seat - 1 ) * 101 + this.unitIndex] = (byte)dir;
				unitAttributes[404 + ( seat - 1 ) * 101 + unitIndex] = (byte)dir;
				// Types 0 to 5 standing idle also turn their hull with the weapon.
				if ( ( 16447 & ( 1 << unitAttributes[2323 + unitIndex] ) ) != 0 && unitAttributes[1414 + unitIndex] == 0 && unitAttributes[2323 + unitIndex] < 14 ) {
					unitAttributes[707 + unitIndex] = unitAttributes[404 + unitIndex] = (byte)dir;
				}
			}
		}
		return true;
	}

	/**
	 * Distance table value from the current unit to the seat's aim point: the destination for seat
	 * 0 or point codes, a unit's cell, a building's center, or for weapon group 3 the footprint
	 * cell nearest to the unit. Beyond 15 cells on an axis it returns 127.
	 */
	private int computeDistance( int seat ) {
		byte code = unitAttributes[seat * 101 + 1919 + this.unitIndex];
		int dx = ( seat != 0 && code <= 100 ? ( code > 0 ? unitAttributes[code + 0] : ( dataTable[offsetTable[48] + dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + seat - 1]] != 3 ? unitAttributes[5252 - code] : clamp( unitAttributes[0 + unitIndex], unitAttributes[-code + 6363], unitAttributes[-code + 6363] + this.canvas.spriteBytes[18][unitAttributes[-code + 5656]] - 1 ) ) ) : ( unitAttributes[1717 + unitIndex] ) ) - unitAttributes[0 + unitIndex];
		int dy = ( seat != 0 && code <= 100 ? ( code > 0 ? unitAttributes[code + 101] : ( dataTable[offsetTable[48] + dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + seat - 1]] != 3 ? unitAttributes[5353 - code] : clamp( unitAttributes[101 + unitIndex], unitAttributes[-code + 6464], unitAttributes[-code + 6464] + this.canvas.spriteBytes[19][unitAttributes[-code + 5656]] - 1 ) ) ) : ( unitAttributes[1818 + unitIndex] ) ) - unitAttributes[101 + unitIndex];
		return dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15 ? ( dataTable[offsetTable[4] + 31 * ( dy + 15 ) + dx + 15] & 0xFF ) >> 3 : 127;
	}

	/**
	 * Heading 0..7 from the current unit to the seat's target, read from the low 3 bits of table
	 * 4; beyond 15 cells on an axis it returns 0.
	 */
	private int getDirection( int seat ) {
		byte code;
		int dx, dy;
		dx = ( ( code = unitAttributes[seat * 101 + 1919 + unitIndex] ) > 100 ? ( unitAttributes[1717 + unitIndex] ) : ( code > 0 ? unitAttributes[code + 0] : ( seat != 0 && dataTable[offsetTable[48] + dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + seat - 1]] == 3 ? clamp( unitAttributes[0 + unitIndex], unitAttributes[-code + 6363], unitAttributes[-code + 6363] + this.canvas.spriteBytes[18][unitAttributes[-code + 5656]] - 1 ) : ( unitAttributes[5252 - code] ) ) ) ) - unitAttributes[0 + unitIndex];
		dy = ( code > 100 ? ( unitAttributes[1818 + unitIndex] ) : ( code > 0 ? unitAttributes[code + 101] : ( seat != 0 && dataTable[offsetTable[48] + dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + seat - 1]] == 3 ? clamp( unitAttributes[101 + unitIndex], unitAttributes[-code + 6464], unitAttributes[-code + 6464] + this.canvas.spriteBytes[19][unitAttributes[-code + 5656]] - 1 ) : ( unitAttributes[5353 - code] ) ) ) ) - unitAttributes[101 + unitIndex];
		if ( Math.abs( dx ) > 15 || Math.abs( dy ) > 15 ) {
			return 0;
		}
		return dataTable[offsetTable[4] + 31 * ( dy + 15 ) + dx + 15] & 7;
	}

	/**
	 * Heading from the current building's cell to its turret target; beyond 15 cells on an axis it
	 * returns 0.
	 */
	private int currentDirection() {
		int dx = ( unitAttributes[5757 + this.unitIndex] > 0 ? unitAttributes[0 + unitAttributes[5757 + this.unitIndex]] : unitAttributes[5252 - unitAttributes[5757 + this.unitIndex]] ) - unitAttributes[5252 + this.unitIndex];
		int dy = ( unitAttributes[5757 + this.unitIndex] > 0 ? unitAttributes[101 + unitAttributes[5757 + this.unitIndex]] : unitAttributes[5353 - unitAttributes[5757 + this.unitIndex]] ) - unitAttributes[5353 + this.unitIndex];
		if ( Math.abs( dx ) > 15 || Math.abs( dy ) > 15 ) {
			return 0;
		}
		return dataTable[offsetTable[4] + 31 * ( dy + 15 ) + dx + 15] & 7;
	}

	/**
	 * True when the heading differs from the unit's facing by no more than the arc in table 40 for
	 * the seat's weapon, counting round the 8 headings: 1 against 7 is 2 apart.
	 */
	private boolean isWithinRange( int dir, int seat ) {
		int low = Math.min( dir, unitAttributes[404 + this.unitIndex] );
		dir = Math.max( dir, unitAttributes[404 + this.unitIndex] );
		if ( Math.min( dir - low, low + 8 - dir ) <= dataTable[offsetTable[40] + dataTable[offsetTable[34] + unitAttributes[2323 + this.unitIndex] * 3 + ( seat - 1 ) ]] ) {
			return true;
		}
		return false;
	}

	/**
	 * Recomputes supply ([3]) from finished generator buildings of types 1 and 9 and demand ([2])
	 * from table 61, then powers buildings in slot order while supply lasts.
	 */
	final void recountPower( int sector ) {
		short prevDefense = 0;
		if ( side == canvas.playerSide ) {
			prevDefense = canvas.sideCounters[sector][3];
		}
		canvas.sideCounters[sector][3] = 0;
		canvas.sideCounters[sector][2] = 0;
		for ( int i = sector * 50 + 1; i <= (sector + 1) * 50; i++ ) {
			if ( (unitAttributes[i + 5454] + 1 & 255) > 1 ) {
				if ( unitAttributes[i + 5656] == 1 || unitAttributes[i + 5656] == 9 ) {
					if ( (unitAttributes[i + 6060] & 1) == 0 ) {
						canvas.sideCounters[sector][3] += this.generatorOutput[sector];
					}
				}
				canvas.sideCounters[sector][2] += dataTable[offsetTable[61] + unitAttributes[i + 5656]];
			}
		}
		// The feedback is shown when the player's supply rose.
		if ( side == canvas.playerSide && prevDefense < canvas.sideCounters[sector][3] ) {
			screen.feedbackFrames[8] = 0;
		}
		int count = 0;
		for ( int i = sector * 50 + 1; i <= (sector + 1) * 50; i++ ) {
			if ( (unitAttributes[i + 5454] + 1 & 255) > 1 ) {
				// Buildings are powered greedily in slot order: with supply 12 and demands 5, 8
				// and 4, the first and third run and the second does not.
				if ( count + dataTable[offsetTable[61] + unitAttributes[i + 5656]] <= canvas.sideCounters[sector][3] ) {
					unitAttributes[i + 7171] = 1;
					count += dataTable[offsetTable[61] + unitAttributes[i + 5656]];
				}
				else {
					unitAttributes[i + 7171] = 0;
				}
			}
		}
	}

	/**
	 * Scan cursor and sector box of scanArea and setScanBounds; bestCost carries the best remapped
	 * cost across scanArea calls until setScanBounds resets it to 127.
	 */
	private int scanNode;
	private int scanIndex;
	private int bestCost;
	private int stepCost;
	private int deltaX;
	private int deltaY;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private int loopCounter;
	private int maskLoop;
	private int maskBits;
	private int lineLength;

	/**
	 * Applies the effect of a completed research rule to the shared stat tables, masks and screen
	 * state; unknown rule numbers do nothing.
	 */
	final void applyRule(int rule) {
		switch (rule) {
			case 0:
				unitTypeStats[DEFENSE_STAT][1] = (byte) (unitTypeStats[DEFENSE_STAT][1] + 2);
				unitTypeStats[DEFENSE_STAT][3] = (byte) (unitTypeStats[DEFENSE_STAT][3] + 2);
				unitTypeStats[DEFENSE_STAT][5] = (byte) (unitTypeStats[DEFENSE_STAT][5] + 2);
				// markBit opens a follow-up rule unless blockedMask holds it.
				markBit(1);
				break;
			case 1:
				regenIntervals[0][1] = (byte) (regenIntervals[0][1] / 3);
				break;
			case 2:
				weaponTypeStats[2][1] = (byte) (weaponTypeStats[2][1] - 2);
				break;
			case 3:
				weaponTypeStats[0][1] = (byte) (weaponTypeStats[0][1] + 2);
				unitTypeStats[4][1] = (byte) (unitTypeStats[4][1] + 2);
				break;
			case 4:
				weaponTypeStats[0][16] = (byte) (weaponTypeStats[0][16] + 4);
				unitTypeStats[4][3] = (byte) (unitTypeStats[4][3] + 4);
				break;
			case 5:
				screen.techLevels[1]++;
				markBit(6);
				break;
			case 6:
				// Rule 6 turns type 18 back into type 7 in the kind map, in every live slot and in
				// the table range swapped by initBoard.
				unitTypeByKind[3] = 7;
				for (int i = 1; i <= 100; i++)
					if (unitAttributes[2323+i] == 18) unitAttributes[2323+i] = 7;
				for (int i = offsetTable[118]; i < offsetTable[119]; i++)
					if (dataTable[i] == 18) dataTable[i] = 7;
				break;
			case 7:
				weaponTypeStats[0][11] = (byte) (weaponTypeStats[0][11] + 5);
				weaponTypeStats[0][13] = (byte) (weaponTypeStats[0][13] + 8);
				unitTypeStats[4][11] = (byte) (unitTypeStats[4][11] + 5);
				unitTypeStats[4][17] = (byte) (unitTypeStats[4][17] + 5);
				unitTypeStats[4][9] = (byte) (unitTypeStats[4][9] + 5);
				break;
			case 8:
			{
				int parity;
				// Units of side 0 outside types 0 to 5 and 14 get their sub-step counter remapped
				// through table 25 or 26 before their step counts drop by one.
				for (int i = 1; i <= 50; i++) {
					if ((0x403f & 1 << unitAttributes[2323+i]) == 0) {
						parity = (unitAttributes[i+404] & 1);
						// The inner lookup reads unitTypeStats[0] before the decrements below. Moving
						// the decrements first would remap every unit with the lowered values.
						unitAttributes[1212+i] = dataTable[offsetTable[parity+25]+dataTable[offsetTable[20+(parity<<1)]+unitTypeStats[0][unitAttributes[2323+i]]]+unitAttributes[1212+i]];
					}
				}
				unitTypeStats[0][7] = (byte) (unitTypeStats[0][7] - 1);
				unitTypeStats[0][18] = (byte) (unitTypeStats[0][18] - 1);
				unitTypeStats[0][9] = (byte) (unitTypeStats[0][9] - 1);
				unitTypeStats[0][11] = (byte) (unitTypeStats[0][11] - 1);
				unitTypeStats[0][17] = (byte) (unitTypeStats[0][17] - 1);
				unitTypeStats[0][13] = (byte) (unitTypeStats[0][13] - 1);
				unitTypeStats[0][16] = (byte) (unitTypeStats[0][16] - 1);
				markBit(9);
				markBit(10);
				markBit(11);
				markBit(12);
				break;
			}
			case 9:
				unitTypeStats[DEFENSE_STAT][7] = (byte) (unitTypeStats[DEFENSE_STAT][7] + 2);
				unitTypeStats[DEFENSE_STAT][18] = (byte) (unitTypeStats[DEFENSE_STAT][18] + 2);
				unitTypeStats[DEFENSE_STAT][9] = (byte) (unitTypeStats[DEFENSE_STAT][9] + 2);
				unitTypeStats[DEFENSE_STAT][11] = (byte) (unitTypeStats[DEFENSE_STAT][11] + 2);
				unitTypeStats[DEFENSE_STAT][17] = (byte) (unitTypeStats[DEFENSE_STAT][17] + 2);
				unitTypeStats[DEFENSE_STAT][13] = (byte) (unitTypeStats[DEFENSE_STAT][13] + 2);
				unitTypeStats[DEFENSE_STAT][16] = (byte) (unitTypeStats[DEFENSE_STAT][16] + 2);
				break;
			case 10:
				regenIntervals[0][0] = (byte) (regenIntervals[0][0] / 3);
				break;
			case 11:
				weaponTypeStats[2][11] = (byte) (weaponTypeStats[2][11] - 2);
				weaponTypeStats[2][13] = (byte) (weaponTypeStats[2][13] - 2);
				break;
			case 12:
				unitTypeByKind[5] = 11;
				for (int i = 1; i <= 100; i++)
					if (unitAttributes[2323 + i] == 17) unitAttributes[2323 + i] = 11;
				(screen.unitIconOffsets[5])++;
				for (int i = offsetTable[118]; i < offsetTable[119]; i++)
					if (dataTable[i] == 17) dataTable[i] = 11;
				break;
			case 13:
				screen.techLevels[2]++;
				markBit(14);
				break;
			case 14:
				weaponTypeStats[0][21] = (byte) (weaponTypeStats[0][21] + 10);
				weaponTypeStats[1][21] = (byte) (weaponTypeStats[1][21] + 2);
				unitTypeStats[3][16] = (byte) (unitTypeStats[3][16] + 2);
				unitTypeStats[4][13] = (byte) (unitTypeStats[4][13] + 5);
				break;
			case 15:
				defenseTable[0] = 8;
				recountPower(0);
				break;
			case 16:
				generatorOutput[0] = 9;
				break;
			case 17:
				// Raises the side 0 divisor applied to structure damage and switches the structure
				// frames that applyHit draws.
				canvas.tileDamageDivisors[0] += 2;
				(screen.buildingIconOffsets[15])++;
				screen.structureTypeBase[0] = 20;
				buildingTypeByKind[15] = 20;
				break;

			case 18:
				screen.techLevels[0]++;
				break;
			case 19:
				buildTimeFactors[1] = 7;
				break;
			case 20:
				buildTimeFactors[2] = 7;
				break;
			case 21:
				sideIncome[0] = 120;
				break;
			case 22:
				killRewardPercent[0] = 30;
				break;
			case 23:
				screen.buildRadius[0] = 25;
				break;

			case 24:
				unitTypeStats[DEFENSE_STAT][0] = (byte) (unitTypeStats[DEFENSE_STAT][0] + 1);
				unitTypeStats[DEFENSE_STAT][2] = (byte) (unitTypeStats[DEFENSE_STAT][2] + 1);
				unitTypeStats[DEFENSE_STAT][4] = (byte) (unitTypeStats[DEFENSE_STAT][4] + 1);
				unitTypeStats[DEFENSE_STAT][14] = (byte) (unitTypeStats[DEFENSE_STAT][14] + 1);
				break;
			case 25:
				regenIntervals[1][1] = (byte) (regenIntervals[1][1] / 3);
				break;
			case 26:
				weaponTypeStats[0][0] = (byte) (weaponTypeStats[0][0] + 1);
				weaponTypeStats[0][2] = (byte) (weaponTypeStats[0][2] + 1);
				weaponTypeStats[0][3] = (byte) (weaponTypeStats[0][3] + 1);
				unitTypeStats[4][0] = (byte) (unitTypeStats[4][0] + 1);
				unitTypeStats[4][4] = (byte) (unitTypeStats[4][4] + 1);
				break;
			case 27:
			{
				int parity;
				// Same remapping for side 1 units of types 0 to 5 and 14 before their step counts
				// drop.
				for (int j = 51; j <= 100; j++) {
					if ((0x403f & 1 << unitAttributes[2323 + j]) != 0) {
						parity = (unitAttributes[j+404] & 1);
						unitAttributes[1212+j] = dataTable[offsetTable[parity+25]+dataTable[offsetTable[20+(parity<<1)]+unitTypeStats[0][unitAttributes[2323+j]]]+unitAttributes[1212+j]];
					}
				}
				unitTypeStats[0][0] = (byte) (unitTypeStats[0][0] - 1);
				unitTypeStats[0][2] = (byte) (unitTypeStats[0][2] - 1);
				unitTypeStats[0][4] = (byte) (unitTypeStats[0][4] - 1);
				unitTypeStats[0][14] = (byte) (unitTypeStats[0][14] - 1);
				break;
			}

			case 28:
				weaponTypeStats[1][15] = (byte) (weaponTypeStats[1][15] + 1);
				unitTypeStats[3][2] = (byte) (unitTypeStats[3][2] + 1);
				unitTypeStats[1][2] = (byte) (unitTypeStats[1][2] + 1);
				break;
			case 29:
				markBit(30);
				break;
			case 30:
				weaponTypeStats[0][3] = (byte) (weaponTypeStats[0][3] + 2);
				weaponTypeStats[1][3] = (byte) (weaponTypeStats[1][3] + 2);
				unitTypeStats[1][14] = (byte) (unitTypeStats[1][14] + 2);
				unitTypeStats[3][14] = (byte) (unitTypeStats[3][14] + 2);
				unitTypeStats[1][4] = (byte) (unitTypeStats[1][4] + 2);
				unitTypeStats[4][4] = (byte) (unitTypeStats[4][4] + 2);
				break;

			case 31:
				weaponTypeStats[0][4] = (byte) (weaponTypeStats[0][4]+1);
				weaponTypeStats[0][5] = (byte) (weaponTypeStats[0][5]+1);
				unitTypeStats[4][6] = (byte) (unitTypeStats[4][6]+1);
				unitTypeStats[4][8] = (byte) (unitTypeStats[4][8]+1);
				break;
			case 32:
			{
				int parity;
				for (int j = 51; j <= 100; j++) {
					if ((0x403f & 1 << unitAttributes[2323 + j]) == 0) {
						parity = (unitAttributes[j+404] & 1);
						unitAttributes[1212+j] = dataTable[offsetTable[parity+25]+dataTable[offsetTable[20+(parity<<1)]+unitTypeStats[0][unitAttributes[2323+j]]]+unitAttributes[1212+j]];
					}
				}
				unitTypeStats[0][6] = (byte) (unitTypeStats[0][6] - 1);
				unitTypeStats[0][8] = (byte) (unitTypeStats[0][8] - 1);
				unitTypeStats[0][10] = (byte) (unitTypeStats[0][10] - 1);
				unitTypeStats[0][15] = (byte) (unitTypeStats[0][15] - 1);
				unitTypeStats[0][12] = (byte) (unitTypeStats[0][12] - 1);
				markBit(33);
				markBit(34);
				markBit(35);
				break;
			}
			case 33:
				unitTypeStats[DEFENSE_STAT][6] = (byte) (unitTypeStats[DEFENSE_STAT][6] + 1);
				unitTypeStats[DEFENSE_STAT][8] = (byte) (unitTypeStats[DEFENSE_STAT][8] + 1);
				unitTypeStats[DEFENSE_STAT][10] = (byte) (unitTypeStats[DEFENSE_STAT][10] + 1);
				unitTypeStats[DEFENSE_STAT][15] = (byte) (unitTypeStats[DEFENSE_STAT][15] + 1);
				unitTypeStats[DEFENSE_STAT][12] = (byte) (unitTypeStats[DEFENSE_STAT][12] + 1);
				break;
			case 34:
				regenIntervals[1][0] = (byte) (regenIntervals[1][0] / 3);
				break;
			case 35:
				weaponTypeStats[2][12] = (byte) (weaponTypeStats[2][12] - 2);
				weaponTypeStats[2][14] = (byte) (weaponTypeStats[2][14] - 2);
				break;

			case 36:
				// Lets type 10 change into type 15 at the end of its state 3 animation.
				dataTable[(offsetTable[52] + 10)] = 15;
				break;

			case 37:
				markBit(38);
				break;
			case 38:
				weaponTypeStats[0][20] = (byte) (weaponTypeStats[0][20] + 2);
				weaponTypeStats[1][20] = (byte) (weaponTypeStats[1][20] + 2);
				unitTypeStats[1][12] = (byte) (unitTypeStats[1][12] + 2);
				break;
			case 39:
				defenseTable[1] = 8;
				recountPower(1);
				break;
			case 40:
				generatorOutput[1] = 9;
				break;
			case 41:
				// placeRandomBlock may now choose 121 or 122; case 42 adds 123.
				kindCount = 2;
				break;

			case 42:
				kindCount = 3;
				break;
			case 43:
				buildTimeFactors[4] = 7;
				break;
			case 44:
				buildTimeFactors[5] = 7;
				break;
			case 45:
				sideIncome[1] = 120;
				break;
			case 46:
				killRewardPercent[1] = 30;
				break;
			case 47:
				screen.buildRadius[1] = 25;
				break;
			default:
				break;
		}
	}

	/**
	 * Opens a rule for research unless it is blocked.
	 */
	private void markBit(int bit) {
		if ((blockedMask & (1L << bit)) == 0L)
			availableMask |= (1L << bit);
	}

	/**
	 * Returns min when min > max; otherwise clamp(-3, 0, 7) is 0, clamp(9, 0, 7) is 7 and clamp(5,
	 * 0, 7) is 5.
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

	/**
	 * Gives a seat of the unit the target in chosenTarget, storing its serial tag; for seat 0 it
	 * also sets the destination to targetX, targetY, clears the route and, with rescan, calls idle
	 * allies in sight onto the same target.
	 */
	private void assignTarget(int unit, int slot, boolean rescan) {
		// A unit whose unitTypeStats[3] entry is zero or less keeps no target. In slot 0 with rescan
		// it still alerts nearby units.
		if (unitTypeStats[3][unitAttributes[unit + 2323]] <= 0) {
			if (slot == 0 && rescan) {
				alertNearby(unitAttributes[unit + 0], unitAttributes[unit + 101], unitTypeStats[1][unitAttributes[unit + 2323]], (unit - 1) / 50);
			}
			return;
		}
		// A new target clears the seat's aim bit so stepUnit aims again.
		if (slot > 0 && unitAttributes[1919 + slot * 101 + unit] != chosenTarget) {
			unitAttributes[unit + 2828] &= ~(1 << slot - 1);
		}
		unitAttributes[1919 + slot * 101 + unit] = (byte) chosenTarget;
		if (chosenTarget <= 100) {
			// chosenTarget is positive for a unit index and negative for a building index. A unit
			// therefore reads 3030+index, and a building reads 5858+|index|.
			unitAttributes[3131 + slot * 101 + unit] = chosenTarget > 0 ? unitAttributes[3030 + chosenTarget] : unitAttributes[5858 - chosenTarget];
		}
		if (slot == 0) {
			unitAttributes[unit + 1717] = (byte) targetX;
			unitAttributes[unit + 1818] = (byte) targetY;
			// A route length of 0 makes processStep replan toward the new destination.
			unitAttributes[unit + 1111] = 0;
			unitAttributes[unit + 707] = unitAttributes[unit + 404];
			// Keeps the cached stopDistance and distanceToTarget in step when the current unit gets a
			// new target.
			if (unit == unitIndex) {
				stopDistance = unitAttributes[1919 + unitIndex] != 0 ? unitTypeStats[3][unitAttributes[2323 + unitIndex]] : 0;
				distanceToTarget = computeDistance(0);
			}
			if (rescan) {
				alertNearby(unitAttributes[unit + 0], unitAttributes[unit + 101], unitTypeStats[1][unitAttributes[unit + 2323]], (unit - 1) / 50);
			}
		}
	}

	/**
	 * Rebuilds the sector lists of groups 0 to 3 from scratch: sectors are 16 by 16 cells, so a
	 * cell (37, 70) belongs to sector (2, 4); nodes are slot ids minus table 10 of the group.
	 */
	final void buildLinks() {
		try {
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 8; j++) {
					for (int k = 0; k < 8; k++) {
						sectorHeads[i][j][k] = -1;
					}
				}
			}
			for (int group = 0; group < 4; group++) {
				int xBase = group < 2 ? 0 : 5252;
				int yBase = group < 2 ? 101 : 5353;
				int aliveBase = group < 2 ? 1616 : 5454;
				for (int unit = dataTable[offsetTable[10] + group]; unit <= dataTable[offsetTable[11] + group]; unit++) {
					if ((unitAttributes[aliveBase + unit] + 1 & 0xff) > 1) {
						int cellX = unitAttributes[xBase + unit] >> 4;
						int cellY = unitAttributes[yBase + unit] >> 4;
						int node = unit - dataTable[offsetTable[10] + group];
						nodeLinks[group][node] = sectorHeads[group][cellY][cellX];
						sectorHeads[group][cellY][cellX] = (byte) node;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * A positive id is a unit in group 0 or 1; a negative id is a building in group 2 or 3.
	 * The node is pushed without checking, so it must be unlinked first or it appears twice.
	 */
	final void relinkUnit(int id) {
		int group;
		int cellX;
		int cellY;
		if (id > 0) {
			group = (id - 1) / 50;
			cellX = unitAttributes[0 + id] >> 4;
			cellY = unitAttributes[101 + id] >> 4;
		} else {
			id = -id;
			group = (id - 1) / 50 + 2;
			cellX = unitAttributes[5252 + id] >> 4;
			cellY = unitAttributes[5353 + id] >> 4;
		}
		// Node index within the group is the id minus the group's first id from table 10.
		int node = id - dataTable[offsetTable[10] + group];
		nodeLinks[group][node] = sectorHeads[group][cellY][cellX];
		sectorHeads[group][cellY][cellX] = (byte) node;
	}

	/**
	 * Removes a unit or building from the list of the sector its current coordinates fall in, so
	 * it must run before those coordinates change.
	 */
	private void unlinkUnit(int id) {
		int group;
		int cellX;
		int cellY;
		if (id > 0) {
			group = (id - 1) / 50;
			cellX = unitAttributes[0 + id] >> 4;
			cellY = unitAttributes[101 + id] >> 4;
		} else {
			id = -id;
			group = (id - 1) / 50 + 2;
			cellX = unitAttributes[5252 + id] >> 4;
			cellY = unitAttributes[5353 + id] >> 4;
		}
		int node = id - dataTable[offsetTable[10] + group];
		// For a node not at the head, the predecessor is found and linked past it.
		if (sectorHeads[group][cellY][cellX] != node) {
			for (byte link = sectorHeads[group][cellY][cellX]; link != -1; link = nodeLinks[group][link]) {
				if (nodeLinks[group][link] == node) {
					nodeLinks[group][link] = nodeLinks[group][node];
					break;
				}
			}
		} else {
			sectorHeads[group][cellY][cellX] = nodeLinks[group][node];
		}
		nodeLinks[group][node] = -1;
	}

	/**
	 * Sends idle units of the group within range of the cell onto chosenTarget, through scanArea
	 * mode 1.
	 */
	private void alertNearby(byte x, byte y, int range, int group) {
		setScanBounds(x, y, range);
		scanGroup = group;
		scanArea(x, y, 1, range, 0);
	}

	/**
	 * Sets the sector box covered by a scan and resets bestCost; x = 40 with range 10 covers
	 * sectors 1..3 in x.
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
	private boolean scanArea(byte x, byte y, int mode, int range, int attackRange) {
		// Units are found through groups 0 and 1, buildings through groups 2 and 3.
		int xBase = scanGroup < 2 ? 0 : 5252;
		int yBase = scanGroup < 2 ? 101 : 5353;
		int aliveBase = scanGroup < 2 ? 1616 : 5454;
		byte bestPriority = -1;
		// Mode 1 keeps chosenTarget from the caller, because that is the target it hands out.
		if (mode != 1) {
			chosenTarget = 0;
		}
		scanX = minX;
		while (scanX <= maxX) {
			scanY = minY;
			while (scanY <= maxY) {
				scanNode = sectorHeads[scanGroup][scanY][scanX];
				while (scanNode >= 0) {
					scanIndex = scanNode + dataTable[offsetTable[10] + scanGroup];
					// Buildings are measured at the footprint cell nearest to (x, y).
					probeX = scanGroup >= 2
							? clamp(x, unitAttributes[6363 + scanIndex], unitAttributes[6363 + scanIndex] + canvas.spriteBytes[18][unitAttributes[5656 + scanIndex]] - 1)
							: unitAttributes[xBase + scanIndex];
					probeY = scanGroup >= 2
							? clamp(y, unitAttributes[6464 + scanIndex], unitAttributes[6464 + scanIndex] + canvas.spriteBytes[19][unitAttributes[5656 + scanIndex]] - 1)
							: unitAttributes[yBase + scanIndex];
					// Only targets visible now are considered: the current vision layer in fogMode
					// 0 or 1, the fog rows in fogMode 2, everything above that.
					if ((canvas.fogMode >= 2 || (canvas.fogLayers[1][probeX >> 5][probeY] >> (probeX & 0x1f) & 1) != 0)
							&& (canvas.fogMode != 2 || (canvas.fogRows[probeY] >> (probeX & 0x1f) & 1) != 0)) {
						deltaX = probeX - x;
						deltaY = probeY - y;
						stepCost = (dataTable[offsetTable[4] + (deltaY >= -15 && deltaY <= 15 ? 15 + deltaY : 0) * 31
								+ (deltaX >= -15 && deltaX <= 15 ? 15 + deltaX : 0)] & 0xff) >> 3;
						if (mode <= 0) {
							if ((unitAttributes[aliveBase + scanIndex] + 1 & 0xff) > 1 && stepCost <= range && (mode < 0 || targetSeat == 0 || unitAttributes[1414 + unitIndex] == 0
									|| isWithinRange(dataTable[offsetTable[4] + (15 + deltaY) * 31 + 15 + deltaX] & 7, targetSeat))) {
								// The cost is remapped so that distance 2 ranks best: with range
								// 5, distances 0..5 become 4, 5, 0, 1, 2, 3.
								stepCost = (stepCost + range - 1) % (range + 1);
								byte priority;
								// Higher priority wins, a lower cost only among equal priority:
								// units rank by table 42 of their type, armed buildings by 1 and
								// unarmed ones by 0.
								if ((priority = scanGroup < 2 ? dataTable[offsetTable[42] + unitAttributes[2323 + scanIndex]]
										: dataTable[offsetTable[60] + unitAttributes[5656 + scanIndex]] >= 0 ? (byte) 1 : (byte) 0) > bestPriority
										|| stepCost < bestCost && priority == bestPriority) {
									bestCost = stepCost;
									bestPriority = priority;
									targetX = scanGroup >= 2 && attackRange > 1 ? unitAttributes[xBase + scanIndex] : probeX;
									targetY = scanGroup >= 2 && attackRange > 1 ? unitAttributes[yBase + scanIndex] : probeY;
									// Groups 0 and 1 give +index and groups 2 and 3 give -index,
									// since 1 - 2 is -1.
									chosenTarget = scanIndex * (1 - (scanGroup & 0xfe));
								}
							}
						} else if (mode == 1) {
							// Mode 1 hands the target only to units with no failures pending, no
							// target and bits 5 and 6 of 2929 clear.
							if (stepCost <= range && unitAttributes[1515 + scanIndex] <= 0 && unitAttributes[1919 + scanIndex] == 0
									&& (unitAttributes[2929 + scanIndex] & 0x60) == 0) {
								assignTarget(scanIndex, 0, false);
							}
						} else if (stepCost <= range) {
							// Larger modes add up the health of units in range and succeed once
							// the sum reaches the mode.
							chosenTarget += unitAttributes[1616 + scanIndex];
							if (chosenTarget >= mode) {
								return true;
							}
						}
					}
					scanNode = nodeLinks[scanGroup][scanNode];
				}
				scanY++;
			}
			scanX++;
		}
		// Mode 1 never changes bestCost, so it always returns false.
		if (mode <= 1 && bestCost < 127) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the current vision layer from the player's units and buildings, the other side's
	 * firing units and buildings and any script reveal, then merges it into the explored layer.
	 * Nothing happens while the map is revealed.
	 */
	final void updateVisibility() {
		if (canvas.mapRevealed) {
			return;
		}
		for (int word = 0; word < 4; word++) {
			for (int row = 0; row < 128; row++) {
				canvas.fogLayers[1][word][row] = 0;
			}
		}
		for (int unit = canvas.playerSide * 50 + 1; unit <= (canvas.playerSide + 1) * 50; unit++) {
			if (unitAttributes[unit + 1616] != 0) {
				revealCircle(unitAttributes[unit + 0], unitAttributes[unit + 101], unitTypeStats[1][unitAttributes[unit + 2323]]);
			}
		}
		for (int unit = (canvas.playerSide ^ 1) * 50 + 1; unit <= ((canvas.playerSide ^ 1) + 1) * 50; unit++) {
			if (unitAttributes[unit + 1616] != 0 && (unitAttributes[unit + 2828] & 7) != 0) {
				// Opposing units with an aim bit set reveal only their own cell.
				revealCircle(unitAttributes[unit + 0], unitAttributes[unit + 101], 0);
			}
		}
		for (int unit = canvas.playerSide * 50 + 1; unit <= (canvas.playerSide + 1) * 50; unit++) {
			if (unitAttributes[unit + 5454] != 0) {
				revealCircle(unitAttributes[unit + 5252], unitAttributes[unit + 5353], buildingSightRange[unitAttributes[unit + 5656]]);
			}
		}
		for (int unit = (canvas.playerSide ^ 1) * 50 + 1; unit <= ((canvas.playerSide ^ 1) + 1) * 50; unit++) {
			// Opposing buildings with a target reveal their whole footprint.
			if (unitAttributes[unit + 5454] != 0 && unitAttributes[unit + 5757] != 0) {
				byte left = unitAttributes[unit + 6363];
				byte top = unitAttributes[unit + 6464];
				byte width = canvas.spriteBytes[18][unitAttributes[unit + 5656]];
				byte rows = canvas.spriteBytes[19][unitAttributes[unit + 5656]];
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
		if (revealTimer >= 0) {
			revealCircle(revealX, revealY, revealRadius);
			revealTimer++;
			if (revealTimer >= 13) {
				revealTimer = -1;
			}
		}
		// The explored layer keeps every cell ever seen.
		for (int word = 0; word < 4; word++) {
			for (int row = 0; row < 128; row++) {
				canvas.fogLayers[0][word][row] |= canvas.fogLayers[1][word][row];
			}
		}
	}

	/**
	 * Marks a disc around (x, y) row by row in the fog bits, stopping at the bottom edge; row
	 * lengths come from tables 6 and 7 capped at 2 * radius + 1, so radius 0 marks one cell.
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
		// Word w covers columns 32w to 32w + 31: x = 30 with width 5 sets bits 30 and 31 of word 0
		// and, shifted right by 2, bits 0 to 2 of word 1.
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
				// fogRows keeps one word per row, so all four words fold into it, matching the x &
				// 31 reads elsewhere.
				if (canvas.fogMode < 2) {
					canvas.fogLayers[layerIndex][maskLoop][row] |= maskBits;
				} else {
					canvas.fogRows[row] |= maskBits;
				}
			}
			maskLoop++;
		}
	}

	/**
	 * First animation frame of state y for unit type x.
	 */
	final short unitStateAnimation(int x, int y) {
		return unitStateAnimations[x][y];
	}

	/**
	 * Reads the platform property named by GameScreen.recordName with the absolute value of the
	 * next random seed, and sets it to "1" when the result is positive.
	 */
	public static void checkSignature() {
		if (Platform.checkProperty(new String(GameScreen.recordName), Math.abs(GameScreen.nextRandomSeed())) > 0) {
			Platform.verifyProperty(new String(GameScreen.recordName), "1");
		}
	}
}
