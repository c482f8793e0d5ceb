/*
 * Runs GameCanvas.promptText on a thread of its own, because it does not return while the TextBox
 * is open. The test thread waits for the box to become current on the MIDlet's Display and
 * delivers the canvas's okCommand and cancelCommand fields through commandAction. The static
 * canvas, display and answer fields link the helpers to the tests. NAME_ASCENDING makes a, b and c
 * run in turn on one game, and c resumes from the pauses that a and b leave behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: GameCanvas.promptText shows a TextBox for a phone number; OK with empty text keeps it
 * open, Cancel returns null. Its caller is the main menu's link row (game.jad's LinkURL and
 * SmsBilling): the confirm key of its dialog asks for the number before the SMS stand-in is called.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NumberEntryTest {
    /**
     * Set once in start and shared by all three tests.
     */
    static GameCanvas canvas;
    static Display display;
    /**
     * Written on the prompt thread and read on the test thread.
     */
    static volatile Object answer;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.toMainMenu();
        display = ((GameMidlet) Platform.midlet).display;
    }

    /**
     * Polls for up to 3 s until the display shows a TextBox, then requires it to be the same
     * object as the canvas's inputBox field.
     */
    static TextBox awaitBox() throws Exception {
        assertTrue("the TextBox is shown", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        }, 3000));
        TextBox box = (TextBox) Game.get(canvas, "inputBox");
        assertSame(box, display.getCurrent());
        return box;
    }

    /**
     * Fetches the Command by field name from the canvas and delivers it as if it were chosen on
     * box; two frames let the game react.
     */
    static void command(String name, TextBox box) throws Exception {
        canvas.commandAction((Command) Game.get(canvas, name), box);
        Phone.frames(2);
    }

    static Thread prompt() {
        // A non-null marker, so assertNull in test a passes only if promptText really returned
        // null, not if the thread never wrote.
        answer = "no answer";
        Thread t = new Thread() {
            public void run() {
                answer = canvas.promptText();
            }
        };
        t.start();
        return t;
    }

    @Test
    public void a_emptyOkKeepsTheBoxOpenAndCancelReturnsNull() throws Exception {
        Thread t = prompt();
        TextBox box = awaitBox();
        // The box takes at most 12 characters for the number.
        assertEquals(12, box.getMaxSize());
        // While the box is shown, gameState is -2; after Cancel the test expects the 0 it had at
        // the main menu.
        assertEquals(-2, canvas.gameState);
        command("okCommand", box);
        // Text made only of spaces counts as empty, so this second OK also leaves the box open.
        box.setString("  ");
        command("okCommand", box);
        assertTrue("OK with empty text keeps it open", t.isAlive() && display.getCurrent() == box);
        command("cancelCommand", box);
        t.join(2000);
        assertFalse(t.isAlive());
        assertNull("Cancel returns null", answer);
        assertEquals("the game state is restored", 0, canvas.gameState);
    }

    @Test
    public void b_okReturnsTheTrimmedNumber() throws Exception {
        Thread t = prompt();
        TextBox box = awaitBox();
        // The surrounding spaces are trimmed, so " 555 " comes back as "555".
        box.setString(" 555 ");
        command("okCommand", box);
        t.join(2000);
        assertEquals("555", answer);
        // After OK the canvas must become current again within 2 s.
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() == canvas;
            }
        }, 2000));
    }

    @Test
    public void c_linkRowAsksForTheNumberAndCancelClosesItsDialog() throws Exception {
        // The canvas was hidden by the earlier prompts: let the game resume from that pause.
        Phone.frames(10);
        // Writing secondExtraIndex into cellIndex puts the cursor on the link row without any key
        // moves.
        Game.set(canvas.screen, "cellIndex", Game.get(canvas.screen, "secondExtraIndex"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("confirm dialog", 101, Phone.screen());
        assertEquals(3, Game.num(canvas.screen, "dialogMode"));
        Phone.press(Phone.SOFT_LEFT);
        TextBox box = awaitBox();
        command("okCommand", box);
        assertSame("empty OK keeps the box open", box, display.getCurrent());
        command("cancelCommand", box);
        assertTrue("back to the main menu", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.screen() == 0 && display.getCurrent() == canvas;
            }
        }, 3000));
        // Cancel leaves the screen's pendingUser field null.
        assertNull(Game.get(canvas.screen, "pendingUser"));
        // A number goes to the SMS stand-in, which sends nothing.
        Phone.frames(10);
        Game.set(canvas.screen, "cellIndex", Game.get(canvas.screen, "secondExtraIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        box = awaitBox();
        box.setString("555");
        command("okCommand", box);
        assertTrue("not-sent dialog", Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                // The expected message joins texts[3][7] and texts[3][8] with '&', the form in
                // which dialogMessage holds multi-line text.
                return (Sprites.texts[3][7] + "&" + Sprites.texts[3][8]).equals(Game.get(canvas.screen, "dialogMessage"));
            }
        }, 5000));
    }
}
