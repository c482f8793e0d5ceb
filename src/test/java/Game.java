import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

/**
 * Steps shared by the save/load tests: reaching the main menu, starting the campaign as the menu's
 * action -6 does, opening the in-game menu, choosing menu entries, and reading the game's private
 * fields and record stores.
 */
final class Game {
    /** Starts the MIDlet, answers the sound question and waits for the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        final GameCanvas canvas = Phone.start();
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == 27;
            }
        }, 10000)) {
            throw new AssertionError("no sound question");
        }
        Phone.press(Phone.SOFT_LEFT);
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (canvas.gameState == 0 && Phone.screen() == 27) {
                    Phone.press(Phone.SOFT_LEFT);   // again, if the question was not yet taking keys
                }
                return canvas.gameState == 0 && Phone.screen() == 0;
            }
        }, 15000)) {
            throw new AssertionError("no main menu");
        }
        return canvas;
    }

    /** The menu entry (table-80 key) on a screen whose table-83 target is the given screen or action code. */
    static byte entry(int screen, int target) {
        GameCanvas c = Phone.canvas;
        int start = c.dataBuffer[c.dataOffsets[81] + screen];
        int end = c.dataBuffer[c.dataOffsets[81] + screen + 1];
        for (int i = start; i < end; i++) {
            byte key = c.dataBuffer[c.dataOffsets[80] + i];
            if (c.dataBuffer[c.dataOffsets[83] + key] == target) {
                return key;
            }
        }
        throw new AssertionError("no entry for " + target + " on screen " + screen);
    }

    /** The list position of that entry on its screen. */
    static int row(int screen, int target) {
        GameCanvas c = Phone.canvas;
        int start = c.dataBuffer[c.dataOffsets[81] + screen];
        byte key = entry(screen, target);
        for (int i = start; ; i++) {
            if (c.dataBuffer[c.dataOffsets[80] + i] == key) {
                return i - start;
            }
        }
    }

    /** Puts the menu cursor on the current screen's entry for a target and presses select (left soft key). */
    static void choose(int target) throws Exception {
        set(Phone.canvas.screen, "cellIndex", Integer.valueOf(row(Phone.screen(), target)));
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
    }

    /** Runs the new-campaign action (-6) on slot 0, then pages through the level story into play. */
    static void startCampaign() throws Exception {
        GameScreen stage = Phone.canvas.screen;
        set(stage, "mode", Integer.valueOf(0));
        set(stage, "currentSlot", Integer.valueOf(0));
        call(stage, "handleSaveOp", new Class[] {byte.class}, Byte.valueOf(entry(9, -6)));
        Phone.frames(10);
        for (int i = 0; i < 20 && Phone.canvas.gameState != 1; i++) {
            Phone.press(i % 2 == 0 ? Phone.SOFT_LEFT : Phone.FIRE);
            Phone.frames(8);
        }
        if (Phone.canvas.gameState != 1) {
            throw new AssertionError("play did not start");
        }
    }

    /** Lets play run until the level clock (levelTicks) reaches the given tick. */
    static void playUntil(final int tick) throws Exception {
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() {
                return Phone.canvas.levelTicks >= tick;
            }
        }, 15000)) {
            throw new AssertionError("the level clock stopped at " + Phone.canvas.levelTicks);
        }
    }

    /** Back during play: the in-game menu (screen 1). */
    static void openInGameMenu() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.canvas.gameState == 0 && Phone.screen() == 1;
            }
        }, 3000)) {
            throw new AssertionError("no in-game menu, screen " + Phone.screen());
        }
    }

    /** In-game menu "Save game" (screen 37), then its "Yes" (action -3, handleSaveOp). */
    static void saveFromInGameMenu() throws Exception {
        GameScreen stage = Phone.canvas.screen;
        call(stage, "changeState", new Class[] {int.class, boolean.class}, Integer.valueOf(37), Boolean.TRUE);
        call(stage, "handleSaveOp", new Class[] {byte.class}, Byte.valueOf(entry(37, -3)));
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(o, ((Number) value).byteValue());
        } else if (f.getType() == short.class) {
            f.setShort(o, ((Number) value).shortValue());
        } else if (f.getType() == int.class) {
            f.setInt(o, ((Number) value).intValue());
        } else if (f.getType() == long.class) {
            f.setLong(o, ((Number) value).longValue());
        } else {
            f.set(o, value);
        }
    }

    static Object call(Object o, String name, Class[] types, Object... args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    static Object call(Object o, String name) throws Exception {
        return call(o, name, new Class[0]);
    }

    /** Number of records in a record store, 0 when it does not exist. */
    static int records(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                int n = rs.getNumRecords();
                rs.closeRecordStore();
                return n;
            }
        }
        return 0;
    }
}
