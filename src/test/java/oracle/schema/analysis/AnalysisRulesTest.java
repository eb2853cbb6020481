/*
 * Checks rules of the spreadsheet cube analysis on small inputs built in memory. row() builds
 * ReaderRow values with one-based column numbers. The tests queue such rows in a
 * CircularArrayQueue and let SaxExcelAnalysis find the header, the column types, the skipped rows
 * and the date format, then check static helpers for date formats, cell references, formulas and
 * naming. The last test writes a minimal xlsx zip so merged regions are read through the workbook,
 * its relationships and the sheet part.
 */
package oracle.schema.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.XlsxMetaDataFromZip;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.ExcelTypesParsing;

/** Rules the cube analysis rests on. */
class AnalysisRulesTest {

    private static ReaderRow row(long n, String... values) {
        ArrayList<ReaderCell> cells = new ArrayList<>();
        for (String v : values) {
            // Column numbers start at 1, because cells.size() is 0 before the first cell is added;
            // every cell gets false as its third argument.
            cells.add(new ReaderCell(v, cells.size() + 1, false));
        }
        return new ReaderRow(cells, n);
    }

    /** Header found past a title row; types counted; o2m both ways; empty cells and short rows */
    @Test
    void columnAnalysis() {
        CircularArrayQueue q = new CircularArrayQueue(10);
        // Row 0 holds only a title, so the header is found in row 1 and row 0 is the one skipped
        // row.
        q.add(row(0, "Title"));
        // The first column is empty in every row, so the first valid column is 2 and type index 0
        // stays null; indices 1 to 5 are State, City, Pop, Open and Since.
        q.add(row(1, "", "State", "City", "Pop", "Open", "Since"));
        q.add(row(2, "", "CA", "LA", "3.9", "true", "2020-01-01"));
        q.add(row(3, "", "CA", "SF", "0.8", "false", "2020-02-01"));
        // "#N/A" counts as an error in Pop (index 3) and the empty date as a null in Since (index
        // 5); neither changes its column's type.
        q.add(row(4, "", "NY", "NYC", "#N/A", "true", ""));
        // An all-empty row; the last valid row is still row 6.
        q.add(row(5, "", "", "", "", "", ""));
        q.add(row(6, "", "NY", "Albany", "0.1", "false", "2021-03-04"));
        SaxExcelAnalysis a = new SaxExcelAnalysis(true, true);
        ColumnType[] types = a.setAndRetrieveColumnsType(q);
        assertEquals(1, a.getHeaderRow().getRowNum());
        assertEquals(2, a.getFirstValidColumn());
        assertEquals(6, a.getLastValidRowNumber());
        assertEquals(1, a.getSkippedRows());
        assertArrayEquals(new ColumnType[]{null, ColumnType.TEXT, ColumnType.TEXT, ColumnType.FLOAT, ColumnType.BOOLEAN,
                ColumnType.DATE}, types);
        assertEquals(5, a.getDateColumnId());
        assertEquals("yyyy-MM-dd", a.getDateFormatString());
        // State to City is one-to-many, since CA and NY each have two cities, but City to State is
        // not, since each city has one state.
        assertTrue(a.o2m[1][2] && !a.o2m[2][1]);
        assertEquals(1, a.errCount[3]);
        assertEquals(1, a.nulCount[5]);
        // Row 1's flags print as 0111 after its index, and the empty row 0 prints no line.
        assertEquals("1:0111\n", a.toString(new boolean[][]{{}, {false, false, true, true, true}}));
        // The range is computed only on request, from the Since values, which span 2020 to 2021.
        a.findDateRangeIfNeeded();
        assertEquals(2020, a.getMinDate().get(java.util.Calendar.YEAR));
        assertEquals(2021, a.getMaxDate().get(java.util.Calendar.YEAR));
    }

    /** A row left out for a cell longer than a member may be counts as skipped: the number column stays a number */
    @Test
    void rowWithOverlongCell() {
        CircularArrayQueue q = new CircularArrayQueue(4);
        q.add(row(0, "Name", "Units"));
        q.add(row(1, "a", "1"));
        // A 1025-character name gets this row left out and counted as skipped, and the row's Units
        // value has no effect on the column's INTEGER type.
        q.add(row(2, "x".repeat(1025), "2"));
        q.add(row(3, "c", "3"));
        SaxExcelAnalysis a = new SaxExcelAnalysis(true, true);
        assertEquals(ColumnType.INTEGER, a.setAndRetrieveColumnsType(q)[2]);
        assertEquals(1, a.getSkippedRows());
    }

