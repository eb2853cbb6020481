package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * The item a request names has no row.
 */
public class JDBCItemDoesNotExistException extends NotFoundException {
    private static final long serialVersionUID = 1L;
}
