package oracle.dbtools.plugin.api.json.objects;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads JSON text into {@link JSONObject}s.
 */
@Provides
@ApplicationScoped
public class JSONObjects {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @param in The JSON text of an object.
     * @return The object.
     * @throws JSONIOException If the text cannot be read or is not a JSON object.
     */
    public JSONObject read(final Reader in) {
        try {
            final Map<?, ?> map = MAPPER.readValue(in, Map.class);
            if (map == null) {
                throw new JSONIOException(new IOException("JSON text is not an object"));
            }
            return new JSONObject(map);
        } catch (IOException e) {
            throw new JSONIOException(e);
        }
    }

    /** Wraps the maps and lists that the parser gives as {@link JSONObject}s and {@link JSONArray}s. */
    static Object wrap(final Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return new JSONArray((List<?>) value);
        }
        return value;
    }
}
