import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Draws sprite frames, groups and elements from the tables in gameData, and runs the dialogs whose
 * soft keys are handled by handleSoftKey.
 */
public final class GameScreen {
    int currentSlot;
    private int step;
    int tier;
    int selection;
    boolean active;
    byte phase;
    byte layer;
    short timer;
    // Position of the first element of groups 1789-1802, recorded while drawing
    private int markerX;
    private int markerY;
    private int baseX;
    private int extent;
    int savedCount;
    private int span;
    private int shiftX;
    private int shiftY;
    private static byte BACK_ACTION;
    private static byte OK_ACTION;
    private static byte loadState;
    private static byte bonusCode;
    private static byte modeCost;
    private static byte exitState;
    private static String[] labels;
    private static int[] counts;
    private static int previousState;
    private int currentState;
    boolean needsRedraw;
    boolean cellActive;
    int offsetY;
    private boolean flagValue;
    // Scaling pivot; -1000 means no scaling
    private int pivotX;
    private byte scaleIndex;

    // Parent container reference
    private GameCanvas gameData;
    BattleBoard viewport;

    private byte[] tileData;
    private short[] levels;

    private Graphics[] graphics;

    private boolean[] flagArray;

    private Vector eventQueue;

    private static String checkMark;
    private static String separator;
    private boolean dirty;

    // Open dialog state
    private String dialogMessage;
    private String dialogTitle;
    private int returnState;
    private boolean confirmEnabled;
    private boolean cancelEnabled;
    /**
     * -1 means no dialog is open.
     */
    private int dialogMode;
    private boolean dialogModal;
    private byte savedGameState;
    /**
     * lock holds an Integer for mode 4 dialogs and a String id for mode 6 dialogs.
     */
    private Object lock;
    private static boolean pendingFlag;

    /**
     * Pending flags. Entries 0 and 1 are labelled by texts 37 and 38.
     */
    private static final byte[] flagsA;

    // Pending credential check
    private static String pendingUser;
    private static String pendingToken;
    private static String pendingTitle;
    private static int currentMode;

    private int actionCode;

    /**
     * Draws one frame of an animated sprite.
     *
     * @param spriteIdx Animation index
     * @param sppositionandgroup X screen position
     * @param spName Y screen position
     * @param mpru Frame counter
     * @param mpos Index into the viewport's ring shape, used by animation 48
     */
    private void drawSprite(int spriteIdx, int sppositionandgroup, int spName, int mpru,
                            int mpos) {
        try {
            // Frames loop over the inclusive range from spriteShorts[5] to spriteShorts[6]. With a
            // range of 10..13 and a counter of 6, the frame is 10 + 6 % 4 = 12.
            int actualSprite = gameData.spriteShorts[5][spriteIdx]
                                  + mpru
                                  % (gameData.spriteShorts[6][spriteIdx]
                                         - gameData.spriteShorts[5][spriteIdx] + 1);
            // Only animation 48 sets a pivot, so only its elements are scaled in drawElement.
            if (spriteIdx == 48) {
                this.pivotX = sppositionandgroup;
                this.scaleIndex = viewport.ringShape[mpos];
            }
            // A zero in spriteBytes[9] means the frame is a single element; otherwise it is a
            // group.
            if (gameData.spriteBytes[9][actualSprite] == 0) {
                drawElement(gameData.spriteShorts[7][actualSprite],
                            sppositionandgroup
                                + gameData.spriteBytes[7][actualSprite],
                            spName
                                + gameData.spriteBytes[8][actualSprite]);
            } else {
                drawSpriteGroup(gameData.spriteShorts[7][actualSprite],
                                sppositionandgroup
                                    + gameData.spriteBytes[7][actualSprite],
                                spName
                                    + gameData.spriteBytes[8][actualSprite]);
            }
            // The pivot is reset so that sprites drawn later are not scaled.
            this.pivotX = -1000;
        } catch (Exception e) {
        }
    }

