/*
 * The test checks that a save followed by a Continue restores every saved field. It starts a
 * campaign and writes distinctive values into the fields listed in MARKED. It then snapshots every
 * field in SCALARS (widened to long) and a copy of every array region from regions(). Next it
 * saves through the in-game menu, rebuilds the level with initLevel, overwrites all those scalars
 * with -1 and perturbs every region. Finally it calls loadGame and collects each mismatch into one
 * text, which must end up empty. The before and after snapshots are paired by list position, so
 * regions() must list its regions in the same order on both calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 8 and 9 field by field: every field the save writer (handleSaveOp, action -3) puts into the
 * record comes back into the same field after the Continue path (initLevel, then loadGame) through
 * the real record store. Each field holds a value before saving that initLevel does not give it, and
 * each saved array is filled with a junk value before loading, so a field written under one name
 * and read under another shows up as a difference.
 */
public class SaveLoadRoundTripTest {
    /** Saved scalars: owner ("screen", "canvas", "board") and field. */
    private static final String[][] SCALARS = {
        {"canvas", "nextSerialTag"}, {"canvas", "levelTicks"}, {"canvas", "playerSide"},
        {"board", "projectileStart"}, {"board", "projectileCount"}, {"board", "eventPointer"}, {"board", "enemyLossRule"},
        {"screen", "bonusLevel"}, {"screen", "scoreGoal"}, {"board", "playerLossRule"}, {"board", "paramLevel"},
        {"board", "lastTick"}, {"board", "scriptLoopCount"}, {"board", "skipCount"}, {"board", "viewX"},
        {"board", "viewY"}, {"board", "researchedMask"}, {"board", "battleResult"}, {"board", "resultFrames"},
        {"board", "playerSpawnScale"}, {"board", "enemySpawnScale"}, {"screen", "cursorX"}, {"screen", "cursorY"},
        {"screen", "minimapScale"}, {"screen", "victoryStory"}, {"screen", "appliedStatus"}, {"board", "forceFlag"},
    };
    /** Values set before saving, where play leaves a value initLevel would also give. */
    private static final Object[][] MARKED = {
        {"screen", "bonusLevel", 2}, {"screen", "scoreGoal", 4}, {"screen", "cursorX", 9}, {"screen", "cursorY", 7},
        {"screen", "minimapScale", 3}, {"screen", "victoryStory", 5}, {"screen", "appliedStatus", 20},
        {"board", "projectileCount", 123456}, {"board", "projectileStart", 654321}, {"board", "eventPointer", 17},
        {"board", "enemyLossRule", 1}, {"board", "playerLossRule", 3}, {"board", "paramLevel", 2},
        {"board", "lastTick", 4242}, {"board", "scriptLoopCount", 99}, {"board", "skipCount", 7},
        {"board", "playerSpawnScale", 6}, {"board", "enemySpawnScale", 8}, {"board", "forceFlag", 1}, {"board", "resultFrames", 11},
    };
    /** Saved board arrays (whole arrays). */
    private static final String[] BOARD_ARRAYS = {
        "productionItem", "productionCount", "productionOwner", "projectileX", "projectileY", "fineX", "fineY", "projectileSource", "projectileTarget",
        "projectileTargetTag", "projectileStepX", "projectileStepY", "projectileDirection", "age", "projectileDuration", "projectileArc", "kind", "waveAssembled", "phaseIndex",
        "groupCounts", "triggered", "blocked", "patrolPeriods", "nextPatrolTicks", "patrolArrivalTicks", "nextReinforcementTicks",
    };

    /**
     * Maps an owner label to the live object. "screen" gives the canvas's screen, "canvas" gives
     * the canvas itself, and any other label (here only "board") gives the board. The lookup goes
     * through Phone.canvas on every call, so it always returns the object the canvas holds at that
     * moment.
     */
    private static Object owner(String name) {
        if (name.equals("screen")) {
            return Phone.canvas.screen;
        }
        return name.equals("canvas") ? (Object) Phone.canvas : Phone.canvas.board;
    }

