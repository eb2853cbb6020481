package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Tests for values that are null or hold nothing.
 */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean nullOrEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean nullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean nullOrEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    /** A plain object (a path, a URI, …) is empty when its text is. */
    public static boolean nullOrEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
