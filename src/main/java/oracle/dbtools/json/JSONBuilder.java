package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds a JSON object property by property, and renders JSON values (maps, collections, strings, numbers,
 * booleans and null) as text.
 */
public final class JSONBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET,
            false);

    private final JSONOptions options;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    private JSONBuilder(final JSONOptions options) {
        this.options = options;
    }

    /**
     * @param options The rendering options.
     * @return A builder of a JSON object.
     */
    public static JSONBuilder o(final JSONOptions options) {
        return new JSONBuilder(options);
    }

    /**
     * Adds the property <em>name</em>; a later value of the same name replaces an earlier one.
     */
    public JSONBuilder p(final String name, final Object value) {
        properties.put(name, value);
        return this;
    }

    public JSONOptions options() {
        return options;
    }

    /**
     * @return The object: a map of the properties in the order they were added.
     */
    public Map<String, Object> build() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * Writes <em>value</em> as JSON text to <em>formatter</em>.
     *
     * @throws UncheckedIOException If the text cannot be written.
     */
    public static void render(final JSONFormatter formatter, final JSONOptions options, final Object value) {
        try {
            MAPPER.writeValue(formatter.writer(), value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