    /**
     * Draws a group of sprite elements recursively.
     *
     * @param groupoffset Group index
     * @param groupsize X position of this group
     * @param groupPosition Y position of this group
     */
    private void drawSpriteGroup(int groupoffset, int groupsize, int groupPosition) {
        if (groupoffset >= 2157) {
            return;
        }
        if (!gameData.autoRepeat && groupoffset >= 2187) {
            return;
        }
        // A group's members run over the inclusive range spriteShorts[0]..spriteShorts[1]. Offsets
        // add up through nested groups.
        for (int i = gameData.spriteShorts[0][groupoffset];
                 i <= gameData.spriteShorts[1][groupoffset]; ++i) {
            short c;
            c  = gameData.spriteShorts[2][i];

            if (gameData.spriteBytes[6][i] == 0) {
                drawElement(c,
                            groupsize + gameData.spriteShorts[3][i],
                            groupPosition + gameData.spriteShorts[4][i]);
            } else {
                drawSpriteGroup(c,
                                groupsize + gameData.spriteShorts[3][i],
                                groupPosition + gameData.spriteShorts[4][i]);
            }
            // Only the first member of groups 1789 to 1802 records the marker, one pixel right of
            // and below that member. A later group in that range overwrites it.
            if (i != gameData.spriteShorts[0][groupoffset] || groupoffset < 1789
                    || groupoffset > 1802) {
                continue;
            }
            this.markerX = groupsize + gameData.spriteShorts[3][i] + 1;
            this.markerY = groupPosition + gameData.spriteShorts[4][i] + 1;
        }
    }

