package oracle.dbtools.common.util;

import java.time.Instant;

/**
 * Timestamps (milliseconds since the epoch) as ISO-8601 UTC text.
 */
public final class Timestamps {
    private Timestamps() {
    }

    public static String toString(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    public static long valueOf(String text) {
        return Instant.parse(text.trim()).toEpochMilli();
    }
}
