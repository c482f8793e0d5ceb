import javax.microedition.lcdui.Image;

/**
 * Steps for the play tests: the campaign started through the menus with keys, the map cursor
 * moved with the direction keys, and the screen painted between key presses as the display would
 * (the menus lay out their rows while painting).
 */
final class Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53;

    /**
     * Paints one frame into an off-screen image; returns its pixels. The game loop runs and paints
     * on its own thread meanwhile, so a frame it changes under the paint is painted again.
     */
    static int[] paint() throws InterruptedException {
        Image img = Image.createImage(240, 320);
        for (int i = 0; ; i++) {
            try {
                Phone.canvas.paint(img.getGraphics());
                break;
            } catch (RuntimeException changedUnderThePaint) {
                if (i == 10) {
                    throw changedUnderThePaint;
                }
                Thread.sleep(20);
            }
        }
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    static void key(int code) throws Exception {
        paint();
        Phone.press(code);
        paint();
    }

    /** Main menu: Campaign, Easy, hints yes, the mission card's Start, then the story pages into play. */
    static void startCampaignByKeys() throws Exception {
        key(SELECT);
        key(SELECT);
        key(Phone.SOFT_LEFT);
        key(Phone.SOFT_LEFT);
        for (int i = 0; i < 30; i++) {
            Phone.frames(3);
            paint();
            if (Phone.canvas.gameState == 1) {
                break;          // checked right before the key: in play it would open the minimap
            }
            key(Phone.SOFT_LEFT);
        }
        if (Phone.canvas.gameState != 1) {
            throw new AssertionError("play did not start, screen " + Phone.screen());
        }
        Phone.frames(3);
    }

    static int gs(String field) throws Exception {
        return Game.num(Phone.canvas.screen, field);
    }

    static int cursorX() throws Exception {
        return gs("cursorX");
    }

    static int cursorY() throws Exception {
        return gs("cursorY");
    }

    /** Moves the map cursor cell by cell with the direction keys. */
    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 80 && (cursorX() != x || cursorY() != y); i++) {
            int k = cursorY() > y ? UP : cursorY() < y ? DOWN : cursorX() > x ? LEFT : RIGHT;
            Phone.canvas.keyPressed(k);
            Thread.sleep(30);
            Phone.canvas.keyReleased(k);
            Phone.frames(2);
        }
        if (cursorX() != x || cursorY() != y) {
            throw new AssertionError("cursor stuck at " + cursorX() + "," + cursorY());
        }
    }

    /** Field f (0..71) of the entity table for id 1..100 (units 0..51, buildings 52..71). */
    static int entity(int f, int id) {
        return Phone.canvas.unitAttributes[101 * f + id];
    }

    /** The cell is in sight of the player (fog layer 1). */
    static boolean visible(int x, int y) {
        return (Phone.canvas.fogLayers[1][x >> 5][y] >> (x & 31) & 1) != 0;
    }

    static int money() {
        return Phone.canvas.sideCounters[0][4];
    }

    /**
     * Money spent since (money, tick) were read: the headquarters' income (100 on every tick
     * 127 mod 128) is taken out.
     */
    static int spent(int moneyBefore, int tickBefore) {
        int incomes = Phone.canvas.levelTicks / 128 - tickBefore / 128;
        return moneyBefore + 100 * incomes - money();
    }

    /** Own building id whose top-left cell is (x, y), or 0. */
    static int buildingAt(int x, int y) {
        for (int id = 1; id <= 50; id++) {
            if (entity(54, id) != 0 && entity(63, id) == x && entity(64, id) == y) {
                return id;
            }
        }
        return 0;
    }

    /** Opens the headquarters' build panel, picks build item row and places it at (x, y). */
    static void build(int row, int x, int y) throws Exception {
        cursorTo(2, 2);
        key(SELECT);
        await(136);
        for (int i = 0; i < 5 && gs("cellIndex") != row; i++) {
            key(gs("cellIndex") > row ? LEFT : RIGHT);   // the panel opens on the last item built
        }
        key(SELECT);
        cursorTo(x, y);
        key(SELECT);
    }

    /** Waits until the open panel (openPanel) is the given one. */
    static void await(final int panel) throws Exception {
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return gs("openPanel") == panel;
            }
        }, 3000)) {
            throw new AssertionError("panel " + panel + " not open, openPanel " + gs("openPanel"));
        }
    }

    /** Waits until the building's construction flag clears. */
    static void awaitBuilt(final int id) throws Exception {
        if (!Phone.await(new Phone.Condition() {
            public boolean holds() {
                return (entity(60, id) & 1) == 0;
            }
        }, 15000)) {
            throw new AssertionError("building " + id + " not finished");
        }
    }
}
