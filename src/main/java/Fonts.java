import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font, and the font loader. A font draws with a device font (lcdui Font).
 *
 * Font resource ("/f0".."/f3", written for this build), DataInputStream:
 * byte face (Font.FACE_*), byte style (Font.STYLE_*), byte size (Font.SIZE_*), int colour (RGB).
 * A missing resource gives the default device font in white.
 *
 * Also holds the start-up licence check slots and the names of their keys.
 */
public class Fonts {
    /**
     * Text is drawn with device fonts (so always in this build): device-font colours and
     * offsets, line height of the default font, and the layout nudges made for them.
     */
    static boolean useSystemFont = true;

    /** Results of the start-up licence checks: [0] verifyAndStore, [1] checkLicense, [2] loadSprites. */
    static int[] fontTable = new int[5];
    // Names of the licence keys of those checks. The key data is not part of this build: each is a
    // distinct one-byte placeholder (no text), so no check finds another check's entry.
    static final byte[] fontBytes = {9};
    static final byte[] splashName = {10};
    static final byte[] spriteName = {11};

    private Font font;
    int color;
    /** Added to y when text is drawn at a point. */
    int offsetY;
    /** Extra pixels between lines. */
    private int spacing;

    static Fonts loadFont(String path, int offsetY, int spacing) {
        Fonts f = new Fonts();
        f.font = Font.getDefaultFont();
        f.color = 0xFFFFFF;
        f.offsetY = offsetY;
        f.spacing = spacing;
        DataInputStream in = Platform.openDataStream(Platform.openResource(path));
        if (in != null) {
            try {
                f.font = Font.getFont(in.readByte(), in.readByte(), in.readByte());
                f.color = in.readInt();
                in.close();
            } catch (Exception e) {
            }
        }
        return f;
    }

    int height() {
        return font.getHeight() + spacing;
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    void draw(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
