import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode on the 240x320 device with game.jad, as the
 * README's start command does, and plays it by keys. One game per test JVM (surefire forks).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet and waits until its canvas runs the game loop. */
    static GameCanvas start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--device", "device/240x320.xml",
                        "--propertiesjad", "game.jad", "GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (canvas == null || canvas.screen == null); i++) {
            Thread.sleep(50);
            GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                canvas = midlet.canvas;
            }
        }
        if (canvas == null) {
            throw new AssertionError("the MIDlet did not start");
        }
        return canvas;
    }

    /** Presses and releases a key, then lets the game loop run a few frames. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    /** The screen the menu code shows (GameScreen.currentState). */
    static int screen() throws Exception {
        return Game.num(canvas.screen, "currentState");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given time for a condition of the game's state. */
    static boolean await(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }
}
