/*
 * Plays the campaign briefly, moves the map cursor, saves through the in-game menu and quits. It
 * then rereads the profile and continues from the campaign menu, checking that the play state,
 * level clock, cursor and level come back as they were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: Continue reads the saved game back (GameScreen loadGame) and play resumes where it was. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedGameWhereItWas() throws Exception {
        final GameCanvas canvas = Game.toMainMenu();
        GameScreen stage = canvas.screen;
        Game.startCampaign();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.DOWN);
        Game.playUntil(20);
        Game.openInGameMenu();
        final int tick = canvas.levelTicks;
        int cursorX = Game.num(stage, "cursorX");
        int cursorY = Game.num(stage, "cursorY");
        Game.choose(37);
        Game.choose(-3);
        assertEquals(1, Game.records("aow211"));
        Game.choose(29);
        Game.choose(0);
        assertEquals("main menu", 0, Phone.screen());

        // The next start reads the profile, which says which level has a saved game.
        Game.set(stage, "savedSlot", Integer.valueOf(5));
        // Setting savedSlot to 5 first means the 0 asserted next can only have been written by
        // loadProfile from the stored profile.
        stage.loadProfile();
        assertEquals("saved slot from the profile", 0, Game.num(stage, "savedSlot"));

        Game.choose(4);
        assertEquals("campaign menu offers Continue", 4, Phone.screen());
        Game.choose(-2);
        assertTrue("play resumes", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return canvas.gameState == 1;
            }
        }, 3000));
        int now = canvas.levelTicks;
        // Frames may run after the load, so a 30-tick window is accepted: with the save taken at
        // tick 20, any reading from 20 to 49 passes.
        assertTrue("level clock resumes from " + tick + ", is " + now, now >= tick && now < tick + 30);
        assertEquals("cursor column", cursorX, Game.num(stage, "cursorX"));
        assertEquals("cursor row", cursorY, Game.num(stage, "cursorY"));
        assertEquals("level", 0, Game.num(stage, "currentSlot"));
    }
}
