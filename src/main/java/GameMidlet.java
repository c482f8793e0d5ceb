import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its thread on the first start.
 */
public final class GameMidlet extends MIDlet {
    Display display;

    GameCanvas canvas;

    protected void startApp() {
        Platform.midlet = this;
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            canvas.startThread();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopGame(null);
        }
    }
}
