/*
 * Stand-in for the database vendor's driver type of this name: only what the project calls.
 * A cursor OUT parameter is read the plain JDBC 4.2 way, as a ResultSet.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleCallableStatement extends CallableStatement {

    default ResultSet getCursor(final int parameterIndex) throws SQLException {
        return getObject(parameterIndex, ResultSet.class);
    }
}
