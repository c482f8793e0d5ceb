import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's text module: string table, fonts, queued text drawing (painted by the panel
 * instance after the layout pass) and the scrolling text box of the panel.
 *
 * String table resource "/t" (written for this build): UTF-8 text, one string per line as
 * "row id text"; blank lines and lines starting with '#' are skipped, ids not listed are "".
 * Rows: 0 menu entries, titles and names; 1 and 3 dialog texts; 2 text-box messages.
 * In a text, '&' starts a new line.
 *
 * Alignment arguments: 0 left, 1 centred, 2 right of x. Font arguments index fonts; -1 is font 0.
 * Text-box mode: bit 0 centres the lines, bit 1 centres the block in the box height.
 */
public class Sprites {
    static String[][] texts = loadTexts("/t");
    static Fonts[] fonts = new Fonts[4];
    /** Queued texts waiting for paintOverlay. */
    static int pendingCount;
    private static int[] queuedPlacements = new int[64];
    private static String[] queuedTexts = new String[16];
    private static final int[] ANCHORS = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
    private static Sprites panel;

    int lineCount;
    int visibleLines;
    int scrollOffset;
    boolean atTop = true;
    boolean atBottom = true;
    private String[] lines = new String[0];
    private int boxX, boxY, boxW, boxH, boxFont, boxMode;

    Sprites(GameCanvas canvas) {
        panel = this;
    }

    private static String[][] loadTexts(String path) {
        Vector[] rows = {new Vector(), new Vector(), new Vector(), new Vector()};
        try {
            InputStream in = Platform.openResource(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) {
                bytes.write(c);
            }
            in.close();
            String[] lines = Platform.split(new String(bytes.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; i++) {
                String s = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
                int rowEnd = s.indexOf(' ');
                if (rowEnd < 0 || s.startsWith("#")) {
                    continue;
                }
                int idEnd = s.indexOf(' ', rowEnd + 1);
                Vector row = rows[Integer.parseInt(s.substring(0, rowEnd))];
                int id = Integer.parseInt(s.substring(rowEnd + 1, idEnd < 0 ? s.length() : idEnd));
                if (id >= row.size()) {
                    row.setSize(id + 1);
                }
                row.setElementAt(idEnd < 0 ? "" : s.substring(idEnd + 1), id);
            }
        } catch (Exception e) {
        }
        String[][] t = new String[rows.length][];
        for (int r = 0; r < t.length; r++) {
            rows[r].copyInto(t[r] = new String[rows[r].size()]);
            for (int i = 0; i < t[r].length; i++) {
                if (t[r][i] == null) {
                    t[r][i] = "";
                }
            }
        }
        return t;
    }

    /** Queues s at (x, y); a null text draws nothing. */
    static void drawText(int x, int y, int align, String s, int font) {
        if (s == null) {
            return;
        }
        if (pendingCount == queuedTexts.length) {
            String[] q = new String[pendingCount * 2];
            System.arraycopy(queuedTexts, 0, q, 0, pendingCount);
            queuedTexts = q;
            int[] p = new int[pendingCount * 8];
            System.arraycopy(queuedPlacements, 0, p, 0, pendingCount * 4);
            queuedPlacements = p;
        }
        int i = pendingCount++;
        queuedTexts[i] = s;
        queuedPlacements[i * 4] = x;
        queuedPlacements[i * 4 + 1] = y;
        queuedPlacements[i * 4 + 2] = align;
        queuedPlacements[i * 4 + 3] = font < 0 ? 0 : font;
    }

    /** Queues texts[0][id] in font 0. */
    static void drawTextId(int x, int y, int align, int id) {
        drawText(x, y, align, texts[0][id], 0);
    }

    /** Queues texts[3][id] in font 0. */
    static void drawSymbol(int x, int y, int align, int id) {
        drawText(x, y, align, texts[3][id], 0);
    }

    /** Draws the queued texts and empties the queue. */
    void paintOverlay(Graphics g) {
        for (int i = 0; i < pendingCount; i++) {
            Fonts f = fonts[queuedPlacements[i * 4 + 3]];
            f.draw(g, queuedTexts[i], queuedPlacements[i * 4], queuedPlacements[i * 4 + 1] + f.offsetY, Graphics.TOP | ANCHORS[queuedPlacements[i * 4 + 2]]);
            queuedTexts[i] = null;
        }
        pendingCount = 0;
    }

    /** Lays out message texts[2][textId] in the box (x, y, w, h). */
    void openTextBox(int x, int y, int w, int h, int font, int textId, int mode) {
        layout(x, y, w, h, font, texts[2][textId], mode);
    }

    void openStringBox(int x, int y, int w, int h, String s, int mode) {
        layout(x, y, w, h, 0, s, mode);
    }

    /** Empties the text box. */
    static void clear() {
        panel.layout(panel.boxX, panel.boxY, panel.boxW, panel.boxH, panel.boxFont, "", panel.boxMode);
    }

    private void layout(int x, int y, int w, int h, int font, String s, int mode) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        boxFont = font;
        boxMode = mode;
        Fonts f = fonts[font];
        Vector v = new Vector();
        String[] paragraphs = Platform.split(s, '&');
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = Platform.split(paragraphs[p], ' ');
            String line = words[0];
            for (int i = 1; i < words.length; i++) {
                String longer = line + " " + words[i];
                if (f.stringWidth(longer) > w) {
                    v.addElement(line);
                    line = words[i];
                } else {
                    line = longer;
                }
            }
            v.addElement(line);
        }
        lines = Platform.toStringArray(s.length() == 0 ? new Vector() : v);
        lineCount = lines.length;
        visibleLines = Math.max(1, h / f.height());
        scrollOffset = 0;
        scroll();
    }

    private void scroll() {
        scrollOffset = Math.max(0, Math.min(scrollOffset, lineCount - visibleLines));
        atTop = scrollOffset == 0;
        atBottom = scrollOffset + visibleLines >= lineCount;
    }

    /** Draws the visible lines from scrollOffset on. */
    void paintBox(Graphics g) {
        scroll();
        Fonts f = fonts[boxFont];
        int n = Math.min(visibleLines, lineCount - scrollOffset);
        int y = boxY + ((boxMode & 2) != 0 ? (boxH - n * f.height()) / 2 : 0);
        int x = (boxMode & 1) != 0 ? boxX + boxW / 2 : boxX;
        for (int i = 0; i < n; i++) {
            f.draw(g, lines[scrollOffset + i], x, y + i * f.height(), Graphics.TOP | ((boxMode & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
        }
    }

    /**
     * Third start-up licence check: the MIDlet's property key must equal the key data stored
     * for it in Platform.keyTable. Without a match it records its negated token under the two
     * menu counter keys (GameScreen.menuEntryBytes, menuExtraBytes), as checkLicense and
     * verifyAndStore do under theirs; a negative token means no licence (so always in this
     * build, which has no key data).
     */
    static int loadSprites(MIDlet m, Hashtable table, String key, int level) {
        int token = GameScreen.nextRandomSeed();
        try {
            String encoded = (String) Platform.keyTable.get(key);
            if (encoded != null && new String(Crypto.decode(encoded, level, false)).equals(m.getAppProperty(key))) {
                table.put(key, "" + token);
                return token;
            }
        } catch (Exception e) {
        }
        table.put(new String(GameScreen.menuEntryBytes), "" + -token);
        table.put(new String(GameScreen.menuExtraBytes), "" + -token);
        return -token;
    }
}
