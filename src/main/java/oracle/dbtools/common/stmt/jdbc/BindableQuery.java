package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * A query prepared on a connection, bound by name and executed. Closing it closes its result set.
 */
public class BindableQuery extends BindableStatement<PreparedStatement> {

    BindableQuery(final Connection conn, final Statement stmt) throws SQLException {
        super(conn, stmt);
    }

    @Override
    PreparedStatement prepare(final Connection conn, final String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    /**
     * Binds the values of the SQL text's <code>:name</code> binds.
     *
     * @param values The values by bind name.
     * @return This query.
     * @throws SQLException If a value cannot be bound.
     */
    public BindableQuery bind(final Map<String, ?> values) throws SQLException {
        bindValues(values);
        return this;
    }

    /**
     * @return The result set of the query.
     * @throws SQLException If the query fails.
     */
    public ResultSet executeQuery() throws SQLException {
        return ps.executeQuery();
    }
}
