package oracle.dbtools.plugin.api.collections;

import java.util.List;
import java.util.Set;

/**
 * A map holding one or more values per key.
 */
public interface MultiMap<K, V> {
    /**
     * The first value of the key, or null.
     */
    V get(K key);

    List<V> values(K key);

    Set<K> keySet();
}
