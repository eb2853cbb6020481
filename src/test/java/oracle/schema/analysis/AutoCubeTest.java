/*
 * Tests the cube analysis from a database table to a cube design. A one-time setup creates two
 * tables holding the same ten rows, and each test calls design, which reads a table through
 * JdbcReader, scans and types its columns, then lets Analyze and AutoCubeData build the design.
 * The tests then check column types, measure flags, dimension groups and names, the date tree, an
 * external dimension's query and the word-list hints. The tables and the static word vocabulary
 * are shared across tests.
 */
package oracle.schema.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.readers.UnifiedReader;

/** The cube analysis, a table read through JdbcReader, then the scanner, AutoCubeData and AutoCubeDim. */
class AutoCubeTest {
    /**
     * Setup and every design call open this URL as the same user, so all tests see the tables that
     * tables() creates once.
     */
    private static final String URL = "jdbc:emulator:AUTOCUBE";
    /**
     * Each row has seven values for the seven HINTED placeholders; every country belongs to one
     * region and each region has two countries, which gives the Region-to-Country one-to-many
     * relationship that design asserts.
     */
    private static final Object[][] ROWS = { { "Europe", "France", "Paris", "Bikes", 3, 120.5, "2021-01-05" },
        { "Europe", "France", "Lyon", "Bikes", 1, 40.25, "2021-01-06" },
        { "Europe", "Germany", "Berlin", "Helmets", 7, 70.75, "2021-02-07" },
        { "Europe", "Germany", "Munich", "Bikes", 2, 80.5, "2021-02-08" },
        { "Americas", "USA", "Boston", "Helmets", 5, 50.5, "2021-03-09" },
        { "Americas", "USA", "Austin", "Bikes", 4, 160.25, "2021-03-10" },
        { "Americas", "Canada", "Toronto", "Helmets", 6, 60.5, "2021-04-11" },
        { "Americas", "Canada", "Ottawa", "Bikes", 2, 81.75, "2021-04-12" },
        { "Europe", "France", "Paris", "Helmets", 8, 80.25, "2021-05-13" },
        { "Americas", "USA", "Boston", "Bikes", 1, 40.5, "2021-05-14" } };

