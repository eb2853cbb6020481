package oracle.dbtools.common.immutables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from each key to the values added under it, in the order they were added.
 */
public final class ImmutableMultiMap<K, V> {
    private final Map<K, ImmutableList<V>> entries;

    private ImmutableMultiMap(Map<K, ImmutableList<V>> entries) {
        this.entries = entries;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /** The values under {@code key}; none when there are none. */
    public ImmutableCollection<V> values(K key) {
        ImmutableList<V> values = entries.get(key);
        return values == null ? ImmutableList.<V>builder().build() : values;
    }

    public static final class Builder<K, V> {
        private final Map<K, ImmutableList.Builder<V>> entries = new LinkedHashMap<>();

        public Builder<K, V> add(K key, V value) {
            entries.computeIfAbsent(key, k -> ImmutableList.builder()).add(value);
            return this;
        }

        public ImmutableMultiMap<K, V> build() {
            Map<K, ImmutableList<V>> built = new LinkedHashMap<>();
            entries.forEach((key, values) -> built.put(key, values.build()));
            return new ImmutableMultiMap<>(built);
        }
    }
}
