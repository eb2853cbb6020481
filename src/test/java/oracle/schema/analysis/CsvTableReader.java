package oracle.schema.analysis;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;

import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/** Test source: a comma-separated test resource read as a CSV report (header row 0, data rows 1..n). */
class CsvTableReader implements ReaderInterface {
    private final ArrayList<ReaderRow> rows = new ArrayList<>();
    private final SaxExcelAnalysis analysis = new SaxExcelAnalysis(true, false);
    private final SaxExcelStatistics statistics = new SaxExcelStatistics();
    private int next = 0;

    CsvTableReader(String resource) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CsvTableReader.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ArrayList<ReaderCell> cells = new ArrayList<>();
                int col = 1;
                for (String v : line.split(",", -1)) {
                    cells.add(new ReaderCell(v, col++, false));
                }
                rows.add(new ReaderRow(cells, rows.size()));
            }
        }
    }

    public ReaderRow getNextRow() { return next < rows.size() ? rows.get(next++) : null; }
    public ReaderRow peekNextRow() { return next < rows.size() ? rows.get(next) : null; }
    public ReaderRow getHeaderRow() { return analysis.getHeaderRow(); }
    public SaxExcelAnalysis getSaxExcelAnalysis() { return analysis; }
    public SaxExcelStatistics getStatistics() { return statistics; }
    public ReaderType getReaderType() { return ReaderType.READER_CSV; }
    public long getLastValidRowNumber() { return analysis.getLastValidRowNumber(); }
    public long getLastRowNumber() { return rows.size() - 1; }
    public long getNumberOfRowsInCurrentSheet() { return rows.size(); }
    public long getRowCount() { return rows.size(); }
    public String getPath() { return "sales.csv"; }
    public String getSheetName() { return ""; }
    public String getSpecificSheet() { return null; }
    public void setSpecificSheet(String sheet) { }
    public int getNumMergedRegions() { return 0; }
    public ArrayList<UnstructCellRangeAddress> getMergedRegions() { return null; }
    public void setDebug(boolean enabled) { }
    public boolean getNextSheet() { return false; }
    public void setReadMetadataOnly(boolean b) { }
    public int[] getRowCellCountStatistics() { return statistics.getRowCellCountStatistics(); }
    public void finish() { }
    public long[] getRowCellFirstStatistics() { return statistics.getRowCellFirstStatistics(); }
    public long[] getRowCellLastStatistics() { return statistics.getRowCellLastStatistics(); }
    public String getSheetRange() { return null; }
    public ArrayList<String> getSheetNames() { return new ArrayList<>(); }
    public ArrayList<Boolean> getSheetHiddenStatuses() { return new ArrayList<>(); }
    public int[] getStyleStatistics() { return null; }
    public int[] getWidthMergeCount() { return analysis.getWidthMergeCount(); }
    public boolean getAvoidAmbiguousDates() { return false; }
    public void setAvoidAmbiguousDates(boolean avoidAmbiguousDates) { }
    public Connection getConnection() { return null; }
    public long getRealUniqCount(String targetCellName) { return -1; }
    public String[] getColumnName() { return null; }
    public boolean[] getColumnNullAble() { return null; }
    public String[] getColumnType() { return null; }
    public String getQuery() { return null; }
    public long getExecuteQueryExecutionTime() { return 0; }
    public long getTotalExecutionTime() { return 0; }
}
