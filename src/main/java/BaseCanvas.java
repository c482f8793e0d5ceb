import javax.microedition.lcdui.Canvas;

/**
 * Canvas base of the game screen: routes key events to the handlers and paints a frame at once.
 */
public abstract class BaseCanvas extends Canvas {

    protected abstract void handleKeyPressed(int keyCode);

    protected abstract void handleKeyReleased(int keyCode);

    protected void keyPressed(int keyCode) {
        handleKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        handleKeyReleased(keyCode);
    }

    /** Paints the next frame before returning. */
    void repaintFrame() {
        repaint();
        serviceRepaints();
    }
}
