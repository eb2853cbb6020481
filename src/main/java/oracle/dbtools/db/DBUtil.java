package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.jdbc.BindableStatement;

/**
 * Runs SQL with named binds (<code>:NAME</code>) on a connection. A failing statement is remembered
 * ({@link #getLastException()}) and gives an empty result; without a connection every result is
 * empty.
 */
public class DBUtil {
    private final Connection conn;
    private SQLException lastException;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    public SQLException getLastException() {
        return lastException;
    }

    public String executeReturnOneCol(String sql) {
        return executeReturnOneCol(sql, Collections.emptyMap());
    }

    /** @return the first column of the first row as text, null when there is none */
    public String executeReturnOneCol(String sql, Map<String, ?> binds) {
        List<List<?>> rows = executeReturnListofList(sql, binds);
        if (rows.size() < 2 || rows.get(1).isEmpty() || rows.get(1).get(0) == null) {
            return null;
        }
        return rows.get(1).get(0).toString();
    }

    /** @return the rows, each keyed by upper-case column label */
    public List<Map<String, ?>> executeReturnList(String sql, Map<String, ?> binds) {
        List<List<?>> rows = executeReturnListofList(sql, binds);
        List<Map<String, ?>> ret = new ArrayList<>();
        for (List<?> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < row.size(); i++) {
                map.put((String) rows.get(0).get(i), row.get(i));
            }
            ret.add(map);
        }
        return ret;
    }

    /** @return the upper-case column labels, then one list of values per row; empty on failure */
    public List<List<?>> executeReturnListofList(String sql, Map<String, ?> binds) {
        List<List<?>> ret = new ArrayList<>();
        if (conn == null) {
            return ret;
        }
        try (PreparedStatement stmt = prepare(sql, binds); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i).toUpperCase());
            }
            ret.add(labels);
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= labels.size(); i++) {
                    row.add(rs.getObject(i));
                }
                ret.add(row);
            }
        } catch (SQLException e) {
            lastException = e;
            ret.clear();
        }
        return ret;
    }

    public boolean execute(String sql) {
        return execute(sql, Collections.emptyMap());
    }

    /** @return true when the statement ran */
    public boolean execute(String sql, Map<String, ?> binds) {
        if (conn == null) {
            return false;
        }
        try (PreparedStatement stmt = prepare(sql, binds)) {
            stmt.execute();
            return true;
        } catch (SQLException e) {
            lastException = e;
            return false;
        }
    }

    /** Replaces each <code>:NAME</code> outside quotes and comments by a '?' bound to that value. */
    private PreparedStatement prepare(String sql, Map<String, ?> binds) throws SQLException {
        List<String> names = new ArrayList<>();
        PreparedStatement stmt = conn.prepareStatement(BindableStatement.positional(sql, names));
        try {
            for (int i = 0; i < names.size(); i++) {
                Object value = binds.containsKey(names.get(i)) ? binds.get(names.get(i)) : binds.get(names.get(i).toUpperCase());
                if (value == null) {
                    stmt.setNull(i + 1, Types.VARCHAR);
                } else {
                    stmt.setObject(i + 1, value);
                }
            }
        } catch (SQLException | RuntimeException e) {
            try {
                stmt.close();
            } catch (SQLException s) {
                e.addSuppressed(s);
            }
            throw e;
        }
        return stmt;
    }
}
