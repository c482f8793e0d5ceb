/**
 * Menu steps for the menu, options, help and exit tests: the player's keys (keypad 2/8 move the
 * cursor, 5 selects, the right soft key goes back) and the menu tables of /a read as the game
 * reads them (80 entry ids, 81 entry starts, 82 titles, 83 targets, 85 back targets).
 */
final class Menus {
    static final int KEY_UP = '2', KEY_DOWN = '8', KEY_SELECT = '5';

    /** The main menu, once its list has been laid out (row count and optional rows known). */
    static GameCanvas mainMenu() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Game.get(canvas.screen, "needsLayout") == Boolean.FALSE;
            }
        }, 3000)) {
            throw new AssertionError("main menu not drawn");
        }
        return canvas;
    }

    static int table(int block, int index) {
        GameCanvas c = Phone.canvas;
        return c.dataBuffer[c.dataOffsets[block] + index];
    }

    static int entries(int screen) {
        return table(81, screen + 1) - table(81, screen);
    }

    /** Table 83 target of a screen's row. */
    static int target(int screen, int row) {
        return table(83, table(80, table(81, screen) + row));
    }

    static int cell() throws Exception {
        return Game.num(Phone.canvas.screen, "cellIndex");
    }

    /** The drawn main-menu row of a table row: optional rows sit from row 2 up, exit is last. */
    static int mainRow(int tableRow) throws Exception {
        if (tableRow == entries(0) - 1) {
            return Game.num(Phone.canvas.screen, "itemCount") - 1;
        }
        int extras = (Platform.firstExtra != null ? 1 : 0) + (Platform.secondExtra != null ? 1 : 0)
                + (Crypto.isAvailable() ? 1 : 0);
        return tableRow < 2 ? tableRow : tableRow + extras;
    }

    /** Moves the cursor with keypad 2/8 to a row of the current list. */
    static void moveTo(int row) throws Exception {
        for (int i = 0; i < 20 && cell() != row; i++) {
            Phone.press(cell() < row ? KEY_DOWN : KEY_UP);
        }
        if (cell() != row) {
            throw new AssertionError("cursor stuck at " + cell() + ", wanted " + row);
        }
    }

    /** Presses a key and waits until the screen shown is the expected one. */
    static void pressUntil(int key, final int screen) throws Exception {
        Phone.press(key);
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == screen;
            }
        }, 2000)) {
            throw new AssertionError("screen " + Phone.screen() + " instead of " + screen);
        }
    }
}
