/*
 * Builds a power plant and a barracks from the headquarters' panel, waits until the barracks is
 * finished, then orders one unit in its panel. It then waits up to 12 s for the player's unit
 * counter to grow by one. The new unit's fields are read at id units + 1, the next id after the
 * count taken before the order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Production: a powered barracks takes an order in its panel and spawns the unit next to it. */
public class ProductionTest {
    @Test
    public void barracksPanelProducesASoldier() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.startCampaignByKeys();
        Play.build(0, 4, 5);                     // power plant
        Play.build(1, 5, 5);                     // barracks
        int barracks = Play.buildingAt(5, 5);
        assertTrue(barracks > 0);
        Play.awaitBuilt(barracks);
        // Read after the barracks is finished, so that the wait below sees only the produced unit.
        final int units = canvas.sideCounters[0][0];
        Play.cursorTo(5, 5);
        Play.key(Play.SELECT);
        Play.await(135);
        assertEquals("one item at tech level 0", 1, Play.gs("panelItemCount"));
        Play.key(Play.UP);                       // one soldier
        assertEquals(1, ((byte[]) Game.get(canvas.screen, "productionCounts"))[0]);
        Play.key(Play.SELECT);
        assertEquals("panel closed", -1, Play.gs("openPanel"));
        assertEquals("in production: item 0", 0, Play.entity(68, barracks));
        assertTrue("soldier spawned", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return canvas.sideCounters[0][0] == units + 1;
            }
        }, 12000));
        assertEquals("a soldier", 0, Play.entity(23, units + 1));
        // The unit must be within one cell of (5,6), the cell just below the barracks' top-left
        // corner.
        assertTrue("next to the barracks", Math.abs(Play.entity(0, units + 1) - 5) <= 1
                && Math.abs(Play.entity(1, units + 1) - 6) <= 1);
        assertEquals("queue done", -1, Play.entity(68, barracks));
    }
}
