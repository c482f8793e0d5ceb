/*
 * Drives the minimap with keys during one campaign. The left soft key switches the canvas to state
 * 2, keys 3 and 1 set the scale, and the arrows move the focus. Select jumps the play cursor
 * there, and the right soft key returns without moving it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the left soft key in play opens the minimap (canvas state 2); zoom, move, jump, back. */
public class MinimapTest {
    @Test
    public void minimapZoomsMovesJumpsAndGoesBack() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.startCampaignByKeys();
        Play.key(Phone.SOFT_LEFT);
        assertEquals("minimap", 2, canvas.gameState);
        Play.key('3');                           // zoom 2
        assertEquals(2, Play.gs("minimapScale"));
        int[] zoomed = Play.paint();
        // The pixel at row 160, column 120 of a 240-wide frame must differ from the top-left
        // pixel, which shows the map was drawn.
        assertTrue("the map is drawn", zoomed[160 * 240 + 120] != zoomed[0]);
        Play.key('1');                           // zoom 1
        assertEquals(1, Play.gs("minimapScale"));
        int col = Play.gs("focusCol");
        int row = Play.gs("focusRow");
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        assertTrue("focus moved", Play.gs("focusCol") > col && Play.gs("focusRow") > row);
        col = Play.gs("focusCol");
        row = Play.gs("focusRow");
        Play.key(Play.SELECT);                   // jump there
        assertEquals("back in play", 1, canvas.gameState);
        // The play cursor must land on the focus cell recorded just before select.
        assertEquals(col, Play.cursorX());
        assertEquals(row, Play.cursorY());
        Play.key(Phone.SOFT_LEFT);
        assertEquals(2, canvas.gameState);
        Play.key(Phone.SOFT_RIGHT);              // back
        assertEquals(1, canvas.gameState);
        // Leaving by the right soft key must keep the cursor where the jump put it.
        assertEquals("cursor kept", col, Play.cursorX());
    }
}
