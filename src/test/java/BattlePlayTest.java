import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: level 0 started as the new-campaign action (-6) starts it, then played by the run loop.
 * The script sends the first enemy wave at the player's base; it marches there and the two sides
 * fight until someone is hurt and someone dies.
 */
public class BattlePlayTest {
    @Test
    public void enemyWaveMarchesInAndTheSidesFight() throws Exception {
        final GameCanvas c = Game.toMainMenu();
        Game.startCampaign();
        final BattleBoard board = c.board;
        final byte[] units = c.unitAttributes;
        final int enemies = count(units, 1);
        assertTrue("the opening script placed both sides", count(units, 0) > 0 && enemies > 0);
        // The first wave waits 60 * 10 ticks; move the last issue tick back so it is due now.
        assertTrue("the wave command spawns enemy units", Phone.await(new Phone.Condition() {
            public boolean holds() {
                if (count(units, 1) > enemies) {
                    return true;
                }
                board.lastTick = -1000;
                return false;
            }
        }, 5000));
        final int wave = lastUnit(units, 1);
        final int startX = units[wave];
        final int startY = units[101 + wave];
        assertTrue("a wave unit walks off its spawn cell", Phone.await(new Phone.Condition() {
            public boolean holds() {
                return units[1616 + wave] != 0 && (units[wave] != startX || units[101 + wave] != startY);
            }
        }, 8000));
        final int hq = units[5252 + 1];
        final int hqY = units[5353 + 1];
        assertTrue("fog: the player's base is in sight", (c.fogLayers[1][hq >> 5][hqY] >> (hq & 31) & 1) != 0);
        final int ex = units[5252 + 51];
        final int ey = units[5353 + 51];
        assertTrue("fog: the far enemy base is not explored", (c.fogLayers[0][ex >> 5][ey] >> (ex & 31) & 1) == 0);
        assertTrue("a unit is hurt and a unit dies", Phone.await(new Phone.Condition() {
            boolean hurt, died;
            boolean[] alive = new boolean[101];
            public boolean holds() {
                for (int id = 1; id <= 100; id++) {
                    int hp = units[1616 + id];
                    hurt |= hp > 0 && hp < c.dataBuffer[c.dataOffsets[42] + units[2323 + id]];
                    died |= alive[id] && hp <= 0;
                    alive[id] = hp > 0;
                }
                return hurt && died;
            }
        }, 15000));
    }

    static int count(byte[] units, int side) {
        int n = 0;
        for (int id = side * 50 + 1; id <= side * 50 + 50; id++) {
            n += units[1616 + id] > 0 ? 1 : 0;
        }
        return n;
    }

    static int lastUnit(byte[] units, int side) {
        for (int id = side * 50 + 50; id > side * 50; id--) {
            if (units[1616 + id] > 0) {
                return id;
            }
        }
        return -1;
    }
}
