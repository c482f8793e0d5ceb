/*
 * Stand-in for an outside online-service SDK (sign-in, item store, credits, achievements)
 * that cannot be had here. The class is both the service object and the exception the SDK
 * throws. There is no server and no payment: the service reports itself present and ready,
 * so the online menus show, but nobody is signed in, every sign-in, query, download, check
 * and achievement call throws a Crypto with UNAVAILABLE and a message, the balance is 0 and
 * nothing is owned. decode is no decoder: it returns null, so the licence check fails.
 */
public class Crypto extends Exception {
    /** Error code of every refusal; 3 (purchase needed) is never given. */
    public static final int UNAVAILABLE = 1;

    /** Signed in; no game code sets it (only tests may). */
    public static boolean enabled = false;
    /** The service web page is never opened. */
    public static boolean disabled = true;
    /** The service web page row is hidden. */
    public static boolean restricted = true;
    /** Number of achievements the service knows. */
    public static int total = 0;
    /** Credits of the account, unpaid; no game code sets it (only tests may). */
    public static int balance = 0;

    private static Crypto instance;
    private int errorCode;

    private Crypto(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    private static Crypto unavailable() {
        return new Crypto(UNAVAILABLE, "Service not available");
    }

    public static Crypto getInstance() {
        if (instance == null) {
            instance = new Crypto(0, null);
        }
        return instance;
    }

    public static Crypto open(boolean local) throws Crypto {
        throw unavailable();
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isActive() {
        return enabled;
    }

    public static boolean checkKey() {
        return true;
    }

    public static void refresh() {
    }

    public static boolean check() throws Crypto {
        throw unavailable();
    }

    public static byte[] decode(String encoded, int seed, boolean flag) {
        return null;
    }

    public String[] query(String fields, String key, int from, int count) throws Crypto {
        throw unavailable();
    }

    public String getSmsSuffix() throws Crypto {
        return "";
    }

    public String getServiceUrl() {
        return "";
    }

    public int getBalance(boolean refresh) throws Crypto {
        return balance;
    }

    public String getLabel(boolean refresh) throws Crypto {
        return "" + balance;
    }

    public byte[] download(int itemId) throws Crypto {
        throw unavailable();
    }

    public void register(Object session) {
    }

    public void send(byte[] flags) throws Crypto {
        throw unavailable();
    }

    public byte[] getStates(boolean refresh) throws Crypto {
        throw unavailable();
    }

    public boolean submit(int index) throws Crypto {
        throw unavailable();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
