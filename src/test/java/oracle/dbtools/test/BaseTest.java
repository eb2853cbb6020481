/*
 * Drives the Base test-file runner against an emulated database. FruitTest runs each query it is
 * handed on one JDBC connection and returns the first column of each row, or the SQL error message
 * as a row. The test fills a fruit table, checks that one test file passes while recording the
 * lhsLength of each query, and checks that a second file fails.
 */
package oracle.dbtools.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

class BaseTest {
    static {
        // Set in a static initialiser, before any test in the class runs, so Derby writes its
        // error log under target.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /** Runs each test query on a fruit table; the parameter (lower) lower-cases the rows. */
    private static final class FruitTest extends Base {
        private final Connection conn;
        /**
         * The lhsLength of each output() call in order, so the test can compare them.
         */
        private final List<Integer> cursors = new ArrayList<>();
        private boolean lower;

        FruitTest(String file, Connection conn) throws Exception {
            super(file);
            this.conn = conn;
        }

        @Override
        protected void parameters(ParseNode node, List<LexerToken> src, String input) {
            // Any parameter text containing "lower" makes the next query's rows lower case.
            lower = node.content(src).contains("lower");
        }

        @Override
        public List<String> output(String sql, int lhsLength) {
            cursors.add(lhsLength);
            List<String> rows = new ArrayList<>();
            try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
                while (rs.next()) {
                    rows.add(lower ? rs.getString(1).toLowerCase() : rs.getString(1));
                }
            } catch (SQLException e) {
                // The error message is added as a row, so a test file can expect a failure as
                // output.
                rows.add(e.getMessage());
            }
            // Reset after every query, so the flag applies only to the query whose parameters set
            // it.
            lower = false;
            return rows;
        }
    }

    @Test
    void runsTheQueriesOfATestFileAndComparesTheRows() throws Exception {
        try (OracleEmulator emulator = new OracleEmulator()) {
            emulator.createContainer("FRUITDB");
            try (Connection conn = emulator.connect("FRUITDB", "APP")) {
                conn.createStatement().executeUpdate("create table fruit (name varchar(10))");
                conn.createStatement().executeUpdate("insert into fruit values ('APPLE'), ('PEAR'), ('PLUM')");
                FruitTest passing = new FruitTest("src/test/resources/oracle/dbtools/test/fruit.test", conn);
                assertTrue(passing.test());
                // Four queries ran; only the second had a left-hand side, whose length equals that
                // of its "select ... like " prefix, and the others report -1.
                assertEquals(List.of(-1, "select name from fruit where name like ".length(), -1, -1), passing.cursors);
                // A file whose expected rows differ from the actual ones makes test() return
                // false.
                assertFalse(new FruitTest("src/test/resources/oracle/dbtools/test/fruit_fails.test", conn).test());
            }
        }
    }
}
