/*
 * Properties whose keySet, keys and entrySet come out ordered by each key's toString, so anything
 * built by walking them sees keys alphabetically. Each call copies the entries into a new TreeMap
 * and returns an unmodifiable snapshot that later changes do not reach.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@link Properties} that list, and so store, their keys in sorted order.
 */
public class SortedProperties extends Properties {
    private static final long serialVersionUID = 1L;

    public SortedProperties() {
    }

    /** Properties holding the one entry {@code key=value}. */
    public SortedProperties(String key, String value) {
        setProperty(key, value);
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(keySet());
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(sorted().keySet()));
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(sorted().entrySet()));
    }

    private TreeMap<Object, Object> sorted() {
        // Keys are compared by toString, so mixed key types still sort; two keys with the same
        // text collapse to one entry, the later one winning.
        TreeMap<Object, Object> sorted = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
