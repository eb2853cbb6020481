package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * A named step whose duration is measured, and the log level its timings are reported at.
 */
public final class TimingPoint {
    /** Timings reported at {@link Level#FINE}. */
    public static final Level FINE_TIMING = Level.FINE;

    private final Level level;
    private final String name;

    public TimingPoint(Level level, String name) {
        this.level = level;
        this.name = name;
    }

    public Level level() {
        return level;
    }

    @Override
    public String toString() {
        return name;
    }
}
