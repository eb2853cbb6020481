package oracle.dbtools.plugin.api.json;

/**
 * Writes JSON text as a stream of events. Failures are reported as {@link JSONIOException}.
 */
public interface JSONWriter extends AutoCloseable {

    JSONWriter startObject();

    JSONWriter endObject();

    JSONWriter startArray();

    JSONWriter endArray();

    /**
     * Writes the name of the next property of the current object.
     */
    JSONWriter propertyName(String name);

    /**
     * Writes a property with a string value (null writes <code>null</code>).
     */
    JSONWriter property(String name, String value);

    JSONWriter value(String value);

    JSONWriter value(boolean value);

    /**
     * Writes a number (null writes <code>null</code>).
     */
    JSONWriter value(Number value);

    JSONWriter flush();

    @Override
    void close();
}