    /** Every saved array region as (label, array, first index, count). */
    private static List<Object[]> regions() throws Exception {
        // Builds the region list in a fixed order: whole board arrays, then fixed slices of nested
        // arrays, then the used unitAttributes blocks. The test matches savedArrays to this list
        // by index j, so the order must not depend on anything but the current tile data.
        GameScreen stage = Phone.canvas.screen;
        BattleBoard board = Phone.canvas.board;
        List<Object[]> r = new ArrayList<Object[]>();
        for (String name : BOARD_ARRAYS) {
            Object a = Game.get(board, name);
            // A board array is compared in full: first index 0 and count equal to its reflected
            // length.
            r.add(new Object[] {"board." + name, a, 0, Array.getLength(a)});
        }
        byte[][] reinforcementLevels = (byte[][]) Game.get(board, "reinforcementLevels");
        // Only the first 3 entries of each reinforcementLevels row are compared, whatever the row
        // length.
        r.add(new Object[] {"board.reinforcementLevels[0]", reinforcementLevels[0], 0, 3});
        r.add(new Object[] {"board.reinforcementLevels[1]", reinforcementLevels[1], 0, 3});
        short[][] scores = Phone.canvas.sideCounters;
        r.add(new Object[] {"canvas.sideCounters[0]", scores[0], 0, 10});
        r.add(new Object[] {"canvas.sideCounters[1]", scores[1], 0, 10});
        byte[][] pieces = (byte[][]) Game.get(stage, "selectionGroups");
        // Rows 1 to 4 of selectionGroups are compared, 51 entries each. Row 0 is not part of the
        // comparison.
        for (int i = 1; i <= 4; i++) {
            r.add(new Object[] {"screen.selectionGroups[" + i + "]", pieces[i], 0, 51});
        }
        // Only the first fog layer is compared, as four rows of 128 ints.
        int[][][] levels = Phone.canvas.fogLayers;
        for (int i = 0; i < 4; i++) {
            r.add(new Object[] {"canvas.fogLayers[0][" + i + "]", levels[0][i], 0, 128});
        }
        byte[] unitAttributes = (byte[]) Game.get(stage, "unitAttributes");
        byte[] tileData = (byte[]) Game.get(stage, "tileData");
        short[] offsets = (short[]) Game.get(stage, "dataOffsets");
        // Checks 72 candidate blocks. Block k covers unitAttributes[101*k+1 .. 101*k+100]; for
        // example, k = 3 covers 304..403. A block is included only when its tileData flag at
        // offsets[8] + k is positive.
        for (int k = 0; k < 72; k++) {
            // Block 51 (5151..) is reset to -1 by loadGame itself.
            if (tileData[offsets[8] + k] > 0 && k != 51) {
                r.add(new Object[] {"screen.unitAttributes block " + k, unitAttributes, 101 * k + 1, 100});
            }
        }
        return r;
    }

    /**
     * Makes a shallow reflective copy of a primitive array of any component type. The snapshot
     * must be a separate array, because the live arrays are junked in place before loadGame.
     */
    private static Object copy(Object a) {
        int n = Array.getLength(a);
        Object c = Array.newInstance(a.getClass().getComponentType(), n);
        System.arraycopy(a, 0, c, 0, n);
        return c;
    }

    /**
     * Changes every element in [from, from + count) so that it differs from its saved value.
     * Booleans flip, and numbers get +3 with byte and short wrapping (126 as a byte becomes -127).
     * Any element that loadGame does not rewrite therefore shows up as a difference. Elements that
     * are not Boolean, Byte or Short take the Integer branch.
     */
    private static void junk(Object a, int from, int count) {
        for (int i = from; i < from + count; i++) {
            Object v = Array.get(a, i);
            if (v instanceof Boolean) {
                Array.setBoolean(a, i, !((Boolean) v).booleanValue());
            } else if (v instanceof Byte) {
                Array.setByte(a, i, (byte) (((Byte) v).byteValue() + 3));
            } else if (v instanceof Short) {
                Array.setShort(a, i, (short) (((Short) v).shortValue() + 3));
            } else {
                Array.setInt(a, i, ((Integer) v).intValue() + 3);
            }
        }
    }

