/*
 * Tests relational analysis on a star schema that is loaded once into an emulated database and
 * shared by every test. star() creates the STAR container and runs each statement of the star.sql
 * resource, and close() shuts the emulator down after the last test. Each test opens its own
 * connections as APP through connect(). keysAndFact prepares a SchemaBrowseData with key
 * candidates, two foreign keys on SALES and hand-filled sample values, so the foreign key checks
 * start from a known state. Other tests cover dimension design, a table reader, workload parsing
 * and relationships computed in the database.
 */
package oracle.analysis.relational;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.analysis.jdbc.JDBCAnalyzerConfig;
import oracle.analysis.jdbc.JdbcReader;
import oracle.analysis.queries.ProcessQueries;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.schema.analysis.AutoCubeData;
import oracle.schema.analysis.PLSQLAVPackage;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.readers.ReaderRow;

/** The relational analysis on a small star schema in the emulator. */
class RelationalAnalysisTest {
    static {
        // Derby writes its error log to the file named by derby.stream.error.file. Setting it in a
        // static initializer puts it in place before star() creates the emulator.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }
    /**
     * Written in the JoinString form, with the fact side SALES.PROD_ID first and the key side
     * PRODUCTS.PROD_ID second; the dimension tests analyse this join.
     */
    private static final String JOIN = "SALES.\"PROD_ID\"=PRODUCTS.\"PROD_ID\"";
    /**
     * Created in star() and closed in close(), so every test relies on star() having run first.
     */
    private static OracleEmulator driver;

    @BeforeAll
    static void star() throws Exception {
        driver = new OracleEmulator();
        driver.createContainer("STAR");
        // getResourceAsStream resolves star.sql next to this class's package, and
        // try-with-resources closes both the connection and the stream.
        try (Connection conn = connect(); InputStream in = RelationalAnalysisTest.class.getResourceAsStream("star.sql")) {
            // The script is split on every ';', so no statement in it may contain a semicolon of
            // its own.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                conn.createStatement().executeUpdate(sql);
            }
        }
    }

    @AfterAll
    static void close() {
        driver.close();
    }

    private static Connection connect() throws Exception {
        // The user APP matches the schema "APP" that data() passes to SchemaBrowseData, so the
        // analysed tables are the ones star.sql created.
        return driver.connect("STAR", "APP");
    }

    private static SchemaBrowseData data(JDBCAnalyzerConfig config, Connection... conns) throws Exception {
        // Fixes the name, the schema APP and SALES as the only fact table; callers pass one or two
        // connections through the varargs.
        return new SchemaBrowseData("star", "APP", Arrays.asList("SALES"), config, conns);
    }

    private static List<String> keys(SchemaBrowseData data) {
        List<String> keys = new ArrayList<>();
        for (PK pk : data.pk) {
            // The key text is column then table, with the column quoted, such as
            // "\"PROD_ID\".PRODUCTS", which is the form the assertions compare against.
            keys.add(pk.PKColumnName + "." + pk.PKTableName);
        }
        return keys;
    }

    /** The unique columns of the other tables are key candidates, largest tables first */
    @Test
    void candidatePrimaryKeys() throws Exception {
        try (Connection c1 = connect(); Connection c2 = connect()) {
            SchemaBrowseData data = data(new JDBCAnalyzerConfig(), c1, c2);
            // The fact table list is generated before the key collection runs; keysAndFact keeps
            // the same order.
            CollectPotentialPKInAllTables.generateFactTableNameList(data);
            new CollectPotentialPKInAllTables(data, null);
            // Every table except the fact table SALES is a dimension table. Sorting removes any
            // dependence on the order the analysis found them in.
            assertEquals(Arrays.asList("CUSTOMERS", "PRODUCTS", "PRODUCT_CODES"), sorted(data.dimTable));
            // PRODUCTS has two candidates, PROD_ID and NAME, so one table can give more than one
            // key. containsAll leaves the order open, while the next two lines pin the total at
            // five and the last entry to CUSTOMERS.
            assertTrue(keys(data).containsAll(Arrays.asList("\"PROD_ID\".PRODUCTS", "\"NAME\".PRODUCTS",
                    "\"CODE\".PRODUCT_CODES", "\"CUST_ID\".CUSTOMERS")));
            assertEquals(5, data.pk.length);
            assertEquals("CUSTOMERS", data.pk[4].PKTableName);
            // The row counts are filled while keys are collected; SALES holds 10 rows.
            assertEquals(10L, data.rowCounts.get("SALES"));
            assertFalse(data.supportOAV);
        }
    }

