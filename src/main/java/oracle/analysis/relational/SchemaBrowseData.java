package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.analysis.jdbc.JDBCAnalyzerConfig;
import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * The state of the analysis of one schema: the fact tables, the candidate primary keys of the
 * other tables (with a Bloom filter of their values), the foreign key columns of the fact tables,
 * and the connections the analysis threads take in turn.
 */
public class SchemaBrowseData {
    public static int CollectPKThreadPoolSize = 4;
    public static int DimAnalysisThreadPoolSize = 4;
    /** The most candidate primary key columns (bits of the Bloom filter) */
    public static int MaxPKColumns = 256;

    public PK[] pk = new PK[MaxPKColumns];
    public FK[] fk = new FK[0];
    public int PKColumnCount = 0;
    public BloomFilter bf;
    /** The sampled values (with their counts) of each fact table column, indexed like its column names */
    public HashMap<String, Integer>[] factColumnsValues;
    public Map<String, Long> rowCounts = new ConcurrentHashMap<>();
    public ArrayList<String> constrainsList = new ArrayList<>();
    public ArrayList<String> factTableName;
    public ArrayList<String> skipNames = new ArrayList<>();
    public ArrayList<String> tableNameList = new ArrayList<>();
    public ConcurrentLinkedQueue<String> tableQueue = new ConcurrentLinkedQueue<>();
    public String[] dimTable;
    public String schema;
    /** Per table, its column names (quoted), types and nullability, indexed from 1 */
    public Map<String, String[]> columnNames = new ConcurrentHashMap<>();
    public Map<String, String[]> columnTypes = new ConcurrentHashMap<>();
    public Map<String, boolean[]> columnNullAbles = new ConcurrentHashMap<>();
    public boolean supportOAV = false;
    public boolean analyzeSnowFlake = false;
    /** "col.table" of each analyzed dimension key -> its join */
    public Map<String, String> analyzedDimTableList = new ConcurrentHashMap<>();
    public AtomicInteger dimAnalyzed = new AtomicInteger();
    public AtomicInteger failedDQueryCount = new AtomicInteger();
    public Schema dimAndColumnFilterSchema;
    public Timings timings = new Timings();
    /** "col.table" -> number of distinct values */
    final Map<String, Long> distinctCounts = new ConcurrentHashMap<>();

    private final String projectName;
    private final JDBCAnalyzerConfig config;
    private final int connectionCount;
    private final BlockingQueue<Pair<Connection, Statement>> connections;

    /** Elapsed times, in nanoseconds */
    public static class Timings {
        public Long total = 0L;
        public Long totalCheckFKColumnWithBloomFilter = 0L;
        public Long queryCheckFKColumnWithBloomFilter = 0L;
    }

    /**
     * @param projectName names the analysis
     * @param schema      the schema analysed
     * @param factTables  the fact table names or patterns
     * @param config      accuracy and sample size
     * @param conns       the connections the analysis threads share
     */
    public SchemaBrowseData(String projectName, String schema, List<String> factTables, JDBCAnalyzerConfig config,
            Connection... conns) throws SQLException {
        this.projectName = projectName;
        this.schema = schema;
        this.factTableName = factTables == null ? null : new ArrayList<>(factTables);
        this.config = config;
        this.bf = new BloomFilter(MaxPKColumns, 100000);
        connectionCount = conns.length;
        connections = new ArrayBlockingQueue<>(conns.length);
        for (Connection conn : conns) {
            connections.add(new Pair<>(conn, conn.createStatement()));
        }
    }

    /** Takes a connection, with its statement, for this thread alone; waits while all are taken */
    public Pair<Connection, Statement> getExclusiveRollingConnection() {
        try {
            return connections.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void returnExclusiveConnection(Pair<Connection, Statement> p) {
        if (p != null) {
            connections.add(p);
        }
    }

    /** Whether the analysis has one connection only, so its threads run one after the other */
    public boolean isSingleConnection() {
        return connectionCount == 1;
    }

    /** The column names of table (from 1), read from the database the first time */
    public String[] getTableColumnNames(String table, Statement stmt) throws SQLException {
        String[] names = columnNames.get(table);
        if (names != null) {
            return names;
        }
        List<String> n = new ArrayList<>(), t = new ArrayList<>();
        List<Boolean> nulls = new ArrayList<>();
        n.add(null);
        t.add(null);
        nulls.add(false);
        try (ResultSet rs = stmt.getConnection().getMetaData().getColumns(null, schema.toUpperCase(), table, "%")) {
            while (rs.next()) {
                n.add(SQLOperations.addDoubleQuoteForOracle(rs.getString("COLUMN_NAME")));
                t.add(rs.getString("TYPE_NAME"));
                nulls.add(rs.getInt("NULLABLE") != java.sql.DatabaseMetaData.columnNoNulls);
            }
        }
        boolean[] nullAbles = new boolean[nulls.size()];
        for (int i = 0; i < nullAbles.length; i++) {
            nullAbles[i] = nulls.get(i);
        }
        names = n.toArray(new String[0]);
        columnTypes.put(table, t.toArray(new String[0]));
        columnNullAbles.put(table, nullAbles);
        columnNames.put(table, names);
        return names;
    }

    /** The number of distinct values of col in table; "*" gives the number of rows; -1 if unknown */
    public long getCD(String col, String table) {
        Long cd = "*".equals(col) ? rowCounts.get(table) : distinctCounts.get(col + "." + table);
        return cd == null ? -1 : cd;
    }

    /** The table as the queries name it, sampled when it has more than twice the sample size of rows */
    public String createSampledStringIfNeeded(String table) {
        String name = SQLOperations.addDoubleQuoteForOracle(schema.toUpperCase()) + "."
                + SQLOperations.addDoubleQuoteForOracle(table);
        long rows = getCD("*", table);
        int sample = config.getSampleSize();
        if (rows > 2L * sample) {
            double percent = ((double) sample * 100) / rows + 0.01;
            name += " sample " + (percent < 10 ? "block " : "") + "(" + percent + ",1) SEED(139918438)";
        }
        return name;
    }

    public boolean isColumnTypeDate(String col, String table) {
        String[] names = columnNames.get(table);
        String[] types = columnTypes.get(table);
        int id = names == null ? -1 : Arrays.asList(names).indexOf(col);
        return id > 0 && (types[id].startsWith("DATE") || types[id].startsWith("TIMESTAMP"));
    }

    /** The quoted columns of table whose types the analysis reads, comma separated; * when unknown */
    public String getWhiteListColumnsOfTable(String table) {
        String[] names = columnNames.get(table);
        String[] types = columnTypes.get(table);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; names != null && i < names.length; i++) {
            if (JdbcReader.hashCDTypes.contains(types[i])) {
                sb.append(sb.length() == 0 ? "" : ",").append(names[i]);
            }
        }
        return sb.length() == 0 ? "*" : sb.toString();
    }

    public double getAccuracy() {
        return config.getAccuracy();
    }

    public String getProjectName() {
        return projectName;
    }
}
