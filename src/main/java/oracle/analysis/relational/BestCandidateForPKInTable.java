/*
 * Worker thread that finds candidate primary keys, taking tables from the shared queue and holding
 * one connection from SchemaBrowseData for its whole run. For each table it reads the column
 * names, the row count (cached, or queried and then cached) and each column's distinct count. A
 * column whose distinct count equals a nonzero row count gets the next slot of data.pk, and its
 * non-null values go into the Bloom filter under that slot's bit.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Takes tables from the queue and records as candidate primary keys the columns whose values are
 * all distinct and present; the values of each go into the Bloom filter under the key's bit.
 */
public class BestCandidateForPKInTable extends Thread {
    /**
     * Stays empty unless an exception ended run; it then holds that exception's message, or its
     * toString when the message is null.
     */
    public String err = "";
    private final SchemaBrowseData data;

    public BestCandidateForPKInTable(int id, SchemaBrowseData data) {
        super("BestCandidateForPKInTable " + id);
        this.data = data;
    }

    @Override
    public void run() {
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
        try {
            // poll returns null once the queue is empty, which ends the loop; each table is taken
            // by only one of the threads.
            for (String table; (table = data.tableQueue.poll()) != null;) {
                scan(table, p.getKey(), p.getValue());
            }
        } catch (Exception e) {
            err = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // Given back even after a failure, so threads blocked in getExclusiveRollingConnection
            // are not left waiting for it.
            data.returnExclusiveConnection(p);
        }
    }

    private void scan(String table, Connection conn, Statement stmt) throws SQLException {
        String name = SQLOperations.addDoubleQuoteForOracle(data.schema.toUpperCase()) + "."
                + SQLOperations.addDoubleQuoteForOracle(table);
        String[] cols = data.getTableColumnNames(table, stmt);
        long rows = data.getCD("*", table);
        if (rows < 0) {
            rows = SQLOperations.getRowCount(conn, name);
            synchronized (data.rowCounts) {
                data.rowCounts.put(table, rows);
            }
        }
        long[] cds = SQLOperations.getTableColumnDistinctCounts(conn, name, cols, rows);
        // Starts at 1 because index 0 of the column names is a null placeholder.
        for (int i = 1; i < cols.length; i++) {
            data.distinctCounts.put(cols[i] + "." + table, cds[i]);
            // Example: 1000 rows with 1000 distinct values make a candidate, and 999 do not; an
            // empty table gives no candidates.
            if (rows == 0 || cds[i] != rows) {
                continue;
            }
            int bit;
            synchronized (data) {
                // The check and the increment share the lock on data, so threads get distinct
                // bits. Once all MaxPKColumns slots are used, the rest of this table's columns are
                // skipped too.
                if (data.PKColumnCount >= data.pk.length) {
                    AnalysisLogger.logWarn("too many candidate keys, " + cols[i] + "." + table + " skipped");
                    return;
                }
                bit = data.PKColumnCount++;
                data.pk[bit] = new PK(table, cols[i], null, data);
                data.pk[bit].PKSchema = data.schema;
            }
            try (ResultSet rs = stmt.executeQuery("select " + cols[i] + " from " + name)) {
                while (rs.next()) {
                    String v = rs.getString(1);
                    if (v != null) {
                        data.bf.addMember(v, bit);
                    }
                }
            }
        }
    }
}
