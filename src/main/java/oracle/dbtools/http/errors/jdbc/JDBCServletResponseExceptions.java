package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;

import oracle.dbtools.http.errors.InternalServerException;

/**
 * Turns database errors into HTTP errors.
 */
public final class JDBCServletResponseExceptions {
    private JDBCServletResponseExceptions() {
    }

    /** The error to throw for {@code e}: a 500 whose cause is {@code e}. */
    public static RuntimeException handle(SQLException e) {
        return new InternalServerException(e);
    }
}
