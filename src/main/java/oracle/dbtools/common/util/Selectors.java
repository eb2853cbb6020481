package oracle.dbtools.common.util;

/**
 * Common {@link Selector}s.
 */
public final class Selectors {
    private Selectors() {
    }

    /** Selects every item. */
    public static <T> Selector<T> all() {
        return item -> Boolean.TRUE;
    }
}
