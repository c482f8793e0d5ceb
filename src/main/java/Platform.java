import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's porting layer: app properties, the key/value store, resources, timing, string
 * helpers and URL launch. GameMidlet hands itself over in {@link #midlet}.
 *
 * Store: initStore reads the shipped key table from a resource (here "/sn8p") into keyTable and
 * the persistent values from a record store (here "SO", record 1) into propertyTable; flush writes
 * propertyTable back. Both use one layout (DataInputStream): short count, then count pairs of
 * UTF key, UTF value. The shipped /sn8p holds no entry: no licence key data is part of this build.
 *
 * SMS billing settings come from the app properties (placeholders in game.jad): SmsBilling turns
 * the SMS purchase paths on; SmsAccount, SmsCredits and SmsUnlock are '|'-separated lists (see
 * initStore); SmsSession is handed to the online service after credits are bought. The sender
 * (StringUtil) is a stand-in that sends nothing, so no purchase goes through.
 */
public class Platform {
    /** The running MIDlet; set by GameMidlet before the canvas starts. */
    static MIDlet midlet;

    /** Persistent key -> value table (the licence/trial tokens and counters of the game). */
    static Hashtable propertyTable;
    /** Shipped key table (licence key data); empty in this build. */
    static Hashtable keyTable;
    private static RecordStore store;

    static boolean debugEnabled = false;

    // Set by the game after a failed licence/integrity check: lastName is dropped and text is
    // built again from textSeed.
    static Object lastName;
    static String text;
    static String primaryText;
    static int textSeed;
    /** Only ever dropped by the game; a value here counts as tampering (GameScreen.initLevel). */
    static Object cache;

    /** Optional main-menu rows (more games, link URL): from the app properties MoreGames, LinkURL. */
    static String firstExtra;
    static String secondExtra;

    static Object extraService;
    static boolean online = false;
    static boolean ready = false;
    static Object session;
    static String[] account;
    static String[] creditsSms;
    static String[] unlockSms;

    static void initStore(String path, boolean create, String storeName) throws IOException {
        keyTable = new Hashtable();
        propertyTable = new Hashtable();
        DataInputStream in = openDataStream(openResource(path));
        if (in == null) {
            throw new IOException(path);
        }
        read(in, keyTable);
        in.close();
        try {
            store = RecordStore.openRecordStore(storeName, create);
            if (store.getNumRecords() > 0) {
                read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))), propertyTable);
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
        firstExtra = appProperty("MoreGames");
        secondExtra = appProperty("LinkURL");
        online = getBoolProperty("SmsBilling", false);
        // title|message|number|text|confirm key|cancel key of the offer when the uses-left count ends
        account = listProperty("SmsAccount");
        // name|number|text|cost of the credits and the map-unlock SMS
        creditsSms = listProperty("SmsCredits");
        unlockSms = listProperty("SmsUnlock");
        // The hub's unlock list shows when the unlock SMS is set up.
        extraService = unlockSms;
        session = appProperty("SmsSession");
    }

    private static void read(DataInputStream in, Hashtable table) throws IOException {
        for (int n = in.readShort(); n > 0; n--) {
            table.put(in.readUTF(), in.readUTF());
        }
    }

    /** Writes propertyTable to the record store. */
    static void flush() {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(propertyTable.size());
            for (Enumeration e = propertyTable.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                out.writeUTF(key.toString());
                out.writeUTF(propertyTable.get(key).toString());
            }
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    /** Saves and closes the store; safe to call again. */
    static void shutdown() {
        flush();
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        store = null;
    }

    private static String appProperty(String key) {
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    private static String[] listProperty(String key) {
        String v = appProperty(key);
        return v == null ? null : split(v, '|');
    }

    /** App property as int; throws NumberFormatException when absent or not a number. */
    static int getIntProperty(String key) {
        return Integer.parseInt(appProperty(key));
    }

    static int getIntProperty(String key, int def) {
        try {
            return getIntProperty(key);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean getBoolProperty(String key, boolean def) {
        String v = appProperty(key);
        return v == null ? def : v.equals("1") || v.toLowerCase().equals("true");
    }

    static void verifyProperty(String key, String value) {
        propertyTable.put(key, value);
    }

    /**
     * The number stored under key in propertyTable, or def when there is none. Used by the
     * licence, trial and integrity checks: the game counts a result above 0 as flagged.
     */
    static int checkProperty(String key, int def) {
        try {
            return Integer.parseInt((String) propertyTable.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    static String buildText(int seed) {
        return String.valueOf(seed);
    }

    /** Hidden texts are not decoded in this build: there is no text key. */
    static String text(byte[] data, boolean flag) {
        throw new RuntimeException("no text key");
    }

    static void sleep(long ms) {
        if (ms <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void tick() {
        Thread.yield();
    }

    // reset and prepare run once between loading steps; they free memory for the next step.
    static void reset() {
        System.gc();
    }

    static void prepare() {
        System.gc();
    }

    static void freeMemory() {
        System.gc();
    }

    /** Paints the current screen at once. */
    static void repaintNow() {
        Displayable d = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        if (d instanceof Canvas) {
            ((Canvas) d).repaint();
            ((Canvas) d).serviceRepaints();
        }
    }

    /** @return true if the MIDlet must exit before the request is handled */
    static boolean platformRequest(String url) {
        try {
            return midlet != null && midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    static String deviceId() {
        return System.getProperty("microedition.platform");
    }

    static InputStream openResource(String path) {
        return Platform.class.getResourceAsStream(path);
    }

    static DataInputStream openDataStream(InputStream in) {
        return in == null ? null : new DataInputStream(in);
    }

    static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        for (int i; (i = s.indexOf(sep, start)) >= 0; start = i + 1) {
            v.addElement(s.substring(start, i));
        }
        v.addElement(s.substring(start));
        return toStringArray(v);
    }

    static String replace(String s, String from, String to) {
        StringBuffer b = new StringBuffer();
        int start = 0;
        for (int i; (i = s.indexOf(from, start)) >= 0; start = i + from.length()) {
            b.append(s.substring(start, i)).append(to);
        }
        return b.append(s.substring(start)).toString();
    }

    static String[] toStringArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    static int[] toIntArray(Vector v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return a;
    }
}
