/*
 * Holds a LinkedHashMap filled by a Builder and answers reads only. get and containsKey go to that
 * map directly, while AbstractMap's other methods work through entrySet, which is an unmodifiable
 * view, so removing through it throws; put is left to AbstractMap and throws
 * UnsupportedOperationException. build copies the collected entries, so the Builder stays usable
 * afterwards.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed; it iterates in insertion order and may hold null values.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> entries;

    private ImmutableMap(Map<K, V> entries) {
        this.entries = entries;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // The view also makes Entry.setValue throw, which a plain entry set of the map would
        // allow.
        return Collections.unmodifiableMap(entries).entrySet();
    }

    @Override
    public V get(Object key) {
        return entries.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    /** Collects entries; adding a key again replaces its value but keeps its first position. */
    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        public Builder<K, V> add(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public Builder<K, V> add(Map<? extends K, ? extends V> more) {
            // A null map adds nothing instead of failing in putAll.
            if (more != null) {
                entries.putAll(more);
            }
            return this;
        }

        public Builder<K, V> add(Builder<? extends K, ? extends V> more) {
            entries.putAll(more.entries);
            return this;
        }

        public V get(Object key) {
            return entries.get(key);
        }

        public boolean containsKey(Object key) {
            return entries.containsKey(key);
        }

        public Set<K> keySet() {
            // The key view is unmodifiable, so callers can read the collected keys without
            // removing entries through it.
            return Collections.unmodifiableSet(entries.keySet());
        }

        public int size() {
            return entries.size();
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }

        public ImmutableMap<K, V> build() {
            return new ImmutableMap<>(new LinkedHashMap<>(entries));
        }
    }
}