    private static List<String> sorted(String[] names) {
        // Sorts a copy so the caller's array keeps its order; sort(null) uses natural String
        // order.
        List<String> l = new ArrayList<>(Arrays.asList(names));
        l.sort(null);
        return l;
    }

    private static SchemaBrowseData keysAndFact(JDBCAnalyzerConfig config, Connection conn) throws Exception {
        SchemaBrowseData data = data(config, conn);
        CollectPotentialPKInAllTables.generateFactTableNameList(data);
        new CollectPotentialPKInAllTables(data, null);
        // The column numbers 1 and 2 match the slots of sample filled below: P values for PROD_ID
        // and C values for CUST_ID.
        data.fk = new FK[] { new FK("SALES", "\"PROD_ID\"", 1, "VARCHAR", true),
                new FK("SALES", "\"CUST_ID\"", 2, "VARCHAR", true) };
        // Java cannot create an array of a generic type, so a raw HashMap array is made and the
        // unchecked warning suppressed.
        @SuppressWarnings("unchecked")
        HashMap<String, Integer>[] values = new HashMap[4];
        // Row 0 is empty so that the loop can start at 1.
        String[][] sample = { {}, { "P1", "P2", "P3" }, { "C1", "C2", "C3" } };
        for (int cId = 1; cId < sample.length; cId++) {
            values[cId] = new HashMap<>();
            for (String v : sample[cId]) {
                // Every sampled value is recorded with a count of 2.
                values[cId].put(v, 2);
            }
        }
        data.factColumnsValues = values;
        return data;
    }

    /** The key candidates, then a fact column sampled against their filter, points at the one key holding its values */
    @Test
    void foreignKeyByBloomFilter() throws Exception {
        try (Connection conn = connect()) {
            SchemaBrowseData data = keysAndFact(new JDBCAnalyzerConfig(), conn);
            // Checks fk[1], the CUST_ID column, on the calling thread by invoking run() directly.
            new CheckFKColumnWithBloomFilter(data, 1).run();
            // Only CUSTOMERS.CUST_ID holds C1 to C3, so it is the single alternate, and both that
            // key and the foreign key are flagged as found by the filter.
            assertEquals(Arrays.asList("\"CUST_ID\".CUSTOMERS"), data.fk[1].getAlternateList());
            assertTrue(pk(data, "\"CUST_ID\".CUSTOMERS").idByBloom && data.fk[1].idByBloom);
            assertFalse(pk(data, "\"PROD_ID\".PRODUCTS").idByBloom);
            // 6 equals the three sampled values of slot 2 times the count of 2 each was given.
            assertEquals(6, data.fk[1].hits[data.fk[1].hits.length - 1]);
        }
    }

    /**
     * Linear search by the same column-then-table text that keys() builds; null slots are skipped
     * and null is returned when nothing matches.
     */
    private static PK pk(SchemaBrowseData data, String name) {
        for (PK pk : data.pk) {
            if (pk != null && name.equals(pk.PKColumnName + "." + pk.PKTableName)) {
                return pk;
            }
        }
        return null;
    }

    /** A fact column with two keys holding the sample: the table is queried, a failed SAMPLE query is run again whole */
    @Test
    void ambiguousSampleQueriesTheFactColumn() throws Exception {
        try (Connection conn = connect()) {
            JDBCAnalyzerConfig config = new JDBCAnalyzerConfig();
            // A sample size of 2 is smaller than the three sampled values.
            config.setSampleSize(2);
            SchemaBrowseData data = keysAndFact(config, conn);
            // fk[0] is PROD_ID. Its values P1 to P3 are held by two keys, so both show up as
            // alternates; they are sorted before comparing.
            new CheckFKColumnWithBloomFilter(data, 0).run();
            assertEquals(Arrays.asList("\"CODE\".PRODUCT_CODES", "\"PROD_ID\".PRODUCTS"),
                    sorted(data.fk[0].getAlternateList().toArray(new String[0])));
            // The failed-query counter stays at 0 even though a SAMPLE query failed and was run
            // again whole.
            assertEquals(0, data.failedDQueryCount.get());
            assertTrue(data.timings.queryCheckFKColumnWithBloomFilter > 0);
        }
    }

