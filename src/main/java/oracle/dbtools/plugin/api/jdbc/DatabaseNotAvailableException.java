package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * No connection to the named database could be had.
 */
public class DatabaseNotAvailableException extends SQLException {
    private static final long serialVersionUID = 1L;

    public DatabaseNotAvailableException(String name, ConnectionNotAvailableReason reason, Throwable cause) {
        super("The database " + name + " is not available: " + reason, cause);
    }
}
