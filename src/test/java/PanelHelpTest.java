import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11 in play: key 0 on a panel item opens that item's help message; back returns to play. */
public class PanelHelpTest {
    @Test
    public void keyZeroOnAPanelItemOpensItsHelp() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.startCampaignByKeys();
        Play.cursorTo(2, 2);
        Play.key(Play.SELECT);
        Play.await(136);                         // the headquarters' build panel, on the power plant
        Play.key('0');
        assertEquals("help screen", 2, Phone.screen());
        assertEquals("build item 1 (power plant): message 85 + 1", 86, Game.num(canvas.screen, "messageTextId"));
        assertTrue("the message is shown", ((Sprites) Game.get(canvas.screen, "textPanel")).lineCount > 0);
        Play.key(Phone.SOFT_RIGHT);
        assertTrue("back in play", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return canvas.gameState == 1;
            }
        }, 3000));
    }
}
