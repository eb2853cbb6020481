/*
 * Parses configured time lengths into an amount and a TimeUnit, converts them to other units and
 * prints them back with a suffix; equality and hashing go through milliseconds so equal lengths in
 * different units match.
 */
package oracle.dbtools.plugin.api.conf;

import java.util.concurrent.TimeUnit;

/**
 * A length of time as configured: a number with a unit suffix, {@code ms}, {@code s}, {@code m}, {@code h} or
 * {@code d} (a bare number is in seconds).
 */
public final class TimeDuration {
    private static final String[] SUFFIXES = { "ms", "s", "m", "h", "d" };
    private static final TimeUnit[] UNITS = { TimeUnit.MILLISECONDS, TimeUnit.SECONDS, TimeUnit.MINUTES,
        TimeUnit.HOURS, TimeUnit.DAYS };

    private final long duration;
    private final TimeUnit unit;

    public TimeDuration(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public static TimeDuration parse(String text) {
        String value = text.trim().toLowerCase();
        // Suffixes are tried in array order, so ms is checked before s; e.g. 250ms gives 250
        // milliseconds rather than a failed parse of 250m.
        for (int i = 0; i < SUFFIXES.length; ++i) {
            if (value.endsWith(SUFFIXES[i])) {
                return new TimeDuration(Long.parseLong(value.substring(0, value.length() - SUFFIXES[i].length())
                        .trim()), UNITS[i]);
            }
        }
        // Without a suffix the whole text must be a number, read as seconds, or parseLong throws
        // NumberFormatException.
        return new TimeDuration(Long.parseLong(value), TimeUnit.SECONDS);
    }

    public long convertTo(TimeUnit target) {
        return target.convert(duration, unit);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares in milliseconds, so 1m equals 60s.
        return obj instanceof TimeDuration && ((TimeDuration) obj).convertTo(TimeUnit.MILLISECONDS) == convertTo(
                TimeUnit.MILLISECONDS);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(convertTo(TimeUnit.MILLISECONDS));
    }

    @Override
    public String toString() {
        for (int i = 0; i < UNITS.length; ++i) {
            if (UNITS[i] == unit) {
                return duration + SUFFIXES[i];
            }
        }
        // Reached only for units that have no suffix, such as nanoseconds, which print as whole
        // milliseconds.
        return convertTo(TimeUnit.MILLISECONDS) + "ms";
    }
}
