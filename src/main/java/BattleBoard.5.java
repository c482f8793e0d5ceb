public final class BattleBoard {
  byte activeMode;
  byte activeSubMode;
  private byte[][] playerPairs = new byte[2][2];
  byte[] cellData = new byte[400];
  byte[] cellFlags = new byte[400];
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
  byte alertLevel;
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
  private int targetX;
  private int targetY;
  private int targetId;
  private GameCanvas canvas;
  GameScreen screen;
  private byte[] tables;
  private short[] tableOffsets;
  private short[][] occupancy;
  private byte[] entityData;
  private short[][] playerStats;
  private byte[][] effects;
  private byte[][] effectHeads;
  private byte[][] weaponStats;

  private void updateTick() {
    player = 0;
    while (player < 2) {
      int income = playerIncome[player];
      unit = player * 50 + 1;
      while (unit <= (player + 1) * 50) {
        if (entityData[5454 + unit] != 0) {
          if (entityData[5454 + unit] == -1) {
            entityData[6565 + unit]++;
            // The removal runs on the tick the dying counter reaches 2.
            if (entityData[6565 + unit] == 2) {
              // the index is copied because the calls below may move the unit cursor
              int index = unit;
              entityData[index + 5454] = 0;
              if ((entityData[index + 5656] == 4 || entityData[index + 5656] == 12) && entityData[index + 6868] >= 0) {
                researchDone &= ~(1L << entityData[6868 + unit]);
              }
              // free the footprint of the removed building
              for (int row = entityData[index + 6464]; row
                  < entityData[index + 6464] + canvas.typeStats[19][entityData[index + 5656]]; row++) {
                for (int col = entityData[index + 6363]; col
                    < entityData[index + 6363] + canvas.typeStats[18][entityData[index + 5656]]; col++) {
                  occupancy[row][col] = 0;
                }
              }
              // Slots 1 to 50 belong to player 0 and slots 51 to 100 to player 1.
              playerStats[(index - 1) / 50][1]--;
              updateSupply((index - 1) / 50);
              screen.soundCue = 4;
              if ((index - 1) / 50 == canvas.viewPlayer && tables[tableOffsets[94] + entityData[index + 5656]] % 3 == 0) {
                factoryCounts[entityData[index + 6666]]--;
              }
              if ((index - 1) / 50 == canvas.humanPlayer) {
                playerStats[canvas.humanPlayer][8]++;
              }
              else {
                playerStats[canvas.humanPlayer][6]++;
              }
              // A result of 0 means undecided. Once 1 or 2 is set, later removals leave it alone.
              if (gameResult == 0) {
                if ((index - 1) / 50 != canvas.humanPlayer) {
                  // Rule 0 ends the game once both counters 0 and 1 of the owner are at or below
                  // zero.
                  if (enemyDefeatRule == 0 && playerStats[(index - 1) / 50][0] <= 0 && playerStats[(index - 1) / 50][1] <= 0) {
                    gameResult = 1;
                  }
                  // Rule 1 ends the game unless the owner still has a live entity whose category
                  // is a multiple of 3.
                  if (enemyDefeatRule == 1) {
                    gameResult = 1;
                    for (int other = (index - 1) / 50 * 50 + 1; other <= ((index - 1) / 50 + 1) * 50; other++) {
                      // Operator precedence makes this ((x + 1) & 0xff) > 1. It is true only when
                      // the state byte is neither 0 (empty) nor -1 (dying): 0 gives 1, and -1
                      // gives 0.
                      if ((entityData[other + 5454] + 1 & 0xff) > 1
                          && tables[tableOffsets[94] + entityData[other + 5656]] % 3 == 0) {
                        gameResult = 0;
                        break;
                      }
                    }
                  }
                  if (enemyDefeatRule > 50) {
                    gameResult = 1;
                    // Only the first enemyDefeatRule - 50 slots of the owner count. With rule 53,
                    // slots 1 to 3 are checked, and the enemy loses when none of them is alive.
                    for (int other = (index - 1) / 50 * 50 + 1; other <= (index - 1) / 50 * 50 + enemyDefeatRule - 50; other++) {
                      if ((entityData[other + 5454] + 1 & 0xff) > 1) {
                        gameResult = 0;
                        break;
                      }
                    }
                  }
                }
                if ((index - 1) / 50 == canvas.humanPlayer) {
                  if (playerDefeatRule == 0 && playerStats[(index - 1) / 50][0] <= 0 && playerStats[(index - 1) / 50][1] <= 0) {
                    gameResult = 2;
                  }
                  if (playerDefeatRule == 1) {
                    gameResult = 2;
                    for (int other = (index - 1) / 50 * 50 + 1; other <= ((index - 1) / 50 + 1) * 50; other++) {
                      if ((entityData[other + 5454] + 1 & 0xff) > 1
                          && tables[tableOffsets[94] + entityData[other + 5656]] % 3 == 0) {
                        gameResult = 0;
                        break;
                      }
                    }
                  }
                  if (playerDefeatRule > 50) {
                    // The human loses as soon as any one of the first playerDefeatRule - 50 slots
                    // is empty or dying.
                    for (int other = (index - 1) / 50 * 50 + 1; other <= (index - 1) / 50 * 50 + playerDefeatRule - 50; other++) {
                      if ((entityData[other + 5454] + 1 & 0xff) <= 1) {
                        gameResult = 2;
                        break;
                      }
                    }
                  }
                }
              }
            }
          }
          else {
            // Retargeting is staggered so that each unit handles it on one frame in 16.
            if (entityData[5555 + unit] != 0 && (canvas.frame & 0xf) == (unit & 0xf)) {
              targetId = entityData[5555 + unit];
              // For negative ids, subtracting turns them into an index: id -3 reads 5252 + 3.
              targetX = targetId > 0 ? (int) entityData[0 + targetId] : (int) entityData[5252 - targetId];
              targetY = targetId > 0 ? (int) entityData[101 + targetId] : (int) entityData[5353 - targetId];
              addEffect(entityData[5252 + unit], entityData[5353 + unit], 7, player);
              entityData[5555 + unit] = 0;
            }
            boolean inactive;
            if (entityData[7171 + unit] == 0) {
              entityData[5757 + unit] = 0;
              entityData[6969 + unit] = -1;
              inactive = true;
            }
            else if ((entityData[6060 + unit] & 1) != 0) {
              // still under construction
              if (canvas.frame % 3 == unit % 3) {
                entityData[5454 + unit]++;
                if ((entityData[5454 + unit] & 0xff)
                    >= (tables[tableOffsets[59] + entityData[5656 + unit]] & 0xff)) {
                  entityData[6060 + unit] &= 0xfe;
                  updateSupply(player);
                }
              }
              inactive = true;
            }
            else {
              // A finished entity recovers 1 point every 15 frames up to its table maximum.
              if (canvas.frame % 15 == unit % 15 && (entityData[5454 + unit] & 0xff)
                  < (tables[tableOffsets[59] + entityData[5656 + unit]] & 0xff)) {
                entityData[5454 + unit]++;
              }
              inactive = false;
            }
            if (!inactive) {
              byte weapon = tables[tableOffsets[60] + entityData[5656 + unit]];
              if (weapon >= 0) {
                // weaponStats[2][weapon] must be nonzero, or this modulo throws.
                if ((canvas.frame + unit) % weaponStats[2][weapon] == 0) {
                  if (entityData[5757 + unit] != 0) {
                    // keep the current target only while it lives and stays in range
                    byte target = entityData[5757 + unit];
                    // Positive ids address the first entity block, with alive state at 1616 and
                    // serial at 3030. Negative ids address the second block, with alive state at
                    // 5454 and serial at 5858. The slot is the absolute value.
                    int aliveBase = target > 0 ? 1616 : 5454;
                    int serialBase = target > 0 ? 3030 : 5858;
                    int slot = Math.abs(target);
                    // A matching serial means the slot still holds the entity that was targeted
                    // and not a later occupant of the same slot.
                    if ((entityData[aliveBase + slot] + 1 & 0xff) > 1
                        && entityData[5959 + unit] == entityData[serialBase + slot]) {
                      int dx = (entityData[5757 + unit] > 0 ? entityData[0 + entityData[5757 + unit]]
                          : entityData[5252 - entityData[5757 + unit]]) - entityData[5252 + unit];
                      int dy = (entityData[5757 + unit] > 0
                          ? entityData[101 + entityData[5757 + unit]]
                          : entityData[5353 - entityData[5757 + unit]]) - entityData[5353 + unit];
                      // Offsets within ±15 index a 31-by-31 table, with dx = dy = 0 landing at
                      // 480, the centre. The entry's top five bits are compared with the weapon
                      // range. Offsets outside the window count as 127.
                      if ((dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                          ? (tables[tableOffsets[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3
                          : 127) <= weaponStats[1][weapon]) {
                        entityData[7070 + unit] = (byte) rollAttackTimer();
                      }
                      else {
                        entityData[5757 + unit] = 0;
                      }
                    }
                    else {
                      entityData[5757 + unit] = 0;
                    }
                  }
                  if (entityData[5757 + unit] == 0) {
                    byte range = weaponStats[1][weapon];
                    prepareTargetSearch(entityData[5252 + unit], entityData[5353 + unit], range);
                    // Player 0 searches teams 1 then 3, and player 1 searches teams 0 then 2. The
                    // first hit ends the search.
                    searchTeam = player ^ 1;
                    while (searchTeam < 4) {
                      currentTeam = searchTeam;
                      if (findTarget(entityData[5252 + unit], entityData[5353 + unit], -1, range, 0)) {
                        entityData[5757 + unit] = (byte) targetId;
                        entityData[5959 + unit] = targetId > 0 ? entityData[3030 + targetId]
                            : entityData[5858 - targetId];
                        entityData[7070 + unit] = (byte) rollAttackTimer();
                        break;
                      }
                      searchTeam += 2;
                    }
                  }
                }
                // The fire counter is -1 when idle. It counts up to the cooldown, then restarts at
                // 0 while a target remains, or goes back to -1.
                if (entityData[6969 + unit] >= 0 || entityData[5757 + unit] != 0) {
                  entityData[6969 + unit]++;
                  if (entityData[6969 + unit] >= weaponStats[2][weapon]) {
                    entityData[6969 + unit] = (byte) (entityData[5757 + unit] != 0 ? 0 : -1);
                  }
                }
                // With a step of 2, shots come on counts 1, 3, 5 and so on while below the limit;
                // weapon 9 fires on even counts instead. tables[tableOffsets[45] + weapon] must be
                // nonzero.
                if (entityData[5757 + unit] != 0 && entityData[6969 + unit] < tables[tableOffsets[46] + weapon]
                    && entityData[6969 + unit] % tables[tableOffsets[45] + weapon] == (weapon == 9 ? 0 : 1)) {
                  fireProjectile(entityData[5252 + unit], entityData[5353 + unit],
                      tables[tableOffsets[62] + (entityData[5656 + unit] << 1)],
                      tables[tableOffsets[62] + (entityData[5656 + unit] << 1) + 1],
                      entityData[5757 + unit], -unit, weapon, entityData[5959 + unit],
                      entityData[5656 + unit] != 7 && entityData[5656 + unit] != 14 ? 0 : 15, -1);
                }
              }
              if (tables[tableOffsets[94] + entityData[5656 + unit]] % 3 > 0) {
                // unit production
                if (entityData[6868 + unit] >= 0) {
                  byte category = tables[tableOffsets[94] + entityData[5656 + unit]];
                  byte product = tables[tableOffsets[95 + (category << 1)]
                      + tables[tableOffsets[96 + (category << 1)] + screen.techLevels[category]]
                      + entityData[6868 + unit]];
                  // Integer math runs left to right. Base 40 at speed 10 gives 40. With player 1
                  // and difficulty 1 the factor is 4 - 1 = 3, so 40 * 3 / 4 = 30.
                  int buildTime = tables[tableOffsets[42] + unitTypes[product]]
                      * buildSpeed[tables[tableOffsets[94] + entityData[5656 + unit]]] / 10
                      * (4 - (player + screen.difficulty) / 2) / 4;
                  if ((canvas.frame & 1) == 0) {
                    entityData[6565 + unit]++;
                    // When the unit count has reached its cap, progress is held one short of
                    // buildTime. The unit then spawns as soon as the count drops.
                    if (playerStats[player][0] >= (player == canvas.humanPlayer
                        ? tables[tableOffsets[130] + screen.stage] : (byte) 50)
                        && entityData[6565 + unit] >= buildTime) {
                      entityData[6565 + unit] = (byte) (buildTime - 1);
                    }
                  }
                  if (entityData[6565 + unit] >= buildTime) {
                    // The spawn search starts at the bottom-centre cell: left 10, width 3 and top
                    // 5, height 2 give (11, 6).
                    findSpawnPoint(127,
                        entityData[6363 + unit] + canvas.typeStats[18][entityData[5656 + unit]] / 2,
                        entityData[6464 + unit] + canvas.typeStats[19][entityData[5656 + unit]] - 1);
                    int spawned;
                    // The rally point is copied only when the spawn succeeded and the rally cell
                    // lies outside the building footprint.
                    if ((spawned = spawnUnit(unitTypes[product], spawnX, spawnY, player, entityData[6666 + unit]))
                        > 0 && (entityData[6161 + unit] < entityData[6363 + unit]
                        || entityData[6262 + unit] < entityData[6464 + unit]
                        || entityData[6161 + unit]
                        >= entityData[6363 + unit] + canvas.typeStats[18][entityData[5656 + unit]]
                        || entityData[6262 + unit]
                        >= entityData[6464 + unit] + canvas.typeStats[19][entityData[5656 + unit]])) {
                      // rally point outside the building
                      entityData[spawned + 1717] = entityData[6161 + unit];
                      entityData[spawned + 1818] = entityData[6262 + unit];
                    }
                    advanceBuildQueue();
                    if (player == canvas.humanPlayer) {
                      screen.notifyTimers[6] = 0;
                    }
                  }
                }
                else if (entityData[6767 + unit] >= 0) {
                  advanceBuildQueue();
                }
              }
              if ((entityData[5656 + unit] == 4 || entityData[5656 + unit] == 12) && entityData[6868 + unit] >= 0) {
                // research in progress
                if ((canvas.frame & 3) == 0) {
                  entityData[6565 + unit]++;
                }
                if (entityData[6565 + unit] >= entityData[6767 + unit]) {
                  // When research completes, its effect is applied and its bit is set. The slot is
                  // then marked idle with -1.
                  entityData[6565 + unit] = entityData[6868 + unit];
                  applyResearch(entityData[6868 + unit]);
                  researchDone |= 1L << entityData[6868 + unit];
                  entityData[6868 + unit] = -1;
                  if (-screen.selectedId == unit) {
                    screen.previousCursor = screen.cursor;
                    screen.cursor = screen.stepCursor(screen.cursor, 1);
                    if (screen.cursor < 0) {
                      screen.cursor = screen.previousCursor;
                    }
                    screen.cursorChanged = true;
                  }
                }
              }
              if (player != canvas.viewPlayer && tables[tableOffsets[94] + entityData[5656 + unit]] == 0
                  && (canvas.frame & 0x7f) == 127) {
                // This runs every 128 frames, only for buildings of category 0 owned by a player
                // other than the view player.
                playerStats[player][4] = (short) clamp(playerStats[player][4] + income, 0, 30000);
                // Each further income building of this player pays 70% of the previous one, using
                // integer truncation: 10, 7, 4, 2, 1, 0.
                income = income * 7 / 10;
                if (player == canvas.humanPlayer) {
                  screen.notifyTimers[7] = 0;
                }
              }
            }
          }
        }
        unit++;
      }
      player++;
    }
    for (byte effect = 0; effect < 50; effect++) {
      if (effects[1][effect] != -1) {
        effects[1][effect]++;
        // An effect expires once its age exceeds the difference of its two stat values. -1 marks
        // the slot free.
        if (effects[1][effect] > canvas.effectStats[6][effects[0][effect]] - canvas.effectStats[5][effects[0][effect]]) {
          effects[1][effect] = -1;
          // unlink the expired effect from its cell's list
          if (effectHeads[effects[3][effect]][effects[2][effect]] != effect) {
            // The walk finds the predecessor whose next link points at this effect and splices the
            // effect out. -1 ends each list.
            for (byte prev = effectHeads[effects[3][effect]][effects[2][effect]]; effects[6][prev] >= 0; prev = effects[6][prev]) {
              if (effects[6][prev] == effect) {
                effects[6][prev] = effects[6][effect];
                break;
              }
            }
          }
          else {
            // When the expired effect is the head, the cell's head moves to its successor.
            effectHeads[effects[3][effect]][effects[2][effect]] = effects[6][effect];
          }
          effects[6][effect] = -1;
        }
      }
    }
    refreshView(true);
    checkEvents();
    // The frame advances last, so every staggered check above sees the same frame value.
    canvas.frame++;
    if (eventTimer >= 0) {
      eventTimer++;
      // The timer stops at -1 after 200 ticks.
      if (eventTimer >= 200) {
        eventTimer = -1;
      }
    }
  }

  // returns the first index of a run of free slots of the given length, or -1
  final byte findFreeSlots(int count) {
    // A count of 0 returns 0, and a count above 60 returns -1.
    byte found = -1;
    byte run;
    // After a blocked attempt, the search resumes just past the occupied slot. For example, with
    // slots 0,0,1,0,0,0 and count 3, it tries 0, then jumps to 3 and returns 3.
    for (byte start = 0; start <= 60 - count; start = (byte) ((byte) (start + run) + 1)) {
      for (run = 0; run < count && slots[start + run] == 0; run++) {}
      if (run >= count) {
        found = start;
        break;
      }
    }
    return found;
  }
}
