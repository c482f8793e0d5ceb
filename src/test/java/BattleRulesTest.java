import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the battle simulation on level 0 as initLevel loads it and its first tick places the
 * units. The game stays on its first screen (canvas state 0), so the run loop does not update the
 * board while the test calls the rules.
 */
public class BattleRulesTest {
    static GameCanvas c;
    static BattleBoard board;
    static byte[] units;

    @BeforeClass
    public static void loadLevel() throws Exception {
        c = Phone.start();
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return c.board != null && c.screen.board != null && (Boolean) Game.get(c, "running") && c.gameState == 0;
            }
        }, 10000));
        Game.set(c.screen, "isNewGame", Boolean.TRUE);   // a new game, as the campaign starts it
        assertEquals(Boolean.TRUE, Game.call(c.screen, "initLevel", new Class[0]));
        board = c.board;
        units = c.unitAttributes;
        board.update();   // tick 0 runs the level script, which places the units
        assertTrue("level 0 places enemy units 51 and 52", units[1616 + 51] > 0 && units[1616 + 52] > 0);
    }

    @Test
    public void routeGoesRoundAWall() throws Exception {
        int x0 = units[51];
        int y0 = units[101 + 51];
        int tx = x0 - 4;
        for (int y = y0 - 2; y <= y0 + 2; y++) {
            assertEquals(0, c.boardMap[y][x0 - 2]);
            c.boardMap[y][x0 - 2] = 124;   // rock
        }
        assertEquals(0, c.boardMap[y0][tx]);
        Game.set(board, "unitIndex", 51);
        Game.set(board, "side", 1);
        units[1717 + 51] = (byte) tx;
        units[1818 + 51] = (byte) y0;
        // Called y first, as the unit's move code does.
        int length = (Byte) Game.call(board, "scoreSegment", new Class[] {int.class, int.class, int.class, int.class},
                y0, x0, y0, tx);
        byte[][][] layers = (byte[][][]) Game.get(board, "unitRoutes");
        assertTrue("the wall is 5 cells high, so the route is longer than the 4 straight steps: " + length, length > 4);
        int x = x0;
        int y = y0;
        for (int i = 0; i < length; i++) {
            int nx = layers[0][51][i];
            int ny = layers[1][51][i];
            assertTrue("step " + i + " goes to a neighbour cell", Math.max(Math.abs(nx - x), Math.abs(ny - y)) == 1);
            assertEquals("step " + i + " (" + nx + "," + ny + ") is free", 0, c.boardMap[ny][nx]);
            x = nx;
            y = ny;
        }
        assertEquals(tx, x);
        assertEquals(y0, y);
    }

    @Test
    public void armourReducesAHit() throws Exception {
        int type = units[2323 + 51];
        byte armour = c.unitTypeStats[2][type];
        c.unitTypeStats[2][type] = 3;
        try {
            // Kind 0 does 5 damage: armour 3 leaves min(5 * 7 / 10, 5 - 3) = 2.
            assertEquals(2, hitDrop(51));
        } finally {
            c.unitTypeStats[2][type] = armour;
        }
    }

    @Test
    public void areaHitDamagesTheCellsAround() throws Exception {
        int next = 52;   // the level's guards are placed side by side
        while (next <= 100 && (units[1616 + next] <= 0
                || Math.max(Math.abs(units[51] - units[next]), Math.abs(units[152] - units[101 + next])) != 1)) {
            next++;
        }
        assertTrue("a unit stands next to unit 51", next <= 100);
        int spread = c.dataOffsets[47];
        byte direct = c.dataBuffer[spread];
        byte[] armour = c.unitTypeStats[2].clone();
        c.dataBuffer[spread] = 6;   // kind 0 now hits the 3x3 cells, 6/12 of the damage around the centre
        c.unitTypeStats[2][units[2323 + 51]] = c.unitTypeStats[2][units[2323 + next]] = 0;
        int hp = units[1616 + next];
        try {
            assertEquals("full damage at the centre", 5, hitDrop(51));
            assertEquals("half damage next to it", 2, hp - units[1616 + next]);
        } finally {
            c.dataBuffer[spread] = direct;
            System.arraycopy(armour, 0, c.unitTypeStats[2], 0, armour.length);
        }
    }

    @Test
    public void headquartersFiresAtAnEnemyInRange() throws Exception {
        int x = units[1];
        int y = units[101 + 1];
        int hp = units[1616 + 1];
        units[1] = 10;   // player unit 1 three cells from the enemy headquarters' corner at (13, 13)
        units[101 + 1] = 12;
        c.fogLayers[1][0][12] |= 1 << 10;   // in sight
        try {
            for (int tick = 0; tick < 40 && board.projectileCount == 0; tick++) {
                c.levelTicks = tick;
                Game.call(board, "updateTick", new Class[0]);
            }
            assertEquals("the headquarters has fired", 1, board.projectileCount);
            assertEquals("its shot comes from building 51", -51, board.projectileSource[board.projectileStart]);
            assertEquals("aimed at unit 1", 1, board.projectileTarget[board.projectileStart]);
            for (int i = 0; i < 200 && board.projectileCount > 0; i++) {
                board.moveProjectiles(true);
            }
            assertEquals("the headquarters' gun does 5 damage", hp - 5, units[1616 + 1]);
        } finally {
            units[1] = (byte) x;
            units[101 + 1] = (byte) y;
            units[1616 + 1] = (byte) hp;
        }
    }

    /** Fires a kind-0 shot from player unit 1 at the target, flies it to the end, returns the HP lost. */
    static int hitDrop(int target) throws Exception {
        assertEquals("kind 0 does 5 damage in the tables", 5, c.weaponTypeStats[0][0]);
        int hp = units[1616 + target];
        Game.call(board, "spawnProjectile", new Class[] {int.class, int.class, int.class, int.class, int.class, int.class,
                int.class, byte.class, int.class, int.class}, (int) units[1], (int) units[102], 0, 0, target, 1, 0,
                units[3030 + target], 0, -1);
        assertEquals(1, board.projectileCount);
        for (int i = 0; i < 200 && board.projectileCount > 0; i++) {
            board.moveProjectiles(true);
        }
        assertEquals("the shot has landed", 0, board.projectileCount);
        return hp - units[1616 + target];
    }
}
