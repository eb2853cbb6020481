package oracle.dbtools.common.ucp;

import java.sql.SQLException;

/**
 * A pooled connection could not be switched to the container or schema asked for.
 */
public class ConnectionLabelingException extends SQLException {
    private static final long serialVersionUID = 1L;

    public ConnectionLabelingException(String message, Throwable cause) {
        super(message, cause);
    }
}
