package oracle.dbtools.common.stmt;

import java.util.Locale;

/**
 * How a statement parameter is passed: into the statement, out of it, or both.
 */
public enum ParameterAccess {
    IN, OUT, INOUT;

    /**
     * Returns the access named by <em>text</em> (case is ignored), {@link #IN} when it is null or empty.
     *
     * @param text The access name, e.g. <code>IN</code>, <code>OUT</code>, <code>INOUT</code>.
     * @return The access.
     */
    public static ParameterAccess value(final String text) {
        return text == null || text.isEmpty() ? IN : valueOf(text.trim().toUpperCase(Locale.ROOT));
    }
}
