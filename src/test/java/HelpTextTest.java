/*
 * Opens the controls topic from the help screen and reads the text panel by reflection after each
 * key. Keypad 8 and 2 must move its scroll offset one line at a time, held between 0 and lineCount
 * minus visibleLines, while the list cursor stays put.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: a help topic opens its message in the text box, and up/down scroll it within its lines. */
public class HelpTextTest {
    @Test
    public void helpTextScrollsWithUpAndDown() throws Exception {
        GameCanvas canvas = Menus.mainMenu();
        Menus.moveTo(Menus.mainRow(Game.row(0, 21)));
        Menus.pressUntil(Menus.KEY_SELECT, 21);
        Menus.moveTo(Game.row(21, 22));
        Menus.pressUntil(Menus.KEY_SELECT, 22);
        Sprites box = (Sprites) Game.get(canvas.screen, "textPanel");
        assertEquals("controls message", Menus.table(84, 22) + 12, Game.num(canvas.screen, "messageTextId"));
        assertTrue("longer than the box", box.lineCount > box.visibleLines);
        assertTrue(box.atTop);
        assertFalse(box.atBottom);

        // This is the largest offset: 10 lines in a 6-line box give 4, so downs 1 to 6 expect 1,
        // 2, 3, 4, 4, 4, and the last two show the clamp.
        int lastLine = box.lineCount - box.visibleLines;
        for (int i = 1; i <= lastLine + 2; i++) {
            Phone.press(Menus.KEY_DOWN);
            assertEquals("down scrolls one line", Math.min(i, lastLine), box.scrollOffset);
        }
        assertTrue(box.atBottom);
        assertFalse(box.atTop);
        Phone.press(Menus.KEY_UP);
        assertEquals(lastLine - 1, box.scrollOffset);
        assertFalse(box.atBottom);
        // Starting from lastLine - 1, lastLine + 1 presses of up overshoot by two, so the offset
        // must stop at 0.
        for (int i = 0; i < lastLine + 1; i++) {
            Phone.press(Menus.KEY_UP);
        }
        assertEquals(0, box.scrollOffset);
        assertTrue(box.atTop);
        assertEquals("the list cursor stays", 0, Menus.cell());
        Menus.pressUntil(Phone.SOFT_RIGHT, 21);
    }
}
