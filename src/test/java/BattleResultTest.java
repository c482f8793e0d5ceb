import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 6: level 0 is won by its defeat rule (rule 0, set by the level script: a side with no units
 * and no buildings loses). The enemy side is destroyed through the board's damage routines; the
 * round settles, the win screen 25 shows and the campaign moves on to slot 1.
 */
public class BattleResultTest {
    @Test
    public void destroyingTheEnemySideWinsTheLevel() throws Exception {
        final GameCanvas c = Game.toMainMenu();
        Game.startCampaign();
        final BattleBoard board = c.board;
        assertEquals("enemy defeat rule from the script", 0, board.enemyLossRule);
        Method damage = BattleBoard.class.getDeclaredMethod("applyDamage", byte.class, int.class, int.class);
        damage.setAccessible(true);
        for (int id = 51; id <= 100; id++) {
            if (c.unitAttributes[1616 + id] > 0) {
                damage.invoke(board, (byte) id, 127, 0);
            }
            if (c.unitAttributes[5454 + id] != 0) {
                board.damageBuilding((byte) id, 255);
            }
        }
        assertTrue("the win screen shows", Phone.await(new Phone.Condition() {
            long next;
            public boolean holds() throws Exception {
                // The epilogue story comes first; a key closes its page. The key goes in without
                // waiting frames, so it is not left over for the win screen.
                if (c.gameState == 0 && Phone.screen() == 18 && System.currentTimeMillis() > next) {
                    c.keyPressed(Phone.SOFT_LEFT);
                    c.keyReleased(Phone.SOFT_LEFT);
                    next = System.currentTimeMillis() + 1000;
                }
                return Phone.screen() == 25;
            }
        }, 15000));
        assertEquals(1, board.battleResult);
        assertEquals("the campaign goes on to the next slot", 1, c.screen.currentSlot);
        assertTrue("the level's score is added to the campaign score", c.sideCounters[c.playerSide][10] > 0);
    }
}
