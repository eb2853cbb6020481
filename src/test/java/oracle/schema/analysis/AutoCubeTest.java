package oracle.schema.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import oracle.schema.analysis.readers.UnifiedReader;

/** Jobs C1-C4 of the cube analysis, through the scanner, AutoCubeData and AutoCubeDim. */
class AutoCubeTest {

    private static AutoCubeData design(String resource) throws Exception {
        UnifiedReader reader = new UnifiedReader(new CsvTableReader(resource));
        TableFormatScanner scanner = new TableFormatScanner(reader);
        scanner.loadExcel(reader);
        ColumnType[] types = scanner.setAndRetrieveColumnsType();
        AutoCubeData data = new AutoCubeData(scanner, types, resource, "");
        data.setColumnsCounts(scanner.getColumns());
        data.setColumnOffset(scanner.getColumnOffset());
        Analyze analyze = new Analyze(data);
        analyze.prepareAnalyzeTabularData();
        data.autoCubeBuild = data.generateCubeData(analyze, scanner, false);
        assertTrue(analyze.allRelationships(data.autoCubeBuild).contains("t1[2](Region) o2m t2[4](Country)"));
        return data;
    }

    /** C1: a CSV table becomes a design: numeric columns are measures, text columns dimensions */
    @Test
    void tableToCubeDesign() throws Exception {
        AutoCubeData data = design("/oracle/schema/analysis/sales.csv");
        assertEquals(Arrays.asList(null, ColumnType.TEXT, ColumnType.TEXT, ColumnType.TEXT, ColumnType.TEXT,
                ColumnType.INTEGER, ColumnType.FLOAT), Arrays.asList(data.columnTypes));
        assertTrue(data.measure[5] && data.measure[6]);
        assertEquals(Arrays.asList(5, 6), data.dimGenColumns.get(0));
        assertEquals("Measures", data.dimNames.get(0));
        assertTrue(data.dimNames.contains("Product") && data.dimNames.contains("City"));
        assertEquals(10, data.nr + 1);
    }

    /** C1 hints and C2: [dim] turns a number column into a dimension, [ymd] expands a date column */
    @Test
    void headerHintsAndDateDimension() throws Exception {
        AutoCubeData data = design("/oracle/schema/analysis/hinted.csv");
        assertFalse(data.measure[5]);
        assertTrue(data.measure[6]);
        assertTrue(data.dimGenColumns.subList(1, data.dimcnt + 1).stream().anyMatch(d -> d.contains(5)), data.dimGenColumns.toString());
        assertEquals(ColumnType.DATE, data.columnTypes[7]);
        assertEquals("[ymd]", data.dateDimString);
        String tree = data.getDateDimension().toString();
        assertTrue(tree.startsWith("Day") && tree.contains("\n  2021\n    Jan 2021\n      2021-01-05\n      2021-01-06\n"), tree);
        assertTrue(tree.contains("      2021-05-14\n"));
    }

    /** C3: a dimension of the design read from an external table gives an ordered select; its names stay unique across tables, ignoring case */
    @Test
    void externalDimensionQuery() throws Exception {
        AutoCubeData data = design("/oracle/schema/analysis/sales.csv");
        data.setTableName("GEO");
        data.setFKColumn("\"CITY\"");
        AutoCubeDim dim = new AutoCubeDim(data, "SALES.\"CITY\"=GEO.\"CITY\"", 3, null);
        assertTrue(dim.getQuery().startsWith("select ") && dim.getQuery().endsWith(" from GEO"), dim.getQuery());
        assertEquals("GEO", dim.getTableName());
        assertFalse(dim.isDuplicateDim());
        AutoCubeUniqNameManager names = new AutoCubeUniqNameManager();
        names.add("CITY", 7, 3);
        dim.fixDuplicateNames(names);
        assertTrue(dim.getGenNames().contains("City_1"), dim.getGenNames().toString());
        assertEquals("City_1", names.add("City", dim.FKColumnNumber, dim.getGenNames().indexOf("City_1")));
    }

    /** C4: the built-in English word lists hint column names */
    @Test
    void wordListHints() throws Exception {
        design("/oracle/schema/analysis/sales.csv");
        assertEquals(HintType.MEASURE, HeaderHint.headerHint("Sales", ""));
        assertEquals(HintType.MEASURE, HeaderHint.headerHint("ORD_Sales", "ORD_"));
    }
}
