package oracle.dbtools.common.errors;

import java.sql.SQLException;

/**
 * Helpers for {@link SQLException}s.
 */
public final class SQLExceptions {
    private SQLExceptions() {
    }

    /**
     * The vendor error code of {@code e}, or, when it has none, the first one found along its chain of
     * next exceptions and causes; 0 if there is none.
     */
    public static int getErrorCode(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (SQLException s = t instanceof SQLException ? (SQLException) t : null; s != null; s = s
                    .getNextException()) {
                if (s.getErrorCode() != 0) {
                    return s.getErrorCode();
                }
            }
        }
        return 0;
    }
}