    /** Day/month order is only guessed when ambiguity is allowed; all members must parse */
    @Test
    void dateFormats() {
        // 01/31 can only be month-first and 31/01 only day-first; a set holding a value that no
        // format parses, such as "Paris", gives an empty format.
        assertEquals("MM/dd/yyyy", SaxExcelAnalysis.searchForValidDateFormatString(Set.of("01/31/2020", "02/01/2020")));
        assertEquals("dd/MM/yyyy", SaxExcelAnalysis.searchForValidDateFormatString(Set.of("31/01/2020", "01/02/2020")));
        assertEquals("", SaxExcelAnalysis.searchForValidDateFormatString(Set.of("2020-01-01", "Paris")));
        CircularArrayQueue q = new CircularArrayQueue(4);
        q.add(row(0, "A", "When"));
        q.add(row(1, "x", "01/31/2020"));
        // The same single value 01/31/2020 leaves the column TEXT when the second constructor flag
        // is true and makes it DATE when the flag is false.
        assertEquals(ColumnType.TEXT, new SaxExcelAnalysis(true, true).setAndRetrieveColumnsType(q)[2]);
        assertEquals(ColumnType.DATE, new SaxExcelAnalysis(true, false).setAndRetrieveColumnsType(q)[2]);
    }

    @Test
    void cellReferencesAndFormulas() {
        // "$" markers are ignored and column numbers are zero-based, so AB is 27; row numbers are
        // zero-based too, so AB3 gives 2, and a reference with no digits gives -1.
        assertEquals(27, ExcelTypesParsing.stringToExcelColumnNumber("$AB$3"));
        assertEquals(2, ExcelTypesParsing.stringToExcelRowNumber("AB3"));
        assertEquals(-1, ExcelTypesParsing.stringToExcelRowNumber("AB"));
        EssbaseFormula f = new EssbaseFormula("[=B1*\"Unit Price\"-(C1/2)]");
        // Fields are cell references, quoted names and numbers, in order of appearance; operators
        // and brackets are not fields.
        assertArrayEquals(new String[]{"B1", "\"Unit Price\"", "C1", "2"}, f.getFormulaFields());
        f.setFormulaFields(0, "\"Units\"");
        // Replacing field 0 rewrites B1 in place and leaves the rest of the formula as it was.
        assertEquals("[=\"Units\"*\"Unit Price\"-(C1/2)]", f.getConvertedFormula());
    }

    /** Names: common prefixes, outline-safe text, attribute chains */
    @Test
    void naming() {
        // "Sales." is shared by two of the three names and wins; the null entry does not stop the
        // search.
        assertEquals("Sales.", new MostCommonSubStr(new String[]{"Sales.Q1", "Sales.Q2", "Cost.Q1", null}).getMostCommonPrefix());
        // Names with no common start give an empty prefix.
        assertEquals("", new MostCommonSubStr(new String[]{"Region", "City"}).getMostCommonPrefix());
        assertEquals("Prod_", AutoCubeBuild.greatestCommonPrefix("Prod_Name", "Prod_Id"));
        // "@", double quotes and square brackets are dropped, so @"Price" [US] becomes Price US.
        assertEquals("Price US", AutoCubeBuild.removeRegularOtlRestrictedChars("@\"Price\" [US]"));
        assertEquals(3, AutoCubeBuild.getfirstColumnInChain(new int[]{0, 2, 3, 0}, 1));
        assertEquals(0, AutoCubeBuild.getfirstColumnInChain(new int[]{0, 2, 3, 0}, 3));
    }

    /** Merged regions come from the sheet part that workbook.xml and its relationships name */
    @Test
    void xlsxMergedRegions(@TempDir File dir) throws Exception {
        File xlsx = new File(dir, "book.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xlsx))) {
            // The sheet named Data points through r:id rId5 to worksheets/sheet9.xml, so the sheet
            // part is found only by following the relationship.
            put(zip, "xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId5\"/></sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId5\" Target=\"worksheets/sheet9.xml\"/></Relationships>");
            // B3:D3 becomes zero-based row 2 and columns 1 through 3.
            put(zip, "xl/worksheets/sheet9.xml", "<worksheet><mergeCells><mergeCell ref=\"B3:D3\"/></mergeCells></worksheet>");
        }
        XlsxMetaDataFromZip meta = new XlsxMetaDataFromZip(xlsx.getPath(), "Data");
        assertTrue(meta.isSuccessful());
        assertEquals(1, meta.getMergedRegions().size());
        assertEquals(2, meta.getMergedRegions().get(0).getFirstRow());
        assertEquals(1, meta.getMergedRegions().get(0).getFirstColumn());
        assertEquals(3, meta.getMergedRegions().get(0).getLastColumn());
        // A sheet name that workbook.xml does not list makes the read unsuccessful.
        assertFalse(new XlsxMetaDataFromZip(xlsx.getPath(), "Other").isSuccessful());
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is started, written and closed before the next one begins.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
