package oracle.dbtools.rest.resource;

import java.sql.SQLException;

/**
 * The schema has no REST metadata views to read.
 */
@SuppressWarnings("serial")
public class ORDSMetadataNotFoundException extends RuntimeException {
    public ORDSMetadataNotFoundException(final SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
