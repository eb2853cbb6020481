package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.schema.analysis.log.AnalysisLogger;

public class SQLOperations {

    /** Quotes an identifier the way the database reports quoted names; "" stays "" */
    public static String addDoubleQuoteForOracle(String name) {
        if (name == null || name.isEmpty() || (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))) {
            return name;
        }
        return "\"" + name + "\"";
    }

    /** The user the connection works as, who owns the tables named without a schema; null if unknown */
    public static String getOwner(Connection conn) {
        try {
            return conn.getMetaData().getUserName();
        } catch (SQLException e) {
            AnalysisLogger.logError(e.getMessage());
            return null;
        }
    }

    /** The schema part of {@code schema.table} (quotes kept), or null when the name has none */
    public static String getUserFromTableName(String table) {
        boolean quoted = false;
        for (int i = 0; i < table.length(); i++) {
            char c = table.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                return table.substring(0, i);
            }
        }
        return null;
    }

    /** The number of rows of table (a name as it is written in SQL) */
    public static long getRowCount(Connection conn, String table) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select count(*) from " + table)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** Adds to rowCounts the number of rows of every table of the statement's user */
    public static Map<String, Long> getRowCount(Statement stmt, Map<String, Long> rowCounts) throws SQLException {
        Connection conn = stmt.getConnection();
        String owner = getOwner(conn);
        List<String> tables = new ArrayList<>();
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet rs = md.getTables(null, owner, "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        for (String table : tables) {
            try (ResultSet rs = stmt.executeQuery("select count(*) from " + addDoubleQuoteForOracle(owner) + "."
                    + addDoubleQuoteForOracle(table))) {
                if (rs.next()) {
                    synchronized (rowCounts) {
                        rowCounts.put(table, rs.getLong(1));
                    }
                }
            }
        }
        return rowCounts;
    }

    /**
     * The number of distinct values of each named column of table, indexed like cols (from 1);
     * 0 for an empty table or a missing name, -1 where the count failed.
     */
    public static long[] getTableColumnDistinctCounts(Connection conn, String table, String[] cols, long rows) {
        long[] counts = new long[cols.length];
        for (int i = 1; i < cols.length && rows > 0; i++) {
            if (cols[i] == null) {
                continue;
            }
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("select count(distinct " + addDoubleQuoteForOracle(cols[i])
                            + ") from " + table)) {
                counts[i] = rs.next() ? rs.getLong(1) : 0;
            } catch (SQLException e) {
                AnalysisLogger.logError(table + "." + cols[i] + ": " + e.getMessage());
                counts[i] = -1;
            }
        }
        return counts;
    }
}
