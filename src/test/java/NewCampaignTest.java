import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: Campaign from the main menu starts slot 0: story pages, level mi0 on the board, play. */
public class NewCampaignTest {
    @Test
    public void campaignShowsTheStoryThenPlaysLevelZero() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Play.key(Play.SELECT);                  // Campaign
        Play.key(Play.SELECT);                  // Easy
        Play.key(Phone.SOFT_LEFT);              // hints: yes
        assertEquals("mission card", 9, Phone.screen());
        Play.key(Phone.SOFT_LEFT);              // Start (action -6)
        assertEquals("story pages", 18, Phone.screen());
        assertEquals(0, canvas.gameState);
        Play.startCampaignByKeys();
        assertEquals("slot 0", 0, Play.gs("currentSlot"));
        // mi0: 16 x 16, own headquarters (id 1) at (1,1) with the start cursor at its centre row,
        // the enemy headquarters (id 51) at (12,12).
        assertEquals(16, Game.num(canvas.board, "width"));
        assertEquals(16, Game.num(canvas.board, "height"));
        assertEquals(0, Play.entity(56, 1));
        assertEquals(1, Play.entity(63, 1));
        assertEquals(8, Play.entity(56, 51));
        assertEquals(-51, ((short[][]) Game.get(canvas.screen, "boardMap"))[12][12]);
        assertEquals("cursor starts on the headquarters' centre", 2, Play.cursorX());
        assertEquals(2, Play.cursorY());
        int tick = canvas.levelTicks;
        Game.playUntil(tick + 10);
        assertTrue("the board runs", canvas.levelTicks > tick);
    }
}
