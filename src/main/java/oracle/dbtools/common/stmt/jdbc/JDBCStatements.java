package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Prepares {@link Statement}s on a JDBC connection.
 */
@Provides
@ApplicationScoped
public class JDBCStatements {

    /**
     * @param conn The connection.
     * @param stmt The query.
     * @return The query prepared on <em>conn</em>, ready to bind.
     * @throws SQLException If the query cannot be prepared.
     */
    public BindableQuery query(final Connection conn, final Statement stmt) throws SQLException {
        return new BindableQuery(conn, stmt);
    }

    /**
     * @param conn The connection.
     * @param stmt The call.
     * @return The call prepared on <em>conn</em>, ready to bind.
     * @throws SQLException If the call cannot be prepared.
     */
    public BindableCall call(final Connection conn, final Statement stmt) throws SQLException {
        return new BindableCall(conn, stmt);
    }
}
