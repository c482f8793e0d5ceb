/*
 * Builds every game data file as in-memory tables, writes them under OUT, then reads them back and
 * checks them. menus() fills the per-state screen arrays. buildA() turns those arrays into blocks
 * 80..91 through menuBlocks(), so menus() must run before it. buildD0 fills the static drawing
 * tables, and each Level object encodes one map file. check() parses the written files into buf,
 * shortData, rb, rs, tiles and timing, in an order that later checks rely on. It counts failed
 * checks instead of stopping, and throws an IOException at the end if any failed.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the data files the game reads into src/main/resources and then reads them back
 * with the same layout rules as the loaders (GameCanvas.loadDataTables, loadSpriteTables,
 * loadTilesets, loadSpriteImages, GameScreen.loadLevel).
 *
 * Run from the project root: java tools/MakeData.java
 *
 * Files: a, d (tables), d0 (drawing tables), ml (tileset), i0 (empty image pack),
 * mi0..mi6 (levels), menu.png, l2, logo/*.png (placeholder art).
 * Not written here: the fonts f0..f3, the string table, sn8p and the music.
 */
public class MakeData {

    /**
     * The output path is relative, so the tool has to be started from the project root.
     */
    static final String OUT = "src/main/resources";

    // Palette.colors indices used by the drawn elements.
    static final int BLACK = 0, WHITE = 1, GRASS = 2, ROCK = 3, BLUE = 4, RED = 5, DARKBLUE = 6,
            DARKRED = 7, YELLOW = 8, ORANGE = 9, GREY = 10, GREEN = 11, DARKGREY = 12, GOLD = 13,
            PANEL = 14;

    /**
     * The steps run in a fixed order. menus() fills the state tables that buildA copies into
     * blocks 80..91. check() runs last, because it reads the written files back from disk rather
     * than the in-memory tables. mkdirs creates logo/ for the placeholder images, and its result
     * is not checked.
     */
    public static void main(String[] args) throws IOException {
        new File(OUT, "logo").mkdirs();
        menus();
        write("a", buildA());
        write("d", buildD());
        write("d0", buildD0());
        write("ml", buildMl());
        // The image pack is one 0xFF byte, which checkDrawing requires as its first byte.
        write("i0", new byte[] {(byte) 0xFF});
        // Writes LEVELS[n] to file mi<n>, so the array index is the level number.
        for (int n = 0; n < LEVELS.length; n++) {
            write("mi" + n, LEVELS[n].bytes());
        }
        images();
        check();
        System.out.println("resources written to " + OUT + " and checked");
    }

    // ------------------------------------------------------------------ menus (/a 80..91)

    static final int LIST = 0, TEXT = 1;
    /**
     * Every per-state table has 128 entries. bits() packs the 128 flags of a state table into 16
     * bytes.
     */
    static final int STATES = 128;

    // Entry ids are at the same time string ids (texts[0][id]) and indices into block 83.
    static final int E_CAMPAIGN = 0, E_CUSTOM = 1, E_ONLINE = 3, E_OPTIONS = 5, E_HELP = 6,
            E_RANK = 7, E_ABOUT = 8, E_SOUND = 9, /* 10 = sound on label */ E_DETAIL = 11,
            E_MOREGAMES = 12, E_EXIT = 15, E_CONTINUE = 16, E_NEWGAME = 17, E_NEWMAP = 18,
            E_EASY = 19, E_HARD = 20, E_START = 21, E_EXIT_YES = 22, E_VICTORY_NEXT = 23,
            E_RETRY = 24, E_MAINMENU = 25, E_SOUNDASK_OK = 26, E_HINTS_YES = 27, E_RESUME = 28,
            E_SAVE = 29, E_SAVE_YES = 30, E_OBJECTIVE = 31, E_QUIT = 32, E_QUIT_YES = 33,
            E_NO = 34, E_T_CONTROLS = 35, E_T_UNITS = 36, E_T_GOALS = 37, E_OK_MAIN = 38,
            E_G_CONTROLS = 41, E_G_UNITS = 42, E_G_GOALS = 43, E_OK_TOPICS = 44,
            E_SOUND_MENU = 45, E_GAME_SOUND = 46, E_OK_HELP = 47, E_REPORT_NEXT = 48,
            E_GAME_HELP = 57;
    // Ids used only as screen titles.
    static final int T_DIFFICULTY = 39, T_VICTORY = 53, T_DEFEAT = 54, T_HINTS = 55,
            T_ENDING = 56;

    // Message ids shown in text boxes (openTextBox). The research panel shows 61 + research
    // index (0..23); message s - 7 is titled as screen s (19..28). Rank (31) and ending (47) have
    // no such slot: they keep a title at 62 and 63, research indexes the lab never shows.
    static final int M_WAIT = 25, M_RANK = 62, M_ENDING = 63, M_ABOUT = 12, M_CONTROLS = 15,
            M_UNITS = 16, M_GOALS = 17, M_HINTS = 21;

    /**
     * Holds the target of each entry id, 58 in all. Ids never passed to entry() keep 0, the main
     * menu state.
     */
    static int[] action = new int[58];              // block 83, by entry id
    /**
     * Holds the entry ids of each state's list in display order. menuBlocks flattens them into
     * block 80 and stores the start offsets in block 81.
     */
    static int[][] entries = new int[STATES][];     // block 80/81, by state
    static int[] title = new int[STATES];           // block 82
    /**
     * Holds message ids as stored, not as shown: states from 19 up hold the id minus 12, and -1
     * means no message.
     */
    static int[] message = new int[STATES];         // block 84 (raw table value)
    static int[] back = new int[STATES];            // block 85
    static boolean[] text = new boolean[STATES];    // block 89
    static boolean[] leftKey = new boolean[STATES]; // block 90
    static boolean[] rightKey = new boolean[STATES];// block 91

    /**
     * Records where an entry leads. A non-negative target is a screen state. A negative target is
     * an action of the game code; the save/load test uses -2 for Continue and -3 for the save
     * writer.
     */
    static void entry(int id, int target) {
        action[id] = target;
    }

    /** msg is the message id the text box shows; states from 19 up store it minus 12. */
    static void screen(int s, int kind, int titleId, int msg, int backTo, boolean left, boolean right,
            int... ids) {
        entries[s] = ids;
        title[s] = titleId;
        // Example: screen 19 with M_ABOUT (12) stores 0, and screen 28 with M_HINTS (21) stores 9.
        // Screens below 19 store the id unchanged, so screen 3 stores M_WAIT (25). A negative
        // message id is always stored as -1.
        message[s] = msg < 0 ? -1 : (s >= 19 ? msg - 12 : msg);
        back[s] = backTo;
        // Only TEXT screens set the flag, which goes into block 89 and is tested by isScreen.
        text[s] = kind == TEXT;
        leftKey[s] = left;
        rightKey[s] = right;
    }

    /**
     * First resets every state to an empty list with no title, no message and back target 0. Then
     * it configures the code states 100..127, assigns each entry's action, defines each screen,
     * and finally copies titles for text-box messages. Later calls overwrite earlier ones, so a
     * screen() call replaces the defaults of its state.
     */
    static void menus() {
        for (int s = 0; s < STATES; s++) {
            entries[s] = new int[0];
            title[s] = -1;
            message[s] = -1;
            back[s] = 0;
        }
        // Code states from 100 up: 101 BACK_ACTION (dialog) .. 112 exitState. OK_ACTION (103) is
        // the list screen of the hub, shop and map lists (labels): a title slot >= 0 lets the
        // painter show its dynamic title.
        for (int s = 100; s < STATES; s++) {
            // States 100, 103 and 113..127 get title slot 0; the rest of 100..112 get -1. All code
            // states get back target -3, and both soft keys are enabled.
            title[s] = s == 100 || s == 103 || s > 112 ? 0 : -1;
            back[s] = -3;
            leftKey[s] = true;
            rightKey[s] = true;
        }
        text[101] = true;   // BACK_ACTION, the dialog
        text[104] = true;   // loadState, waiting for the service
        // Stored minus 12 like the other states from 19 up, so state 104 shows message 25
        // (M_WAIT).
        message[104] = M_WAIT - 12;

        // Campaign leads to screen 4, Custom to 5, Online to 6, Options to 13, Help to 21, Rank to
        // 30 (shown as 31) and About to 19. Entries with negative targets run code actions instead
        // of opening a screen.
        entry(E_CAMPAIGN, 4);
        entry(E_CUSTOM, 5);
        entry(E_ONLINE, 6);
        entry(E_OPTIONS, 13);
        entry(E_HELP, 21);
        entry(E_RANK, 30);
        entry(E_ABOUT, 19);
        entry(E_SOUND, -8);
        entry(E_DETAIL, -9);
        entry(E_MOREGAMES, -5);
        entry(E_EXIT, 20);
        entry(E_CONTINUE, -2);
        entry(E_NEWGAME, 10);
        // Online and New map both lead to state 6, which has no table screen. checkMenus accepts
        // target 6 explicitly.
        entry(E_NEWMAP, 6);
        // Both difficulty choices open the hints screen 28, whose Yes entry leads to the mission
        // card, screen 9.
        entry(E_EASY, 28);
        entry(E_HARD, 28);
        entry(E_START, -6);
        entry(E_EXIT_YES, -5);
        entry(E_VICTORY_NEXT, 12);
        entry(E_RETRY, 9);
        entry(E_MAINMENU, 0);
        entry(E_SOUNDASK_OK, 0);
        entry(E_HINTS_YES, 9);
        entry(E_RESUME, -7);
        entry(E_SAVE, 37);
        entry(E_SAVE_YES, -3);
        entry(E_OBJECTIVE, 17);
        entry(E_QUIT, 29);
        entry(E_QUIT_YES, 0);
        entry(E_NO, 1);
        entry(E_T_CONTROLS, 22);
        entry(E_T_UNITS, 23);
        entry(E_T_GOALS, 24);
        entry(E_OK_MAIN, 0);
        entry(E_G_CONTROLS, 15);
        entry(E_G_UNITS, 15);
        entry(E_G_GOALS, 15);
        entry(E_OK_TOPICS, 21);
        entry(E_SOUND_MENU, 11);
        entry(E_GAME_SOUND, -8);
        entry(E_OK_HELP, 14);
        entry(E_REPORT_NEXT, 9);
        entry(E_GAME_HELP, 14);

        // Main menu: the drawn list leaves out the second-to-last entry, and its last row (the
        // exit) also raises the exit prompt.
        screen(0, LIST, -1, -1, -3, true, false, E_CAMPAIGN, E_CUSTOM, E_ONLINE, E_OPTIONS,
                E_HELP, E_RANK, E_ABOUT, E_MOREGAMES, E_EXIT);
        // In-game menu (Back during play); its title is texts[3][51].
        screen(1, LIST, 0, -1, -2, true, true, E_RESUME, E_SAVE, E_GAME_SOUND, E_OBJECTIVE,
                E_GAME_HELP, E_QUIT);
        // Panel help text has no message and back target -2, and only the right soft key is
        // active.
        screen(2, TEXT, -1, -1, -2, false, true);                 // panel help text
        screen(3, TEXT, -1, M_WAIT, -3, false, false);            // drawn for CANCEL_ACTION
        // The Campaign title uses entry id E_CAMPAIGN as its string id, since entry ids also index
        // texts[0].
        screen(4, LIST, E_CAMPAIGN, -1, 0, true, true, E_CONTINUE, E_NEWGAME);
        screen(5, LIST, E_CUSTOM, -1, 0, true, true, E_CONTINUE, E_NEWMAP);
        // Screens 9 and 12 draw layout 141 instead of a list; marked as text so up/down do
        // not move the hidden list index.
        screen(9, TEXT, -1, -1, 0, true, true, E_START);          // mission card
        // The difficulty screen uses a title-only id (39), because no entry carries the text
        // "difficulty".
        screen(10, LIST, T_DIFFICULTY, -1, 0, true, true, E_EASY, E_HARD);
        // The sound menu goes back to options (13), not to the main menu.
        screen(11, LIST, E_SOUND_MENU, -1, 13, true, true, E_SOUND);
        screen(12, TEXT, -1, -1, 0, true, true, E_REPORT_NEXT);   // mission report
        screen(13, LIST, E_OPTIONS, -1, 0, true, true, E_SOUND_MENU, E_DETAIL);
        screen(14, LIST, E_HELP, -1, 1, true, true, E_G_CONTROLS, E_G_UNITS, E_G_GOALS);
        // The three help pages share one screen. Its OK entry and its back target both return to
        // the in-game help list, screen 14.
        screen(15, TEXT, E_HELP, -1, 14, true, true, E_OK_HELP);  // pages 1..3
        screen(17, TEXT, E_OBJECTIVE, -1, -2, false, true);       // objective of the level
        screen(18, TEXT, -1, -1, -2, true, true);                 // story pages, layout 140
        screen(19, TEXT, E_ABOUT, M_ABOUT, 0, true, true, E_OK_MAIN);
        screen(20, LIST, E_EXIT, -1, 0, true, true, E_EXIT_YES);
        screen(21, LIST, E_HELP, -1, 0, true, true, E_T_CONTROLS, E_T_UNITS, E_T_GOALS);
        screen(22, TEXT, E_T_CONTROLS, M_CONTROLS, 21, true, true, E_OK_TOPICS);
        screen(23, TEXT, E_T_UNITS, M_UNITS, 21, true, true, E_OK_TOPICS);
        screen(24, TEXT, E_T_GOALS, M_GOALS, 21, true, true, E_OK_TOPICS);
        screen(25, LIST, T_VICTORY, -1, 0, true, true, E_VICTORY_NEXT);
        screen(26, LIST, T_DEFEAT, -1, 0, true, true, E_RETRY, E_MAINMENU);
        screen(27, LIST, -1, -1, 0, true, true, E_SOUNDASK_OK);   // sound question
        screen(28, TEXT, T_HINTS, M_HINTS, 9, true, true, E_HINTS_YES);
        screen(29, LIST, E_QUIT, -1, 1, true, true, E_QUIT_YES, E_NO);
        // State 30 never shows, because shown() maps it to 31. So the rank screen is defined at
        // 31.
        screen(31, TEXT, E_RANK, M_RANK, 0, true, true, E_OK_MAIN); // state 30 shows as 31
        // On the save confirmation, Yes runs action -3 and No returns to the in-game menu, state
        // 1.
        screen(37, LIST, E_SAVE, -1, 1, true, true, E_SAVE_YES, E_NO);
        // The ending has no entry leading to it. checkMenus reaches it through the report screen
        // (12) once the campaign is finished.
        screen(47, TEXT, T_ENDING, M_ENDING, 0, true, true, E_OK_MAIN);
        // Text screens from state 19 up take their title from block 82 at message + 7
        // (messages 12..21 and 61..84; others show none).
        for (int s = 19; s < 100; s++) {
            // Gives a text box the title of the screen that shows it. For screens 19..28 the
            // message is s - 7, so the copy writes a screen's title onto itself. Screen 31 stores
            // 50, so msg is 62, and title[69] receives E_RANK. Screen 47 stores 51, so msg is 63,
            // and title[70] receives T_ENDING.
            int msg = message[s] + 12;
            if (text[s] && message[s] >= 0 && (msg <= 21 || msg >= 61 && msg <= 84)) {
                title[msg + 7] = title[s];
            }
        }
    }

