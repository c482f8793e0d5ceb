import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts, loads its data, asks about sound, runs the title and shows the main menu. */
public class StartTest {
    @Test
    public void startAsksForSoundThenShowsTheMainMenu() throws Exception {
        final GameCanvas canvas = Phone.start();
        assertTrue("sound question", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == 27;
            }
        }, 10000));
        assertTrue("data loaded", canvas.dataBuffer != null && canvas.spriteBytes[3] != null);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("main menu after the title", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (canvas.gameState == 0 && Phone.screen() == 27) {
                    Phone.press(Phone.SOFT_LEFT);   // again, if the question was not yet taking keys
                }
                return canvas.gameState == 0 && Phone.screen() == 0;
            }
        }, 15000));
        assertTrue("sound on", Settings.enabled);
        assertEquals("Campaign", Sprites.texts[0][0]);
    }
}