    /**
     * Draws an individual sprite element: a line, a rectangle outline, a filled
     * rectangle, a scaled rectangle outline or an image region.
     * Applies the scaling around the pivot when one is set.
     *
     * @param eltoffset Element index
     * @param elX Element X position
     * @param elY Element Y position
     */
    private void drawElement(int eltoffset, int elX, int elY) {
        if (eltoffset >= 2031) {
            return;
        }
        if (!gameData.autoRepeat
                && eltoffset >= 2126) {
            return;
        }
        int elRes = gameData.spriteBytes[0][eltoffset] & 255;

        try {
            // Y is adjusted first because it needs the unscaled elX, which is overwritten next. Y
            // moves by the distance from the pivot times a percentage: 40 pixels right of the
            // pivot with a factor of 25 gives elY += 10. X scales the element's centre around the
            // pivot, offset by 15: with pivot 100, elX 120, width 20 and a factor of 50,
            // (120-100-15+10)*50/100 = 7, so elX = 100+7-10+15 = 112.
            if (this.pivotX > -1000) {
                // Y Scale
                elY += (elX - this.pivotX)
                           * tileData[levels[14] + 32
                                         + this.scaleIndex]
                           / 100;
                // X Scale
                elX = this.pivotX
                         + (elX - this.pivotX - 15
                                + ((gameData.spriteBytes[3][eltoffset] & 255)
                                       / 2))
                               * tileData[levels[14]
                                             + this.scaleIndex] / 100
                         - ((gameData.spriteBytes[3][eltoffset] & 255) / 2)
                         + 15;
            }
            int leX = elX;
            int leY = (elY + (0 + this.offsetY));
            // In this case positions are made relative to the clip origin.
            if (gameData.musicEnabled && !cellActive) {
                leX -= gameData.clipX;
                leY -= gameData.clipY;
            }
            // Type 47 multiplies position and size by 4, 46 fills, 45 draws an outline, and 44
            // draws a line between two offset points. Any other type is an image index.
            switch(elRes){
                case 47:
                    {
                        graphics[layer].setColor(Palette.colors[gameData.spriteBytes[5][eltoffset] & 255]);
                        drawRectangle(graphics[layer],
                                      leX + ((gameData.spriteBytes[1][eltoffset] & 255)
                                                 << 2),
                                      leY + ((gameData.spriteBytes[2][eltoffset] & 255)
                                                 << 2),
                                      (gameData.spriteBytes[3][eltoffset] & 255)
                                          << 2,
                                      (gameData.spriteBytes[4][eltoffset] & 255)
                                          << 2);
                        return;
                    }
                case 46:
                    {
                        graphics[layer].setColor(Palette.colors[gameData.spriteBytes[5][eltoffset] & 255]);
                        fillRectangle(graphics[layer],
                                      leX + (gameData.spriteBytes[1][eltoffset] & 255),
                                      leY + (gameData.spriteBytes[2][eltoffset] & 255),
                                      gameData.spriteBytes[3][eltoffset] & 255,
                                      gameData.spriteBytes[4][eltoffset] & 255);
                        return;
                    }
                case 45:
                    {
                        graphics[layer].setColor(Palette.colors[gameData.spriteBytes[5][eltoffset] & 255]);
                        drawRectangle(graphics[layer], leX + (gameData.spriteBytes[1][eltoffset] & 255),
                                      leY + (gameData.spriteBytes[2][eltoffset] & 255),
                                      gameData.spriteBytes[3][eltoffset] & 255,
                                      gameData.spriteBytes[4][eltoffset] & 255);
                        return;
                    }
                case 44:
                    {
                        graphics[layer].setColor(Palette.colors[gameData.spriteBytes[5][eltoffset] & 255]);
                        drawLineSegment(graphics[layer], leX + (gameData.spriteBytes[1][eltoffset] & 255),
                                        leY + (gameData.spriteBytes[2][eltoffset]
                                                   & 255),
                                        leX + (gameData.spriteBytes[3][eltoffset]
                                                   & 255),
                                        leY + (gameData.spriteBytes[4][eltoffset]
                                                   & 255));
                        return;
                    }
                default:
                    {
                        // Type 9 uses the next image when flagValue is set. Elements 1430 to 1435
                        // take their width from baseX. 20 equals Graphics.TOP | Graphics.LEFT.
                        drawSpriteRegion(graphics[layer],
                                         gameData.levelImages[0][elRes
                                                          + (elRes
                                                                 == 9 && flagValue
                                                                 ? 1
                                                                 : 0)],
                                         gameData.spriteBytes[1][eltoffset] & 255,
                                         gameData.spriteBytes[2][eltoffset] & 255,
                                         (eltoffset >= 1430 && eltoffset <= 1435
                                              ? baseX
                                              : gameData.spriteBytes[3][eltoffset] & 255),
                                         gameData.spriteBytes[4][eltoffset] & 255,
                                         leX, leY,
                                         20);
                        break;
                    }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Displays a dialog with a title and a message.
     * Mode 14 fills in its own texts and is shown as mode 2.
     */
    private  void showDialog(String title, String message, int returnValue,
                             boolean confirmKey, boolean cancelKey, int mode, boolean refresh,
                             boolean modal) {
        // An open dialog is closed first so its saved game state is restored. Without this,
        // savedGameState below would record state 0, and closing this dialog would return into the
        // old one.
        if (gameData.gameState == 0
                && this.currentState == BACK_ACTION) {
            clearDialog();
        }
        // If building the texts throws, the given texts stay, but the dialog is still shown as
        // mode 2.
        if (mode == 14) {
            try {
                if (Platform.account != null && Platform.account[2] != null
                        && StringUtil.check(Platform.account[2],
                                            Platform.account[3] + Platform.deviceId())) {
                    Platform.cache =
                        null;
                    message =
                        Platform.text(
                            GameCanvas
                                .serviceTexts[
                                1],
                            true);
                } else {
                    message =
                        Platform.text(
                            GameCanvas
                                .serviceTexts[
                                2],
                            true);
                }
                title =
                    Platform.text(GameCanvas.serviceTexts[0],
                                  true);
                confirmKey = false;
                cancelKey = true;
            } catch (Exception e) {
            }
            mode = 2;
        }
        this.dialogMessage = message;
        this.dialogTitle = title;
        this.returnState = returnValue;
        this.confirmEnabled = confirmKey;
        this.cancelEnabled = cancelKey;
        // While BattleBoard.beginSequence is set, every dialog is kept as mode 2.
        dialogMode = !BattleBoard
                         .beginSequence
                           ? mode
                           : 2;
        this.dialogModal = modal;
        // This must be read before gameState is set to 0 below, because clearDialog writes it
        // back.
        savedGameState = gameData.gameState;
        needsRedraw = true;
        phase = 4;
        if (dialogMode == 1 && Settings.soundEnabled) {
            gameData
                .updateSound();
            Thread.yield();
        }
        gameData.gameState = 0;
        setState(
            BACK_ACTION,
            true);
        // Flushing shows the dialog at once, before callers block in Platform.sleep.
        if (refresh) {
            gameData.flushScreen();
        }
    }

    /**
     * Closes the open dialog and returns to the saved state.
     */
    private void clearDialog() {
        // This does nothing unless a dialog is open.
        if (gameData.gameState == 0
                && this.currentState == BACK_ACTION) {
            if (dialogMode == 1 && Settings.soundEnabled) {
                gameData.startSound();
            }
            dialogMessage = null;
            dialogTitle = null;
            confirmEnabled = false;
            cancelEnabled = false;
            dialogMode = -1;
            phase = 4;
            gameData.gameState =
                savedGameState;
            // A returnState of -1 keeps the restored state without a state change.
            if (returnState
                    > -1) {
                setState(
                    returnState, pendingFlag);
            }
            // pendingFlag applies to one dialog close only.
            pendingFlag = false;
        }
    }

    /**
     * Handles a soft key press for the current dialog, depending on the dialog mode.
     *
     * @param flags True for the confirming key, false for the cancelling key
     */
    private void handleSoftKey(boolean flags) {
        gameData.keysReleased = -1;
        // Presses of a disabled key are ignored.
        if ((flags && !confirmEnabled)
                || (!(flags) && !cancelEnabled)) {
            return;
        }
        int useType2 = !BattleBoard.beginSequence ? dialogMode : 2;
        switch(useType2){
            case 1:
            case 0:
                clearDialog();
                break;
            case 2:
                // Either key ends the game. Confirm first shows the account check result for about
                // three seconds, even if the check throws.
                if (flags) {
                    try {
                        if (checkCredentials(Platform.account[2],
                                             (Platform.account[3]
                                                  + Platform.deviceId()))) {
                            showDialog(null,
                                       Sprites.texts[3][6],
                                       -1, false, false, 0, true, true);
                        } else {
                            showDialog(null, Sprites.texts[3][7],
                                       -1, false, false, 0, true, true);
                        }
                    } catch (Exception e) {
                    }
                    Platform.sleep(2999L);
                }
                Platform.close();
                gameData.stopGame(null);
                break;
            case 3:
                if (!Platform.online) {
                    return;
                }
                if (flags) {
                    // In mode 2 a missing user is asked for. A null answer closes the dialog.
                    if (currentMode == 2 && (pendingUser == null || pendingUser.length() < 1)) {
                        pendingUser = gameData.promptText();
                        if (pendingUser == null) {
                            clearDialog();
                            break;
                        }
                    }
                    clearDialog();
                    if (checkCredentials(pendingUser, pendingToken)) {
                        // After a check in mode 1 the next state is modeCost; otherwise it is
                        // bonusCode. Mode 3 continues with a mode 8 dialog.
                        byte nextState = currentMode == 1 ? modeCost : bonusCode;
                        showDialog(null, Sprites.texts[3][6], nextState, false, true,
                                   currentMode == 3 ? 8 : 0, false,
                                   true);
                        this.finishAction();
                        // The user is cleared only on success, so a retry after a failure does not
                        // prompt again.
                        pendingUser = null;
                    } else {
                        showDialog(null,
                                   Sprites.texts[3][7] + "&"
                                       + Sprites.texts[3][8],
                                   bonusCode, true, true, 3, false,
                                   true);
                    }
                } else {
                    pendingUser = null;
                    clearDialog();
                }
                break;
            case 4:
                clearDialog();
                if (flags) {
                    try {
                        // In mode 4, lock holds an Integer item id. It is cleared whichever key
                        // was pressed.
                        purchaseItem(((Integer) this.lock).intValue());
                    } catch (Exception e) {
                    }
                }
                this.lock = null;
                break;
            case 6:
                {
                    boolean success = false;
                    if (flags) {
                        String itemId = (String) this.lock;
                        int slotIndex;
                        // In mode 6, lock holds a String id. Only the first queue entry whose
                        // element 1 matches is removed, and the record store for slot slotIndex +
                        // 6 is deleted.
                        if ((slotIndex = findItemId(itemId)) > -1) {
                            int len = eventQueue.size();
                            for (int i = 0; i < len; ++i) {
                                if (itemId.equals(((String[]) eventQueue.elementAt(i))[1])) {
                                    eventQueue.removeElementAt(i);
                                    break;
                                }
                            }
                            refreshState();
                            success = true;
                            try {
                                String storeName;
                                RecordStore.deleteRecordStore((storeName = "aow2m"
                                                                        +
                                                                        (slotIndex
                                                                             +
                                                                             6)));
                            } catch (Exception e) {
                            }
                        }
                    }
                    clearDialog();
                    // The count drops only after a successful removal and never goes below 0.
                    if (success && --savedCount < 0) {
                        savedCount =
                            0;
                    }
                    this.lock = null;
                    break;
                }
            case 7:
                // Keys are ignored until the platform is ready.
                if (!Platform.ready) {
                    return;
                }
                clearDialog();
                break;
            case 12:
                clearDialog();
                if (flags) {
                    checkStorage();
                }
                break;
            case 9:
                clearDialog();
                if (flags && Crypto.isSupported()) {
                    startAction(1);
                }
                break;
            case 11:
                if (flags) {
                    clearDialog();
                    runAction(Crypto.getInstance(), false);
                }
                // falls through to the cancel handling of mode 10
            case 10:
                if (!flags) {
                    clearDialog();
                    // Cancel returns to bonusCode only when this screen was reached from
                    // loadState.
                    if (this.currentState == OK_ACTION
                            && previousState == loadState) {
                        setState(bonusCode, false);
                    }
                }
                break;
            case 13:
                clearDialog();
                if (Crypto.isSupported()) {
                    reportResults(Crypto.getInstance(), flags);
                }
                break;
            case 8:
                // The waiting dialog is shown while open(true) runs. Failures are ignored, and the
                // dialog is closed either way.
                if (Crypto.isSupported() && !Crypto.enabled) {
                    clearDialog();
                    showDialog(null,
                               Sprites.texts[1][44],
                               bonusCode,
                               false, false, 1, true, true);
                    Platform.sleep(3000L);
                    try {
                        Crypto.getInstance().open(true);
                    } catch (Crypto e) {
                    }
                }
                clearDialog();
                break;
        }
    }

    /**
     * Shows a confirmation dialog for an action that needs its credentials checked.
     * Stores the pending user, token and mode for the check.
     *
     * @param title Text for the confirmation dialog
     * @param user User to check
     * @param token Token to check against
     * @param mode Action mode handled after a successful check
     */
    private void beginPendingAction(String title, String user, String token,
                                    int mode) {
        // Nothing happens when offline or when any argument is null.
        if (!Platform.online || title == null || user == null
                || token == null) {
            return;
        }
        pendingUser = user;
        pendingToken = token;
        pendingTitle = title;
        currentMode = mode;
        showDialog(null, pendingTitle, bonusCode, true,
                   true, 3, false, true);
        gameData.keysReleased = -1;
    }

    /**
     * Checks the given credentials while a waiting dialog is shown.
     *
     * @return true if the credentials are valid, false otherwise
     */
    private boolean checkCredentials(String n,
            String p) {
        if (Settings.soundEnabled) {
            gameData
                .updateSound();
        }
        // This shows a mode -1 waiting dialog with no keys. It closes itself afterwards, and the
        // next state becomes bonusCode.
        showDialog(null, Sprites.texts[3][5],
                   bonusCode, false, false, -1, true,
                   true);
        // The pauses keep the waiting dialog visible around the check.
        Platform.sleep(500L);
        boolean pass =
            StringUtil.check(
                n, p);
        gameData.flushScreen();
        Platform.sleep(500L);
        clearDialog();
        if (Settings.soundEnabled) {
            gameData.startSound();
        }
        return pass;
    }

    /**
     * Finishes the pending action after a successful credential check.
     */
    private void finishAction() {
        if (!Platform.online) {
            return;
        }
        switch (currentMode) {
            case 0:
                return;
            case 1:
                // Mode 1 marks the current slot. tier then rises while its threshold in tileData
                // is below the slot, up to 2, and each raise sets dirty.
                this.flagArray[this.currentSlot] = true;
                while (tileData[levels[132] + tier] < this.currentSlot && tier < 2) {
                    tier++;
                    dirty = true;
                }
                refreshState();
                return;
            case 3:
                // The session is registered only when Crypto is enabled.
                if (Crypto.enabled) {
                    Crypto.getInstance().register(Platform.session);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the summary of the two reported states, optionally sending the pending flags first.
     *
     * @param c Crypto instance the states are read from
     * @param force true to send the pending flags first
     */
    private void reportResults(final Crypto c, boolean force) {
        try {
            if (force) {
                showDialog(null, Sprites.texts[1][44],
                           bonusCode, false, false, 1, true, true);
                Platform.sleep(500L);
                c
                    .send(flagsA);
                // Only entries 0 and 1 are cleared after sending.
                flagsA[1] = 0;
                flagsA[0] = 0;
                refreshState();
                clearDialog();
            }
            byte[] sc =
                c.getStates(false);
            // Every state equal to 1 is counted. For states {1,0,1} the title shows 2 out of
            // Crypto.total. sc must have at least two entries.
            int sum = 0;
            for (int i = 0; i < sc.length; ++i) {
                if (sc[i] == 1) {
                    ++sum;
                }
            }
            String left = "\""
                               + Sprites.texts[3][37] + "\"" +
                               (sc[0] == 1 ? checkMark :
                                "");
            String mid = separator;
            String right = "\"" + Sprites.texts[3][38] + "\"" +
                               (sc[1]
                                    == 1 ? checkMark
                                    : "");
            showDialog(Sprites.texts[3][35] + ": " + sum + "/"
                           + Crypto.total,
                       (left + mid + mid + right), bonusCode, false, true, 10, false, true);
        } catch (Crypto e) {
            // Errors reuse mode 10, so cancel is the only key.
            showDialog(Sprites.texts[3][18], e.getMessage(),
                       bonusCode, false, true, 10, false, true);
        }
    }

    /**
     * Starts an action, running it at once when the service is ready.
     *
     * @param act Action code to perform
     */
    private void startAction(int act) {
        this.actionCode =
            act;
        // If the service is not ready, the screen moves to loadState and actionCode is kept for
        // later.
        if (Crypto.isReady()) {
            runAction(
                Crypto.getInstance(),
                false);
        } else {
            setState(
                loadState,
                true);
        }
    }

    /**
     * Runs the current action and shows an error dialog if it fails.
     *
     * @param c Crypto instance used for the action
     * @param first passed on by action 2 to decide between the summary and the prompt
     */
    private void runAction(final Crypto c, boolean first) {
        String msg = null;
        try {
            switch (actionCode) {
                case 0:
                    setState(exitState, true);
                    break;
                case 1:
                    {
                        final Crypto inst =
                            c;
                        final GameScreen that =
                            this;
                        showDialog(null, Sprites.texts[1][44],
                                   bonusCode, false, false, 1, true, true);
                        Platform.sleep(500L);
                        String list =
                            "";
                        for (int i = 0; i < flagsA.length; ++i) {
                            // Each set flag is cleared and the state refreshed whether or not
                            // submit succeeds. Only accepted entries are listed, and an empty list
                            // shows text 43.
                            if (flagsA[i]
                                    != 0) {
                                if (inst
                                        .submit(i)) {
                                    list +=
                                        separator +
                                            "\"" +
                                            Sprites.texts[3][((i
                                                                 == 0) ? 37
                                                                 : 38)] +
                                            "\"";
                                }
                                flagsA[i]
                                    =
                                    0;
                                that
                                    .refreshState();
                            }
                        }
                        String text =
                            (list.length() < 1 ? Sprites.texts[3][43]
                                 : (Sprites.texts[3][36] +
                                        list));
                        that.showDialog(null, text,
                                        bonusCode, false, true, 10, false, true);
                    }
                    break;
                case 2:
                    if (first) {
                        reportResults(c, false);
                    } else {
                        showDialog(null, Sprites.texts[3][42],
                                   bonusCode, true, true, 13, true, true);
                    }
                    break;
                default:
                    break;
            }
        } catch (Crypto e) {
            msg = e.getMessage();
        } catch (Exception e) {
            // Failures other than a Crypto exception are reported with the code "1012".
            msg = "1012";
        }
        if (msg != null) {
            // Mode 11 lets confirm retry runAction and cancel fall back to the mode 10 handling.
            showDialog(Sprites.texts[3][18],
                       (msg + separator +
                            Sprites.texts[3][8]),
                       bonusCode, true, true, 11, false, true);
        }
    }

    /**
     * Runs the stored check while a waiting dialog is shown.
     */
    private void checkStorage() {
        showDialog(null, Sprites.texts[1][44],
                   bonusCode, false, false, 1, true, true);
        try {
            // A successful check replaces the waiting dialog with text 50. A false result just
            // closes it.
            if (Crypto.check()) {
                showDialog(null, Sprites.texts[3][50],
                           bonusCode, false, true, 0, false, true);
            } else {
                clearDialog();
            }
        } catch (Crypto e) {
            showDialog(Sprites.texts[3][18], e.getMessage(),
                       bonusCode, false, true, 0, false, true);
        }
    }

}
