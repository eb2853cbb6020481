package oracle.dbtools.plugin.api.json.objects;

import java.util.Map;

/**
 * A JSON object read by {@link JSONObjects}.
 */
public final class JSONObject {
    private final Map<?, ?> members;

    JSONObject(final Map<?, ?> members) {
        this.members = members;
    }

    /**
     * @param name The property name.
     * @return The value: a String, Number, Boolean, {@link JSONObject}, {@link JSONArray}, or null when absent.
     */
    public Object get(final String name) {
        return JSONObjects.wrap(members.get(name));
    }
}
