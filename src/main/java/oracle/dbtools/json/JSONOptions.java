package oracle.dbtools.json;

/**
 * Options for rendering JSON values. The defaults write compact JSON text.
 */
public final class JSONOptions {
    public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions();

    private JSONOptions() {
    }
}
