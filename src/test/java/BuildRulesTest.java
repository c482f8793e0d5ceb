import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Placement rules: a building needs free cells and enough money (else nothing is placed and the
 * money stays), it starts under construction, and it only runs while the power plants supply
 * what the buildings use (an unpowered one does not even get built).
 */
public class BuildRulesTest {
    @Test
    public void placementChecksCellsMoneyAndPower() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.startCampaignByKeys();
        int money = Play.money();
        int tick = canvas.levelTicks;

        Play.build(1, 2, 2);                     // barracks onto the headquarters: refused
        assertEquals("occupied cell refused", -1, Play.entity(54, 2) == 0 ? -1 : 2);
        assertEquals("nothing paid", 0, Play.spent(money, tick));
        Play.cursorTo(5, 5);                     // still placing: put it on free ground
        Play.key(Play.SELECT);
        int barracks = Play.buildingAt(5, 5);
        assertTrue("barracks placed", barracks > 0);
        assertEquals(2, Play.entity(56, barracks));
        assertEquals(250, Play.spent(money, tick));
        Phone.frames(15);
        assertEquals("no power plant: unpowered", 0, Play.entity(71, barracks));
        assertEquals("power used", 3, canvas.sideCounters[0][2]);
        assertEquals("power supplied", 0, canvas.sideCounters[0][3]);
        assertEquals("unpowered: no construction", 2, Play.entity(54, barracks));

        canvas.sideCounters[0][4] = 100;          // too little for a power plant (150)
        tick = canvas.levelTicks;
        Play.build(0, 4, 5);
        assertEquals("not placed without the money", 0, Play.buildingAt(4, 5));
        assertEquals(0, Play.spent(100, tick));
        assertEquals("still placing the power plant", 1, Play.gs("placementType"));
        canvas.sideCounters[0][4] = 1000;
        tick = canvas.levelTicks;
        Play.key(Play.SELECT);                   // same spot, now affordable
        int plant = Play.buildingAt(4, 5);
        assertTrue("power plant placed", plant > 0);
        assertEquals(150, Play.spent(1000, tick));
        Play.awaitBuilt(plant);
        Phone.frames(2);
        assertEquals("plant supplies 6", 6, canvas.sideCounters[0][3]);
        assertEquals("barracks powered", 1, Play.entity(71, barracks));
        Play.awaitBuilt(barracks);
    }
}
