/*
 * Reaches the Options screens from the main menu by row lookups and pressUntil. It toggles the
 * sound twice, checking Settings.enabled and the canvas's soundPlayer, then backs out with the
 * right soft key and presses the detail row three times. Each press must move detailLevel one step
 * and set the derived flags and fog mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: Options turns the sound off and on (action -8, the canvas's music player) and steps the
 * detail level (action -9) through PRODMIN..PRODMAX, setting what applyDetailLevel derives from it.
 */
public class OptionsTest {
    @Test
    public void soundAndDetailLevelChangeTheSettings() throws Exception {
        GameCanvas canvas = Menus.mainMenu();
        Menus.moveTo(Menus.mainRow(Game.row(0, 13)));
        Menus.pressUntil(Menus.KEY_SELECT, 13);
        Menus.moveTo(Game.row(13, 11));
        Menus.pressUntil(Menus.KEY_SELECT, 11);

        assertTrue(Settings.enabled);
        Phone.press(Menus.KEY_SELECT);
        assertFalse("sound off", Settings.enabled);
        Object player = Game.get(canvas, "soundPlayer");
        // After sound off, soundPlayer may be null or a Settings object that is not playing;
        // either one passes.
        assertFalse("music stopped", player != null && ((Settings) player).isPlaying());
        Phone.press(Menus.KEY_SELECT);
        assertTrue("sound on", Settings.enabled);
        Object music = Game.get(canvas, "soundPlayer");
        assertNotNull("music player", music);
        // A loop count of -1 asks for endless repetition.
        assertEquals("music asked to loop", -1, Game.num(music, "loops"));
        Menus.pressUntil(Phone.SOFT_RIGHT, 13);

        Menus.moveTo(Game.row(13, -9));
        int min = canvas.detailLevelMin, max = canvas.detailLevelMax;
        assertTrue(min <= max);
        for (int i = 0; i < 3; i++) {
            int before = canvas.detailLevel;
            Phone.press(Menus.KEY_SELECT);
            int level = canvas.detailLevel;
            // The level wraps around: with min 0 and max 2, a start at 2 steps to 0, then 1, then
            // 2.
            assertEquals("next level", before >= max ? min : before + 1, level);
            assertEquals("animations from level 1", level >= 1, canvas.transitionAnimations);
            assertEquals("list scroll animation from level 1", level >= 1, canvas.animateListScroll);
            assertEquals("two updates a frame from level 2", level >= 2, canvas.twoUpdatesPerFrame);
            // fogMode is 0 from level 1 up and 1 at level 0.
            assertEquals("fog mode", level >= 1 ? 0 : 1, canvas.fogMode);
        }
    }
}
