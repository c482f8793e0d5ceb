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
        assertEquals("the start writes the profile at once", 1, Game.records("aow212"));

        boolean[] unlocked = (boolean[]) Game.get(stage, "flagArray");
        Vector pairs = (Vector) Game.get(stage, "eventQueue");
        byte[] flagsA = (byte[]) Game.get(stage, "flagsA");
        byte[] flagsB = (byte[]) Game.get(stage, "flagsB");
        unlocked[3] = true;
        pairs.addElement(new String[] {"map7", "owner"});
        flagsA[0] = 1;
        flagsB[flagsB.length - 1] = 1;
        byte[] savedA = (byte[]) flagsA.clone();
        byte[] savedB = (byte[]) flagsB.clone();
        Game.set(stage, "deathFlag", Boolean.TRUE);
        int production = canvas.productionLevel == canvas.productionMax ? canvas.productionMin : canvas.productionMax;
        canvas.productionLevel = (byte) production;
        Game.set(stage, "delayTicks", Integer.valueOf(1));
        Game.set(stage, "pauseTicks", Integer.valueOf(1));
        Game.set(stage, "savedSlot", Integer.valueOf(2));
        Game.set(stage, "currentIndex", Integer.valueOf(3));
        Game.set(stage, "previousIndex", Integer.valueOf(4));
        Game.set(stage, "scrollX", Integer.valueOf(1));
        canvas.spriteRows[canvas.cursor][10] = 1234;
        canvas.spriteRows[canvas.cursor][9] = 567;
        Game.set(stage, "bestScore", Integer.valueOf(4321));
        Game.set(stage, "penaltyCount", Integer.valueOf(2));
        Game.call(stage, "saveProfile");
        Game.call(stage, "saveBestRecord");

        // Everything the game holds in memory is lost at exit.
        unlocked[3] = false;
        pairs.removeAllElements();
        flagsA[0] = 0;
        flagsB[flagsB.length - 1] = 0;
        Game.set(stage, "deathFlag", Boolean.FALSE);
        canvas.productionLevel = (byte) (production == canvas.productionMin ? canvas.productionMax : canvas.productionMin);
        String[] ints = {"delayTicks", "pauseTicks", "savedSlot", "currentIndex", "previousIndex", "scrollX",
            "bestScore", "penaltyCount"};
        for (String name : ints) {
            Game.set(stage, name, Integer.valueOf(0));
        }
        canvas.spriteRows[canvas.cursor][10] = 0;
        canvas.spriteRows[canvas.cursor][9] = 0;

        stage.loadProfile();
        Game.call(stage, "loadBestRecord");

        assertTrue("unlocked level", unlocked[3]);
        assertEquals("one name pair", 1, pairs.size());
        assertEquals("map7", ((String[]) pairs.elementAt(0))[0]);
        assertEquals("owner", ((String[]) pairs.elementAt(0))[1]);
        assertArrayEquals("flagsA", savedA, flagsA);
        assertArrayEquals("flagsB", savedB, flagsB);
        assertEquals("deathFlag", Boolean.TRUE, Game.get(stage, "deathFlag"));
        assertEquals("detail level", production, canvas.productionLevel);
        int[] expected = {1, 1, 2, 3, 4, 1, 4321, 2};
        for (int i = 0; i < ints.length; i++) {
            assertEquals(ints[i], expected[i], Game.num(stage, ints[i]));
        }
        assertEquals("player total", 1234, canvas.spriteRows[canvas.cursor][10]);
        assertEquals("player score", 567, canvas.spriteRows[canvas.cursor][9]);
    }
}
