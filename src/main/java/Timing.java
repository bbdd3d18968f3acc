/**
 * Holds predefined timing constants.
 */
public final class Timing {
    /**
     * Timing values used by the game.
     */
    public static final long[] delays = {
            1000L,
            1000L,
            1000L,
            4000L * 8L,
            13000L,
            8000L,
            5000L
    };
}
