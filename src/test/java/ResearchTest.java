import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Research: the lab panel starts the one research offered (index 5, "tech level 1 for the
 * barracks") for its cost; a finished research applies its rule, and a done one is refused.
 */
public class ResearchTest {
    @Test
    public void labResearchesTheNextTechLevel() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.startCampaignByKeys();
        Play.build(0, 4, 5);                     // power plant
        Play.build(2, 4, 7);                     // lab
        final int lab = Play.buildingAt(4, 7);
        assertTrue(lab > 0);
        assertEquals(4, Play.entity(56, lab));
        Play.awaitBuilt(lab);
        Play.cursorTo(4, 7);
        Play.key(Play.SELECT);
        Play.await(137);
        assertEquals("opens on index 0", 0, Play.gs("cellIndex"));
        int money = Play.money();
        int tick = canvas.levelTicks;
        Play.key(Play.SELECT);                   // index 0 is done already: refused
        assertEquals(0, Play.spent(money, tick));
        assertEquals(137, Play.gs("openPanel"));
        Play.key(Play.RIGHT);                    // next research not blocked: 5
        assertEquals(5, Play.gs("cellIndex"));
        Play.key(Play.SELECT);
        assertEquals("cost paid", 200, Play.spent(money, tick));
        assertEquals("researching 5", 5, Play.entity(68, lab));
        assertEquals("tech level before", 0, ((byte[]) Game.get(canvas.screen, "techLevels"))[1]);
        // A research takes 100 steps of 4 frames (40 s); skip to its last step.
        canvas.unitAttributes[6565 + lab] = 99;
        assertTrue("research finished", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return Play.entity(68, lab) == -1;
            }
        }, 3000));
        assertEquals("tech level 1 for the barracks", 1, ((byte[]) Game.get(canvas.screen, "techLevels"))[1]);
        assertTrue("marked done", (Game.num(canvas.board, "researchedMask") & 1 << 5) != 0);
    }
}
