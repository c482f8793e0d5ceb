import java.util.Vector;

/**
 * Drives the menu (engine.state 0), game (1) and minimap (2) input and the screen transitions
 * between them.
 */
public final class GameScreen {
    int rating;
    private int lastLevel;
    private int unlockedLevel;
    private int pickedLevel;
    int level;
    private int turnCount;
    private int turnLimit;
    private int lastSaveTick;
    private int moveCount;
    int difficulty;
    private boolean confirmMode;
    private int gameMode;
    int unitCount;
    int enemyCount;
    private boolean levelReady;
    boolean resumable;
    private byte introTimer;
    private byte introPhase;
    byte scrollHint;
    byte cursorX;
    byte cursorY;
    private byte unitX;
    private byte unitY;
    short selectedId;
    private short lastUnitId;
    private short lastTargetId;
    private int frameCount;
    private int idleFrames;
    byte placingType;
    private boolean placed;
    short panel;
    short returnPanel;
    private byte transitionFrame;
    private boolean panelChanged;
    private short transition;
    private int markerX;
    private int markerY;
    private int markerType;
    private short movingId;
    byte[] feedbackTimers = new byte[16];
    byte[] tabSelection = new byte[6];
    private int tab;
    int menuIndex;
    private int menuCount;
    private int scrollTop;
    private int visibleRows;
    private int backScreen;
    int exitStep;
    private int scrollMotion;
    private int savedSelection;
    private int savedMenuIndex;
    private int previousSelection;
    private int previousMenuIndex;
    byte[] allocations = new byte[5];
    private static byte softKeyScreen;
    private static byte exitScreen;
    private static byte commandScreen;
    private static String[] screenTitles;
    private static int[] lookupTable;
    private static String resourceName;
    private int screen;
    private boolean openedFromGame;
    boolean needsRedraw;
    private int messageId;
    byte selectedX;
    private byte selectedY;
    int lastDirection;
    byte playerColor;
    byte[] markerPair = new byte[2];
    int lastKey;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private int minimapLeft;
    private int minimapTop;
    private int minimapX;
    private int minimapY;
    private int minimapZoom;
    private boolean leftMinimap;
    byte storyId;
    private byte storyPage;
    private byte storyAnim;
    byte storyChapter;
    byte nextStoryId;
    private Engine engine;
    World world;
    TextBox textBox;
    private byte[] data;
    private short[] offsets;
    private short[] values;
    private short[] valueOffsets;
    private byte[] unitData;
    private byte[][] selection;
    private short[][] tiles;
    private String statusText;
    private int launchScreen;
    private int moreGamesPos;
    private int linkPos;
    private int extrasPos;
    private int elapsed;
    private boolean placementValid;
    private int savedMenuPos;
    boolean exitRequested;
    private Vector pending;
    private static String specialKey;
    private int exitMode;

