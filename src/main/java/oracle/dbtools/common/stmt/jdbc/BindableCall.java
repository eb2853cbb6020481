package oracle.dbtools.common.stmt.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;

/**
 * A call prepared on a connection, bound by name; executing it returns the values of its OUT parameters.
 */
public class BindableCall extends BindableStatement<CallableStatement> {

    BindableCall(final Connection conn, final Statement stmt) throws SQLException {
        super(conn, stmt);
        try {
            for (int i = 0; i < binds.size(); ++i) {
                final String name = binds.get(i);
                if (access(name) != ParameterAccess.IN) {
                    ps.registerOutParameter(i + 1, sqlType(type(name)));
                }
            }
        } catch (final SQLException | RuntimeException e) {
            try {
                ps.close();
            } catch (final SQLException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
    }

    @Override
    CallableStatement prepare(final Connection conn, final String sql) throws SQLException {
        return conn.prepareCall(sql);
    }

    /**
     * Binds the values of the SQL text's <code>:name</code> binds that are not OUT parameters.
     *
     * @param values The values by bind name.
     * @return This call.
     * @throws SQLException If a value cannot be bound.
     */
    public BindableCall bind(final Map<String, ?> values) throws SQLException {
        bindValues(values);
        return this;
    }

    /**
     * Executes the call.
     *
     * @return The values of the OUT parameters by name.
     * @throws SQLException If the call fails.
     */
    public Map<String, Object> execute() throws SQLException {
        ps.execute();
        final Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < binds.size(); ++i) {
            final String name = binds.get(i);
            if (access(name) != ParameterAccess.IN && !out.containsKey(name)) {
                out.put(name, ps.getObject(i + 1));
            }
        }
        return out;
    }
}
