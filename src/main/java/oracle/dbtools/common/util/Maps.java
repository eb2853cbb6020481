package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for {@link Map}s.
 */
public final class Maps {
    private Maps() {
    }

    public static <K, V> Map<K, V> empty() {
        return Collections.emptyMap();
    }

    /** A new map holding the entries of {@code a}, then those of {@code b}, which win on equal keys. */
    public static <K, V> Map<K, V> merge(Map<? extends K, ? extends V> a, Map<? extends K, ? extends V> b) {
        Map<K, V> merged = new LinkedHashMap<>();
        if (a != null) {
            merged.putAll(a);
        }
        if (b != null) {
            merged.putAll(b);
        }
        return merged;
    }

    public static <K, V> Map<K, V> toMap(K key, V value) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
