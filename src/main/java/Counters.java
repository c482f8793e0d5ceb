/**
 * Integrity counters: GameScreen.initLevel drops the game when one of them is above 0.
 * Nothing in this build raises them.
 */
public class Counters {
    static final int[] values = new int[4];
}
