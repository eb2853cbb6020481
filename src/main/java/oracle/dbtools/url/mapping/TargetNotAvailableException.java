package oracle.dbtools.url.mapping;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * The database a mapping points at could not be reached.
 */
public class TargetNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TargetNotAvailableException(ConnectionPoolException cause) {
        super(cause.getMessage(), cause);
    }
}