    @Test
    public void everySavedFieldIsReadBackIntoTheSameField() throws Exception {
        GameCanvas canvas = Game.toMainMenu();
        GameScreen stage = canvas.screen;
        Game.startCampaign();
        Game.playUntil(15);
        Game.openInGameMenu();

        // Marked values go in before the scalar snapshot, so the saved copies hold the marked
        // values rather than ones initLevel would also produce.
        for (Object[] m : MARKED) {
            Game.set(owner((String) m[0]), (String) m[1], m[2]);
        }
        Object[] saved = new Object[SCALARS.length];
        for (int i = 0; i < SCALARS.length; i++) {
            // Each scalar is widened to a Long, so byte, short and int fields all compare the same
            // way against Number.longValue() later.
            saved[i] = Long.valueOf(((Number) Game.get(owner(SCALARS[i][0]), SCALARS[i][1])).longValue());
        }
        // The regions are listed once here and each array is copied in list order.
        // savedArrays.get(j) must correspond to after.get(j).
        List<Object[]> before = regions();
        List<Object> savedArrays = new ArrayList<Object>();
        for (Object[] r : before) {
            savedArrays.add(copy(r[1]));
        }

        // Saves through the in-game menu; the store "aow211" must then hold exactly one record.
        Game.saveFromInGameMenu();
        assertEquals(1, Game.records("aow211"));
        // Switches the screen to state 0 before the Continue steps below.
        Game.call(stage, "changeState", new Class[] {int.class, boolean.class}, Integer.valueOf(0), Boolean.TRUE);

        // The Continue path (action -2): the saved slot's level is set up afresh, then read back.
        Game.set(stage, "currentSlot", Integer.valueOf(Game.num(stage, "savedSlot")));
        Game.set(stage, "isNewGame", Boolean.FALSE);
        // initLevel must report success. Otherwise the level data that loadGame fills is not set
        // up.
        assertTrue("initLevel", ((Boolean) Game.call(stage, "initLevel")).booleanValue());
        // Every saved scalar is set to -1, so a field that loadGame skips reads -1 instead of its
        // saved value.
        for (int i = 0; i < SCALARS.length; i++) {
            Game.set(owner(SCALARS[i][0]), SCALARS[i][1], Integer.valueOf(-1));
        }
        // The side index must stay 0 or 1.
        canvas.playerSide = (byte) (1 - ((Long) saved[2]).intValue());
        // The regions are listed again after initLevel, so the perturbed arrays are the ones
        // loadGame will fill.
        for (Object[] r : regions()) {
            junk(r[1], ((Integer) r[2]).intValue(), ((Integer) r[3]).intValue());
        }
        Game.call(stage, "loadGame");

        StringBuilder diff = new StringBuilder();
        for (int i = 0; i < SCALARS.length; i++) {
            // Reads each scalar back as a long and compares it with its Long snapshot. Every field
            // that differs is added to diff, not only the first one.
            long now = ((Number) Game.get(owner(SCALARS[i][0]), SCALARS[i][1])).longValue();
            if (now != ((Long) saved[i]).longValue()) {
                diff.append(SCALARS[i][0]).append('.').append(SCALARS[i][1]).append(": saved ").append(saved[i])
                        .append(", read ").append(now).append('\n');
            }
        }
        // Recomputes the region list and walks it by index against the copies taken before saving.
        List<Object[]> after = regions();
        for (int j = 0; j < after.size(); j++) {
            Object[] r = after.get(j);
            Object was = savedArrays.get(j);
            int from = ((Integer) r[2]).intValue();
            for (int i = from; i < from + ((Integer) r[3]).intValue(); i++) {
                // Array.get boxes both elements, so equals compares value and box type. The break
                // reports only the first differing index of each region.
                if (!Array.get(was, i).equals(Array.get(r[1], i))) {
                    diff.append(r[0]).append('[').append(i).append("]: saved ").append(Array.get(was, i))
                            .append(", read ").append(Array.get(r[1], i)).append('\n');
                    break;
                }
            }
        }
        // An empty diff means every field came back. Otherwise the message lists each field that
        // did not come back, with its saved and read values.
        assertEquals("fields that did not come back", "", diff.toString());
    }
}
