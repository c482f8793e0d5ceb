/*
 * Tries each entry of the in-game menu in turn during one campaign run. Resume returns to play.
 * Save writes a single record to aow211 after a confirmation screen. Quit returns to the main menu
 * after its own confirmation. Record counts are read from the record stores directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: Back during play opens the in-game menu (screen 1): resume, save the game (aow211), quit to the main menu. */
public class InGameMenuTest {
    @Test
    public void inGameMenuResumesSavesAndQuits() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        Game.startCampaign();
        Game.playUntil(5);

        Game.openInGameMenu();
        Game.choose(-7);
        assertTrue("Resume returns to play", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return canvas.gameState == 1;
            }
        }, 3000));

        Game.openInGameMenu();
        // This is checked before saving so that the count of one afterwards comes from this save
        // alone.
        assertEquals("no saved game yet", 0, Game.records("aow211"));
        Game.choose(37);
        assertEquals("Save game asks first", 37, Phone.screen());
        Game.choose(-3);
        assertEquals("one saved-game record", 1, Game.records("aow211"));
        assertEquals("campaign save in aow211, not aow214", 0, Game.records("aow214"));
        // The saved slot is compared with the slot being played rather than with a fixed number.
        assertEquals("the saved slot is the level played", Game.num(canvas.screen, "currentSlot"),
                Game.num(canvas.screen, "savedSlot"));
        assertEquals("back in the in-game menu", 1, Phone.screen());

        Game.choose(29);
        assertEquals("Quit asks first", 29, Phone.screen());
        Game.choose(0);
        assertEquals("main menu", 0, Phone.screen());
        assertEquals("menu state", 0, canvas.gameState);
    }
}
