package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * No connection to the named schema could be had.
 */
public class SchemaNotAvailableException extends SQLException {
    private static final long serialVersionUID = 1L;

    public SchemaNotAvailableException(String name, ConnectionNotAvailableReason reason, Throwable cause) {
        super("The schema " + name + " is not available: " + reason, cause);
    }
}
