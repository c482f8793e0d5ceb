/*
 * Opens the main menu, selects the optional extra row and checks that exactly one platform request
 * is recorded and that the canvas's running field then turns to Boolean.FALSE.
 * ExitTest.recordRequests is called first so that ExitTest.requests can be counted afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: the "More games" row, shown when game.jad sets MoreGames, opens the portal through
 * platformRequest and leaves the game.
 */
public class MoreGamesTest {
    @Test
    public void moreGamesRowOpensThePortalAndLeaves() throws Exception {
        // This must run before the row is selected, because the first wait expects exactly one
        // entry in ExitTest.requests.
        ExitTest.recordRequests();
        final GameCanvas canvas = Menus.mainMenu();
        assertNotNull("MoreGames app property", Platform.firstExtra);
        // The row is read from the screen's firstExtraIndex field rather than found by moving the
        // cursor.
        int row = Game.num(canvas.screen, "firstExtraIndex");
        assertEquals("drawn as row 2", 2, row);
        Menus.moveTo(row);
        Phone.press(Menus.KEY_SELECT);
        assertTrue("portal requested", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return ExitTest.requests.size() == 1;
            }
        }, 2000));
        // The two waits run in order: first the request, within 2 s, then running, within 3 s,
        // which is compared by identity with Boolean.FALSE.
        assertTrue("the game ends", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Game.get(canvas, "running") == Boolean.FALSE;
            }
        }, 3000));
        assertEquals("still on the main menu", 0, Phone.screen());
    }
}
