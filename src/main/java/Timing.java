/**
 * Holds predefined timing constants.
 */
public final class Timing {
    /**
     * How long each sound plays, in milliseconds, by sound id.
     */
    public static final long[] soundDurations = {
            1000L,
            1000L,
            1000L,
            4000L * 8L,
            13000L,
            8000L,
            5000L
    };
}
