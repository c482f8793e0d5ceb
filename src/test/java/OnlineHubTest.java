import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 13: the online hub's paths (sign in, restore, shop query, credits, buy and download, SMS
 * purchases, unlocks, achievements) each end in their dialog, with the Crypto and StringUtil
 * stand-ins answering unavailable / not sent, and closing it returns to the list it came from.
 * Played with the keys from the main menu's online entry; the way back to the main menu and the
 * shop list, which needs a catalogue the stand-in never gives, go through the menu code
 * (changeState). The SMS offers come from game.jad's settings; sign-in, credits and catalogue rows
 * are set by the tests only.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineHubTest {
    static GameScreen stage;
    static final String REFUSAL = "Service not available";

    @BeforeClass
    public static void start() throws Exception {
        stage = Game.toMainMenu().screen;
    }

    static int code(String name) throws Exception {
        return Game.num(stage, name);
    }

    /** The main menu's online entry (action 6) opens the hub. */
    static void toHub() throws Exception {
        Game.call(stage, "changeState", new Class[] {int.class, boolean.class}, Integer.valueOf(0), Boolean.FALSE);
        Phone.frames(3);
        // The optional rows (more games, link, the service's achievements) sit above the fixed rows from 2 on.
        int row = Game.row(0, 6);
        if (row >= 2) {
            row += (Platform.firstExtra != null ? 1 : 0) + (Platform.secondExtra != null ? 1 : 0) + (Crypto.isAvailable() ? 1 : 0);
        }
        pick(row);
        assertList("stateExit");
        Play.paint();
        assertEquals("the hub list is drawn", Boolean.FALSE, Game.get(stage, "needsLayout"));
    }

    /** Puts the cursor on a row and presses select (left soft key). */
    static void pick(int row) throws Exception {
        Game.set(stage, "cellIndex", Integer.valueOf(row));
        Phone.press(Phone.SOFT_LEFT);
    }

    /** A dialog's left (confirm) or right (cancel) soft key. */
    static void key(boolean confirm) throws Exception {
        Phone.press(confirm ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
    }

    static void assertDialog(final int mode, final String message) throws Exception {
        assertTrue("dialog " + message + ", not " + Game.get(stage, "dialogMessage"), Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == code("BACK_ACTION") && code("dialogMode") == mode
                        && message.equals(Game.get(stage, "dialogMessage"));
            }
        }, 5000));
    }

    static void assertList(final String state) throws Exception {
        assertTrue("list " + state, Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == code("OK_ACTION") && code("currentMode") == code(state);
            }
        }, 5000));
    }

    @Test
    public void a_signInAndRestoreAreRefused() throws Exception {
        toHub();
        assertEquals(code("loadState"), ((int[]) Game.get(stage, "intTable"))[1]);
        pick(1);
        assertList("loadState");
        for (int row = 0; row < 3; row++) {
            pick(row);
            assertDialog(0, REFUSAL);
            Play.paint();
            assertEquals("the dialog shows its message", REFUSAL, ((String[]) Game.get(Game.get(stage, "textPanel"), "lines"))[0]);
            key(false);
            assertList("loadState");
        }
        key(false);
        assertList("stateExit");
    }

    @Test
    public void b_signedInTheProfileShowsTheBalanceAndTheShopQueryIsRefused() throws Exception {
        Crypto.enabled = true;
        toHub();
        pick(1);
        assertList("exitState");
        assertEquals(Sprites.texts[3][30] + ": 0", Game.get(stage, "dynamicTitle"));
        pick(0);
        assertDialog(0, REFUSAL);
        key(false);
        assertList("exitState");
    }

    @Test
    public void c_creditsBySmsAreNotSentAndTheProfileComesBack() throws Exception {
        toHub();
        pick(1);
        assertList("exitState");
        pick(1);
        assertDialog(3, Platform.replace(Sprites.texts[3][34], "[SMS_COST]", Platform.creditsSms[3]));
        key(true);
        assertDialog(3, Sprites.texts[3][7] + "&" + Sprites.texts[3][8]);
        key(false);
        assertList("exitState");
        assertEquals(0, Crypto.balance);
    }

    @Test
    public void d_buyingAndDownloadingEndInTheirDialogs() throws Exception {
        int owned = ((Vector) Game.get(stage, "eventQueue")).size();
        Game.set(stage, "itemTable", new String[][] {{"3", "4"}, {"Map A", "Map B"}, {"5", "0"}, {"0", "1"}});
        Game.call(stage, "changeState", new Class[] {int.class, boolean.class}, Integer.valueOf(code("modePurchase")), Boolean.TRUE);
        assertList("modePurchase");
        pick(0);
        assertDialog(3, Sprites.texts[3][26] + "&" + Sprites.texts[3][31] + ": 5&" + Sprites.texts[3][30] + ": 0&&"
                + Platform.replace(Sprites.texts[3][34], "[SMS_COST]", Platform.creditsSms[3]));
        key(false);
        Crypto.balance = 10;
        pick(0);
        assertDialog(4, Platform.replace(Platform.replace(Sprites.texts[3][22], "[S]", "5"), "[B]", "10"));
        key(true);
        assertDialog(0, REFUSAL);
        key(false);
        pick(1);
        assertDialog(0, REFUSAL);
        key(false);
        assertList("modePurchase");
        assertEquals("nothing downloaded", owned, ((Vector) Game.get(stage, "eventQueue")).size());
        assertEquals(0, Game.records("aow2m9") + Game.records("aow2m10"));
    }

    @Test
    public void e_anUnlockBySmsIsNotSentAndTheMapStaysLocked() throws Exception {
        toHub();
        assertEquals(code("modeCost"), ((int[]) Game.get(stage, "intTable"))[2]);
        pick(2);
        assertList("modeCost");
        pick(1);
        assertDialog(3, Platform.replace(Sprites.texts[3][10], "[SMS_COST]", Platform.unlockSms[3]));
        key(true);
        assertDialog(3, Sprites.texts[3][7] + "&" + Sprites.texts[3][8]);
        key(false);
        assertList("modeCost");
        assertFalse("still locked", ((boolean[]) Game.get(stage, "flagArray"))[1]);
    }

    @Test
    public void f_sendingAchievementsIsRefused() throws Exception {
        // The main menu's achievements row (shown while the service is there) runs startAction(2).
        Game.call(stage, "changeState", new Class[] {int.class, boolean.class}, Integer.valueOf(0), Boolean.FALSE);
        Phone.frames(3);
        pick(Game.num(stage, "thirdExtraIndex"));
        assertDialog(13, Sprites.texts[3][42]);
        key(true);
        assertDialog(10, REFUSAL);
        key(false);
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == 0;
            }
        }, 3000));
    }
}
