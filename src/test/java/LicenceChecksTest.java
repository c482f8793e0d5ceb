/*
 * Runs three ordered tests against one started game. The first covers the stored start-up results
 * and the countdown entries, the second the integrity counter and signature marker, and the third
 * a countdown that ends the session. Name-ascending order is needed because the third test ends
 * the session, which the first asserts has not happened, and the second advances a counter. Stored
 * values are read from Platform.propertyTable as decimal strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16: with no licence key data in this build every start-up check runs and fails; the failure
 * tokens under the countdown keys keep the uses-left countdown from firing, while a positive count
 * would still run down and end the session; the integrity and signature checks do what their code
 * says.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceChecksTest {
    /**
     * Set once in start and shared by all three tests, so they run in the same game session.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.toMainMenu();
    }

    static int stored(String key) {
        // An absent key or a non-numeric value throws NumberFormatException here and fails the
        // test.
        return Integer.parseInt((String) Platform.propertyTable.get(key));
    }

    @Test
    public void a_startUpChecksFailAndTheCountdownStaysQuiet() throws Exception {
        assertTrue("verifyAndStore failed", Fonts.fontTable[0] < 0);
        assertTrue("checkLicense failed", Fonts.fontTable[1] < 0);
        assertTrue("loadSprites failed", Fonts.fontTable[2] < 0);
        // Each check's result in fontTable is also stored under its own property key, and the
        // third result is stored under two keys.
        assertEquals(Fonts.fontTable[0], stored(new String(GameScreen.propertyKeyBytes)));
        assertEquals(Fonts.fontTable[1], stored(new String(GameScreen.sysPropertyBytes)));
        assertEquals(Fonts.fontTable[2], stored(new String(GameScreen.menuEntryBytes)));
        assertEquals(Fonts.fontTable[2], stored(new String(GameScreen.menuExtraBytes)));
        // The values are kept so that any change after ten frames would show that the countdown
        // ran.
        int[] before = new int[BattleBoard.menuNames.length];
        for (int i = 0; i < before.length; i++) {
            before[i] = stored(BattleBoard.menuNames[i]);
            assertTrue("failure token under countdown key " + i, before[i] < 0);
        }
        // The GameScreen constructor's property checks find no property and flag.
        assertTrue(Game.get(canvas.screen, "isPaused") == Boolean.TRUE && Game.get(canvas.screen, "isOver") == Boolean.TRUE
                && Game.get(canvas.screen, "isWon") == Boolean.TRUE && Game.get(canvas.screen, "isLoaded") == Boolean.TRUE);
        Phone.frames(10);
        for (int i = 0; i < before.length; i++) {
            assertEquals("countdown key " + i + " untouched", before[i], stored(BattleBoard.menuNames[i]));
        }
        assertFalse("no session end", BattleBoard.statusShown);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void b_integrityAndSignatureChecks() throws Exception {
        assertFalse("untouched counters pass", GameScreen.checkIntegrity());
        // On an empty table verifyHash is expected to throw, having already advanced the counter
        // that checkIntegrity then reports as true.
        try {
            GameCanvas.verifyHash(new Hashtable());
            fail("an empty table has no key to hash");
        } catch (RuntimeException e) {
            // its report advanced the counter
        }
        assertTrue("an advanced counter is caught", GameScreen.checkIntegrity());
        String record = new String(GameScreen.recordName);
        // Removing the record first means the "1" afterwards can only have been written by
        // checkSignature.
        Platform.propertyTable.remove(record);
        BattleBoard.checkSignature();
        assertEquals("an absent record is marked", "1", Platform.propertyTable.get(record));
    }

    @Test
    public void c_aPositiveCountRunsDownAndEndsTheSession() throws Exception {
        final String key = BattleBoard.menuNames[5];
        // A non-negative count under a countdown key is run down by the game; 250 is expected to
        // run out within three seconds.
        Platform.propertyTable.put(key, "250");
        assertTrue("the session ends", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return BattleBoard.statusShown;
            }
        }, 3000));
        Phone.frames(2);
        assertEquals("the SMS offer of game.jad's SmsAccount", 101, Phone.screen());
        assertEquals(Platform.account[1], Game.get(canvas.screen, "dialogMessage"));
        // Once the session has ended, the key holds a value from 0 to 249 in place of the count of
        // 250.
        assertTrue("the score replaces the count", stored(key) >= 0 && stored(key) < 250);
    }
}
