import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: every screen the main menu, the options and the help topics lead to is reached with the
 * keys, shows its title and soft keys from the tables, and the back key returns to the screen the
 * table names with the cursor on the row the player came from.
 */
public class MenuTablesTest {
    @Test
    public void everyMenuScreenOpensAndGoesBackToItsRow() throws Exception {
        Menus.mainMenu();
        int[] parents = {0, 13, 21};
        int visited = 0;
        for (int p = 0; p < parents.length; p++) {
            int parent = parents[p];
            if (parent != 0) {
                Menus.moveTo(Menus.mainRow(Game.row(0, parent)));
                Menus.pressUntil(Menus.KEY_SELECT, parent);
            }
            for (int r = 0; r < Menus.entries(parent); r++) {
                int target = Menus.target(parent, r);
                // Campaign and custom maps start games, online is the hub, 20 the exit prompt.
                if (target < 0 || target == 4 || target == 5 || target == 6 || target == 20) {
                    continue;
                }
                int row = parent == 0 ? Menus.mainRow(r) : r;
                Menus.moveTo(row);
                int screen = target == 30 ? 31 : target;
                Menus.pressUntil(Menus.KEY_SELECT, screen);
                int title = Menus.table(82, screen);
                assertTrue("title of " + screen, title >= 0 && Sprites.texts[0][title].length() > 0);
                assertTrue("back key shown on " + screen, (Menus.table(91, screen >> 3) & 1 << (screen & 7)) != 0);
                assertEquals("back target of " + screen, parent, Menus.table(85, screen));
                Menus.pressUntil(Phone.SOFT_RIGHT, parent);
                assertEquals("row after back from " + screen, row, Menus.cell());
                visited++;
            }
            if (parent != 0) {
                Menus.pressUntil(Phone.SOFT_RIGHT, 0);
                assertEquals("main-menu row after " + parent, Menus.mainRow(Game.row(0, parent)), Menus.cell());
            }
        }
        assertEquals("options, help, rank, about, sound, three help topics", 8, visited);
        assertFalse("no exit prompt on the way", Phone.canvas.screen.exitRequested);
    }
}
