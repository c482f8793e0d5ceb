/*
 * Gives every profile and best-record field a known non-default value, calls saveProfile and
 * saveBestRecord, then overwrites the in-memory values with zeros or the other detail level. It
 * then loads both records and checks that each value came back. The arrays and the vector are held
 * by reference, so the loads must refill the same objects that the stage holds. The clones keep
 * the saved bytes to compare against.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 12: the profile (aow212) and the best record (aow213) are written to their record stores and
 * read back at the next start (loadProfile, which GameCanvas.run calls; loadBestRecord) into the
 * fields the game uses.
 */
public class ProfileTest {
    @Test
    public void profileAndBestRecordComeBackAtTheNextStart() throws Exception {
        GameCanvas canvas = Game.toMainMenu();
        GameScreen stage = canvas.screen;
        // Game.records counts the records in a store; aow212 already holds one right after the
        // start.
        assertEquals("the start writes the profile at once", 1, Game.records("aow212"));

        boolean[] unlocked = (boolean[]) Game.get(stage, "flagArray");
        Vector pairs = (Vector) Game.get(stage, "eventQueue");
        byte[] flagsA = (byte[]) Game.get(stage, "flagsA");
        byte[] mapDoneFlags = (byte[]) Game.get(stage, "mapDoneFlags");
        unlocked[3] = true;
        pairs.addElement(new String[] {"map7", "owner"});
        flagsA[0] = 1;
        mapDoneFlags[mapDoneFlags.length - 1] = 1;
        // The clones are taken after the edits and before the reset, so they hold the bytes the
        // load must restore.
        byte[] savedA = (byte[]) flagsA.clone();
        byte[] savedMapDoneFlags = (byte[]) mapDoneFlags.clone();
        Game.set(stage, "hintsEnabled", Boolean.TRUE);
        // Picks the end of the range the level is not at: min if it is at max, otherwise max.
        int production = canvas.detailLevel == canvas.detailLevelMax ? canvas.detailLevelMin : canvas.detailLevelMax;
        canvas.detailLevel = (byte) production;
        Game.set(stage, "campaignDifficulty", Integer.valueOf(1));
        Game.set(stage, "customDifficulty", Integer.valueOf(1));
        Game.set(stage, "savedSlot", Integer.valueOf(2));
        Game.set(stage, "unlockedSlot", Integer.valueOf(3));
        Game.set(stage, "savedCustomSlot", Integer.valueOf(4));
        Game.set(stage, "scrollX", Integer.valueOf(1));
        canvas.sideCounters[canvas.playerSide][10] = 1234;
        canvas.sideCounters[canvas.playerSide][9] = 567;
        Game.set(stage, "lastPlayTick", Integer.valueOf(4321));
        Game.set(stage, "penaltyCount", Integer.valueOf(2));
        Game.call(stage, "saveProfile");
        Game.call(stage, "saveBestRecord");

        // Everything the game holds in memory is lost at exit.
        unlocked[3] = false;
        // The same Vector object is emptied, so the size check below sees only what the load adds
        // back.
        pairs.removeAllElements();
        flagsA[0] = 0;
        mapDoneFlags[mapDoneFlags.length - 1] = 0;
        Game.set(stage, "hintsEnabled", Boolean.FALSE);
        // The reset goes to the other end from production, so a load that skipped the detail level
        // fails the check.
        canvas.detailLevel = (byte) (production == canvas.detailLevelMin ? canvas.detailLevelMax : canvas.detailLevelMin);
        // These names pair by index with the expected array below, for example savedSlot 2 and
        // lastPlayTick 4321.
        String[] ints = {"campaignDifficulty", "customDifficulty", "savedSlot", "unlockedSlot", "savedCustomSlot", "scrollX",
            "lastPlayTick", "penaltyCount"};
        for (String name : ints) {
            Game.set(stage, name, Integer.valueOf(0));
        }
        canvas.sideCounters[canvas.playerSide][10] = 0;
        canvas.sideCounters[canvas.playerSide][9] = 0;

        // loadProfile is public and is called directly; loadBestRecord is reached through
        // Game.call.
        stage.loadProfile();
        Game.call(stage, "loadBestRecord");

        assertTrue("unlocked level", unlocked[3]);
        assertEquals("one name pair", 1, pairs.size());
        assertEquals("map7", ((String[]) pairs.elementAt(0))[0]);
        assertEquals("owner", ((String[]) pairs.elementAt(0))[1]);
        assertArrayEquals("flagsA", savedA, flagsA);
        assertArrayEquals("mapDoneFlags", savedMapDoneFlags, mapDoneFlags);
        assertEquals("hintsEnabled", Boolean.TRUE, Game.get(stage, "hintsEnabled"));
        assertEquals("detail level", production, canvas.detailLevel);
        int[] expected = {1, 1, 2, 3, 4, 1, 4321, 2};
        for (int i = 0; i < ints.length; i++) {
            assertEquals(ints[i], expected[i], Game.num(stage, ints[i]));
        }
        // The player's side counters 10 and 9, set to 1234 and 567 before the saves, must be
        // restored from the records.
        assertEquals("player total", 1234, canvas.sideCounters[canvas.playerSide][10]);
        assertEquals("player score", 567, canvas.sideCounters[canvas.playerSide][9]);
    }
}
