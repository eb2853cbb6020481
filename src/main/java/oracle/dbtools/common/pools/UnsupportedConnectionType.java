/*
 * Unchecked exception that keeps the expected and actual connection types beside its cause, so a
 * handler can read both through expected() and actual() instead of parsing the message.
 */
package oracle.dbtools.common.pools;

/**
 * A connection was not of the kind an operation needs.
 */
public class UnsupportedConnectionType extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ConnectionType expected;
    private final ConnectionType actual;

    public UnsupportedConnectionType(ConnectionType expected, ConnectionType actual, Throwable cause) {
        super("Expected a " + expected + " connection, got " + actual, cause);
        this.expected = expected;
        this.actual = actual;
    }

    public ConnectionType expected() {
        return expected;
    }

    public ConnectionType actual() {
        return actual;
    }
}
