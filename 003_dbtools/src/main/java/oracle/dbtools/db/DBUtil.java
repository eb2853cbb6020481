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
import java.util.Locale;
import java.util.Map;

/**
 * Runs SQL on one connection with named binds ({@code :NAME}, looked up by upper-case name in the map given).
 * A failing call returns null (or false) and keeps its exception for {@link #getLastException()}.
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

    /**
     * @return the exception of the last call, or null when it succeeded.
     */
    public SQLException getLastException() {
        return lastException;
    }

    public String executeReturnOneCol(String sql) {
        return executeReturnOneCol(sql, Collections.emptyMap());
    }

    /**
     * @return the first column of the first row as text, or null.
     */
    public String executeReturnOneCol(String sql, Map<String, ?> binds) {
        List<List<?>> rows = executeReturnListofList(sql, binds);
        return rows == null || rows.size() < 2 || rows.get(1).get(0) == null ? null : rows.get(1).get(0).toString();
    }

    public boolean execute(String sql) {
        return execute(sql, Collections.emptyMap());
    }

    public boolean execute(String sql, Map<String, ?> binds) {
        lastException = null;
        try (PreparedStatement stmt = prepare(sql, binds)) {
            stmt.execute();
            return true;
        } catch (SQLException e) {
            lastException = e;
            return false;
        }
    }

    /**
     * @return the column labels, then each row's values; null on failure.
     */
    public List<List<?>> executeReturnListofList(String sql, Map<String, ?> binds) {
        lastException = null;
        try (PreparedStatement stmt = prepare(sql, binds); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<List<?>> rows = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
            }
            rows.add(labels);
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            lastException = e;
            return null;
        }
    }

    /**
     * @return each row as a map from upper-case column label to value; null on failure.
     */
    public List<Map<String, ?>> executeReturnList(String sql, Map<String, ?> binds) {
        List<List<?>> rows = executeReturnListofList(sql, binds);
        if (rows == null) {
            return null;
        }
        List<Map<String, ?>> list = new ArrayList<>();
        for (List<?> row : rows.subList(1, rows.size())) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < row.size(); i++) {
                map.put(rows.get(0).get(i).toString().toUpperCase(Locale.US), row.get(i));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Turns each {@code :NAME} outside quotes and comments into {@code ?} and binds the map's value for NAME.
     */
    private PreparedStatement prepare(String sql, Map<String, ?> binds) throws SQLException {
        StringBuilder text = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1) + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i) + 1;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i) + 2;
            } else if (c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1))) {
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0)) {
                    end++;
                }
                names.add(sql.substring(i + 1, end).toUpperCase(Locale.US));
                text.append('?');
                i = end - 1;
                continue;
            }
            if (end <= i) {
                end = sql.length();
            }
            text.append(sql, i, end);
            i = end - 1;
        }
        PreparedStatement stmt = conn.prepareStatement(text.toString());
        for (int i = 0; i < names.size(); i++) {
            Object value = binds.get(names.get(i));
            if (value == null) {
                stmt.setNull(i + 1, Types.VARCHAR);
            } else {
                stmt.setObject(i + 1, value);
            }
        }
        return stmt;
    }
}
