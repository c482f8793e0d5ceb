/*
 * Walks the main menu's exit prompt through both answers. The final yes must stop the game loop,
 * clear the sound player and send exactly one platform request. A message listener installed
 * before start-up collects the emulator's URL messages into a static vector, and the last wait
 * reads that vector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.Test;

/**
 * Job 14: Exit asks on screen 20 (no goes back, yes shows /logo/exit.png, yes again leaves with
 * the portal link through platformRequest and ends the MIDlet).
 */
public class ExitTest {
    /**
     * Filled by the listener and read by the final wait, which needs exactly one entry, so any
     * second matching message in the same run fails the test.
     */
    static final Vector requests = new Vector();

    /** MicroEmulator's headless host reports platformRequest URLs as info messages. */
    static void recordRequests() {
        // Messages are matched by their text alone, so a message containing that phrase is
        // recorded whatever level it is reported with.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("handle the following URL") >= 0) {
                    requests.addElement(text);
                }
            }
        });
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        recordRequests();
        final GameCanvas canvas = Menus.mainMenu();
        GameScreen stage = canvas.screen;
        // The table row of screen 20 is turned into the drawn row, which shifts when optional rows
        // are shown.
        final int exitRow = Menus.mainRow(Game.row(0, 20));
        Menus.moveTo(exitRow);
        Menus.pressUntil(Menus.KEY_SELECT, 20);
        assertTrue("exit prompt", stage.exitRequested);
        // Answering no must return to screen 0 with the prompt flag cleared and the cursor left on
        // the exit row.
        Menus.pressUntil(Phone.SOFT_RIGHT, 0);
        assertFalse("no: prompt closed", stage.exitRequested);
        assertEquals(exitRow, Menus.cell());

        Menus.pressUntil(Menus.KEY_SELECT, 20);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("yes: the exit picture", 1, Game.num(stage, "confirmState"));
        Play.paint();
        assertNotNull("/logo/exit.png shown", Game.get(stage, "exitImage"));
        // The first yes only shows the picture, so the loop must still be running until the second
        // yes.
        assertTrue("still running", Game.get(canvas, "running") == Boolean.TRUE);

        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the game loop ends", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Game.get(canvas, "running") == Boolean.FALSE && Game.get(canvas, "soundPlayer") == null;
            }
        }, 3000));
        // Waits up to two more seconds for the listener to have recorded the request after the
        // loop has ended.
        assertTrue("portal link requested", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return requests.size() == 1;
            }
        }, 2000));
    }
}
