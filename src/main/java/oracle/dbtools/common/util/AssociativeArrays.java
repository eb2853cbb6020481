/*
 * Gives a fluent builder that collects entries in insertion order and returns a read-only map.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds associative arrays: maps that keep their insertion order.
 */
public final class AssociativeArrays {
    private AssociativeArrays() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        public Builder<K, V> add(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            // Copying before wrapping keeps later add calls out of maps already built; a repeated
            // key keeps its first position but takes the last value.
            return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }
}
