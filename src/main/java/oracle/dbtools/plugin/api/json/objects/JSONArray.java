package oracle.dbtools.plugin.api.json.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read by {@link JSONObjects}.
 */
public final class JSONArray {
    private final List<?> values;

    JSONArray(final List<?> values) {
        this.values = values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    /**
     * @return The elements, objects and arrays wrapped as in {@link JSONObject#get(String)}.
     */
    public Iterable<Object> values() {
        final List<Object> wrapped = new ArrayList<>(values.size());
        for (final Object value : values) {
            wrapped.add(JSONObjects.wrap(value));
        }
        return wrapped;
    }
}