    /** The tables SALES and HINTED (whose column names carry hints) of the schema CUBE, with the same rows. */
    @BeforeAll
    static void tables() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "SYS", "x"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("create schema cube");
            // The bracketed suffixes are part of the quoted column names, and they are the hints
            // that headerHintsAndDateDimension checks.
            stmt.executeUpdate("create table cube.hinted (\"Region\" varchar(20), \"Country\" varchar(20),"
                    + " \"City\" varchar(20), \"Product [dim]\" varchar(20), \"Units [dim]\" decimal(5),"
                    + " \"Amount\" decimal(10, 2), \"Day [ymd]\" date)");
            try (PreparedStatement insert = conn.prepareStatement("insert into cube.hinted values (?, ?, ?, ?, ?, ?, ?)")) {
                for (Object[] row : ROWS) {
                    for (int i = 0; i < row.length; i++) {
                        // JDBC parameters count from 1, so array slot i binds parameter i + 1; the
                        // day is bound as a string into the date column.
                        insert.setObject(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
            // SALES takes HINTED's first six columns under plain names, without Day or any hint;
            // with no data only the structure is created, and the next insert copies the ten rows.
            stmt.executeUpdate("create table cube.sales (\"Region\", \"Country\", \"City\", \"Product\", \"Units\", \"Amount\")"
                    + " as select \"Region\", \"Country\", \"City\", \"Product [dim]\", \"Units [dim]\", \"Amount\""
                    + " from cube.hinted with no data");
            stmt.executeUpdate("insert into cube.sales select \"Region\", \"Country\", \"City\", \"Product [dim]\","
                    + " \"Units [dim]\", \"Amount\" from cube.hinted");
        }
    }

    private static AutoCubeData design(String table) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "SYS", "x")) {
            // The table name is upper case because the unquoted names of the setup are used here
            // as CUBE.SALES or CUBE.HINTED.
            UnifiedReader reader = new UnifiedReader(new JdbcReader("select * from CUBE." + table, conn));
            TableFormatScanner scanner = new TableFormatScanner(reader);
            scanner.loadExcel(reader);
            reader.finish();
            // Types are indexed from 1: slot 0 stays null, as tableToCubeDesign shows.
            ColumnType[] types = scanner.setAndRetrieveColumnsType();
            AutoCubeData data = new AutoCubeData(scanner, types, table, "");
            data.setColumnsCounts(scanner.getColumns());
            data.setColumnOffset(scanner.getColumnOffset());
            Analyze analyze = new Analyze(data);
            analyze.prepareAnalyzeTabularData();
            // The result is stored in autoCubeBuild because allRelationships is asked about that
            // same build; the failure message lists every relationship found.
            data.autoCubeBuild = data.generateCubeData(analyze, scanner, false);
            assertTrue(analyze.allRelationships(data.autoCubeBuild).contains("t1[2](Region) o2m t2[4](Country)"),
                    analyze.allRelationships(data.autoCubeBuild));
            return data;
        }
    }

    /** A table becomes a design: numeric columns are measures, text columns dimensions */
    @Test
    void tableToCubeDesign() throws Exception {
        AutoCubeData data = design("SALES");
        // Units holds whole numbers and becomes INTEGER; Amount, with its decimals, becomes FLOAT.
        assertEquals(Arrays.asList(null, ColumnType.TEXT, ColumnType.TEXT, ColumnType.TEXT, ColumnType.TEXT,
                ColumnType.INTEGER, ColumnType.FLOAT), Arrays.asList(data.columnTypes));
        assertTrue(data.measure[5] && data.measure[6]);
        // Group 0 is the Measures dimension and holds columns 5 and 6, the same two flagged as
        // measures.
        assertEquals(Arrays.asList(5, 6), data.dimGenColumns.get(0));
        assertEquals("Measures", data.dimNames.get(0));
        assertTrue(data.dimNames.contains("Product") && data.dimNames.contains("City"), data.dimNames.toString());
    }

    /** Header hints and the date dimension: [dim] turns a number column into a dimension, [ymd] expands a date column */
    @Test
    void headerHintsAndDateDimension() throws Exception {
        AutoCubeData data = design("HINTED");
        // Units carries [dim] in HINTED, so column 5 is no measure, while Amount stays one.
        assertFalse(data.measure[5]);
        assertTrue(data.measure[6]);
        // Groups 1 to dimcnt are the generated dimensions; subList excludes its end, hence the +
        // 1.
        assertTrue(data.dimGenColumns.subList(1, data.dimcnt + 1).stream().anyMatch(d -> d.contains(5)), data.dimGenColumns.toString());
        assertEquals(ColumnType.DATE, data.columnTypes[7]);
        assertEquals("[ymd]", data.dateDimString);
        String tree = data.getDateDimension().toString();
        // Each level is indented by two more spaces: year, then month, then day, so the two
        // January days sit under Jan 2021.
        assertTrue(tree.startsWith("Day") && tree.contains("\n  2021\n    Jan 2021\n      2021-01-05\n      2021-01-06\n"), tree);
        assertTrue(tree.contains("      2021-05-14\n"));
    }

    /** A dimension of the design read from an external table gives an ordered select; its names stay unique across tables, ignoring case */
    @Test
    void externalDimensionQuery() throws Exception {
        AutoCubeData data = design("SALES");
        data.setTableName("GEO");
        data.setFKColumn("\"CITY\"");
        // The join ties the SALES city to the GEO city; 3 is the City column.
        AutoCubeDim dim = new AutoCubeDim(data, "SALES.\"CITY\"=GEO.\"CITY\"", 3, null);
        assertTrue(dim.getQuery().startsWith("select ") && dim.getQuery().endsWith(" from GEO"), dim.getQuery());
        assertEquals("GEO", dim.getTableName());
        assertFalse(dim.isDuplicateDim());
        AutoCubeUniqNameManager names = new AutoCubeUniqNameManager();
        // CITY is registered first for column 7, so the dimension's City clashes with it when case
        // is ignored.
        names.add("CITY", 7, 3);
        dim.fixDuplicateNames(names);
        assertTrue(dim.getGenNames().contains("City_1"), dim.getGenNames().toString());
        // Adding City again for the same column and position returns City_1, the name the fix
        // chose.
        assertEquals("City_1", names.add("City", dim.FKColumnNumber, dim.getGenNames().indexOf("City_1")));
    }

    /** The built-in English word lists hint column names, unless the word files of WORD_FILES_FOLDER give the words */
    @Test
    void wordListHints(@TempDir Path words) throws Exception {
        // The analysis runs once before the hint checks; its design is not used.
        design("SALES");
        assertEquals(HintType.MEASURE, HeaderHint.headerHint("Sales", ""));
        // The second argument is a prefix; with ORD_ given, ORD_Sales is still hinted as a
        // measure.
        assertEquals(HintType.MEASURE, HeaderHint.headerHint("ORD_Sales", "ORD_"));
        Files.writeString(words.resolve("names.equels"), "turnover=measure\n");
        System.setProperty("WORD_FILES_FOLDER", words.toString());
        // The property is set only while WordLists is built and is cleared in finally, so later
        // tests don't see it.
        try {
            new WordLists();
        } finally {
            System.clearProperty("WORD_FILES_FOLDER");
        }
        // The file's word is now known while the built-in word sales is gone, so the folder's
        // files replace the built-in lists.
        assertEquals(HintType.MEASURE, WordLists.getNamesVocabularyHash().get("turnover"));
        assertNull(WordLists.getNamesVocabularyHash().get("sales"));
    }
}