    // ------------------------------------------------------------------ /a

    static byte[][] blocks = new byte[139][];
    static short[][] shortGroups = new short[9][];

    /**
     * Each value is narrowed to its low 8 bits, so values of 128..255 are stored as negative bytes
     * (0x80 becomes -128). Any value that at() must read as positive has to stay at 127 or below.
     */
    static void block(int k, int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        blocks[k] = b;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, v);
        return a;
    }

    // Unit types used: 0 human soldier, 7 human tank, 6 enemy soldier, 8 enemy tank.
    static int[] perType(int dflt, int soldierH, int tankH, int soldierE, int tankE) {
        // Fills 19 unit types with a default value and overrides the four types the levels use.
        int[] a = fill(19, dflt);
        a[0] = soldierH;
        a[7] = tankH;
        a[6] = soldierE;
        a[8] = tankE;
        return a;
    }

    /**
     * Returns 0..7, with 0 for north (dy < 0), counting clockwise in 45-degree steps. For (1, 0):
     * atan2(1, 0) = pi/2, which gives 2 (east). For (-1, 0): -pi/2 gives -2, and + 8 gives 6
     * (west). For (0, 1): atan2(0, -1) = pi gives 4. A zero offset also returns 0.
     */
    static int direction(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // 0 = north (dy < 0), clockwise in steps of 45 degrees.
        double a = Math.atan2(dx, -dy);
        return ((int) Math.round(a / (Math.PI / 4)) + 8) % 8;
    }

    /**
     * Fills blocks 0..132 and short groups 0..8, then serialises them in the layout checkTables
     * parses. Blocks left unset become empty arrays before writing.
     */
    static byte[] buildA() throws IOException {
        int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
        int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};
        // Block 0 holds 4 values per s in 0..7. Bit 2 of s sets the x sign and bit 1 the y sign.
        // Odd s gives an axis step (sx, 0), even s gives (0, sy), and both are followed by the
        // diagonal (sx, sy). Example: s = 5 gives sx = 1, sy = -1, axis (1, 0) and diagonal (1,
        // -1).
        int[] b0 = new int[32];
        for (int s = 0; s < 8; s++) {
            int sx = (s & 4) != 0 ? 1 : -1;
            int sy = (s & 2) != 0 ? 1 : -1;
            b0[s * 4] = (s & 1) != 0 ? sx : 0;
            b0[s * 4 + 1] = (s & 1) != 0 ? 0 : sy;
            b0[s * 4 + 2] = sx;
            b0[s * 4 + 3] = sy;
        }
        block(0, b0);
        int[] b1 = new int[16];
        // Block 1 stores the x steps of directions 0..7 in entries 0..7 and their y steps in
        // entries 8..15, matching direction(). For example, d = 2 gives (1, 0).
        for (int d = 0; d < 8; d++) {
            b1[d] = dirX[d];
            b1[8 + d] = dirY[d];
        }
        block(1, b1);
        int[] b2 = new int[9];
        int[] b3 = new int[9];
        // Both blocks map a unit offset to its direction but use different index orders. Block 2
        // uses dx + 3*dy + 4, and block 3 uses 3*(dx+1) + (dy+1). For (1, -1): b2[2] = 1 and b3[6]
        // = 1.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                b2[dx + 3 * dy + 4] = direction(dx, dy);
                b3[(dx + 1) * 3 + (dy + 1)] = direction(dx, dy);
            }
        }
        block(2, b2);
        block(3, b3);
        // Covers a 31 x 31 square of offsets -15..15. Each entry holds the Chebyshev distance
        // shifted left by 3, OR'd with the direction. Example: (3, -5) has distance 5 and
        // direction 1, so index (10)*31 + 18 = 328 holds 41. The largest value is 15 << 3 | 7 =
        // 127, which still fits a signed byte.
        int[] b4 = new int[961];
        for (int dy = -15; dy <= 15; dy++) {
            for (int dx = -15; dx <= 15; dx++) {
                b4[(dy + 15) * 31 + dx + 15] = Math.max(Math.abs(dx), Math.abs(dy)) << 3 | direction(dx, dy);
            }
        }
        block(4, b4);
        // Has 17 rows of 21 entries, each twice the larger coordinate. checkTables requires 21 *
        // (range + 2) to fit its 357 entries; range 5 needs 147.
        int[] b5 = new int[21 * 17];
        for (int dy = 0; dy < 17; dy++) {
            for (int dx = 0; dx < 21; dx++) {
                b5[21 * dy + dx] = 2 * Math.max(dx, dy);
            }
        }
        block(5, b5);
        block(6, fill(31, 31));
        block(7, fill(16, 0));
        block(8, fill(72, 8));
        // Each 0x80 is stored as the byte -128.
        block(9, fill(72, 0x80));
        block(10, 1, 51, 1, 51);
        block(11, 50, 100, 50, 100);
        block(16, 30, 30, 30, 30);
        // Speed classes 1 (2 frames per step) and 2 (4 frames); class 0 is never used because
        // block 27 is also a modulus.
        block(17, 0, -15, 0, 8, -15, -8);
        block(18, 0, -15, 0, 8, -15, -8);
        block(19, 0, -10, 0, 5, -10, -5);
        block(20, 0, 0, 2);
        block(21, 0, -10, 0, 5, -10, -5);
        block(22, 0, 0, 2);
        block(23, 2, 2, 4);
        block(24, 2, 2, 4);
        block(25, 0, 1, 0, 1, 2, 3);
        block(26, 0, 1, 0, 1, 2, 3);
        // Humans and enemies share speed classes: soldiers use class 1 and tanks class 2.
        // checkTables requires the class to be at least 1 and to have non-zero entries in blocks
        // 23 and 24.
        block(27, perType(1, 1, 2, 1, 2));        // speed class
        block(28, perType(5, 5, 6, 5, 6));        // sight, slot-0 range
        block(29, perType(0, 0, 3, 0, 2));        // armour
        block(30, perType(3, 3, 4, 3, 4));        // chase distance
        block(31, perType(5, 5, 14, 5, 14));      // attack shown in panels
        block(32, fill(57, 0));                   // weapon slots snap to their target
        // For i in 0..14, d = (i - 7) mod 8, kept non-negative. Then 0 maps to 0, 1..4 to 1 and
        // 5..7 to -1. Examples: i = 7 gives 0, i = 3 gives d = 4 and so 1, and i = 12 gives d = 5
        // and so -1.
        int[] b33 = new int[15];
        for (int i = 0; i < 15; i++) {
            int d = ((i - 7) % 8 + 8) % 8;
            b33[i] = d == 0 ? 0 : d <= 4 ? 1 : -1;
        }
        block(33, b33);
        // Holds 3 weapon slots for each of 19 types. Slot 0 holds the weapon kind (1 for types 7
        // and 8, 0 otherwise), and slots 1 and 2 stay -1.
        int[] b34 = fill(57, -1);
        for (int t = 0; t < 19; t++) {
            b34[t * 3] = t == 7 || t == 8 ? 1 : 0;  // weapon kind of slot 0
        }
        block(34, b34);
        // Weapon kinds: 0 rifle, 1 cannon, the rest copy the rifle.
        block(35, kinds(5, 14));    // damage
        int[] range = kinds(4, 5);
        range[2] = 3;               // kind 2: the headquarters' gun
        block(36, range);
        block(37, kinds(10, 20));   // fire cycle (modulus)
        block(38, kinds(1, 1));     // projectile speed (divisor)
        block(39, kinds(0, 0));
        block(40, kinds(4, 4));
        block(42, perType(30, 40, 90, 25, 70));   // hit points
        block(43, perType(10, 10, 25, 10, 25));
        block(44, perType(5, 5, 12, 5, 12));
        int[] step = kinds(1, 1);
        int[] shots = kinds(0, 0);
        step[2] = 2;                // buildings fire while the counter is below block 46,
        shots[2] = 2;               // on counts 1, 1 + step, ...
        block(45, step);
        block(46, shots);
        block(47, kinds(0, 0));
        block(48, kinds(0, 0));
        block(49, kinds(0, 1));     // projectile sprite set: 1277 + (set << 5) + direction
        block(51, 0, 0, 0, 0);
        block(52, fill(19, -1));
        block(53, fill(8, 0));
        block(54, 3, 4, 5);
        block(55, 3, 4, 5);
        // Holds two values per unit type (30 and 20). checkTables requires both to be positive for
        // each used type.
        int[] b56 = new int[38];
        for (int t = 0; t < 19; t++) {
            b56[t * 2] = 30;
            b56[t * 2 + 1] = 20;
        }
        block(56, b56);
        block(57, fill(19, 0));
        block(58, fill(19, 0));
        // Buildings: 0 human headquarters, 8 enemy headquarters.
        int[] hp = fill(15, 100);
        hp[0] = 150;
        hp[8] = 150;
        hp[PLANT] = 10;             // player-built: start at a tenth, +1 every 3 frames
        hp[BARRACKS] = 20;
        hp[LAB] = 20;
        block(59, hp);
        // Only the two headquarters (types 0 and 8) get a weapon, kind 2. Kind 2 has the shorter
        // range 3 and the step/shot settings of blocks 45 and 46.
        int[] gun = fill(15, -1);   // weapon kind per building type
        gun[0] = 2;
        gun[8] = 2;
        block(60, gun);
        int[] power = fill(15, 0);  // consumption; a finished power plant supplies 6
        power[BARRACKS] = 3;
        power[LAB] = 3;
        block(61, power);
        block(62, fill(30, 0));
        // Holds four bytes per building type. checkTables requires the third and fourth to be at
        // least 1.
        int[] b63 = new int[60];
        for (int t = 0; t < 15; t++) {
            b63[t * 4] = 15;
            b63[t * 4 + 1] = 10;
            b63[t * 4 + 2] = 1;
            b63[t * 4 + 3] = 1;
        }
        block(63, b63);
        block(65, fill(15, 8));
        block(66, 1, 2, 3, 4, 5, 6, 7, 8);
        // Holds 12 key entries. Entries 1, 3, 7 and 9 map to 1..4, and all other keys get 127.
        int[] b67 = fill(12, 127);  // keys 1, 3, 7, 9 -> groups / popup rows 1..4
        b67[1] = 1;
        b67[3] = 2;
        b67[7] = 3;
        b67[9] = 4;
        block(67, b67);
        block(68, 0, 0, 0);
        block(69, 0, 0, 0);
        block(70, 12);
        block(71, 12);
        block(72, 12);
        // Minimap colours for the 15 value classes of short group 3 (visible, then explored).
        int[] rgb = {0x000000, 0xE03030, 0x3070FF, 0x2E7D32, 0x80B0FF, 0xFF9040, 0x9E9E9E,
                0xFFE040, 0x505050, 0x8B5A2B, 0x8B5A2B, 0x6080A0, 0xA06060, 0xFFFFFF, 0xFFFFFF};
        // Splits each RGB colour into one block per channel: red goes to 73/76, green to 74/77 and
        // blue to 75/78. The first block of each pair holds the channel value, the second half of
        // it. For 0xE03030, red is 224 (stored as -32) and its explored value is 112.
        for (int c = 0; c < 3; c++) {
            int[] vis = new int[15];
            int[] seen = new int[15];
            for (int i = 0; i < 15; i++) {
                vis[i] = rgb[i] >> (16 - 8 * c) & 0xFF;
                seen[i] = vis[i] / 2;
            }
            block(73 + c, vis);
            block(76 + c, seen);
        }
        int[] b79 = new int[15];
        for (int i = 0; i < 15; i++) {
            b79[i] = i;
        }
        block(79, b79);
        // Must follow menus(), which filled the state tables this copies into blocks 80..91.
        menuBlocks();
        block(92, 0, 7, 6, 8);      // catalogue item -> unit type
        block(93, 0, 1, 2, 3, 4);   // build item -> building type (names 63 + type)
        int[] category = fill(15, -1);
        category[HUMAN_HQ] = 0;     // HQ-type (build range centre), opens the build panel
        category[BARRACKS] = 1;     // produces from list 97/98
        block(94, category);
        // Fills the six list/bounds pairs 95..106 with empty lists and (0, 0) bounds first. The
        // lines below then overwrite 95..98.
        for (int c = 0; c < 6; c++) {
            block(95 + 2 * c);
            block(96 + 2 * c, 0, 0);
        }
        block(95, PLANT, BARRACKS, LAB);    // build list (tech level 0)
        // The build list runs from entry 0 of block 95 up to, but not including, entry 3.
        // checkTables walks this range and maps each item through block 93 to a building type.
        block(96, 0, 3);
        block(97, 0, 0, 1);         // barracks: soldier; soldier and tank at tech level 1 (research 5)
        // The bounds (0, 1, 3) split block 97 into tech level 0 = item 0 (soldier) and tech level
        // 1 = items 1..2 (soldier, tank). Block 92 maps these items to types 0 and 7.
        block(98, 0, 1, 3);
        block(107);
        block(108, 0);
        block(109, fill(19, 0));
        block(110);
        block(111, 0, 0);
        block(112);
        block(113, 0, 0);
        block(114, 3, 2, 1);        // units per opcode-27 spawn for level value % 3
        block(115, 0, 0, 0);
        block(116, 0, 7);           // human lists: group 0 soldier, group 1 tank
        block(117, 0, 1, 2);
        block(118);
        block(119, 0, 0);
        block(120, 6, 8, 6, 6, 8);  // enemy lists: 0 soldier, 1 tank, 2 mixed
        block(121, 0, 1, 2, 5);
        block(122);
        block(123, 0, 0);
        block(124, fill(7, 0));
        int[] buildIcon = fill(16, 0);  // build item -> icon group offset from G_BUILD_ICON
        buildIcon[BARRACKS] = 1;
        buildIcon[LAB] = 2;
        block(125, buildIcon);
        block(126, fill(16, 5));
        // Research: the lab panel opens on index 0, marked done here; only research 5 (tech
        // level 1 of the barracks list) is offered, all others are blocked.
        int[] done = fill(48, 0);
        int[] blocked = fill(48, -1);
        for (int slot = 0; slot < 8; slot++) {
            done[slot * 6] = 1;
            blocked[slot * 6] = ~(1 << RESEARCH);
        }
        block(127, done);
        block(128, blocked);
        block(129, fill(8, 0));
        block(130, 50, 50, 50);
        block(131, 50, 50, 50);
        block(132, 2, 4, 127);      // rank rises after the 3rd and the 5th mission
        // Any block never set becomes empty, so the writer and menuBlocks never meet null. Index 0
        // of an empty block is still written as length 0.
        for (int k = 0; k < 139; k++) {
            if (blocks[k] == null) {
                blocks[k] = new byte[0];
            }
        }

        shortGroups[0] = shorts(-10153, -3297, -1871, -1219, -821, -535, -303, -98, 98, 303, 535,
                821, 1219, 1871, 3297, 10153);
        shortGroups[1] = shorts();
        shortGroups[2] = shorts(1001, 1100, 1101, 1200);
        shortGroups[3] = shorts(-101, -51, -1, 0, 50, 100, 120, 123, 124, 127, 1000, 1100, 1200,
                32767, 32767);
        shortGroups[4] = shortFill(19, 0);
        shortGroups[5] = shortFill(19, 10);
        shortGroups[6] = shortFill(21, 10);
        // Holds building costs by type. checkTables requires each build item to have a positive
        // cost here: plant 150, barracks 250, lab 300.
        shortGroups[6][PLANT] = 150;
        shortGroups[6][BARRACKS] = 250;
        shortGroups[6][LAB] = 300;
        shortGroups[7] = shortFill(48, 100);
        // Every research costs 100, and research 5 costs 200, the amount ResearchTest expects to
        // be spent.
        shortGroups[7][RESEARCH] = 200;
        // Holds 21 points, k = 0..20, on a radius-20 circle, stored as x, y pairs. The last point
        // repeats the first, and the first x is 20, which checkTables checks.
        short[] circle = new short[42];
        for (int k = 0; k <= 20; k++) {
            circle[2 * k] = (short) Math.round(20 * Math.cos(2 * Math.PI * k / 20));
            circle[2 * k + 1] = (short) Math.round(20 * Math.sin(2 * Math.PI * k / 20));
        }
        shortGroups[8] = circle;

        // Each block is written as a 2-byte little-endian length followed by its bytes. write(int)
        // keeps only the low byte, so block 4 (961 bytes) starts with 0xC1, 0x03. The 9 short
        // groups follow in the same way, with each value written low byte first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < 139; k++) {
            out.write(blocks[k].length & 0xFF);
            out.write(blocks[k].length >> 8);
            out.write(blocks[k]);
        }
        for (int c = 0; c < 9; c++) {
            out.write(shortGroups[c].length & 0xFF);
            out.write(shortGroups[c].length >> 8);
            for (short v : shortGroups[c]) {
                out.write(v & 0xFF);
                out.write(v >> 8 & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * Holds 25 weapon-kind values: kind 1 gets the cannon value and all other kinds the rifle
     * value.
     */
    static int[] kinds(int rifle, int cannon) {
        int[] a = fill(25, rifle);
        a[1] = cannon;
        return a;
    }

    /**
     * Each int is narrowed to 16 bits. 32767 is the largest value kept exactly.
     */
    static short[] shorts(int... v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            s[i] = (short) v[i];
        }
        return s;
    }

    static short[] shortFill(int n, int v) {
        return shorts(fill(n, v));
    }

    /**
     * Flattens every state's entry list into block 80 and stores each state's start offset in
     * block 81. A final 129th offset marks where the last list ends. State 0 has 9 entries and
     * state 1 has 6, so block 81 begins 0, 9, 15. The offsets are narrowed to bytes and read back
     * signed, so all lists together must stay under 128 entries.
     */
    static void menuBlocks() {
        List<Integer> ids = new ArrayList<Integer>();
        int[] starts = new int[STATES + 1];
        for (int s = 0; s < STATES; s++) {
            starts[s] = ids.size();
            for (int id : entries[s]) {
                ids.add(id);
            }
        }
        starts[STATES] = ids.size();
        int[] b80 = new int[ids.size()];
        for (int i = 0; i < b80.length; i++) {
            b80[i] = ids.get(i);
        }
        block(80, b80);
        block(81, starts);
        block(82, title);
        block(83, action);
        block(84, message);
        block(85, back);
        block(86, fill(STATES, 0));
        // Block 88 holds 128 cleared flag bits.
        block(88, bits(new boolean[STATES]));
        block(89, bits(text));
        block(90, bits(leftKey));
        block(91, bits(rightKey));
    }

    /**
     * Sets bit s & 7 of byte s >> 3, least significant bit first. Example: state 101 sets bit 5 of
     * byte 12. The length is set.length / 8, so 128 flags give 16 bytes.
     */
    static int[] bits(boolean[] set) {
        int[] b = new int[set.length / 8];
        for (int s = 0; s < set.length; s++) {
            if (set[s]) {
                b[s >> 3] |= 1 << (s & 7);
            }
        }
        return b;
    }

    // ------------------------------------------------------------------ /d (stories)

    // Story s shows messages [139+s] .. [139+s+1]-1. Story 0 holds the in-game help pages
    // 1..3; story BRIEFING_STORY[N] is the briefing of mission N and BRIEFING_STORY[N]+1 its
    // epilogue.
    static final int[] BRIEFING_STORY = {1, 11, 15, 18, 20, 26, 28};
    // First page of each mission's story; an empty story before it holds the messages skipped
    // (the text screens' 12..17 and 21 and the notes 25, 30, 37 the code shows; missions 4 and
    // 6 follow 3 and 5 without one).
    static final int[] FIRST_PAGE = {4, 7, 18, 38, 41, 44, 47};

    /**
     * story139 holds 33 start pages: one for each of 32 stories plus an end marker. story141 holds
     * one speaker byte for each of 95 pages.
     */
    static byte[] story139 = new byte[33];
    static byte[] story141 = new byte[95];

    /**
     * Assigns consecutive page ranges. Story 0 starts at 1, and each mission's briefing gets 2
     * pages and its epilogue 1. The first story in each gap takes the pages from the current next
     * up to the mission's first page, and the rest of the gap stays empty. Mission 0: story 0
     * covers pages 1..3, story 1 (briefing) 4..5, story 2 (epilogue) 6. Mission 2: story 13 covers
     * 10..17, story 14 is empty, and the briefing starts at 18.
     */
    static byte[] buildD() {
        int next = 1;
        int s = 0;
        story139[s++] = (byte) next;
        next += 3;                                  // help pages 1..3
        for (int n = 0; n < BRIEFING_STORY.length; n++) {
            for (; s <= BRIEFING_STORY[n]; s++) {
                story139[s] = (byte) next;          // empty stories before this mission's
                next = FIRST_PAGE[n];
            }
            next += 2;                              // briefing: 2 pages
            story139[s++] = (byte) next;
            next += 1;                              // epilogue: 1 page
        }
        // Stories after the last epilogue start at the final page count and are empty. Entry 32
        // ends story 31.
        for (; s < 33; s++) {
            story139[s] = (byte) next;
        }
        for (int m = 0; m < 95; m++) {
            story141[m] = 0;                        // every page shows portrait/speaker 0
        }
        // Lays out 4 zero bytes, the 33 start pages, 32 zero bytes and the 95 speaker bytes, 164
        // bytes in all. checkTables copies these three parts into blocks 139, 140 and 141.
        byte[] d = new byte[4 + 33 + 32 + 95];
        System.arraycopy(story139, 0, d, 4, 33);
        System.arraycopy(story141, 0, d, 4 + 33 + 32, 95);
        return d;
    }

    // ------------------------------------------------------------------ /d0

    static final int ELEMENTS = 2031, GROUPS = 2157, ANIMS = 320, UNIT_ANIMS = 262,
            LAYOUTS = 146;

    /**
     * Holds six parallel element tables: kind, x, y, width, height and colour. Element ids index
     * the second dimension.
     */
    static int[][] el = new int[6][ELEMENTS];             // B0..B5
    /**
     * Each group id owns the member range groupFirst..groupLast in members. first 0 with last -1
     * is the empty range.
     */
    static short[] groupFirst = new short[GROUPS], groupLast = new short[GROUPS];
    static List<int[]> members = new ArrayList<int[]>();  // child, dx, dy, isGroup
    static short[] animFirst = new short[ANIMS], animLast = new short[ANIMS];
    static List<int[]> frames = new ArrayList<int[]>();   // id, dx, dy, isGroup
    static short[] unitAnimFirst = new short[UNIT_ANIMS], unitAnimLast = new short[UNIT_ANIMS];
    static List<int[]> unitFrames = new ArrayList<int[]>(); // part, dx, dy
    static List<int[]> parts = new ArrayList<int[]>();      // first, last piece
    static List<int[]> pieces = new ArrayList<int[]>();     // sprite, dx, dy, mode, layer
    /**
     * Holds building footprints in cells for 32 types. checkLevels uses them to keep buildings
     * inside the map and off occupied cells.
     */
    static byte[] footW = new byte[32], footH = new byte[32];
    static short[] layoutFirst = new short[LAYOUTS], layoutLast = new short[LAYOUTS];
    static List<int[]> layoutEntries = new ArrayList<int[]>(); // sprite, x, y, style, pass, key

    /**
     * checkDrawing checks the palette index of every element whose kind is 44..47.
     */
    static final int K_LINE = 44, K_OUTLINE = 45, K_FILL = 46;

    static void element(int e, int kind, int x, int y, int w, int h, int color) {
        el[0][e] = kind;
        el[1][e] = x;
        el[2][e] = y;
        el[3][e] = w;
        el[4][e] = h;
        el[5][e] = color;
    }

    static int[] e(int id, int dx, int dy) {
        return new int[] {id, dx, dy, 0};
    }

    static int[] g(int id, int dx, int dy) {
        return new int[] {id, dx, dy, 1};
    }

    /**
     * Appends the members in one call, so a group's members are contiguous. A group called with no
     * members gets last = first - 1 and so stays empty.
     */
    static void group(int id, int[]... ms) {
        groupFirst[id] = (short) members.size();
        for (int[] m : ms) {
            members.add(m);
        }
        groupLast[id] = (short) (members.size() - 1);
    }

    /**
     * Returns the new frame's index, so animations can name frame ranges.
     */
    static int frame(int[] f) {
        frames.add(f);
        return frames.size() - 1;
    }

    static void anim(int a, int first, int last) {
        animFirst[a] = (short) first;
        animLast[a] = (short) last;
    }

    /**
     * Appends the layout's entries contiguously, just as group() does for members.
     */
    static void layout(int type, int[]... es) {
        layoutFirst[type] = (short) layoutEntries.size();
        for (int[] x : es) {
            layoutEntries.add(x);
        }
        layoutLast[type] = (short) (layoutEntries.size() - 1);
    }

    /** A keyed layout entry (pass 2): group key and its position inside the group by order. */
    static int[] k(int key, int sprite, int x, int y) {
        // The key picks which part of the layout the painter fills in. Several entries may share
        // one key.
        return new int[] {sprite, x, y, 0, 2, key};
    }

    /** A generic layout entry drawn on the given pass with style 0 element, 1 group. */
    static int[] gen(int style, int pass, int sprite, int x, int y) {
        return new int[] {sprite, x, y, style, pass, 0};
    }

    // Elements
    static final int EL_GRASS = 1, EL_ROCK = 2, EL_SOLDIER_H = 3, EL_SOLDIER_E = 4, EL_TANK_H = 5,
            EL_TANK_E = 6, EL_HQ_H = 7, EL_HQ_E = 8, EL_HQ_EDGE = 9, EL_CURSOR = 10,
            EL_WRECK = 11, EL_BULLET = 12, EL_SHELL = 13, EL_SELECT = 14, EL_TITLE_LINE = 15,
            EL_ARROW_DOWN = 16, EL_ARROW_UP = 17, EL_KEY_EDGE = 18, EL_KEY_OK = 19,
            EL_KEY_BACK = 20, EL_KEY_IDLE = 21, EL_TOP_BAR = 22, EL_BOTTOM_BAR = 23,
            EL_PORTRAIT = 24 /* ..27 */, EL_RANK = 28 /* ..30 */, EL_EXPLODE = 31 /* ..33 */,
            EL_ACK_MOVE = 34, EL_ACK_ATTACK = 35, EL_POPUP = 36 /* ..39 */,
            EL_POPUP_SEL = 41, EL_ORDER = 42 /* ..45 */, EL_MAP_CURSOR = 46,
            EL_HIGHLIGHT = 50 /* ..59 */, EL_UNIT_BAR = 60 /* ..73 */, EL_BUILDING_BAR = 80,
            EL_BARS = 1430 /* ..1435 */, EL_PLANT = 90, EL_BARRACKS = 91, EL_LAB = 92,
            EL_SMALL_EDGE = 93, EL_PANEL = 94, EL_PANEL_TALL = 95, EL_ARROW_SIDE = 96,
            EL_LOCKED = 97, EL_DONE = 98, EL_POWER_LOW = 99;
    // Groups
    static final int G_GRASS = 1, G_ROCK = 2, G_SOLDIER_H = 3, G_SOLDIER_E = 4, G_TANK_H = 5,
            G_TANK_E = 6, G_WRECK = 7, G_HQ_H = 8, G_HQ_E = 9, G_CURSOR = 10,
            G_PORTRAIT = 11 /* ..14 */, G_RANK = 15 /* ..17 */, G_KEY_LEFT = 18,
            G_KEY_LEFT_LABEL = 19 /* +1 = 20 idle */, G_KEY_RIGHT = 21,
            G_KEY_RIGHT_LABEL = 22 /* +1 = 23 idle */, G_TITLE_LINE = 24, G_SELECT = 25,
            G_ACK_MOVE = 26, G_ACK_ATTACK = 27, G_POPUP = 28 /* ..31 by width */,
            G_POPUP_SEL = 32, G_PLANT = 40, G_BARRACKS = 41, G_LAB = 42,
            G_BUILD_ICON = 43 /* ..45 */, G_ARROW_SIDE = 46, G_ARROW_UP = 47, G_ARROW_DOWN = 48,
            G_RESEARCH_ICON = 50 /* ..73 */, G_LOCKED = 74 /* +1 done */, G_BAR_FRAME = 76,
            G_POWER_LOW = 77;

    /**
     * Fills the element, group, frame, animation, unit and layout tables, then writes 26 byte
     * tables followed by 18 short tables. checkDrawing reads them into rb and rs by position.
     */
    static byte[] buildD0() throws IOException {
        // Terrain and map objects (cells are 30 x 20 pixels).
        element(EL_GRASS, K_FILL, 0, 0, 30, 20, GRASS);
        element(EL_ROCK, K_FILL, 3, 2, 24, 16, ROCK);
        element(EL_SOLDIER_H, K_FILL, 11, 6, 8, 8, BLUE);
        element(EL_SOLDIER_E, K_FILL, 11, 6, 8, 8, RED);
        element(EL_TANK_H, K_FILL, 6, 4, 18, 12, BLUE);
        element(EL_TANK_E, K_FILL, 6, 4, 18, 12, RED);
        // The headquarters fill 54 x 34 pixels of their 2 x 2 footprint (60 x 40).
        element(EL_HQ_H, K_FILL, 3, 3, 54, 34, DARKBLUE);
        element(EL_HQ_E, K_FILL, 3, 3, 54, 34, DARKRED);
        element(EL_HQ_EDGE, K_OUTLINE, 3, 3, 53, 33, WHITE);
        element(EL_CURSOR, K_OUTLINE, 0, 0, 29, 19, WHITE);
        element(EL_WRECK, K_FILL, 12, 8, 6, 4, DARKGREY);
        element(EL_BULLET, K_FILL, 0, 0, 2, 2, YELLOW);
        element(EL_SHELL, K_FILL, 0, 0, 3, 3, ORANGE);
        element(EL_SELECT, K_OUTLINE, 0, 0, 27, 17, YELLOW);
        element(EL_EXPLODE, K_FILL, 12, 7, 6, 6, ORANGE);
        element(EL_EXPLODE + 1, K_FILL, 9, 5, 12, 10, ORANGE);
        element(EL_EXPLODE + 2, K_FILL, 6, 3, 18, 14, YELLOW);
        element(EL_ACK_MOVE, K_OUTLINE, 4, 3, 21, 13, GREEN);
        element(EL_ACK_ATTACK, K_OUTLINE, 4, 3, 21, 13, RED);
        // Screens, panels and soft keys.
        element(EL_TITLE_LINE, K_LINE, 0, 0, 200, 0, WHITE);
        element(EL_ARROW_DOWN, K_FILL, 0, 0, 6, 3, WHITE);
        element(EL_ARROW_UP, K_FILL, 0, 0, 6, 3, WHITE);
        element(EL_KEY_EDGE, K_OUTLINE, 0, 0, 15, 13, WHITE);
        element(EL_KEY_OK, K_FILL, 3, 3, 10, 8, GREEN);
        element(EL_KEY_BACK, K_FILL, 3, 3, 10, 8, RED);
        element(EL_KEY_IDLE, K_FILL, 3, 3, 10, 8, GREY);
        element(EL_TOP_BAR, K_FILL, 0, 0, 240, 15, PANEL);
        element(EL_BOTTOM_BAR, K_FILL, 0, 0, 240, 15, PANEL);
        int[] portraitColors = {BLUE, RED, GREEN, GOLD};
        for (int i = 0; i < 4; i++) {
            element(EL_PORTRAIT + i, K_FILL, 0, 0, 36, 36, portraitColors[i]);
        }
        for (int i = 0; i < 3; i++) {
            element(EL_RANK + i, K_FILL, 0, 0, 8 + 8 * i, 6, GOLD);
        }
        for (int w = 0; w < 4; w++) {
            // Popup widths grow with the order count: 27 * (w + 2) gives 54, 81, 108 and 135.
            element(EL_POPUP + w, K_FILL, 0, 0, 27 * (w + 2), 21, PANEL);
        }
        element(EL_POPUP_SEL, K_OUTLINE, 0, 0, 25, 19, GOLD);
        int[] orderColors = {GREEN, YELLOW, ORANGE, GREY};
        for (int i = 0; i < 4; i++) {
            element(EL_ORDER + i, K_FILL, 0, 0, 9, 9, orderColors[i]);
        }
        element(EL_MAP_CURSOR, K_OUTLINE, 0, 0, 8, 8, WHITE);
        for (int i = 0; i < 10; i++) {
            // Holds ten highlight widths from 50 to 140 in steps of 10, used by groups 1831..1840.
            int w = 50 + 10 * i;
            element(EL_HIGHLIGHT + i, K_OUTLINE, 0, 0, w, 14, GOLD);
        }
        for (int i = 0; i < 14; i++) {
            // Holds unit bar frames 14 to 40 pixels wide, used by groups 1789..1797.
            element(EL_UNIT_BAR + i, K_FILL, 0, 0, 14 + 2 * i, 4, DARKGREY);
        }
        element(EL_BUILDING_BAR, K_FILL, 0, 0, 42, 4, DARKGREY);
        // Player buildings of one cell, panels and their arrows.
        element(EL_PLANT, K_FILL, 3, 3, 24, 14, YELLOW);
        element(EL_BARRACKS, K_FILL, 3, 3, 24, 14, DARKBLUE);
        element(EL_LAB, K_FILL, 3, 3, 24, 14, GREEN);
        element(EL_SMALL_EDGE, K_OUTLINE, 3, 3, 23, 13, WHITE);
        element(EL_PANEL, K_FILL, 0, 0, 200, 80, PANEL);
        element(EL_PANEL_TALL, K_FILL, 0, 0, 200, 120, PANEL);
        element(EL_ARROW_SIDE, K_FILL, 0, 0, 4, 10, WHITE);
        element(EL_LOCKED, K_OUTLINE, 2, 2, 25, 15, GREY);
        element(EL_DONE, K_OUTLINE, 2, 2, 25, 15, GREEN);
        element(EL_POWER_LOW, K_FILL, 0, 0, 6, 6, RED);
        // Bars: width comes from the painter; 1432 and 1435 widths are divisors.
        int[] barColors = {GREEN, YELLOW, RED, BLUE, GREY, GREEN};
        for (int i = 0; i < 6; i++) {
            element(EL_BARS + i, K_FILL, 0, 0, 4, 2, barColors[i]);
        }

        // Groups; group 0 stays empty.
        for (int i = 0; i < GROUPS; i++) {
            groupFirst[i] = 0;
            groupLast[i] = -1;
        }
        group(G_GRASS, e(EL_GRASS, 0, 0));
        group(G_ROCK, e(EL_GRASS, 0, 0), e(EL_ROCK, 0, 0));
        group(G_SOLDIER_H, e(EL_SOLDIER_H, 0, 0));
        group(G_SOLDIER_E, e(EL_SOLDIER_E, 0, 0));
        group(G_TANK_H, e(EL_TANK_H, 0, 0));
        group(G_TANK_E, e(EL_TANK_E, 0, 0));
        group(G_WRECK, e(EL_WRECK, 0, 0));
        group(G_HQ_H, e(EL_HQ_H, 0, 0), e(EL_HQ_EDGE, 0, 0));
        group(G_HQ_E, e(EL_HQ_E, 0, 0), e(EL_HQ_EDGE, 0, 0));
        group(G_CURSOR, e(EL_CURSOR, 0, 0));
        for (int i = 0; i < 4; i++) {
            group(G_PORTRAIT + i, e(EL_PORTRAIT + i, 0, 0));
        }
        for (int i = 0; i < 3; i++) {
            group(G_RANK + i, e(EL_RANK + i, 0, 0));
        }
        group(G_KEY_LEFT, e(EL_KEY_EDGE, 0, 0));
        group(G_KEY_LEFT_LABEL, e(EL_KEY_OK, 0, 0));
        group(G_KEY_LEFT_LABEL + 1, e(EL_KEY_IDLE, 0, 0));
        group(G_KEY_RIGHT, e(EL_KEY_EDGE, 0, 0));
        group(G_KEY_RIGHT_LABEL, e(EL_KEY_BACK, 0, 0));
        group(G_KEY_RIGHT_LABEL + 1, e(EL_KEY_IDLE, 0, 0));
        group(G_TITLE_LINE, e(EL_TITLE_LINE, 0, 0));
        group(G_SELECT, e(EL_SELECT, 1, 1));
        group(G_ACK_MOVE, e(EL_ACK_MOVE, 0, 0));
        group(G_ACK_ATTACK, e(EL_ACK_ATTACK, 0, 0));
        for (int w = 0; w < 4; w++) {
            group(G_POPUP + w, e(EL_POPUP + w, 0, 0));
        }
        group(G_POPUP_SEL, e(EL_POPUP_SEL, 0, 0));
        // Groups at fixed ids. Map sprites drawn at (x - 90, y - 60) carry that shift back.
        for (int d = 0; d < 32; d++) {
            group(1277 + d, e(EL_BULLET, 89, 59));         // rifle shots, 32 directions
            group(1309 + d, e(EL_SHELL, 88, 58));          // cannon shells
        }
        for (int i = 0; i < 4; i++) {
            group(1746 + i, e(EL_SELECT, 91, 61));         // selected own unit
        }
        // Health bar frames: the first member also marks where the bar starts (+1, +1).
        for (int i = 0; i < 9; i++) {                      // units, 1789 + (hp - 30) / 12
            group(1789 + i, e(EL_UNIT_BAR + i, 97, 59));
        }
        // A building's bar group is 1798 + (hp - 100) / 35. A 150-hp headquarters gives 1799,
        // within 1798..1802.
        for (int i = 9; i < 14; i++) {                     // buildings, 1798 + (hp - 100) / 35
            group(1789 + i, e(EL_BUILDING_BAR, 69, 59));
        }
        for (int i = 0; i < 10; i++) {                     // menu highlight by text width
            int w = 50 + 10 * i;
            // Each highlight is shifted by half its width so that it centres on x 90. Width 80 is
            // placed at 50.
            group(1831 + i, e(EL_HIGHLIGHT + i, 90 - w / 2, 58));
        }
        for (int i = 0; i < 4; i++) {                      // drag selection corners
            group(1944 + i, e(EL_CURSOR, 0, 0));
        }
        group(1991, e(EL_MAP_CURSOR, 200, 200));           // minimap cursor
        for (int i = 0; i < 4; i++) {                      // placement footprint corners
            group(1948 + i, e(EL_CURSOR, 0, 0));
        }
        group(1973, e(EL_ACK_MOVE, 0, 0));                 // footprint cell free / blocked
        group(1974, e(EL_ACK_ATTACK, 0, 0));
        group(G_PLANT, e(EL_PLANT, 0, 0), e(EL_SMALL_EDGE, 0, 0));
        group(G_BARRACKS, e(EL_BARRACKS, 0, 0), e(EL_SMALL_EDGE, 0, 0));
        group(G_LAB, e(EL_LAB, 0, 0), e(EL_SMALL_EDGE, 0, 0));
        group(G_BUILD_ICON, e(EL_PLANT, 0, 0));
        group(G_BUILD_ICON + 1, e(EL_BARRACKS, 0, 0));
        group(G_BUILD_ICON + 2, e(EL_LAB, 0, 0));
        group(G_ARROW_SIDE, e(EL_ARROW_SIDE, 0, 0));
        group(G_ARROW_UP, e(EL_ARROW_UP, 0, 0));
        group(G_ARROW_DOWN, e(EL_ARROW_DOWN, 0, 0));
        // All 24 research icons draw the lab element. The index only selects the group.
        for (int r = 0; r < 24; r++) {                     // research icons by index
            group(G_RESEARCH_ICON + r, e(EL_LAB, 0, 0));
        }
        group(G_LOCKED, e(EL_LOCKED, 0, 0));               // +1: already researched
        group(G_LOCKED + 1, e(EL_DONE, 0, 0));
        group(G_BAR_FRAME, e(EL_BUILDING_BAR, 0, 0));
        group(G_POWER_LOW, e(EL_POWER_LOW, 0, 0));

        // Animation frames: 0..2 empty (durations), then sprites.
        frame(new int[] {0, 0, 0, 1});
        frame(new int[] {0, 0, 0, 1});
        frame(new int[] {0, 0, 0, 1});
        int fCursor = frame(new int[] {G_CURSOR, 0, 0, 1});
        int fSelect = frame(new int[] {G_SELECT, 0, 0, 1});
        // The explosion frames use element ids directly (isGroup 0). Animations 7 and 11..48 step
        // through these three frames.
        int fExplode = frame(new int[] {EL_EXPLODE, 0, 0, 0});
        frame(new int[] {EL_EXPLODE + 1, 0, 0, 0});
        frame(new int[] {EL_EXPLODE + 2, 0, 0, 0});
        // Each acknowledgement animation alternates a visible frame with an empty-group frame.
        int fAckMove = frame(new int[] {G_ACK_MOVE, 0, 0, 1});
        frame(new int[] {0, 0, 0, 1});
        int fAckAttack = frame(new int[] {G_ACK_ATTACK, 0, 0, 1});
        frame(new int[] {0, 0, 0, 1});
        anim(7, fExplode, fExplode + 2);
        for (int a = 11; a <= 48; a++) {
            anim(a, fExplode, fExplode + 2);
        }
        anim(235, fAckMove, fAckMove + 1);
        anim(237, fAckAttack, fAckAttack + 1);
        for (int a = 238; a <= 241; a++) {
            anim(a, fCursor, fCursor);
        }
        anim(242, fSelect, fSelect);
        anim(243, fSelect, fSelect);
        for (int a = 246; a <= 255; a++) {
            anim(a, fAckAttack, fAckAttack + 1);
        }
        for (int a : new int[] {259, 260, 274, 275, 279}) {
            anim(a, 0, 2);
        }

        // Units: animation -> unit frame -> part -> piece -> group.
        int[] unitGroups = {G_SOLDIER_H, G_SOLDIER_E, G_TANK_H, G_TANK_E, G_WRECK};
        for (int i = 0; i < unitGroups.length; i++) {
            pieces.add(new int[] {unitGroups[i], 0, 0, 1, 0});
            parts.add(new int[] {i, i});
            unitFrames.add(new int[] {i, 0, 0});
        }
        unitAnims(0, 15, 2);     // type 7 human tank
        unitAnims(67, 82, 1);    // type 6 enemy soldier
        unitAnims(83, 98, 3);    // type 8 enemy tank
        unitAnims(231, 261, 4);  // infantry deaths
        // everything else stays 0: type 0 human soldier (134..157)

        // Footprints of building types 0..14 and structures.
        for (int t = 0; t < 32; t++) {
            footW[t] = 1;
            footH[t] = 1;
        }
        footW[0] = footH[0] = 2;
        footW[8] = footH[8] = 2;

        // Layouts.
        for (int i = 0; i < LAYOUTS; i++) {
            layoutFirst[i] = 0;
            layoutLast[i] = -1;
        }
        // Layouts 0 and 8 share their ids with the building types and draw each side's
        // headquarters group.
        layout(0, gen(1, 1, G_HQ_H, 0, 0));
        layout(8, gen(1, 1, G_HQ_E, 0, 0));
        // 133 top bar: units and money of the player.
        layout(133, gen(0, 1, EL_TOP_BAR, 0, 0),
                k(0, 0, 0, 0), k(0, 0, 0, 0), k(0, 0, 6, 2),
                k(1, G_POWER_LOW, 74, 4), k(1, 0, 0, 0), k(1, 0, 84, 2),  // power used/supplied
                k(2, 0, 0, 0), k(2, 0, 0, 0), k(2, 0, 170, 2));
        // The bottom bar sits 15 pixels above its anchor point.
        layout(134, gen(0, 1, EL_BOTTOM_BAR, 0, -15));
        // 139 menus, text screens and message boxes, around (120, screen middle):
        // 0 title text / line, 1 top of list or box (no title / title), 2 bottom,
        // 3 down arrow, 4 up arrow, 5 rank badge.
        layout(139, k(0, 0, 0, -125), k(0, G_TITLE_LINE, -100, -110),
                k(1, 0, -110, -125), k(1, 0, -110, -100),
                k(2, 0, 110, 112),
                k(3, EL_ARROW_DOWN, -3, 117), k(3, 0, -3, 117),
                k(4, EL_ARROW_UP, -3, -104), k(4, 0, -3, -104),
                k(5, G_RANK, 80, -123));
        // 140 story page: portrait, box, arrows, speaker.
        layout(140, k(0, G_PORTRAIT, -100, -120),
                k(1, 0, -110, -70), k(2, 0, 110, 112),
                k(3, EL_ARROW_DOWN, -3, 117), k(3, 0, -3, 117),
                k(4, EL_ARROW_UP, -3, -76), k(4, 0, -3, -76),
                k(5, 0, -50, -110));
        // 141 report (state 12) and mission card (group 6, state 9); the card's texts and the
        // report's labels 110 and 111 are drawn centred on their x.
        layout(141, k(0, 0, -100, -80), k(0, 0, 100, -80),
                k(1, 0, -40, -60), k(1, 0, 40, -60), k(2, 0, 100, -60),
                k(3, 0, -40, -40), k(3, 0, 40, -40), k(4, 0, 100, -40),
                k(5, 0, -100, -20), k(5, 0, 100, -20),
                k(6, 0, 0, -30), k(6, 0, 0, -10),
                k(7, 0, -100, 0), k(7, 0, 100, 0));
        // 144 soft keys at the bottom corners.
        layout(144, k(0, G_KEY_LEFT, 2, -16), k(0, G_KEY_LEFT_LABEL, 2, -16),
                k(1, G_KEY_RIGHT, 222, -16), k(1, G_KEY_RIGHT_LABEL, 222, -16));
        // 145 order popup: background by width, then one cell per order.
        List<int[]> popup = new ArrayList<int[]>();
        // Key 0 is the popup background. Order i gets key i + 1: its selection frame, its colour
        // square and an unsprited entry, each 27 pixels further right. For order 2 these are at x
        // 55, 63 and 57.
        popup.add(k(0, G_POPUP, 0, 0));
        for (int i = 0; i < 4; i++) {
            popup.add(k(i + 1, G_POPUP_SEL, 1 + 27 * i, 1));
            popup.add(k(i + 1, EL_ORDER + i, 9 + 27 * i, 6));
            popup.add(k(i + 1, 0, 3 + 27 * i, 2));
        }
        layout(145, popup.toArray(new int[0][]));
        // 135 production (barracks): arrows, name, icon, count, attack, armour, speed, cost, bar.
        layout(135, gen(0, 1, EL_PANEL, -100, -40),
                k(0, G_ARROW_SIDE, -96, -5), k(1, G_ARROW_SIDE, 92, -5),
                k(2, G_ARROW_UP, 57, -22), k(3, G_ARROW_DOWN, 57, 12),
                k(4, 0, 0, -36), k(5, G_SOLDIER_H, -75, -20), k(6, 0, 60, -10),
                k(7, 0, -50, 8), k(8, 0, -10, 8), k(9, 0, 30, 8), k(10, 0, 0, -22),
                k(11, G_BAR_FRAME, -26, 28), k(11, EL_BARS + 5, -26, 28));
        // 136 build (headquarters): arrows, name, icon, cost, power.
        layout(136, gen(0, 1, EL_PANEL, -100, -40),
                k(0, G_ARROW_SIDE, -96, -5), k(1, G_ARROW_SIDE, 92, -5),
                k(2, 0, 0, -36), k(3, G_BUILD_ICON, -15, -12),
                k(4, 0, -40, 20), k(5, 0, 40, 20));
        // 137 research (lab): arrows, description box, icon with locked/done mark, cost, bar.
        layout(137, gen(0, 1, EL_PANEL_TALL, -100, -60),
                k(0, G_ARROW_SIDE, -96, -45), k(1, G_ARROW_SIDE, 92, -45),
                k(2, 0, -90, -25), k(2, 0, 90, 40),
                k(3, G_RESEARCH_ICON, -15, -55), k(3, G_LOCKED, -15, -55),
                k(4, 0, 40, -48), k(5, G_BAR_FRAME, -26, 50), k(5, EL_BARS + 3, -26, 50));
        // The player buildings' layouts share their ids with the building types (1, 2, 4).
        layout(PLANT, gen(1, 1, G_PLANT, 0, 0));
        layout(BARRACKS, gen(1, 1, G_BARRACKS, 0, 0));
        layout(LAB, gen(1, 1, G_LAB, 0, 0));

        // The writing order fixes the rb and rs indices. For example, rb[6] is the member group
        // flag, rb[9] the frame group flag, rb[12] the piece mode, rb[18..19] the footprints and
        // rb[24..25] the layout pass and key. In rs, 0..1 are the group bounds, 5..6 the animation
        // bounds, 11..13 the unit animation chain and 14..16 the layout bounds and sprite.
        // Inserting a table shifts every later index that checkDrawing uses.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int t = 0; t < 6; t++) {
            byteTable(out, el[t]);
        }
        byteTable(out, column(members, 3));
        byteTable(out, column(frames, 1));
        byteTable(out, column(frames, 2));
        byteTable(out, column(frames, 3));
        byteTable(out, column(pieces, 1));
        byteTable(out, column(pieces, 2));
        byteTable(out, column(pieces, 3));
        byteTable(out, column(pieces, 4));
        byteTable(out, new int[0]);                 // B14
        byteTable(out, column(unitFrames, 1));
        byteTable(out, column(unitFrames, 2));
        byteTable(out, new int[0]);                 // B17
        byteTable(out, toInts(footW));
        byteTable(out, toInts(footH));
        // A layout entry's y is stored as a byte and its x (column 1) as a short, so x may exceed
        // 127, as the soft key at 222 does.
        byteTable(out, column(layoutEntries, 2));
        byteTable(out, new int[0]);                 // B21
        byteTable(out, new int[0]);                 // B22
        byteTable(out, column(layoutEntries, 3));
        byteTable(out, column(layoutEntries, 4));
        byteTable(out, column(layoutEntries, 5));
        shortTable(out, toInts(groupFirst));
        shortTable(out, toInts(groupLast));
        shortTable(out, column(members, 0));
        shortTable(out, column(members, 1));
        shortTable(out, column(members, 2));
        shortTable(out, toInts(animFirst));
        shortTable(out, toInts(animLast));
        shortTable(out, column(frames, 0));
        shortTable(out, column(parts, 0));
        shortTable(out, column(parts, 1));
        shortTable(out, column(pieces, 0));
        shortTable(out, toInts(unitAnimFirst));
        shortTable(out, toInts(unitAnimLast));
        shortTable(out, column(unitFrames, 0));
        shortTable(out, toInts(layoutFirst));
        shortTable(out, toInts(layoutLast));
        shortTable(out, column(layoutEntries, 0));
        shortTable(out, column(layoutEntries, 1));
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Every animation id in first..last points to the same single unit frame.
     */
    static void unitAnims(int first, int last, int unitFrame) {
        for (int a = first; a <= last; a++) {
            unitAnimFirst[a] = (short) unitFrame;
            unitAnimLast[a] = (short) unitFrame;
        }
    }

    /**
     * Collects column c of every row, in list order, for serialisation.
     */
    static int[] column(List<int[]> rows, int c) {
        int[] a = new int[rows.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = rows.get(i)[c];
        }
        return a;
    }

    /**
     * Widens the values with sign, so -1 range ends stay -1.
     */
    static int[] toInts(short[] s) {
        int[] a = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            a[i] = s[i];
        }
        return a;
    }

    static int[] toInts(byte[] s) {
        int[] a = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            a[i] = s[i];
        }
        return a;
    }

    /**
     * DataOutputStream writes the length big-endian, unlike the little-endian /a file. writeByte
     * keeps only the low 8 bits of each value.
     */
    static void byteTable(DataOutputStream out, int[] v) throws IOException {
        out.writeShort(v.length);
        for (int x : v) {
            out.writeByte(x);
        }
    }

    /**
     * Writes a big-endian length followed by big-endian 16-bit values.
     */
    static void shortTable(DataOutputStream out, int[] v) throws IOException {
        out.writeShort(v.length);
        for (int x : v) {
            out.writeShort(x);
        }
    }

    // ------------------------------------------------------------------ /ml

    static byte[] buildMl() throws IOException {
        // The tileset file holds a count byte, the tile count, one group id per tile and 30 timing
        // shorts. checkDrawing parses it in the same order. checkLevels requires every map tile id
        // to be below timing[13] (127).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);               // one tileset
        out.writeShort(2);              // tile 0 grass, tile 1 rock
        out.writeShort(G_GRASS);
        out.writeShort(G_ROCK);
        short[] timing = new short[30]; // no variant ranges, no object tiles
        timing[13] = 127;               // no tile turns its cell into 126
        for (short t : timing) {
            out.writeShort(t);
        }
        out.flush();
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ levels

    static final int HUMAN_HQ = 0, ENEMY_HQ = 8, PLANT = 1, BARRACKS = 2, LAB = 4, RESEARCH = 5;
    // opcode 27 value = level % 3 (count 3, 2, 1 from block 114) + 3 * list group + 30 * kind 1
    static final int SOLDIERS_3 = 30, SOLDIERS_2 = 31, SOLDIER_1 = 32, TANKS_3 = 33, TANKS_2 = 34,
            TANK_1 = 35, MIXED_3 = 36, MIXED_2 = 37, MIXED_1 = 38;

    /**
     * Describes one map: a row-major tile grid (tile[row][col], 1 = rock), placed buildings as
     * {type, x, y, group} and script events as {op, x, y, value, delay, group}. bases() must be
     * called before waves(), which places its march target and reinforcements relative to the
     * player's headquarters.
     */
    static class Level {
        final int w, h;
        final byte[][] tile;
        final List<int[]> buildings = new ArrayList<int[]>();
        final List<int[]> events = new ArrayList<int[]>();
        int hx, hy, ex, ey;

        Level(int w, int h) {
            this.w = w;
            this.h = h;
            tile = new byte[h][w];
        }

        /**
         * Marks a rectangle of rock. A rectangle reaching past the grid throws
         * ArrayIndexOutOfBoundsException.
         */
        Level rocks(int x, int y, int rw, int rh) {
            for (int r = y; r < y + rh; r++) {
                for (int c = x; c < x + rw; c++) {
                    tile[r][c] = 1;
                }
            }
            return this;
        }

        /**
         * The player's headquarters is added first, as checkLevels requires. The stored corners
         * feed waves() and the base connection check.
         */
        Level bases(int hx, int hy, int ex, int ey) {
            this.hx = hx;
            this.hy = hy;
            this.ex = ex;
            this.ey = ey;
            buildings.add(new int[] {HUMAN_HQ, hx, hy, 0});  // first: building id 1, cursor
            buildings.add(new int[] {ENEMY_HQ, ex, ey, 0});
            // Hard difficulty scales opcode-27 spawns: enemy by 13/10, player by 8/10.
            event(33, 0, 0, 12, 0, 0);
            event(33, 0, 0, 8, 0, 0);
            // Defeat rules (initBoard leaves both at -1, "none"): 0 = a side with no units and no
            // buildings left loses. Opcode 25 also gives both sides 100 * 10 money.
            event(24, 0, 0, 0, 0, 0);
            event(25, 100, 100, 0, 0, 0);
            event(28, 0, 0, 0, 0, 0);   // briefing story at the start
            event(34, 0, 0, 1, 0, 0);   // epilogue story after a win
            return this;
        }

        /**
         * Each field is written later as one byte. checkLevels reads value as a signed byte and
         * the other fields as 0..255.
         */
        Level event(int op, int x, int y, int value, int delay, int group) {
            events.add(new int[] {op, x, y, value, delay, group});
            return this;
        }

        /**
         * Group 3 makes checkLevels treat the spawn as the player's: groups below 3 are the enemy
         * side.
         */
        Level player(int x, int y, int value) {
            return event(27, x, y, value, 0, 3);
        }

        Level guards(int x, int y, int value) {
            return event(27, x, y, value, 0, 0);
        }

        /** count waves; each spawns at (x, y), walks to the player's base, and the player gets
         * reinforcements (value -1 = none). */
        Level waves(int count, int delay, int x, int y, int value, int reinforce) {
            // Wraps one wave in a script loop. Opcode 22 opens it, and opcode 23 with count - 1
            // closes it. In between come the enemy spawn (group 1, with the given delay), a march
            // order to (hx + 2, hy + 1) and optionally the player's reinforcements at (hx + 2,
            // hy). For level 0 (base at 1, 1) these are (3, 2) and (3, 1).
            event(22, 0, 0, 0, 0, 0);
            event(27, x, y, value, delay, 1);
            event(35, hx + 2, hy + 1, 0, 0, 1);
            if (reinforce >= 0) {
                player(hx + 2, hy, reinforce);
            }
            return event(23, 0, 0, count - 1, 0, 0);
        }

        /**
         * Writes the level layout that checkLevels parses. It starts with a header, then
         * run-length tiles, a map object count of 0 and one keep mask per row. Then come the
         * buildings, five zeroed area sections and the events.
         */
        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0xFF);                        // tiles inline
            out.writeByte(w);
            out.writeByte(h);
            out.writeByte(0);                           // tileset
            // Runs continue across row ends and are capped at 255 cells. In level 0 the first rock
            // is at (6, 5), index 5*16 + 6 = 86, so the first run is {86 grass} followed by {2
            // rock}.
            List<int[]> runs = new ArrayList<int[]>();
            for (int i = 0; i < w * h; i++) {
                int t = tile[i / w][i % w];
                int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
                if (last != null && last[1] == t && last[0] < 255) {
                    last[0]++;
                } else {
                    runs.add(new int[] {1, t});
                }
            }
            out.writeShort(runs.size());
            for (int[] r : runs) {
                out.writeByte(r[0]);
                out.writeByte(r[1]);
            }
            out.writeShort(0);                          // map objects
            // Each row is written as 32-bit words holding 32 columns each, most significant bit
            // first. A rock in column 7 sets 1 << 24. checkLevels clears every cell whose bit is
            // 0, so only rock cells stay blocked.
            for (int r = 0; r < h; r++) {               // keep mask: rocks stay blocked (124)
                for (int word = 0; word <= (w - 1) / 32; word++) {
                    int bits = 0;
                    for (int c = word * 32; c < word * 32 + 32 && c < w; c++) {
                        if (tile[r][c] == 1) {
                            bits |= 1 << (31 - c % 32);
                        }
                    }
                    out.writeInt(bits);
                }
            }
            // The building count and each building's four values are written as single bytes.
            out.writeByte(buildings.size());
            for (int[] b : buildings) {
                for (int v : b) {
                    out.writeByte(v);
                }
            }
            // These 12 zero bytes are the ones checkLevels reads as "no rectangles".
            for (int i = 0; i < 6; i++) {
                out.writeByte(0);                       // spawn rectangles
            }
            for (int i = 0; i < 6; i++) {
                out.writeByte(0);                       // scatter areas, wall areas
            }
            // Each patrol path takes three bytes. checkLevels requires only the first two to be 0.
            for (int i = 0; i < 3; i++) {
                out.writeByte(0);                       // patrol paths: none
                out.writeByte(0);
                out.writeByte(0);
            }
            for (int i = 0; i < 6; i++) {
                out.writeByte(0);                       // rally points, guard zones
            }
            // The event count is one byte. checkLevels allows at most 100 events.
            out.writeByte(events.size());
            for (int[] ev : events) {
                for (int v : ev) {
                    out.writeByte(v);
                }
            }
            out.flush();
            return bytes.toByteArray();
        }
    }

    /**
     * Level n is written to mi<n> and gets BRIEFING_STORY[n] as its briefing. The array has 7
     * levels, matching the 7 entries of BRIEFING_STORY and FIRST_PAGE.
     */
    static final Level[] LEVELS = {
        new Level(16, 16).rocks(6, 5, 2, 2).rocks(9, 9, 1, 3).rocks(3, 11, 2, 1)
            .bases(1, 1, 12, 12)
            .player(4, 2, SOLDIERS_3).guards(11, 11, SOLDIERS_2)
            .waves(3, 60, 14, 9, SOLDIERS_2, SOLDIER_1),
        new Level(18, 18).rocks(8, 0, 2, 3).rocks(8, 5, 2, 8).rocks(8, 15, 2, 3)
            .bases(1, 8, 15, 8)
            .player(4, 9, SOLDIERS_3).guards(13, 9, SOLDIERS_3)
            .waves(4, 50, 16, 2, SOLDIERS_2, SOLDIER_1),
        new Level(20, 20).rocks(5, 5, 3, 2).rocks(12, 12, 2, 3).rocks(9, 3, 2, 2)
            .rocks(3, 12, 2, 2).rocks(14, 7, 2, 2)
            .bases(1, 17, 17, 1)
            .player(4, 16, SOLDIERS_3).player(4, 18, TANK_1)
            .guards(15, 3, SOLDIERS_3).guards(16, 4, TANK_1)
            .waves(4, 50, 18, 6, MIXED_2, SOLDIER_1),
        new Level(20, 24).rocks(0, 11, 3, 2).rocks(5, 11, 10, 2).rocks(17, 11, 3, 2)
            .bases(9, 21, 9, 1)
            .player(12, 20, SOLDIERS_3).player(7, 20, TANK_1)
            .guards(12, 3, SOLDIERS_3).guards(7, 3, TANKS_2)
            .waves(5, 45, 17, 4, MIXED_2, TANK_1),
        new Level(24, 20).rocks(7, 0, 2, 6).rocks(7, 9, 2, 2).rocks(7, 14, 2, 6)
            .rocks(15, 3, 2, 5).rocks(15, 12, 2, 5)
            .bases(1, 9, 21, 9)
            .player(4, 10, SOLDIERS_3).player(4, 8, TANKS_2)
            .guards(19, 10, SOLDIERS_3).guards(19, 8, SOLDIERS_3).guards(20, 12, TANK_1)
            .waves(5, 45, 22, 2, MIXED_3, SOLDIERS_2),
        new Level(24, 24).rocks(6, 0, 2, 8).rocks(0, 10, 8, 2).rocks(16, 16, 2, 8)
            .rocks(16, 12, 8, 2).rocks(10, 10, 4, 4)
            .bases(2, 2, 20, 20)
            .player(5, 4, SOLDIERS_3).player(4, 6, TANKS_2)
            .guards(18, 19, SOLDIERS_3).guards(19, 18, TANKS_2).guards(22, 18, MIXED_3)
            .waves(6, 40, 22, 14, MIXED_3, TANK_1),
        new Level(28, 28).rocks(5, 5, 4, 3).rocks(12, 0, 2, 10).rocks(18, 8, 3, 3)
            .rocks(0, 18, 9, 2).rocks(14, 18, 2, 6).rocks(20, 20, 4, 2).rocks(9, 12, 3, 3)
            .bases(2, 24, 24, 2)
            .player(5, 24, SOLDIERS_3).player(5, 26, TANKS_3)
            .guards(22, 5, SOLDIERS_3).guards(25, 5, TANKS_3).guards(21, 2, MIXED_3)
            .waves(6, 40, 25, 10, MIXED_3, SOLDIERS_2),
    };

    // ------------------------------------------------------------------ images

    static void images() throws IOException {
        // Writes placeholder images at fixed sizes. checkImages re-reads each one and requires it
        // to be at most 240 pixels wide.
        png("menu.png", 240, 320, new Color(0x10182A), null);
        png("l2", 120, 40, new Color(0x203050), new Color(0x6080C0));
        png("logo/gameLogo.png", 160, 60, new Color(0x203050), new Color(0x6080C0));
        png("logo/bg.png", 240, 320, new Color(0x080810), null);
        for (int i = 0; i < 6; i++) {
            png("logo/logo" + i + ".png", 48, 48, new Color(0x304060 + 0x101010 * i), null);
        }
        png("logo/logo51.png", 48, 20, new Color(0xC03030), null);   // "no"
        png("logo/logo52.png", 48, 20, new Color(0x30A030), null);   // "yes"
        png("logo/exit.png", 160, 80, new Color(0x303030), new Color(0x808080));
        // Sound question bar: yes on the left soft key, no on the right.
        BufferedImage ask = new BufferedImage(240, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ask.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 240, 30);
        g.setColor(new Color(0x30A030));
        g.fillRect(4, 6, 24, 18);
        g.setColor(new Color(0xC03030));
        g.fillRect(212, 6, 24, 18);
        g.dispose();
        ImageIO.write(ask, "png", new File(OUT, "logo/soundAsk.png"));
    }

    /**
     * Fills the image and, when frame is given, draws an outline inset by 2 pixels.
     */
    static void png(String name, int w, int h, Color fill, Color frame) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        if (frame != null) {
            g.setColor(frame);
            g.drawRect(2, 2, w - 5, h - 5);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(OUT, name));
    }

    /**
     * Overwrites any existing file of that name under OUT.
     */
    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(OUT, name));
        out.write(data);
        out.close();
    }

    // ------------------------------------------------------------------ check

    static int failures;

    /**
     * Counts failures instead of throwing, so one run reports every failed check before check()
     * throws.
     */
    static void require(boolean ok, String what) {
        if (!ok) {
            System.out.println("CHECK FAILED: " + what);
            failures++;
        }
    }

    /**
     * Reads a whole file into a buffer of exactly its length.
     */
    static byte[] read(String name) throws IOException {
        File f = new File(OUT, name);
        byte[] b = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(b);
        in.close();
        return b;
    }

    // Tables as the loaders leave them (GameCanvas.loadDataTables / loadSpriteTables / loadTilesets).
    static byte[] buf = new byte[5500];
    static short[] off = new short[142];
    static short[] shortData = new short[1000];
    static short[] shortOff = new short[9];
    static byte[][] rb = new byte[26][];
    static short[][] rs = new short[18][];
    static short[] tiles;
    static short[] timing = new short[30];

    /**
     * Returns a signed byte, so stored values of 128..255 read as negative.
     */
    static int at(int k, int i) {
        return buf[off[k] + i];
    }

    static int len(int k) {
        return off[k + 1] - off[k];
    }

    /**
     * checkTables fills buf and shortData, which checkMenus and checkLevels read. checkDrawing
     * fills rb, rs, tiles and timing, which checkLevels needs, so the order must stay as it is.
     */
    static void check() throws IOException {
        checkTables();
        checkMenus();
        checkDrawing();
        checkLevels();
        checkImages();
        if (failures > 0) {
            throw new IOException(failures + " check(s) failed");
        }
    }

    /**
     * Parses /a with the little-endian lengths buildA wrote. Each block is appended to buf and its
     * end offset recorded, so the offsets accumulate block by block.
     */
    static void checkTables() throws IOException {
        byte[] a = read("a");
        int p = 0;
        for (int k = 0; k < 139; k++) {
            int n = (a[p] & 0xFF) | (a[p + 1] & 0xFF) << 8;
            p += 2;
            off[k + 1] = (short) (off[k] + n);
            System.arraycopy(a, p, buf, off[k], n);
            p += n;
        }
        // Forces state 1's title slot to 0, as checkMenus's "in-game menu title forced to 0" check
        // expects.
        buf[off[82] + 1] = 0;
        int shorts = 0;
        for (int c = 0; c < 9; c++) {
            int n = (a[p] & 0xFF) | (a[p + 1] & 0xFF) << 8;
            p += 2;
            // shortOff has 9 entries, so only the starts of groups 1..8 are derived. The end of
            // group 8 is not stored.
            if (c < 8) {
                shortOff[c + 1] = (short) (shortOff[c] + n);
            }
            for (int i = 0; i < n; i++) {
                shortData[shortOff[c] + i] = (short) ((a[p] & 0xFF) | (a[p + 1] & 0xFF) << 8);
                p += 2;
            }
            shorts += n;
        }
        require(p == a.length, "/a has no trailing bytes");
        require(shorts <= 1000, "/a short groups fit in 1000");
        require(off[139] <= 5320, "/a blocks total " + off[139] + " <= 5320");
        byte[] d = read("d");
        require(d.length == 164, "/d is 4 + 33 + 32 + 95 bytes");
        // The /d parts are placed with 10-byte gaps: block 140 starts 43 after 139, and block 141
        // 42 after 140. With /a blocks totalling T bytes, the next check needs T + 85 + 95 + 10 <=
        // 5500, so T <= 5310.
        off[140] = (short) (off[139] + 33 + 10);
        off[141] = (short) (off[140] + 32 + 10);
        System.arraycopy(d, 4, buf, off[139], 33);
        System.arraycopy(d, 4 + 33, buf, off[140], 32);
        System.arraycopy(d, 4 + 65, buf, off[141], 95);
        require(off[141] + 95 + 10 <= 5500, "dataBuffer holds /a and /d");
        require(len(65) <= 15 && len(92) <= 14 && len(93) <= 16, "blocks 65, 92, 93 short enough");

        // Checks each unit type the levels use: speed class, step table bounds, sight, hit points
        // and weapon timing. For the step bounds, class 1 gives 0 + 2 and class 2 gives 2 + 4,
        // both within block 17's 6 entries.
        int[] types = {0, 6, 7, 8};
        for (int t : types) {
            int cls = at(27, t);
            require(cls >= 1 && at(23, cls) > 0 && at(24, cls) > 0, "speed class of type " + t);
            require(at(20, cls) + at(23, cls) <= len(17), "step offsets of class " + cls);
            require(at(28, t) > 0 && at(28, t) <= 15, "sight of type " + t);
            require(at(42, t) > 0, "hit points of type " + t);
            require(at(56 , 2 * t) > 0 && at(56, 2 * t + 1) > 0, "hit tolerance of type " + t);
            int kind = at(34, 3 * t);
            require(kind >= 0 && kind < 25, "weapon of type " + t);
            require(at(37, kind) > 0 && at(38, kind) > 0 && at(45, kind) > 0, "weapon timing " + kind);
            require(at(36, kind) <= 15 && at(48, kind) >= 0 && at(48, kind) <= 4, "weapon kind " + kind);
            // With range 5 this needs 21 * 7 = 147 <= 357.
            require(21 * (at(36, kind) + 2) <= len(5), "flight time table covers range");
        }
        for (int i = 0; i < 4; i++) {
            require(at(16, i) >= 3, "regeneration period " + i);
        }
        require(at(94, HUMAN_HQ) % 3 == 0, "headquarters is a build-range centre");
        // Maps each build list entry through block 93 to a building type. That type must be a
        // player type (1..7) with a positive cost in short group 6; item 4 gives type 4, the lab,
        // at 300.
        for (int i = at(96, 0); i < at(96, 1); i++) {
            int b = at(93, at(95, i));
            require(at(95, i) < len(93) && b > 0 && b < 8 && shortData[shortOff[6] + b] > 0,
                    "build item " + at(95, i) + " is a player building with a cost");
        }
        require(at(94, BARRACKS) % 3 > 0 && at(94, BARRACKS) < 3, "barracks produces");
        // The tech-level bounds (0, 1, 3) give 1 and 2 items. Each level must add 1..5 items and
        // stay within block 97's 3 entries.
        for (int lv = 0; lv + 1 < len(98); lv++) {
            require(at(98, lv + 1) > at(98, lv) && at(98, lv + 1) <= len(97) && at(98, lv + 1) - at(98, lv) <= 5,
                    "production list of tech level " + lv + " has 1..5 items");
        }
        for (int i = 0; i < len(97); i++) {
            require(at(97, i) < len(92), "production item " + at(97, i) + " is in the catalogue");
        }
        // Builds a 24-bit mask from the first 3 bytes of block 128, with a bit set wherever the
        // blocked bit is 0. at() sign-extends, but bits 0..7 of the shifted value are still the
        // byte's own bits. With block 128's first byte at -33, only bit 5 ends up set.
        long offered = 0;
        for (int bit = 0; bit < 24; bit++) {
            offered |= (at(128, bit / 8) >> bit % 8 & 1) == 0 ? 1L << bit : 0;
        }
        require(offered == 1L << RESEARCH && (281138895495613L & offered) != 0
                && shortData[shortOff[7] + RESEARCH] > 0, "one research offered, available, with a cost");
        for (int b : new int[] {HUMAN_HQ, ENEMY_HQ, PLANT, BARRACKS, LAB}) {
            // Block 59 is read through & 0xFF so that the 150 hit points stored as -106 count as
            // positive.
            require((at(59, b) & 0xFF) > 0 && at(63, 4 * b + 2) >= 1 && at(63, 4 * b + 3) >= 1,
                    "building " + b + " hit points and spread");
            require(at(65, b) <= 15, "building sight");
        }
        require(len(52) >= 11 && len(126) == 16 && len(124) == 7 && len(125) == 16, "fixed-size blocks");
        // The 15 values of short group 3 must not decrease.
        for (int i = 1; i < 15; i++) {
            require(shortData[shortOff[3] + i] >= shortData[shortOff[3] + i - 1],
                    "minimap thresholds ascend");
        }
        require(shortOff[8] + 42 <= 1000 && shortData[shortOff[8]] == 20, "range circle");
        // Each of the 32 stories must start at or after the previous one, and the last start must
        // fit block 141's 95 pages.
        for (int s = 0; s < 32; s++) {
            require(at(139, s + 1) >= at(139, s), "story starts ascend at " + s);
        }
        require(at(139, 32) <= 95, "story pages fit block 141");
        require(at(139, 1) - 1 == 3, "help pages 1..3 end before story 1");
        for (int n = 0; n < BRIEFING_STORY.length; n++) {
            require(at(139, BRIEFING_STORY[n]) == FIRST_PAGE[n], "mission " + n + " story starts at its first page");
        }
    }

    /**
     * States 9 and 12 are text screens anyway. Code states from 100 up count only when they have
     * the text flag (101, 104).
     */
    static boolean isScreen(int s) {
        return s >= 0 && s < STATES && (entries[s].length > 0 || text[s] || s == 9 || s == 12);
    }

    /** The screen changeState really shows for a requested one (mode-independent part). */
    static int shown(int s) {
        return s == 30 ? 31 : s == 33 ? 0 : s;
    }

    /**
     * Checks the per-state tables' sizes, each entry's target, each back target and each text
     * screen's message. It then walks the screens reachable from the starting states and requires
     * every table screen below 100 to be among them.
     */
    static void checkMenus() {
        require(len(81) == STATES + 1 && len(82) >= 92 && len(84) == STATES && len(85) == STATES
                && len(86) == STATES, "per-state tables cover states 0.." + (STATES - 1));
        for (int k = 88; k <= 91; k++) {
            require(len(k) * 8 >= STATES, "bit table " + k);
        }
        for (int s = 0; s < STATES; s++) {
            require(at(81, s + 1) >= at(81, s), "entry starts ascend at " + s);
            for (int r = 0; r < at(81, s + 1) - at(81, s); r++) {
                int id = at(80, at(81, s) + r);
                require(id >= 0 && id < len(83), "entry " + id + " of screen " + s + " has an action");
                int target = at(83, id);
                // Target 6 is accepted even though state 6 has no table screen. The entries for
                // Online and New map lead there.
                require(target < 0 || target == 6 || isScreen(shown(target)),
                        "entry " + id + " of screen " + s + " leads to screen " + target);
            }
            int b = at(85, s);
            require(b < 0 || isScreen(b), "back target of screen " + s);
            if (text[s] && s < 100 && at(84, s) >= 0) {
                // Undoes the minus-12 storage for states 19 and up. Screen 31 stores 50, so msg is
                // 62, and its title is found at block 82 index 69.
                int msg = at(84, s) + (s >= 19 ? 12 : 0);
                require(msg != 61 && msg != 61 + RESEARCH, "text screen " + s + " keeps out of the research texts");
                require(msg > 21 && msg < 61 || msg > 84 || at(82, msg + 7) >= 0, "text screen " + s + " has a title");
            }
        }
        require(at(82, 1) == 0, "in-game menu title forced to 0");
        // The ninth entry of state 0 must lead to 20, the exit prompt, and state 0 must have
        // exactly 9 entries.
        require(at(83, at(80, at(81, 0) + 8)) == 20 && at(81, 1) - at(81, 0) == 9,
                "main menu: 9 entries, the last one (drawn as the last row) is the exit");
        // Every screen of the tables is reachable from the main menu, from play or by a code path.
        boolean[] seen = new boolean[STATES];
        List<Integer> todo = new ArrayList<Integer>();
        int[] starts = {27, 0, 1, 2, 17, 18, 25, 26, 3};   // first screen, main menu, play
        for (int s : starts) {
            todo.add(s);
        }
        // Uses a depth-first walk with a stack. Negative (code) targets are not followed. Back
        // targets and the transitions the code makes on its own (4 to 10, 4 and 5 to 9, 12 to 47)
        // are added by hand.
        while (!todo.isEmpty()) {
            int s = todo.remove(todo.size() - 1);
            if (s < 0 || s >= STATES || seen[s]) {
                continue;
            }
            seen[s] = true;
            for (int r = 0; r < at(81, s + 1) - at(81, s); r++) {
                int target = at(83, at(80, at(81, s) + r));
                if (target >= 0) {
                    todo.add(shown(target));
                }
            }
            if (at(85, s) >= 0) {
                todo.add(at(85, s));
            }
            if (s == 4) {
                todo.add(10);       // no campaign progress yet
            }
            if (s == 4 || s == 5) {
                todo.add(9);        // -2 with a newer level unlocked
            }
            if (s == 12) {
                todo.add(47);       // campaign finished
            }
        }
        // Only states below 100 must be reachable. The code states are entered by the game code,
        // not from the tables.
        for (int s = 0; s < 100; s++) {
            if (isScreen(s)) {
                require(seen[s], "screen " + s + " reachable");
            }
        }
    }

    /**
     * Reads 26 byte tables and 18 short tables, each with a big-endian length, in buildD0's order.
     * Any leftover byte fails the check.
     */
    static void checkDrawing() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(OUT, "d0")));
        for (int i = 0; i < 26; i++) {
            rb[i] = new byte[in.readShort()];
            in.readFully(rb[i]);
        }
        for (int i = 0; i < 18; i++) {
            rs[i] = new short[in.readShort()];
            for (int j = 0; j < rs[i].length; j++) {
                rs[i][j] = in.readShort();
            }
        }
        require(in.read() == -1, "/d0 has no trailing bytes");
        in.close();
        for (int i = 0; i < 6; i++) {
            // EL_BARS + 5 = 1435 is the highest element the bars use, so every element table needs
            // at least 1436 entries.
            require(rb[i].length >= 1436, "element table B" + i);
        }
        require(rb[3][1432] != 0 && rb[3][1435] != 0, "bar widths 1432 and 1435 are non-zero");
        require(rs[0].length == GROUPS && rs[1].length == GROUPS, "group table covers 2157 ids");
        require(rs[5].length >= 295 && rs[6].length >= 295, "animation table covers 295 ids");
        require(rs[11].length >= 262 && rs[12].length >= 262, "unit animation table covers 262 ids");
        require(rs[14].length >= 146 && rs[15].length >= 146, "layout table covers 146 ids");
        require(rb[18].length >= 17 && rb[19].length >= 17, "footprints");
        for (int e = 0; e < rb[0].length; e++) {
            int kind = rb[0][e] & 0xFF;
            if (kind >= 44 && kind <= 47) {
                require((rb[5][e] & 0xFF) <= PANEL, "element " + e + " colour");
            }
        }
        for (int gid = 0; gid < GROUPS; gid++) {
            require(groupOk(gid, 0), "group " + gid);
        }
        for (int an = 0; an < rs[5].length; an++) {
            // A frame's isGroup flag (rb[9]) decides whether its id must be below the element
            // count or below GROUPS.
            require(rs[5][an] <= rs[6][an] && rs[6][an] < rs[7].length, "animation " + an);
            for (int f = rs[5][an]; f <= rs[6][an] && f < rs[7].length; f++) {
                require(rb[9][f] == 0 ? rs[7][f] < rb[0].length : rs[7][f] < GROUPS, "frame " + f);
            }
        }
        // Follows each unit animation through its frames, parts and pieces. Every piece must be in
        // mode 1 and name a group. Animation ids left at 0..0 reach frame 0, part 0 and piece 0,
        // which is the human soldier group.
        for (int u = 0; u < rs[11].length; u++) {
            for (int f = rs[11][u]; f <= rs[12][u]; f++) {
                require(f < rs[13].length, "unit frame " + f);
                int part = rs[13][f];
                require(part < rs[8].length, "part " + part);
                for (int pc = rs[8][part]; pc <= rs[9][part]; pc++) {
                    require(pc < rs[10].length && rb[12][pc] == 1 && rs[10][pc] < GROUPS, "piece " + pc);
                }
            }
        }
        for (int l = 0; l < rs[14].length; l++) {
            for (int en = rs[14][l]; en <= rs[15][l]; en++) {
                require(en < rs[16].length && en < rb[25].length, "layout " + l + " entry " + en);
            }
        }
        for (int t : new int[] {HUMAN_HQ, ENEMY_HQ, PLANT, BARRACKS, LAB, 135, 136, 137}) {
            require(rs[14][t] <= rs[15][t], "layout of building / panel " + t);
        }
        // Menus: title, list top, list bottom in order inside layout 139.
        require(rb[24][rs[14][139]] == 2 && rb[25][rs[14][139]] == 0, "layout 139 starts with group 0");

        // Parses the tileset file. Each tile group must be non-empty, and the 30 timing values go
        // into timing for checkLevels.
        DataInputStream ml = new DataInputStream(new FileInputStream(new File(OUT, "ml")));
        require(ml.readByte() == 1, "/ml has one tileset");
        tiles = new short[ml.readShort()];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = ml.readShort();
            require(tiles[i] < GROUPS && rs[0][tiles[i]] <= rs[1][tiles[i]], "tile " + i + " group");
        }
        for (int i = 0; i < 30; i++) {
            timing[i] = ml.readShort();
        }
        require(ml.read() == -1, "/ml has no trailing bytes");
        ml.close();
        require(read("i0")[0] == (byte) 0xFF, "/i0 is an empty pack");
    }

    /**
     * A member range must lie inside the member table. Element children must be below the element
     * count, and group children are checked recursively. Any nesting deeper than 8 returns false,
     * which also stops cycles. An empty range passes.
     */
    static boolean groupOk(int gid, int depth) {
        if (depth > 8) {
            return false;
        }
        for (int m = rs[0][gid]; m <= rs[1][gid]; m++) {
            if (m < 0 || m >= rs[2].length) {
                return false;
            }
            int child = rs[2][m];
            if (rb[6][m] == 0 ? child >= rb[0].length : child >= GROUPS || !groupOk(child, depth + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses each level file as the loader would and builds a cell grid. Every tile cell starts at
     * 124, the keep mask then clears cells to 0, and buildings mark their cells -1 - i. Spawn
     * points, march targets and the path between the bases must then be on cells left at 0.
     */
    static void checkLevels() throws IOException {
        for (int n = 0; n < LEVELS.length; n++) {
            byte[] f = read("mi" + n);
            String where = "mi" + n + ": ";
            require(f.length <= 20000, where + "fits fileBuffer");
            int[] pos = {0};
            // The first byte must read negative as a signed byte (0xFF), which means the tiles are
            // stored inline.
            require((byte) next(f, pos, 1) < 0, where + "tiles inline");
            int w = next(f, pos, 1);
            int h = next(f, pos, 1);
            require(w > 0 && w <= 127 && h > 0 && h <= 127, where + "size");
            require(next(f, pos, 1) == 0, where + "tileset 0");
            int[][] cell = new int[h][w];
            int runs = next(f, pos, 2);
            int x = 0;
            int y = 0;
            for (int r = 0; r < runs; r++) {
                int count = next(f, pos, 1);
                int t = next(f, pos, 1);
                // A tile id must exist in the tileset and stay below timing[13] (127).
                require(t < tiles.length && t < timing[13], where + "tile id");
                for (int i = 0; i < count; i++) {
                    require(y < h, where + "runs inside map");
                    if (y < h) {
                        cell[y][x] = 124;
                    }
                    if (++x >= w) {
                        x = 0;
                        y++;
                    }
                }
            }
            // The runs must end exactly at the start of row h, so they cover the map with no cells
            // left over.
            require(y == h && x == 0, where + "runs cover the map");
            require(next(f, pos, 2) == 0, where + "no map objects");
            for (int r = 0; r < h; r++) {
                for (int word = 0; word <= (w - 1) / 32; word++) {
                    int bits = next(f, pos, 4);
                    for (int c = word * 32; c < word * 32 + 32 && c < w; c++) {
                        if ((bits & 1 << (31 - c % 32)) == 0) {
                            cell[r][c] = 0;
                        }
                    }
                }
            }
            int placed = next(f, pos, 1);
            int humanBuildings = 0;
            for (int i = 0; i < placed; i++) {
                int type = next(f, pos, 1);
                int bx = next(f, pos, 1);
                int by = next(f, pos, 1);
                int group = next(f, pos, 1);
                require(type < 15 && bx + rb[18][type] <= w && by + rb[19][type] <= h,
                        where + "building inside map");
                // Types 0..7 (type / 8 == 0) are the player's and must use group 0..2.
                require(type / 8 != 0 || group <= 2, where + "player building group 0..2");
                require(i > 0 || type / 8 == 0, where + "first building is the player's");
                humanBuildings += type / 8 == 0 ? 1 : 0;
                for (int r = by; r < by + rb[19][type] && r < h; r++) {
                    for (int c = bx; c < bx + rb[18][type] && c < w; c++) {
                        require(cell[r][c] == 0, where + "building on free cells");
                        // Occupied cells get -1 - i, which is never 0. Later buildings and spawn
                        // checks then see these cells as taken.
                        cell[r][c] = -1 - i;
                    }
                }
            }
            require(humanBuildings > 0 && placed - humanBuildings > 0, where + "a base per side");
            for (int i = 0; i < 6 + 6; i++) {
                require(next(f, pos, 1) == 0, where + "no rectangles");
            }
            // The third byte of each patrol triple is read but not checked.
            for (int i = 0; i < 3; i++) {
                require(next(f, pos, 1) == 0 && next(f, pos, 1) == 0, where + "no patrols");
                next(f, pos, 1);
            }
            for (int i = 0; i < 6; i++) {
                require(next(f, pos, 1) == 0, where + "no rally points / guard zones");
            }
            int events = next(f, pos, 1);
            require(events <= 100, where + "at most 100 events");
            int loops = 0;
            boolean story = false;
            for (int i = 0; i < events; i++) {
                int op = next(f, pos, 1);
                int ex = next(f, pos, 1);
                int ey = next(f, pos, 1);
                // The event value is read signed, as Level.event wrote it.
                int value = (byte) next(f, pos, 1);
                next(f, pos, 1);
                int group = next(f, pos, 1);
                // Splits the value into count index value % 3, list (value % 30) / 3 and kind
                // value / 30. MIXED_2 = 37 gives count index 1 (2 units from block 114), list 2
                // and kind 1. For the enemy side the start block is 121 (0, 1, 2, 5), so list 2
                // spans entries 2..4 of block 120: types 6, 6 and 8.
                if (op == 27) {
                    require(ex < w && ey < h && cell[ey][ex] == 0,
                            where + "spawn point free " + ex + "," + ey);
                    int side = group < 3 ? 1 : 0;
                    int kind = value / 30;
                    int list = value % 30 / 3;
                    require(kind == 1, where + "spawns use list kind 1");
                    int startBlock = 117 + 4 * side;
                    require(list + 1 < len(startBlock) && at(startBlock, list + 1) > at(startBlock, list),
                            where + "spawn list " + side + "/" + list + " not empty");
                    require(at(114, value % 3) > 0, where + "spawn count");
                }
                if (op == 35) {
                    require(ex < w && ey < h && cell[ey][ex] == 0, where + "march target free");
                }
                // The story is story value + BRIEFING_STORY[n] and must have pages. Only the last
                // opcode-28 event decides the result.
                if (op == 28) {
                    int s = value + BRIEFING_STORY[n];
                    story = at(139, s + 1) > at(139, s);
                }
                // Opcode 22 opens a loop and 23 closes it. The depth must stay between 0 and 1
                // after every event and end at 0.
                loops += op == 22 ? 1 : op == 23 ? -1 : 0;
                require(loops >= 0 && loops <= 1, where + "loops nest properly");
            }
            require(loops == 0, where + "loops closed");
            require(story, where + "briefing story has pages");
            require(pos[0] == f.length, where + "no trailing bytes");
            // The two bases are connected over free cells.
            Level lv = LEVELS[n];
            require(connected(cell, w, h, lv.hx + 2, lv.hy, lv.ex - 1, lv.ey), where + "bases connected");
        }
    }

    /**
     * Reads n bytes big-endian. Bytes past the end read as 0, but pos still advances, so the
     * trailing-bytes check fails for a file that is too short.
     */
    static int next(byte[] f, int[] pos, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (pos[0] < f.length ? f[pos[0]] & 0xFF : 0);
            pos[0]++;
        }
        return v;
    }

    /**
     * Flood-fills over cells equal to 0, moving in all 8 directions with a stack. A start cell
     * that is not free returns false. The goal counts only once it passes the same free-cell test.
     */
    static boolean connected(int[][] cell, int w, int h, int x0, int y0, int x1, int y1) {
        boolean[][] seen = new boolean[h][w];
        List<int[]> todo = new ArrayList<int[]>();
        todo.add(new int[] {x0, y0});
        while (!todo.isEmpty()) {
            int[] p = todo.remove(todo.size() - 1);
            int x = p[0];
            int y = p[1];
            if (x < 0 || y < 0 || x >= w || y >= h || seen[y][x] || cell[y][x] != 0) {
                continue;
            }
            if (x == x1 && y == y1) {
                return true;
            }
            seen[y][x] = true;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    todo.add(new int[] {x + dx, y + dy});
                }
            }
        }
        return false;
    }

    /**
     * ImageIO.read returns null for a file it cannot decode, which fails the check. "l2" has no
     * extension but is written as a PNG.
     */
    static void checkImages() throws IOException {
        String[] names = {"menu.png", "l2", "logo/gameLogo.png",
                "logo/soundAsk.png", "logo/bg.png", "logo/logo0.png", "logo/logo1.png",
                "logo/logo2.png", "logo/logo3.png", "logo/logo4.png", "logo/logo5.png",
                "logo/logo51.png", "logo/logo52.png", "logo/exit.png"};
        for (String name : names) {
            BufferedImage img = ImageIO.read(new File(OUT, name));
            require(img != null && img.getWidth() <= 240, name + " is a PNG at most 240 wide");
        }
    }
}