    /** A dimension table becomes a dimension design the caller reads: a hierarchy, a name as attribute */
    @Test
    void dimensionTableToDesign() throws Exception {
        try (Connection conn = connect()) {
            SchemaBrowseData data = data(new JDBCAnalyzerConfig(), conn);
            ParallelDimAnalysis analysis = new ParallelDimAnalysis(JOIN, "star;conn", data);
            analysis.run();
            // err is the empty string on success; missingDimensionTable shows it non-empty on
            // failure.
            assertEquals("", analysis.err);
            AutoCubeData design = analysis.getAutoCubeBuild().data;
            List<String> levels = new ArrayList<>();
            // The level ids of dimension 1 index into colNames, giving the hierarchy from PROD_ID
            // up to CATEGORY.
            for (int cId : design.dimGenColumns.get(1)) {
                levels.add(design.colNames.get(cId));
            }
            assertEquals(Arrays.asList("PROD_ID", "CATEGORY"), levels);
            assertEquals("CATEGORY", design.getDimensionName(1));
            // attribute maps the index of NAME to the index of PROD_ID, so NAME is an attribute of
            // the PROD_ID level.
            assertEquals("PROD_ID", design.colNames.get(design.attribute[design.colNames.indexOf("NAME")]));
            assertTrue(analysis.relations.contains("o2m"), analysis.relations);
            // The counter of analysed dimensions rises by one for this single run.
            assertEquals(1, data.dimAnalyzed.get());
            assertEquals(0, analysis.getPlqsqlErrCount());
            // A second analysis of the same join on the same data is marked skip, so data keeps
            // track of dimensions already done.
            assertTrue(new ParallelDimAnalysis(JOIN, "star;conn", data).skip);
        }
    }

    /** A dimension of a missing table: the error is kept and the connection given back for the next dimension */
    @Test
    void missingDimensionTable() throws Exception {
        try (Connection conn = connect()) {
            SchemaBrowseData data = data(new JDBCAnalyzerConfig(), conn);
            // NOSUCH is not a table of the schema, so this dimension must fail.
            ParallelDimAnalysis missing = new ParallelDimAnalysis("SALES.\"CUST_ID\"=NOSUCH.\"CUST_ID\"", "star;conn", data);
            missing.run();
            assertFalse(missing.err.isEmpty());
            assertNull(missing.getAutoCubeBuild());
            // Reuses the same data and connection right after the failure, which checks that they
            // are still usable.
            ParallelDimAnalysis next = new ParallelDimAnalysis(JOIN, "star;conn", data);
            next.run();
            assertNotNull(next.getAutoCubeBuild());
        }
    }

    /** A table read as rows, header first; a column without values is left out */
    @Test
    void tableAsTabularSource() throws Exception {
        try (Connection conn = connect()) {
            JdbcReader reader = new JdbcReader("select * from \"APP\".\"PRODUCTS\"", conn, new PLSQLAVPackage(conn, "p"));
            // The select * is rewritten into an explicit list of quoted columns.
            assertEquals("select \"PROD_ID\",\"NAME\",\"CATEGORY\" from \"APP\".\"PRODUCTS\"", reader.getQuery());
            // The first row is the header, holding the quoted column names.
            ReaderRow header = reader.getNextRow();
            assertEquals("\"CATEGORY\"", header.getCell(2).getValue());
            int rows = 0;
            for (ReaderRow row; (row = reader.getNextRow()) != null; rows++) {
                assertEquals(3, row.cells.length);
            }
            // Six data rows follow the header.
            assertEquals(6, rows);
            // CATEGORY has 2 distinct values.
            assertEquals(2, reader.getRealUniqCount("\"CATEGORY\""));
            reader.finish();
        }
    }

