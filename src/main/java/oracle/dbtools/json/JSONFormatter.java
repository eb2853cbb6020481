package oracle.dbtools.json;

import java.io.Writer;

/**
 * Where {@link JSONBuilder#render(JSONFormatter, JSONOptions, Object)} writes JSON text.
 */
public class JSONFormatter {
    private final Writer out;

    public JSONFormatter(final Writer out) {
        this.out = out;
    }

    Writer writer() {
        return out;
    }
}
