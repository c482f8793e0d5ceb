import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: pan, select an own unit, keep it as a group on a diagonal key, order it to move and to
 * attack, and place a building from the headquarters' panel.
 */
public class PlayTest {
    @Test
    public void panSelectMoveAndBuild() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.startCampaignByKeys();
        int x = Play.cursorX();
        int y = Play.cursorY();
        Play.cursorTo(x + 1, y + 1);
        Play.cursorTo(x + 5, y);                 // the view scrolls right with the cursor
        assertTrue("view panned", Game.num(canvas.board, "viewX") > 0);

        int unit = 1;
        Play.cursorTo(Play.entity(0, unit), Play.entity(1, unit));
        Play.key(Play.SELECT);
        byte[][] selection = (byte[][]) Game.get(canvas.screen, "selectionGroups");
        assertEquals("one unit selected", 1, selection[0][50]);
        assertEquals(unit, selection[0][0]);
        Phone.frames(4);                         // 5 then 1 within 3 frames is a gesture instead
        Phone.canvas.keyPressed('1');           // a long press of a diagonal key keeps it as group 1
        Phone.frames(8);
        Phone.canvas.keyReleased('1');
        Phone.frames(4);
        Play.key(Phone.SOFT_RIGHT);              // back clears the selection
        assertEquals(0, selection[0][50]);
        Phone.frames(4);
        Phone.canvas.keyPressed('1');           // a short press calls group 1 back
        Thread.sleep(30);
        Phone.canvas.keyReleased('1');
        Phone.frames(3);
        assertEquals("group 1 recalled", 1, selection[0][50]);

        Play.key(Phone.SOFT_RIGHT);              // back clears the selection
        assertEquals(0, selection[0][50]);
        int money = Play.money();
        int tick = canvas.levelTicks;
        Play.build(0, 4, 5);                     // build item 0: power plant, cost 150
        int plant = Play.buildingAt(4, 5);
        assertTrue("power plant placed", plant > 0);
        assertEquals(1, Play.entity(56, plant));
        assertEquals("under construction", 1, Play.entity(60, plant) & 1);
        assertEquals("cost paid", 150, Play.spent(money, tick));

        Play.cursorTo(Play.entity(0, unit), Play.entity(1, unit));
        Play.key(Play.SELECT);
        Play.cursorTo(9, 8);
        Play.key(Play.SELECT);
        assertEquals("move target x", 9, Play.entity(17, unit));
        assertEquals("move target y", 8, Play.entity(18, unit));
        for (int other = 2; other <= 3; other++) {  // the other two soldiers follow
            Play.cursorTo(Play.entity(0, other), Play.entity(1, other));
            Play.key(Play.SELECT);
            Play.cursorTo(9, 8);
            Play.key(Play.SELECT);
        }
        assertTrue("the soldiers walk until the enemy HQ is in sight", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return Play.visible(12, 12);
            }
        }, 10000));
        Play.cursorTo(12, 12);                   // the enemy headquarters; soldier 3 is selected
        assertTrue("cursor on the enemy HQ", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Play.gs("targetId") == -51;
            }
        }, 5000));
        assertTrue(selection[0][50] > 0);
        unit = selection[0][0];
        Play.key(Play.SELECT);
        assertEquals("attack order: target is the enemy HQ", -51, Play.entity(19, unit));
    }
}