    // Per-frame update: timers and animations, then key handling for the current engine state.
    final void update() {
        elapsed = playTime();
        for (int idx = 0; idx < World.menuNames.length; idx++) {
            int left;
            // Each named counter loses 100 per update call, except while the soft-key screen
            // (launch modes 2 and 14) or the exit screen is up in the menu state. For example, 350
            // is stored back as 250, while 100 drops to 0 and ends the session.
            if ((left = App.usesLeft(World.menuNames[idx], elapsed)) > 0 && (launchScreen != 2 && launchScreen != 14 || engine.state != 0 || screen != softKeyScreen) && (engine.state != 0 || screen != exitScreen)) {
                if ((left -= 100) > 0) {
                    App.storedValues.put(World.menuNames[idx], new StringBuffer().append("").append(left).toString());
                } else {
                    World.sessionDone = true;
                    // Taken before the dialog and the 499 ms sleep, so those do not add to the
                    // score. It is play time shifted right by two, so 400 gives 100.
                    int score = playTime() >> 2;
                    engine.state = 0;
                    screen = -1;
                    try {
                        if (World.menuNames[idx].equals(specialKey) && App.dialogArgs == null) {
                            // A fresh String[6] holds only nulls, so the dialog gets null texts
                            // and both flag arguments are false.
                            App.dialogArgs = new String[6];
                        }
                        showDialog(App.dialogArgs[0], App.dialogArgs[1], -1, App.dialogArgs[4] != null, App.dialogArgs[5] != null, World.menuNames[idx].equals(specialKey) ? 14 : 2, true, true);
                    } catch (Throwable ex) {
                        showScreen(exitScreen, true);
                    }
                    App.sleep(499L);
                    engine.key = -1;
                    App.storedValues.put(World.menuNames[idx], new StringBuffer().append("").append(score).toString());
                    App.currentMenu = App.labelFor(App.nextIndex);
                    // Ends the frame here: no timers, transitions or key handling run after the
                    // session ends.
                    return;
                }
            }
        }
        GameScreen g = this;
        // Phases 1..3 count down. Phase 4 stays until a game-state handler consumes it.
        if (engine.touchPhase > 0 && g.engine.touchPhase < 4) {
            g.engine.touchPhase--;
        }
        if (g.transition >= 0) {
            g.transitionFrame++;
            // A transition lasts as many frames as its animation spans (end frame in row 6 minus
            // start frame in row 5). With frames 10 to 14 the span is 4, and the transition ends
            // on its fifth frame.
            if (g.transitionFrame > g.engine.animFrames[6][g.transition] - g.engine.animFrames[5][g.transition]) {
                // Only transition 260 ending in the menu state hands control to the game state. It
                // restores the panel, selection and list index saved when the panel was closed.
                if (g.engine.state == 0 && g.transition == 260) {
                    g.engine.state = 1;
                    g.scrollHint = 4;
                    if (g.returnPanel >= 0) {
                        if (g.engine.animationsOn) {
                            g.transition = 259;
                            g.transitionFrame = 0;
                        }
                        g.panel = g.returnPanel;
                        g.returnPanel = -1;
                        g.selectedId = (short) g.savedSelection;
                        g.menuIndex = g.savedMenuIndex;
                        if (g.panel == 137)
                            g.needsRedraw = true;
                    }
                    // Drops the key that closed the menu so it is not handled again by the game
                    // state.
                    g.engine.key = -1;
                }
                g.transition = -1;
            }
        }
        // lastSaveTick follows the tick on each multiple of 300 in the game state.
        if (g.engine.state == 1 && g.engine.tick % 300 == 0) {
            g.lastSaveTick = g.engine.tick;
        }
        // After a round outcome, settling waits 50 game-state frames.
        if (world.outcome != 0 && engine.state == 1) {
            world.outcomeTimer++;
            if (world.outcomeTimer >= 50)
                settleRound();
        }
        // Only slots 10..15 are advanced here. Each runs from 0 up to its length in table 126 and
        // then rests at -1. The key handlers start them by setting 0.
        for (int idx = 10; idx < feedbackTimers.length; idx++) {
            if (feedbackTimers[idx] >= 0) {
                feedbackTimers[idx]++;
                if (feedbackTimers[idx] >= data[offsets[126] + idx])
                    feedbackTimers[idx] = -1;
            }
        }
        mainSwitch: switch (engine.state) {
            case 0:
                {
                    // storyAnim below zero is a page-out count that grows more negative each
                    // frame, and -storyAnim - 1 is the frames played. Above zero it is a page-in
                    // count. Zero means no page animation.
                    if (storyAnim != 0) {
                        GameScreen g1 = this;
                        if (storyAnim < 0) {
                            g1.storyAnim--;
                            if (-g1.storyAnim - 1 > g1.engine.animFrames[6][275] - g1.engine.animFrames[5][275]) {
                                g1.storyPage++;
                                // Table 139 holds each story's first message, so its page count is
                                // the next entry minus its own. Story 2 with entries 7 and 10 has
                                // three pages, messages 7 to 9.
                                if (g1.storyPage < g1.data[g1.offsets[139] + g1.storyId + 1] - g1.data[g1.offsets[139] + g1.storyId]) {
                                    g1.storyAnim = 1;
                                    g1.messageId = g1.data[g1.offsets[139] + g1.storyId] + g1.storyPage;
                                    g1.needsRedraw = true;
                                } else if (g1.nextStoryId >= 0) {
                                    g1.storyId = g1.nextStoryId;
                                    g1.nextStoryId = -1;
                                    g1.screen = -1;
                                    g1.showScreen(17, true);
                                    g1.needsRedraw = true;
                                    g1.storyAnim = 0;
                                } else if (g1.world.outcomeTimer >= 50) {
                                    // Outcome screens are consecutive from 25: outcome 1 opens 25,
                                    // and 2 opens 26.
                                    g1.showScreen(25 + g1.world.outcome - 1, true);
                                    g1.storyId = -1;
                                    g1.storyAnim = 0;
                                } else {
                                    if (g1.engine.animationsOn) {
                                        g1.transition = 260;
                                        g1.transitionFrame = 0;
                                    } else {
                                        g1.engine.state = 1;
                                        g1.scrollHint = 4;
                                        if (g1.returnPanel >= 0) {
                                            g1.panel = g1.returnPanel;
                                            g1.returnPanel = -1;
                                            g1.selectedId = (short) g1.savedSelection;
                                            g1.menuIndex = g1.savedMenuIndex;
                                        }
                                    }
                                    g1.storyId = -1;
                                    g1.storyAnim = 0;
                                }
                            }
                        } else {
                            g1.storyAnim++;
                            if (g1.storyAnim - 1 > g1.engine.animFrames[6][279] - g1.engine.animFrames[5][279])
                                g1.storyAnim = 0;
                        }
                    }
                    GameScreen g1 = this;
                    GameScreen g2 = this;
                    boolean skip;
                    fieldBlock: {
                        // While introTimer is not negative the intro plays. Phase 0 runs animation
                        // 283. Levels 0, 3 and 5 then play one of 284..286 (phase level/2+1, so
                        // 0→1, 3→2, 5→3), and the other levels go straight to phase 4. Phase 4
                        // loops animation 287+level by restarting its timer, and it never ends
                        // here.
                        if (g2.introTimer >= 0) {
                            g2.introTimer++;
                            switch (g2.introPhase) {
                                case 0:
                                    if (g2.introTimer > g2.engine.animFrames[6][283] - g2.engine.animFrames[5][283]) {
                                        g2.introTimer = 0;
                                        if (g2.level != 0 && g2.level != 3 && g2.level != 5) {
                                            g2.introPhase = 4;
                                        } else {
                                            g2.introPhase = (byte) (g2.level / 2 + 1);
                                        }
                                        g2.showScreen(16, true);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (g2.introTimer > g2.engine.animFrames[6][284 + g2.introPhase - 1] - g2.engine.animFrames[5][284 + g2.introPhase - 1]) {
                                        g2.introTimer = 0;
                                        g2.introPhase = 4;
                                    }
                                    break;
                                case 4:
                                    if (g2.introTimer > g2.engine.animFrames[6][287 + g2.level] - g2.engine.animFrames[5][287 + g2.level]) {
                                        g2.introTimer = 0;
                                    }
                                    break;
                                    default:
                            }
                            // Before phase 4 every key is swallowed.
                            if (g2.introPhase < 4) {
                                g2.engine.key = -1;
                                skip = true;
                                break fieldBlock;
                            }
                        }
                        // A smooth-scroll step takes one frame without input. The key stays set,
                        // so it is handled on a later frame.
                        if (g2.scrollMotion != 0) {
                            g2.scrollMotion = 0;
                            skip = true;
                        } else if (g2.transition >= 0) {
                            g2.engine.key = -1;
                            skip = true;
                        } else {
                            // Screen 18 ignores keys while a story page is animating.
                            if (g2.screen != 18 || g2.storyAnim == 0) {
                                skip = false;
                            } else {
                                g2.engine.key = -1;
                                skip = true;
                            }
                        }
                    }
                    // Held-key gate: keyHeldFrames 1 and 2 are ignored, so a key acts on its first
                    // frame (0) and then repeats from the third held frame on. Held down, it fires
                    // on frames 0, 3, 4, 5 and so on.
                    if (!skip && (g1.engine.keyHeldFrames < 1 || g1.engine.keyHeldFrames > 2)) {
                        // 1 when the screen's entry list in table 81 is non-empty. The count is
                        // the next screen's start minus this one's.
                        int hasEntries = (g1.data[g1.offsets[81] + g1.screen + 1] - g1.data[g1.offsets[81] + g1.screen]) > 0 ? 1 : 0;
                        // Bit (screen & 7) of byte (screen >> 3) in table 89. Screen 18, for
                        // example, tests bit 2 of byte 2. A set bit makes up/down scroll the text
                        // box instead of moving the list selection.
                        int textScreen = (g1.data[g1.offsets[89] + (g1.screen >> 3)] & 1 << (g1.screen & 7)) != 0 ? 1 : 0;
                        switch (g1.engine.key) {
                            case 2:
                                if (textScreen == 0) {
                                    if (g1.menuIndex > 0) {
                                        g1.menuIndex--;
                                        if (g1.menuIndex < g1.scrollTop)
                                            g1.scrollTop = g1.menuIndex;
                                        g1.scrollMotion = g1.engine.smoothScroll ? 1 : 0;
                                    }
                                } else if (!g1.textBox.locked) {
                                    g1.textBox.offset--;
                                }
                                g1.feedbackTimers[12] = 0;
                                break mainSwitch;
                            case 3:
                            case 7:
                            case 9:
                                g1.engine.key = -1;
                                break mainSwitch;
                            case 5:
                            case 10:
                                {
                                    g1.feedbackTimers[14] = 0;
                                    if (g1.screen == commandScreen) {
                                        g1.handleCommand(true);
                                        break mainSwitch;
                                    }
                                    if (g1.screen == softKeyScreen) {
                                        g1.handleSoftKey(true);
                                        break mainSwitch;
                                    }
                                    if (g1.screen == exitScreen) {
                                        g1.engine.stopGame(null);
                                        break mainSwitch;
                                    }
                                    // The main-menu index is shifted below to skip optional
                                    // entries. The raw index is kept here and put back afterwards,
                                    // so the highlight does not jump.
                                    g1.savedMenuPos = g1.screen == 0 ? g1.menuIndex : -1;
                                    // Tested against the raw index, before any shift is applied.
                                    if (g1.savedMenuPos == 7)
                                        g1.exitRequested = true;
                                    GameScreen g3 = g1;
                                    int menuActive = 0;
                                    if (g3.screen == 0) {
                                        // Each optional entry shown (more games, link, extras)
                                        // that sits above the choice moves the index down by one,
                                        // so it lines up with the fixed entry table. With extras
                                        // at 2 and index 5 picked, the table row used is 4. When
                                        // the last row is picked, one is added back.
                                        int shift = 0;
                                        if (App.moreGames != null) {
                                            if (g3.menuIndex == g3.moreGamesPos) {
                                                System.out.println("menu_pos == iHCMenuMoreGamesPos");
                                                menuActive = 1;
                                                if (App.openUrl("http://wap.portal.example/?from=game\n")) {
                                                    g3.engine.stopGame(null);
                                                }
                                                g3.engine.stopGame(null);
                                            } else if (g3.menuIndex > g3.moreGamesPos) {
                                                shift--;
                                            }
                                        }
                                        if (App.exitUrl != null) {
                                            if (g3.menuIndex == g3.linkPos) {
                                                menuActive = 1;
                                                g3.openLinkDialog(TextBox.menuLabels[3][1], "", App.exitUrl, 2);
                                            } else if (g3.menuIndex > g3.linkPos) {
                                                shift--;
                                            }
                                        }
                                        if (Extras.isValid()) {
                                            if (g3.menuIndex == g3.extrasPos) {
                                                menuActive = 1;
                                                g3.startAction(2);
                                            } else if (g3.menuIndex > g3.extrasPos) {
                                                shift--;
                                            }
                                        }
                                        if (menuActive == 0) {
                                            if (g3.menuIndex == g3.menuCount - 1) {
                                                shift++;
                                            }
                                            g3.menuIndex += shift;
                                        }
                                    }
                                    if (menuActive != 0)
                                        g3.engine.key = -1;
                                    if (menuActive != 0) {
                                        if (g1.savedMenuPos != -1 && g1.screen == 0)
                                            g1.menuIndex = g1.savedMenuPos;
                                        g1.savedMenuPos = -1;
                                        break mainSwitch;
                                    }
                                    if (g1.handleShortcut()) {
                                        if (g1.savedMenuPos != -1 && g1.screen == 0)
                                            g1.menuIndex = g1.savedMenuPos;
                                        g1.savedMenuPos = -1;
                                        break mainSwitch;
                                    }
                                    if (hasEntries != 0) {
                                        // The entry id comes from table 80 at this screen's start
                                        // plus the list index. Table 83 then gives its target: a
                                        // screen number if zero or more, otherwise an action code.
                                        // An action also runs when that screen cannot be shown.
                                        byte key = g1.data[g1.offsets[80] + g1.data[g1.offsets[81] + g1.screen] + g1.menuIndex];
                                        if (g1.data[g1.offsets[83] + key] < 0 || !g1.showScreen(g1.data[g1.offsets[83] + key], true)) {
                                            byte ch = g1.data[g1.offsets[80] + g1.data[g1.offsets[81] + g1.screen] + g1.menuIndex];
                                            // Negative action codes: -18..-8 (not -16) are move
                                            // operations, -7 resumes play, -2 starts a level, and
                                            // -6..-3 are save operations. Other codes do nothing.
                                            switch (g1.data[g1.offsets[83] + ch]) {
                                                case -18:
                                                case -17:
                                                case -15:
                                                case -14:
                                                case -13:
                                                case -12:
                                                case -11:
                                                case -10:
                                                case -9:
                                                case -8:
                                                    g1.handleMoveOp(ch);
                                                    break;
                                                case -7:
                                                case -2:
                                                    {
                                                        byte ch2 = ch;
                                                        GameScreen g4 = g1;
                                                        if (Sound.sfxOn && App.checkFlag("PSNDSTP", false)) {
                                                            g4.engine.enableSound();
                                                        }
                                                        switch (g4.data[g4.offsets[83] + ch2]) {
                                                            case -7:
                                                                g4.storyId = -1;
                                                                g4.needsRedraw = true;
                                                                if (g4.engine.animationsOn) {
                                                                    g4.transition = 260;
                                                                    g4.transitionFrame = 0;
                                                                } else {
                                                                    g4.engine.state = 1;
                                                                    g4.scrollHint = 4;
                                                                    g4.openedFromGame = false;
                                                                    if (g4.returnPanel >= 0) {
                                                                        g4.panel = g4.returnPanel;
                                                                        g4.returnPanel = -1;
                                                                        g4.selectedId = (short) g4.savedSelection;
                                                                        g4.menuIndex = g4.savedMenuIndex;
                                                                    }
                                                                }
                                                                g4.engine.key = -1;
                                                                break;
                                                            case -2:
                                                                // Campaign mode (0) opens screen 9 with message 0
                                                                // when a higher level has been unlocked, instead of
                                                                // starting. Otherwise it restarts lastLevel. Other
                                                                // modes need a picked level and show the same screen
                                                                // when none is picked.
                                                                if (g4.gameMode == 0) {
                                                                    if (g4.unlockedLevel > g4.lastLevel) {
                                                                        g4.level = g4.unlockedLevel;
                                                                        g4.messageId = 0;
                                                                        g4.showScreen(9, true);
                                                                        break;
                                                                    }
                                                                    g4.level = g4.lastLevel;
                                                                    g4.levelReady = false;
                                                                    // If the level fails to set up, the menu stays open
                                                                    // and the state is left unchanged.
                                                                    if (!g4.initLevel()) {
                                                                        break;
                                                                    }
                                                                    g4.resetBoard();
                                                                } else {
                                                                    if (g4.pickedLevel < 0) {
                                                                        g4.messageId = 0;
                                                                        g4.showScreen(9, true);
                                                                        break;
                                                                    }
                                                                    g4.level = g4.pickedLevel;
                                                                    g4.levelReady = false;
                                                                    if (!g4.initLevel()) {
                                                                        break;
                                                                    }
                                                                    g4.resetBoard();
                                                                }
                                                                g4.engine.state = 1;
                                                                g4.openedFromGame = false;
                                                                g4.scrollHint = 4;
                                                                break;
                                                                default:
                                                        }
                                                    }
                                                    break;
                                                case -6:
                                                case -5:
                                                case -4:
                                                case -3:
                                                    g1.handleSaveOp(ch);
                                                    break;
                                                    default:
                                            }
                                        }
                                    }
                                    if (g1.screen == 18) {
                                        // Table 141 groups pages. If the next page is in the same
                                        // group as this one, it is shown at once. Otherwise the
                                        // page-out animation starts, and its end moves on.
                                        if (g1.storyPage + 1 < g1.data[g1.offsets[139] + g1.storyId + 1] - g1.data[g1.offsets[139] + g1.storyId] && g1.data[g1.offsets[141] + g1.data[g1.offsets[139] + g1.storyId] + g1.storyPage] == g1.data[g1.offsets[141] + g1.data[g1.offsets[139] + g1.storyId] + g1.storyPage + 1]) {
                                            g1.storyPage++;
                                            g1.messageId = g1.data[g1.offsets[139] + g1.storyId] + g1.storyPage;
                                            g1.needsRedraw = true;
                                        } else
                                            g1.storyAnim = -1;
                                    }
                                    if (g1.savedMenuPos != -1 && g1.screen == 0)
                                        g1.menuIndex = g1.savedMenuPos;
                                    g1.savedMenuPos = -1;
                                    break;
                                }
                            case 8:
                                if (textScreen == 0) {
                                    if (g1.menuIndex < g1.menuCount - 1) {
                                        g1.menuIndex++;
                                        if (g1.menuIndex >= g1.scrollTop + g1.visibleRows)
                                            g1.scrollTop = g1.menuIndex - g1.visibleRows + 1;
                                        g1.scrollMotion = g1.engine.smoothScroll ? -1 : 0;
                                    }
                                } else if (!g1.textBox.maxed) {
                                    g1.textBox.offset++;
                                }
                                g1.feedbackTimers[13] = 0;
                                break mainSwitch;
                            case 11:
                                {
                                    g1.feedbackTimers[15] = 0;
                                    if (g1.screen == commandScreen) {
                                        g1.handleCommand(false);
                                        break mainSwitch;
                                    }
                                    if (g1.screen == softKeyScreen) {
                                        g1.handleSoftKey(false);
                                        break mainSwitch;
                                    }
                                    if (g1.screen == exitScreen) {
                                        g1.engine.stopGame(null);
                                        break mainSwitch;
                                    }
                                    // Screen 27 sets up the end screen, then still falls through
                                    // to the generic back handling below.
                                    if (g1.screen == 27) {
                                        Sound.sfxOn = false;
                                        g1.loadImages();
                                        g1.engine.showEndScreen((byte) 3);
                                    }
                                    GameScreen g3 = g1;
                                    if (g1.screen == 20) {
                                        if (g3.exitMode == 1) {
                                            g3.engine.stopGame(null);
                                        } else {
                                            g3.exitRequested = false;
                                        }
                                    }
                                    if (g3.screen == 28) {
                                        g3.resumable = false;
                                        g3.saveGameState();
                                    }
                                    if (g3.screen == 14 && !g3.openedFromGame) {
                                        g3.backScreen = 1;
                                        g3.exitStep = 5;
                                    }
                                    // Table 85 gives each screen's back target. -20 goes to screen
                                    // 61. -12 returns to the opener: a negative savedSelection
                                    // means a game panel opened it, and savedMenuIndex then holds
                                    // that panel number.
                                    if (g3.data[g3.offsets[85] + g3.screen] == -20) {
                                        g3.showScreen(61, false);
                                        g3.menuIndex = 0;
                                    } else if (g3.data[g3.offsets[85] + g3.screen] == -12) {
                                        if (g3.savedSelection < 0) {
                                            g3.panel = (short) g3.savedMenuIndex;
                                            g3.engine.state = 1;
                                            g3.scrollHint = 4;
                                        } else {
                                            g3.showScreen(g3.savedSelection, false);
                                            g3.menuIndex = g3.savedMenuIndex;
                                        }
                                    } else if (g3.data[g3.offsets[85] + g3.screen] >= -2 && g3.backScreen >= 0) {
                                        g3.showScreen(g3.backScreen, false);
                                    } else if (g3.data[g3.offsets[85] + g3.screen] == -2) {
                                        if (g3.nextStoryId >= 0) {
                                            g3.storyId = g3.nextStoryId;
                                            g3.nextStoryId = -1;
                                            g3.screen = -1;
                                            g3.showScreen(17, true);
                                            g3.needsRedraw = true;
                                        } else {
                                            if (g3.screen != 18 || g3.world.outcomeTimer < 50) {
                                                // Messages from 85 come from the in-game panel help
                                                // (keys 0 below). Returning from them restores the
                                                // list index and skips the transition animation.
                                                if (g3.screen == 2 && g3.messageId >= 85)
                                                    g3.menuIndex = g3.savedMenuIndex;
                                                if (g3.screen == 1 && Sound.sfxOn && App.checkFlag("PSNDSTP", false)) {
                                                    g3.engine.enableSound();
                                                }
                                                if (g3.engine.animationsOn && (g3.screen != 2 || g3.messageId < 85)) {
                                                    g3.transition = 260;
                                                    g3.transitionFrame = 0;
                                                } else {
                                                    g3.engine.state = 1;
                                                    g3.scrollHint = 4;
                                                    if (g3.returnPanel >= 0) {
                                                        g3.panel = g3.returnPanel;
                                                        g3.returnPanel = -1;
                                                        g3.selectedId = (short) g3.savedSelection;
                                                        g3.menuIndex = g3.savedMenuIndex;
                                                    }
                                                }
                                                g3.storyId = -1;
                                                g3.storyAnim = 0;
                                                g3.needsRedraw = true;
                                            } else {
                                                g3.showScreen(25 + g3.world.outcome - 1, true);
                                            }
                                        }
                                    } else if (g3.data[g3.offsets[85] + g3.screen] >= 0) {
                                        g3.showScreen(g3.data[g3.offsets[85] + g3.screen], false);
                                    }
                                    break;
                                }
                            default:
                                break mainSwitch;
                        }
                        // Only select and back reach here. Up and down leave the key set, so a
                        // held key repeats.
                        g1.engine.key = -1;
                    }
                    break;
                }
            case 1:
                updateTimers();
                // A pending story first closes any open panel. It remembers the panel, selection
                // and index so they come back after the story. An open confirm dialog is dropped
                // in favour of its parent panel.
                if (storyId >= 0) {
                    GameScreen g1 = this;
                    if (transition < 0 && g1.panel >= 0) {
                        if (g1.confirmMode) {
                            if (g1.returnPanel >= 0) {
                                g1.panel = g1.returnPanel;
                            } else {
                                g1.panel = -1;
                            }
                            g1.confirmMode = false;
                        }
                        if (g1.panel >= 0) {
                            g1.returnPanel = g1.panel;
                            g1.previousSelection = g1.savedSelection = g1.selectedId;
                            g1.previousMenuIndex = g1.savedMenuIndex = g1.menuIndex;
                            if (g1.engine.animationsOn) {
                                g1.transition = 260;
                                g1.transitionFrame = 0;
                            }
                            g1.panel = -1;
                        }
                    }
                    // The story starts only when no transition runs and no panel is open. Ids
                    // below 50 use the paged screen 18 from page 0, and others use screen 17.
                    if (g1.transition < 0 && g1.panel < 0) {
                        g1.engine.state = 0;
                        g1.screen = -1;
                        if (g1.storyId < 50) {
                            g1.showScreen(18, true);
                            g1.storyPage = 0;
                            g1.storyAnim = 1;
                            g1.messageId = g1.data[g1.offsets[139] + g1.storyId];
                        } else {
                            g1.showScreen(17, true);
                        }
                        if (g1.engine.animationsOn) {
                            g1.transition = 259;
                            g1.transitionFrame = 0;
                        }
                        g1.needsRedraw = true;
                    }
                    // Every key is swallowed while a story is pending.
                    engine.key = -1;
                    break;
                }
                if (transition < 0) {
                    if (panel == -1) {
                        GameScreen g1 = this;
                        switch (engine.key) {
                            case -1:
                                break;
                            case 2:
                                g1.shiftViewLeft();
                                g1.refreshView();
                                break;
                            case 4:
                                g1.shiftViewUp();
                                g1.refreshView();
                                break;
                            case 6:
                                g1.shiftViewDown();
                                g1.refreshView();
                                break;
                            case 8:
                                g1.shiftViewRight();
                                g1.refreshView();
                                break;
                            case 1:
                            case 3:
                            case 7:
                            case 9:
                                // Diagonals act only when nothing is being moved, placed or
                                // selected. A touch gesture (phase 4) clears a line if it matches
                                // the key's direction from table 67. A hold of four frames or more
                                // shifts along one axis, and pointer input shifts along the other.
                                // A short keypad press keeps the key set until it counts as held.
                                if (g1.movingId == 0 && g1.placingType < 0 && g1.selectedX < 0) {
                                    if (g1.engine.touchPhase == 4) {
                                        if (g1.lastDirection == g1.data[g1.offsets[67] + g1.engine.key])
                                            g1.clearLine();
                                        g1.engine.touchPhase = 0;
                                        g1.engine.key = -1;
                                    } else if (g1.engine.keyHeldFrames >= 4) {
                                        g1.shiftBy(0, g1.data[g1.offsets[67] + g1.engine.key]);
                                        g1.engine.key = -1;
                                    } else if (g1.engine.pointerInput) {
                                        g1.shiftBy(g1.data[g1.offsets[67] + g1.engine.key], 0);
                                        g1.engine.key = -1;
                                    }
                                } else {
                                    g1.engine.touchPhase = 0;
                                    g1.engine.key = -1;
                                }
                                break;
                            case 5:
                                {
                                    GameScreen g2 = g1;
                                    if (g1.placingType < 0 && g2.movingId == 0) {
                                        GameScreen g3 = g2;
                                        if (g2.selectedX == -1 && !g3.engine.pointerInput) {
                                            g3.setupPhase();
                                            break;
                                        }
                                        if (g3.selectedX != -1) {
                                            g3.moveCursor(g3.selectedX, g3.selectedY, g3.cursorX, g3.cursorY);
                                            g3.selectedX = -1;
                                            g3.engine.touchPhase = 0;
                                        } else if (g3.selectedId > g3.engine.currentPlayer * 50 && g3.selectedId <= (g3.engine.currentPlayer + 1) * 50) {
                                            g3.moveCursor(g3.unitX, g3.unitY, g3.unitX, g3.unitY);
                                            // When the unit is one cell off the cursor, the view
                                            // is nudged one step on that axis.
                                            if (g3.unitX - g3.cursorX == -1) {
                                                g3.shiftViewUp();
                                            } else if (g3.unitX - g3.cursorX == 1) {
                                                g3.shiftViewDown();
                                            }
                                            if (g3.unitY - g3.cursorY == -1) {
                                                g3.shiftViewLeft();
                                            } else if (g3.unitY - g3.cursorY == 1) {
                                                g3.shiftViewRight();
                                            }
                                        } else if (-g3.selectedId > g3.engine.currentPlayer * 50 && -g3.selectedId <= (g3.engine.currentPlayer + 1) * 50) {
                                            g3.moveStep();
                                        } else if (g3.selection[0][50] > 0) {
                                            g3.applyTileRules();
                                        }
                                        if (g3.engine.touchPhase == 4) {
                                            if (g3.panel < 0)
                                                g3.moveCursor(g3.world.viewX, g3.world.viewY, g3.world.viewX + 8 - 1, g3.world.viewY + g3.world.viewRows - 1);
                                            g3.engine.touchPhase = 0;
                                        }
                                        g3.engine.key = -1;
                                        break;
                                    }
                                    if (g2.movingId != 0) {
                                        // Unit records are read at a fixed base minus the id. For
                                        // id 1, the x is at 6160 and the y at 6261.
                                        g2.unitData[6161 - g2.movingId] = g2.cursorX;
                                        g2.unitData[6262 - g2.movingId] = g2.cursorY;
                                        g2.selectedId = g2.movingId;
                                        g2.movingId = 0;
                                        g2.panel = 135;
                                        if (g2.engine.animationsOn) {
                                            g2.transition = 259;
                                            g2.transitionFrame = 0;
                                        }
                                        g2.engine.key = -1;
                                        break;
                                    }
                                    if (g2.placingType >= 0) {
                                        // Types below 15 are units and stop once stat 1 reaches
                                        // 50. Higher types are tiles.
                                        if (g2.engine.playerStats[g2.engine.currentPlayer][1] >= 50 && g2.placingType < 15) {
                                            g2.engine.key = -1;
                                            break;
                                        }
                                        // Stat 4 pays the cost from value table 6. A shortfall
                                        // starts feedback timer 5 and places nothing.
                                        if (g2.engine.playerStats[g2.engine.currentPlayer][4] >= g2.values[g2.valueOffsets[6] + g2.placingType]) {
                                            if (g2.isAreaFree(g2.cursorX, g2.cursorY, g2.placingType)) {
                                                g2.engine.playerStats[g2.engine.currentPlayer][4] -= g2.values[g2.valueOffsets[6] + g2.placingType];
                                                if (g2.placingType < 15) {
                                                    g2.placeUnit(g2.placingType, g2.cursorX, g2.cursorY, 0, 0, false);
                                                } else {
                                                    // The tile value encodes the owner: player 0 writes
                                                    // 1001, and player 1 writes 1101. placingType is
                                                    // left set, so placement mode stays on for another
                                                    // placement.
                                                    g2.tiles[g2.cursorY][g2.cursorX] = (short) (1001 + g2.engine.currentPlayer * 100);
                                                    g2.scrollHint = 4;
                                                }
                                            }
                                        } else {
                                            g2.feedbackTimers[5] = 0;
                                        }
                                        g2.engine.key = -1;
                                    }
                                }
                                break;
                            case 10:
                                g1.engine.state = 2;
                                g1.scrollHint = 4;
                                g1.engine.key = -1;
                                break;
                            case 11:
                                {
                                    GameScreen g2 = g1;
                                    // Back unwinds one layer at a time: a move in progress, then
                                    // placement, then a selection. Only with none of these does it
                                    // save progress and open screen 1.
                                    if (g1.movingId != 0) {
                                        // Cancelling a move reopens panel 135 without writing the
                                        // new position.
                                        g2.selectedId = g2.movingId;
                                        g2.movingId = 0;
                                        g2.panel = 135;
                                        if (g2.engine.animationsOn) {
                                            g2.transition = 259;
                                            g2.transitionFrame = 0;
                                        }
                                        g1.engine.key = -1;
                                        break;
                                    }
                                    if (g2.placingType >= 0) {
                                        g2.placingType = -1;
                                        g1.engine.key = -1;
                                    } else if (g2.selectedX >= 0 || g2.selection[0][50] > 0) {
                                        g2.selectedX = -1;
                                        g2.resetStep(0);
                                        g1.engine.key = -1;
                                    } else {
                                        g2.lastSaveTick = g2.engine.tick;
                                        g2.saveProgress();
                                        g2.engine.state = 0;
                                        g2.screen = -1;
                                        g2.showScreen(1, true);
                                        if (g2.engine.animationsOn) {
                                            g2.transition = 259;
                                            g2.transitionFrame = 0;
                                        }
                                        g1.engine.key = -1;
                                    }
                                }
                                break;
                                default:
                        }
                        // Panning leaves engine.key set, so this check sees it. A new view
                        // position means the enemy check must rerun and the previous placement
                        // result no longer holds.
                        if (g1.placingType >= 0 && (g1.engine.key == 4 || g1.engine.key == 6 || g1.engine.key == 2 || g1.engine.key == 8)) {
                            g1.detectNearbyEnemy();
                            g1.placementValid = false;
                        }
                        break;
                    }
                    GameScreen g1b = this;
                    // Same repeat gate as the menu state: frames 1 and 2 of a held key are skipped
                    // while a panel is open.
                    if (engine.keyHeldFrames >= 1 && g1b.engine.keyHeldFrames <= 2)
                        break;
                    stateBlock: {
                        moveBlock: {
                            actionBlock: {
                                switch (g1b.engine.key) {
                                    case 0:
                                        {
                                            GameScreen g2 = g1b;
                                            g1b.messageId = -1;
                                            // The highlighted item id is read through the tab's
                                            // table pair, 95+2*tab and 96+2*tab. Tab 1, for
                                            // example, uses tables 97 and 98, starting at the
                                            // tab's chosen group, plus the list index.
                                            byte ch = g2.data[g2.offsets[95 + (g2.tab << 1)] + g2.data[g2.offsets[96 + (g2.tab << 1)] + g2.tabSelection[g2.tab]] + g2.menuIndex];
                                            // Help message per panel: 135 gives id+94, 136 gives
                                            // 85..93 (id capped at 8), and 137 gives index+101.
                                            // Other panels keep -1, and nothing opens.
                                            switch (g2.panel) {
                                                case 135:
                                                    g2.messageId = ch + 94;
                                                    break;
                                                case 136:
                                                    g2.messageId = Math.min(ch, 8) + 85;
                                                    break;
                                                case 137:
                                                    g2.messageId = g2.menuIndex + 101;
                                                    break;
                                                    default:
                                            }
                                            g2.screen = -1;
                                            if (g2.messageId >= 0) {
                                                g2.returnPanel = g2.panel;
                                                g2.savedMenuIndex = g2.menuIndex;
                                                g2.savedSelection = g2.selectedId;
                                                g2.screen = -1;
                                                g2.needsRedraw = true;
                                                g2.panelChanged = true;
                                                g2.showScreen(2, true);
                                                g2.engine.state = 0;
                                            }
                                            g1b.engine.key = -1;
                                            break mainSwitch;
                                        }
                                    case 1:
                                        if (g1b.panel == 135) {
                                            g1b.movingId = g1b.selectedId;
                                            g1b.engine.key = -1;
                                            if (g1b.engine.animationsOn) {
                                                g1b.transition = 260;
                                                g1b.transitionFrame = 0;
                                            }
                                            g1b.panel = -1;
                                            break mainSwitch;
                                        }
                                        break moveBlock;
                                    case 2:
                                        if (!g1b.textBox.locked) {
                                            g1b.textBox.offset--;
                                        }
                                        // The allocation rises up to the limit set by difficulty
                                        // in table 130. Key 8 below lowers it to no less than 0.
                                        if (g1b.panel == 135 && g1b.allocations[g1b.menuIndex] < g1b.data[g1b.offsets[130] + g1b.difficulty]) {
                                            g1b.allocations[g1b.menuIndex]++;
                                        }
                                        g1b.feedbackTimers[12] = 0;
                                        break mainSwitch;
                                    case 3:
                                        break moveBlock;
                                    case 4:
                                        if (g1b.panel == 137) {
                                            // A unit with no slot (negative value at 6868-id)
                                            // steps to the next free slot, found by findSlot. A
                                            // negative result leaves the index unchanged.
                                            if (g1b.unitData[6868 - g1b.selectedId] < 0 && g1b.findSlot(g1b.menuIndex, -1) >= 0) {
                                                g1b.menuIndex = g1b.findSlot(g1b.menuIndex, -1);
                                                g1b.needsRedraw = true;
                                            }
                                        } else if (!g1b.confirmMode && g1b.panel >= 0 && g1b.menuIndex > 0) {
                                            g1b.menuIndex--;
                                        }
                                        g1b.feedbackTimers[10] = 0;
                                        break mainSwitch;
                                    // Outside confirm mode, select falls through to the action
                                    // path, and panel 145 first takes the next choice. In confirm
                                    // mode it does nothing.
                                    case 5:
                                        if (!g1b.confirmMode) {
                                            if (g1b.panel == 145) {
                                                g1b.selectNext();
                                            }
                                            break;
                                        }
                                        break mainSwitch;
                                    case 6:
                                        if (g1b.panel == 137) {
                                            if (g1b.unitData[6868 - g1b.selectedId] < 0 && g1b.findSlot(g1b.menuIndex, 1) >= 0) {
                                                g1b.menuIndex = g1b.findSlot(g1b.menuIndex, 1);
                                                g1b.needsRedraw = true;
                                            }
                                        } else if (!g1b.confirmMode && g1b.panel >= 0 && g1b.menuIndex < g1b.menuCount - 1) {
                                            g1b.menuIndex++;
                                        }
                                        g1b.feedbackTimers[11] = 0;
                                        break mainSwitch;
                                    // Keys 7 and 9 skip to the number shortcut at the end.
                                    case 7:
                                    case 9:
                                        break stateBlock;
                                    case 8:
                                        if (!g1b.textBox.maxed) {
                                            g1b.textBox.offset++;
                                        }
                                        if (g1b.panel == 135 && g1b.allocations[g1b.menuIndex] > 0) {
                                            g1b.allocations[g1b.menuIndex]--;
                                        }
                                        g1b.feedbackTimers[13] = 0;
                                        break mainSwitch;
                                    case 10:
                                        break;
                                    case 11:
                                        break actionBlock;
                                    default:
                                        break mainSwitch;
                                }
                                GameScreen g2 = g1b;
                                if (g1b.confirmMode) {
                                    // Confirmed: the slot is set from the unit record, read
                                    // unsigned (0..255). Clearing returnPanel makes the close path
                                    // shut the whole panel rather than return to the parent.
                                    g2.world.setSlot((byte) (-g2.selectedId), g2.unitData[5454 - g2.selectedId] & 255);
                                    g2.returnPanel = -1;
                                }
                                boolean skipAction;
                                if (g2.panel == 136) {
                                    g2.placingType = g2.world.unitTypes[g2.data[g2.offsets[95 + (g2.tab << 1)] + g2.data[g2.offsets[96 + (g2.tab << 1)] + g2.tabSelection[g2.tab]] + g2.menuIndex]];
                                    // The difficulty cap from table 131 is checked before the hard
                                    // cap of 50 and shows message 30. It records 136 as the panel
                                    // to return to.
                                    if (g2.placingType < 15 && g2.engine.playerStats[g2.engine.currentPlayer][1] >= g2.data[g2.offsets[131] + g2.difficulty]) {
                                        g2.placingType = -1;
                                        g2.panelChanged = true;
                                        g2.screen = -1;
                                        g2.panel = 139;
                                        g2.messageId = 30;
                                        g2.savedMenuIndex = 136;
                                        g2.previousMenuIndex = 136;
                                        g2.needsRedraw = true;
                                        skipAction = true;
                                    } else if (g2.placingType < 15 && g2.engine.playerStats[g2.engine.currentPlayer][1] >= 50) {
                                        g2.placingType = -1;
                                        g2.panelChanged = true;
                                        g2.screen = -1;
                                        g2.panel = 139;
                                        g2.messageId = 37;
                                        g2.needsRedraw = true;
                                        skipAction = true;
                                    } else {
                                        g2.unitData[6868 - g2.selectedId] = (byte) g2.menuIndex;
                                        g2.placed = true;
                                        // The cursor is clamped so the footprint (widths in sprite
                                        // row 18, heights in row 19) fits inside the view, with a
                                        // one-cell margin. With viewX 10 and width 2 it stays in
                                        // 11..15.
                                        g2.cursorX = (byte) World.clamp(g2.cursorX, g2.world.viewX + 1, g2.world.viewX + 8 - g2.engine.spriteBytes[18][g2.placingType] - 1);
                                        g2.cursorY = (byte) World.clamp(g2.cursorY, g2.world.viewY + 1, g2.world.viewY + g2.world.viewRows - g2.engine.spriteBytes[19][g2.placingType] - 1);
                                        skipAction = false;
                                    }
                                } else {
                                    skipAction = false;
                                }
                                // True from confirmSelection keeps the panel open. False closes it
                                // below.
                                if (skipAction || g1b.confirmSelection())
                                    break mainSwitch;
                            }
                            GameScreen g2 = g1b;
                            // A unit that still has no slot gets the highlighted index stored in
                            // its record at 6565-id.
                            if (g1b.panel == 137 && g2.unitData[6868 - g2.selectedId] < 0) {
                                g2.unitData[6565 - g2.selectedId] = (byte) g2.menuIndex;
                            }
                            // A nested panel returns to its parent. Coming back from message panel
                            // 139 to 135 outside confirm mode resets the list to the top.
                            if (g2.returnPanel >= 0) {
                                if (g2.panel == 139 && g2.returnPanel == 135 && !g2.confirmMode)
                                    g2.menuIndex = 0;
                                g2.panel = g2.returnPanel;
                                g2.returnPanel = -1;
                                g2.needsRedraw = true;
                                g2.confirmMode = false;
                                g2.engine.key = -1;
                                g1b.engine.key = -1;
                                break mainSwitch;
                            }
                            // Panel 145 closes at once. Other panels close with the outgoing
                            // transition when animations are on.
                            if (g2.panel != 145) {
                                if (g2.engine.animationsOn) {
                                    g2.transition = 260;
                                    g2.transitionFrame = 0;
                                }
                                g2.confirmMode = false;
                            }
                            g2.panel = -1;
                            g1b.engine.key = -1;
                            break mainSwitch;
                        }
                        // Key 3 in panels 135..137 opens confirm dialog 139 with message 125 on
                        // top of the current panel.
                        if (g1b.engine.key == 3 && (g1b.panel == 135 || g1b.panel == 136 || g1b.panel == 137)) {
                            g1b.panelChanged = true;
                            g1b.screen = -1;
                            g1b.returnPanel = g1b.panel;
                            g1b.panel = 139;
                            g1b.messageId = 125;
                            g1b.previousMenuIndex = g1b.savedMenuIndex = g1b.panel;
                            g1b.confirmMode = true;
                            g1b.needsRedraw = true;
                            g1b.engine.key = -1;
                            break mainSwitch;
                        }
                    }
                    // Table 67 maps the key to a number, and a value within the list picks that
                    // row. A value of 3 selects index 2 and then closes panel 145.
                    if (g1b.panel == 145 && g1b.data[g1b.offsets[67] + g1b.engine.key] <= g1b.menuCount) {
                        g1b.menuIndex = g1b.data[g1b.offsets[67] + g1b.engine.key] - 1;
                        g1b.selectNext();
                        g1b.panel = -1;
                    }
                    g1b.engine.key = -1;
                }
                break;
            case 2:
                {
                    GameScreen g1 = this;
                    switch (engine.key) {
                        case 1:
                        case 3:
                            // Keys 1 and 3 set the zoom to 1 and 2.
                            g1.minimapZoom = (g1.engine.key + 1) / 2;
                            g1.scrollHint = 4;
                            g1.engine.key = -1;
                            break mainSwitch;
                        case 2:
                            if (g1.minimapY > 0) {
                                // A move is one cell on the first frame and two while held. The
                                // minimap window scrolls 20 cells when the cursor comes within 5
                                // cells of its edge.
                                g1.minimapY = Math.max(g1.minimapY - (g1.engine.keyHeldFrames == 0 ? 1 : 2), 0);
                                if (g1.minimapTop > 0 && g1.minimapY - g1.minimapTop < 5) {
                                    g1.minimapTop -= 20;
                                    g1.scrollHint = 2;
                                }
                            }
                            break mainSwitch;
                        case 4:
                            if (g1.minimapX > 0) {
                                g1.minimapX = Math.max(g1.minimapX - (g1.engine.keyHeldFrames == 0 ? 1 : 2), 0);
                                if (g1.minimapLeft > 0 && g1.minimapX - g1.minimapLeft < 5) {
                                    g1.minimapLeft -= 20;
                                    g1.scrollHint = 0;
                                }
                            }
                            break mainSwitch;
                        case 5:
                        case 10:
                            {
                                g1.cursorX = (byte) g1.minimapX;
                                g1.cursorY = (byte) g1.minimapY;
                                byte oldViewX = g1.world.viewX;
                                byte oldViewY = g1.world.viewY;
                                // The view is centred on the chosen cell and kept on the map. With
                                // width 40, cursor 30 gives viewX 26 and cursor 38 gives 32.
                                g1.world.viewX = (byte) World.clamp(g1.cursorX - 4, 0, g1.world.width - 8);
                                g1.world.viewY = (byte) World.clamp(g1.cursorY - g1.world.viewRows / 2, 0, g1.world.height - g1.world.viewRows);
                                g1.scrollView(g1.world.viewX - oldViewX, g1.world.viewY - oldViewY);
                                g1.refreshView();
                                if (g1.placingType >= 0) {
                                    g1.detectNearbyEnemy();
                                }
                                // The jump then leaves the minimap through the shared exit below,
                                // like key 11.
                                break;
                            }
                        case 6:
                            if (g1.minimapX < g1.world.width - 1) {
                                g1.minimapX = Math.min(g1.minimapX + (g1.engine.keyHeldFrames == 0 ? 1 : 2), g1.world.width - 1);
                                // mapPixelWidth / minimapZoom is the number of cells visible. At
                                // zoom 2 a width of 160 shows 80.
                                if (g1.minimapLeft < g1.world.width - g1.mapPixelWidth / g1.minimapZoom && g1.minimapLeft + g1.mapPixelWidth / g1.minimapZoom - g1.minimapX < 5) {
                                    g1.minimapLeft += 20;
                                    g1.scrollHint = 1;
                                }
                            }
                            break mainSwitch;
                        case 8:
                            if (g1.minimapY < g1.world.height - 1) {
                                g1.minimapY = Math.min(g1.minimapY + (g1.engine.keyHeldFrames == 0 ? 1 : 2), g1.world.height - 1);
                                if (g1.minimapTop < g1.world.height - g1.mapPixelHeight / g1.minimapZoom && g1.minimapTop + g1.mapPixelHeight / g1.minimapZoom - g1.minimapY < 5) {
                                    g1.minimapTop += 20;
                                    g1.scrollHint = 3;
                                }
                            }
                            break mainSwitch;
                        case 11:
                            break;
                            default:
                            break mainSwitch;
                    }
                    g1.scrollHint = 4;
                    g1.engine.state = 1;
                    g1.leftMinimap = true;
                    g1.engine.key = -1;
                }
                break;
                default:
        }
        // The world reference is dropped only after this frame's handling is done.
        if (world.disposeTime > 0L)
            world = null;
        // A key still set after handling counts as held, and keyHeldFrames drives the repeat gates
        // and the long press on diagonals. The up/down, pan and minimap handlers leave engine.key
        // set for this reason, so holding them repeats. Select and back clear it instead. With
        // pointer input the key is dropped every frame, so a touch never repeats.
        if (engine.key != -1) {
            engine.keyHeldFrames++;
            if (engine.pointerInput)
                engine.key = -1;
        }
    }
}
