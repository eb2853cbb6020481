package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Chooses the rows a JDBC resource shows as items and writes them.
 */
public interface JDBCItemFilter {
    /**
     * @return False to leave the current row out.
     */
    boolean accept(ResultSet row) throws SQLException;

    /**
     * Writes the properties of the current row's item.
     */
    void properties(ResultSet row, JSONWriter json) throws SQLException;

    /**
     * Writes the link objects of the current row's item into the open links array.
     */
    void links(UriRequest uri, ResultSet row, JSONWriter json) throws SQLException;
}
