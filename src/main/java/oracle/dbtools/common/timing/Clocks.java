package oracle.dbtools.common.timing;

import java.time.Clock;

/**
 * The clocks the program reads time from.
 */
public final class Clocks {
    private Clocks() {
    }

    public static Clock defaultClock() {
        return Clock.systemUTC();
    }
}
