package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.errors.ServiceUnavailableError;

/**
 * A connection could not be had from a pool; unchecked, and not a SQLException.
 */
public class ConnectionPoolException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ServiceUnavailableError error;

    public ConnectionPoolException(ServiceUnavailableError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public ServiceUnavailableError error() {
        return error;
    }
}
