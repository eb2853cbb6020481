/*
 * Keeps no state besides the wrapped bindings and forwards every Map operation to them unchanged,
 * so results, key rules and exceptions are those of the wrapped object, and two GlobalMaps over
 * the same bindings see each other's changes.
 */
package oracle.dbtools.scripting;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

/**
 * The bindings shared by the scripts of one session: every call is handed on to the engine's
 * bindings that it wraps.
 */
public class GlobalMap implements Bindings {
    private final Bindings bindings;

    public GlobalMap(Bindings bindings) {
        // Stored without a null check; a null here makes the first call fail with
        // NullPointerException.
        this.bindings = bindings;
    }

    public Object put(String name, Object value) {
        return bindings.put(name, value);
    }

    public void putAll(Map<? extends String, ? extends Object> toMerge) {
        bindings.putAll(toMerge);
    }

    public boolean containsKey(Object key) {
        return bindings.containsKey(key);
    }

    public Object get(Object key) {
        return bindings.get(key);
    }

    public Object remove(Object key) {
        return bindings.remove(key);
    }

    public int size() {
        return bindings.size();
    }

    public boolean isEmpty() {
        return bindings.isEmpty();
    }

    public boolean containsValue(Object value) {
        return bindings.containsValue(value);
    }

    public void clear() {
        bindings.clear();
    }

    /**
     * keySet, values and entrySet return whatever the wrapped bindings return, with no copy made
     * here.
     */
    public Set<String> keySet() {
        return bindings.keySet();
    }

    public Collection<Object> values() {
        return bindings.values();
    }

    public Set<Entry<String, Object>> entrySet() {
        return bindings.entrySet();
    }
}
