import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player (MMAPI) and the sound on/off setting. Tracks are resources named by the
 * constructor's list; a missing track or a device without the player plays nothing. No call
 * throws into the game. Playback is started on a short thread of the set priority.
 */
public class Settings implements Runnable {
    /** Sound on. */
    static boolean enabled;

    /** Content types by player type (property SMTYPE). */
    private static final String[] TYPES = {"audio/midi", "audio/x-wav", "audio/mpeg", "audio/amr"};

    private final String[] names;
    private final String contentType;
    private Player player;
    private int playerTrack = -1;
    private int track;
    private int loops;
    private int level = -1;
    private int priority = Thread.NORM_PRIORITY;
    private boolean playing;

    Settings(String[] names, int type) {
        this.names = names;
        this.contentType = TYPES[type >= 0 && type < TYPES.length ? type : 0];
    }

    void setPriority(int priority) {
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    }

    /** Volume 0..100. */
    synchronized void setLevel(int level) {
        this.level = level;
        applyLevel();
    }

    private void applyLevel() {
        if (player != null && level > -1) {
            VolumeControl v = (VolumeControl) player.getControl("VolumeControl");
            if (v != null) {
                v.setLevel(level);
            }
        }
    }

    synchronized boolean isPlaying() {
        return playing && (player == null || player.getState() == Player.STARTED);
    }

    /** Plays track; loops -1 repeats for ever. */
    synchronized void play(int track, int loops) {
        this.track = track;
        this.loops = loops;
        playing = true;
        try {
            Thread t = new Thread(this);
            t.setPriority(priority);
            t.start();
        } catch (Exception e) {
            playing = false;
        }
    }

    public synchronized void run() {
        if (!playing) {
            return;
        }
        try {
            if (player == null || playerTrack != track) {
                close();
                InputStream in = Platform.openResource(names[track]);
                if (in == null) {
                    playing = false;
                    return;
                }
                player = Manager.createPlayer(in, contentType);
                player.realize();
                player.prefetch();
                playerTrack = track;
                applyLevel();
            }
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Exception e) {
            playing = false;
        }
    }

    /** Stops the music; the player is kept for the next play. */
    synchronized void pause() {
        playing = false;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /** Stops the music and releases the player. */
    synchronized void stop() {
        playing = false;
        close();
    }

    private void close() {
        if (player != null) {
            player.close();
            player = null;
            playerTrack = -1;
        }
    }
}