    /** A distinct count the reader has to query, asked while the rows are read, leaves the rows to come */
    @Test
    void distinctCountWhileReading() throws Exception {
        try (Connection conn = connect()) {
            JdbcReader reader = new JdbcReader("select * from \"APP\".\"PRODUCTS\"", conn);
            reader.getNextRow();
            assertNotNull(reader.getNextRow());
            // NOTE is not in the reader's column list, and its count comes back 0 without
            // disturbing the open rows.
            assertEquals(0, reader.getRealUniqCount("\"NOTE\""));
            int rows = 0;
            while (reader.getNextRow() != null) {
                rows++;
            }
            // 5 is the six data rows minus the one already read at 507.
            assertEquals(5, rows);
            reader.finish();
        }
    }

    /** Tables, columns and joins of a workload, checked against the schema in the database */
    @Test
    void workloadAnalysis() throws Exception {
        try (Connection conn = connect()) {
            ProcessQueries pq = new ProcessQueries(conn);
            // The query mixes a leading line comment, a WITH clause, an inline block comment and
            // table aliases.
            assertTrue(pq.addQuery("-- top sales\nwith big as (select prod_id, amount from sales where amount > 5)\n"
                    + "select p.name, s.amount /* each */ from sales s join products p on s.prod_id = p.prod_id"
                    + " join big b on b.prod_id = s.prod_id", "APP"));
            Schema app = ProcessQueries.getSchemas().get("APP");
            assertNotNull(app.getTable("SALES").getColumn("AMOUNT"));
            // big is a WITH name, not a table, so it is not added to the schema.
            assertNull(app.getTable("big"));
            // Lowercase lookups find the uppercase names, so the tables and columns are matched
            // without regard to case.
            Column fk = app.getTable("sales").getColumn("prod_id");
            assertTrue(fk.getJoins().get(0).equalsIgnoreCase("APP.PRODUCTS.PROD_ID"));
            // The join points at the very Column object of PRODUCTS.PROD_ID, not at a copy.
            assertSame(app.getTable("PRODUCTS").getColumn("PROD_ID"), fk.getJoinColumns().get(0));
            // A query on an unknown schema is rejected, and so is the DDL on the next line.
            assertFalse(pq.addQuery("select x from nosuch.t", "NOSUCH"));
            assertFalse(pq.addQuery("drop table sales", "APP"));
        }
    }

    /** A workload analysis without a connection: the workload's own, opened through the thin URL user/password@host:port:sid it names */
    @Test
    void workloadAnalysisOpensItsOwnConnection() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:ORCL", "SYSTEM", "x")) {
            // The table is created over a separate connection that is closed before ProcessQueries
            // is built, so the workload must find it through a connection of its own.
            conn.createStatement().executeUpdate("create table orders (id int, total int)");
        }
        ProcessQueries pq = new ProcessQueries();
        assertTrue(pq.addQuery("select id, total from orders", "SYSTEM"));
        assertNotNull(ProcessQueries.getSchemas().get("SYSTEM").getTable("ORDERS").getColumn("TOTAL"));
    }

    /** The relations worked out in the database match the row analysis: category holds many names */
    @Test
    void relationsInTheDatabase() throws Exception {
        try (Connection conn = connect()) {
            PLSQLAVPackage pkg = new PLSQLAVPackage(conn, "p");
            // Slot 0 is null so that column ids start at 1, in step with the distinct counts 6, 6
            // and 2 given below.
            String[] cols = { null, "\"PROD_ID\"", "\"NAME\"", "\"CATEGORY\"" };
            ArrayList<String[]> res = pkg.calculateRelationships(conn, "\"APP\".\"PRODUCTS\"", "p", null);
            pkg.fillClassValues(res, cols, new long[] { 0, 6, 6, 2 });
            // CATEGORY is one-to-many with PROD_ID and with NAME, and PROD_ID is not one-to-many
            // with CATEGORY.
            assertTrue(pkg.getO2m()[3][1] && pkg.getO2m()[3][2] && !pkg.getO2m()[1][3]);
            assertEquals(1, pkg.getO2o()[2]);
            // Returns the distinct count 2 that was given for CATEGORY.
            assertEquals(2, pkg.getCD(3));
            assertEquals(0, pkg.getPlsqlErrorCounter());
            // An unknown table raises SQLException rather than being counted as a PL/SQL error.
            assertThrows(java.sql.SQLException.class, () -> pkg.calculateRelationships(conn, "NOSUCH", "p", null));
        }
    }
}
