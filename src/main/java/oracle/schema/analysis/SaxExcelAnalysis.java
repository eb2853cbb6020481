/*
 * Streams the rows of a report through a fixed order of calls. analyzeHead picks the header row,
 * and init sizes every per-column array to nf + 1, leaving index 0 unused. processRow does nothing
 * until then. Each data row's trimmed non-empty values get a per-column ordinal in first-seen
 * order and are classified. Pairs of ordinals are compared to set o2m. setAndRetrieveColumnsType
 * runs the buffered rows through prepareRow and processRow, calls finish to build the column maps
 * and o2o links, and then types each column by comparing its counts with the number of data rows.
 */
package oracle.schema.analysis;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * Streaming analysis of a report read row by row: finds the header row and the data
 * rows under it, counts the kinds of values per column (empty, integer, float, date,
 * boolean, error), enumerates the distinct values of each column and records, for each
 * pair of columns, whether one value of the first column occurs with several values of
 * the second ({@code o2m[first][second]}).
 * Columns are numbered from 1; column j is cell {@code first + j - 1} of a row, where
 * first is the first filled cell of the header row.
 */
public class SaxExcelAnalysis {
    /** Distinct-value map of a column against every other column */
    public class ColumnAnalysis {
        /** col[other][ordinal of a value of this column] = ordinal of the value of other in that row */
        public int[][] col;

        private ColumnAnalysis(int nf) {
            // Sized nf + 1 so it is indexed by the 1-based column number; finish fills one entry
            // per other column.
            col = new int[nf + 1][];
        }
    }

    /**
     * Exceeding this only sets reportSizeWarning; the arrays are still allocated for every column.
     */
    private static final int MAX_REPORT_WIDTH = 16384;   // columns of a sheet
    private static final int MAX_MEMBER_LENGTH = 1024;   // longest member name
    /**
     * Compared against the upper-cased cell text, so "#n/a" counts as an error too.
     */
    private static final Set<String> ERRORS = Set.of("#MI", "#MISSING", "#N/A", "#DIV/0!", "#NUM!", "#REF!", "#NAME?",
            "#NULL", "#NULL!", "#VALUE!");
    /**
     * Tried in this order, and the first format that reads the whole value becomes the column's
     * format.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.S",
            "yyyy/MM/dd", "dd-MMM-yyyy", "dd-MMM-yy", "MMM d, yyyy", "d MMMM yyyy"};
    /**
     * Appended only when ambiguous dates are allowed; 01/02/2020 matches both of the first two, so
     * MM/dd/yyyy wins by order.
     */
    private static final String[] AMBIGUOUS_DATE_FORMATS = {"MM/dd/yyyy", "dd/MM/yyyy", "dd.MM.yyyy"};

    /**
     * o2m[i][j] becomes true once one value of column i appears with two different values of
     * column j; it is never reset.
     */
    public boolean[][] o2m;
    /**
     * o2o[j] is the lowest column i < j with no one-to-many relation in either direction, or 0
     * when there is none.
     */
    public int[] o2o;
    public long[] nulCount, intCount, floatCount, dateCount, booleanCount, errCount, hashCount;
    public boolean[] errCol, emptyCells, recurring;
    public int[] recurringCount;
    public long[] totalColumnCount;
    public double[] totalColumnSum;
    public ColumnAnalysis[] column;
    public String dateFormatString;
    public int dateColumnId;
    public AtomicBoolean analysisHeadDone = new AtomicBoolean(false);
    public AtomicBoolean analysisTailDone = new AtomicBoolean(false);

    private final boolean fastAnalysis;
    private final boolean avoidAmbiguousDates;
    private HashMap<String, Integer>[] columnsValues;
    private boolean[][] o2mTransposed;
    private int[][][] pairs;          // as column[].col, holding ordinal + 1 (0: not seen yet)
    private String[] columnDateFormat;
    /**
     * Ordinal of the last non-empty value in each column, -1 before any value has been seen.
     */
    private int[] previousOrdinal;
    private ReaderRow headerRow;
    private ReaderRow firstDataRow;
    private int nf;
    private int firstCell;
    private long lastValidRowNumber;
    /**
     * Rows numbered at or below this are ignored, so a row reached both from the buffered queue
     * and later is counted once.
     */
    private long lastProcessedRowNumber = Long.MIN_VALUE;
    private int skippedRows;
    /**
     * Folded into skippedRows only when a later row is processed, so skipped rows after the last
     * valid row are never counted.
     */
    private int skippedSinceLastValid;
    private String reportSizeWarning;
    private Calendar minDate, maxDate;
    private ArrayList<UnstructCellRangeAddress> mergeRegions;

    /**
     * @param fastAnalysis        analyze only the rows buffered at the head of the report
     * @param avoidAmbiguousDates do not take day/month-order-dependent formats (01/02/2020) as dates
     */
    public SaxExcelAnalysis(boolean fastAnalysis, boolean avoidAmbiguousDates) {
        this.fastAnalysis = fastAnalysis;
        this.avoidAmbiguousDates = avoidAmbiguousDates;
    }

    public boolean isFastAnalysis() {
        return fastAnalysis;
    }

    /** Finds the header row (the first row with two or more filled cells) among the buffered rows */
    public void analyzeHead(CircularArrayQueue queue, SaxExcelStatistics statistics) {
        for (int i = 0; headerRow == null && i < queue.size(); i++) {
            if (queue.get(i).getNumberOfHeaderFields() >= 2) {
                setHeaderRow(queue.get(i));
            }
        }
        // The o2m null check keeps init to a single run, even though analyzeHead may be called
        // again.
        if (headerRow != null && o2m == null) {
            init();
        }
    }

    @SuppressWarnings("unchecked")
    private void init() {
        // The header's first filled cell sets the column offset: column j is cell firstCell + j -
        // 1, and cells left of it are never read.
        firstCell = headerRow.getFirstCellNum();
        nf = headerRow.getNumberOfHeaderFields();
        if (nf > MAX_REPORT_WIDTH) {
            reportSizeWarning = "the report has " + nf + " columns, more than " + MAX_REPORT_WIDTH;
        }
        o2m = new boolean[nf + 1][nf + 1];
        o2o = new int[nf + 1];
        nulCount = new long[nf + 1];
        intCount = new long[nf + 1];
        floatCount = new long[nf + 1];
        dateCount = new long[nf + 1];
        booleanCount = new long[nf + 1];
        errCount = new long[nf + 1];
        hashCount = new long[nf + 1];
        errCol = new boolean[nf + 1];
        emptyCells = new boolean[nf + 1];
        recurring = new boolean[nf + 1];
        recurringCount = new int[nf + 1];
        totalColumnCount = new long[nf + 1];
        totalColumnSum = new double[nf + 1];
        columnsValues = new HashMap[nf + 1];
        columnDateFormat = new String[nf + 1];
        previousOrdinal = new int[nf + 1];
        // -1 lets processRow tell an empty cell below a value from an empty cell at the top of the
        // column.
        Arrays.fill(previousOrdinal, -1);
        pairs = new int[nf + 1][nf + 1][];
        for (int i = 0; i <= nf; i++) {
            columnsValues[i] = new HashMap<>();
        }
        if (mergeRegions != null) {
            for (UnstructCellRangeAddress region : mergeRegions) {
                // A merged region below the header marks its first column as recurring; e.g.
                // firstCell 2 and region column 4 give column 3.
                int cId = region.getFirstColumn() - firstCell + 1;
                if (cId > 0 && cId <= nf && region.getFirstRow() > headerRow.getRowNum()) {
                    recurring[cId] = true;
                }
            }
        }
        analysisHeadDone.set(true);
    }

    /**
     * Sets the last valid row: the last buffered row (up to lastRowNumber, when that is not
     * negative) with two or more filled cells.
     */
    public void analyzeTail(CircularArrayQueue queue, SaxExcelStatistics statistics, ReaderRow endRow, int lastRowNumber) {
        // Scans from the newest buffered row backwards and stops at the first row with two or more
        // filled cells.
        for (int i = queue.size() - 1; i >= 0; i--) {
            ReaderRow row = queue.get(i);
            if (row == endRow || (lastRowNumber >= 0 && row.getRowNum() > lastRowNumber)) {
                continue;
            }
            if (row.getNumberOfHeaderFields() >= 2 && (headerRow == null || row.getRowNum() > headerRow.getRowNum())) {
                // max keeps the value from moving back below a row processRow has already counted.
                lastValidRowNumber = Math.max(lastValidRowNumber, row.getRowNum());
                break;
            }
        }
        analysisTailDone.set(true);
    }

    /** False when a cell is longer than a member name may be (the row is then left out) */
    public boolean prepareRow(ReaderRow row, boolean enforceMemberLength) {
        // With enforceMemberLength false the loop does not run and every row is accepted.
        for (int i = 0; enforceMemberLength && i < row.getNumberOfFields(); i++) {
            if (row.getCell(i) != null && row.getCell(i).getValue() != null
                    && row.getCell(i).getValue().length() > MAX_MEMBER_LENGTH) {
                return false;
            }
        }
        // Set by the first accepted row, whether or not processRow later counts it.
        if (firstDataRow == null) {
            firstDataRow = row;
        }
        return true;
    }

    /** Counts the values of one data row and their relations */
    public void processRow(ReaderRow row) {
        // Rows arriving before the header is initialized are dropped, not queued.
        if (o2m == null || row.getRowNum() <= lastProcessedRowNumber) {
            return;
        }
        lastProcessedRowNumber = row.getRowNum();
        lastValidRowNumber = Math.max(lastValidRowNumber, row.getRowNum());
        skippedRows += skippedSinceLastValid;
        skippedSinceLastValid = 0;
        int[] ord = new int[nf + 1];
        boolean[] isNew = new boolean[nf + 1];
        for (int i = 1; i <= nf; i++) {
            String value = row.getCell(firstCell + i - 1) == null ? null : row.getCell(firstCell + i - 1).getValue();
            value = value == null ? "" : value.trim();
            ord[i] = -1;
            if (value.isEmpty()) {
                nulCount[i]++;
                emptyCells[i] = true;
                // Empty cells below a value are counted as recurring. Only in a column marked
                // recurring does the cell take the previous ordinal for pair checks; otherwise ord
                // stays -1 and the cell is left out of them.
                if (previousOrdinal[i] >= 0) {
                    recurringCount[i]++;
                    if (recurring[i]) {
                        ord[i] = previousOrdinal[i];   // a merged cell repeats the value above
                    }
                }
                continue;
            }
            classify(i, value);
            Integer known = columnsValues[i].get(value);
            if (known == null) {
                // The ordinal is the map size at first sight, so values are numbered 0, 1, 2 in
                // order of appearance.
                known = columnsValues[i].size();
                columnsValues[i].put(value, known);
                isNew[i] = true;
            }
            ord[i] = previousOrdinal[i] = known;
        }
        // With the server-side package in use, values are still counted and numbered, but pair
        // tracking is skipped here and in finish.
        if (PLSQLAVPackage.usePLSQL()) {
            return;
        }
        for (int i = 1; i <= nf; i++) {
            // The ord[i] >= 0 test ends the inner loop at once for an empty cell in column i.
            for (int j = 1; j <= nf && ord[i] >= 0; j++) {
                if (j == i || ord[j] < 0) {
                    continue;
                }
                int[] seen = pairs[i][j];
                if (seen == null || seen.length <= ord[i]) {
                    // Grows to max(16, 2 * (ord + 1)) slots; ordinal 20 gives 42. Copying keeps
                    // the partners already recorded.
                    seen = pairs[i][j] = Arrays.copyOf(seen == null ? new int[0] : seen, Math.max(16, (ord[i] + 1) * 2));
                }
                // The first partner of a value is stored as ordinal + 1 and kept. E.g. "A" (0)
                // with "x" (0) stores 1; a later "A" with "y" (1) gives 2 ≠ 1 and sets o2m.
                if (seen[ord[i]] == 0) {
                    seen[ord[i]] = ord[j] + 1;
                } else if (seen[ord[i]] != ord[j] + 1) {
                    o2m[i][j] = true;
                }
            }
        }
    }

    private void classify(int i, String value) {
        // Commas are dropped only for the numeric tests, so "1,234" counts as integer 1234. Errors
        // and #-values are checked first.
        String v = value.replace(",", "");
        if (ERRORS.contains(value.toUpperCase())) {
            errCount[i]++;
            errCol[i] = true;
        } else if (value.startsWith("#")) {
            hashCount[i]++;
        } else if (v.matches("[-+]?\\d+")) {
            intCount[i]++;
            add(i, Double.parseDouble(v));
        } else if (v.matches("[-+]?[$€£]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?%?")) {
            floatCount[i]++;
            add(i, Double.parseDouble(v.replaceAll("[$€£%]", "")));
        } else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            booleanCount[i]++;
        } else if (isDate(i, value)) {
            dateCount[i]++;
        }
    }

    private void add(int i, double value) {
        totalColumnCount[i]++;
        totalColumnSum[i] += value;
    }

    private boolean isDate(int i, String value) {
        // The column's last matched format is tried first; a different match replaces it, so the
        // stored format follows the latest dates.
        if (columnDateFormat[i] != null && parse(value, columnDateFormat[i]) != null) {
            return true;
        }
        for (String format : dateFormats(avoidAmbiguousDates)) {
            if (parse(value, format) != null) {
                columnDateFormat[i] = format;
                return true;
            }
        }
        return false;
    }

    private static ArrayList<String> dateFormats(boolean avoidAmbiguous) {
        ArrayList<String> formats = new ArrayList<>(Arrays.asList(DATE_FORMATS));
        if (!avoidAmbiguous) {
            formats.addAll(Arrays.asList(AMBIGUOUS_DATE_FORMATS));
        }
        return formats;
    }

    /** The date of value in format, or null when it does not match all of it or lies outside 1800-2200 */
    private static Date parse(String value, String format) {
        // English month names are needed for formats such as dd-MMM-yyyy. Non-lenient parsing
        // rejects impossible dates such as 2020-02-30.
        SimpleDateFormat df = new SimpleDateFormat(format, java.util.Locale.ENGLISH);
        df.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = df.parse(value.trim(), pos);
        // The parse must consume the whole text. yyyy-MM-dd reads only the first ten characters of
        // "2020-01-05 10:00:00", so it fails and a longer format is tried.
        if (d == null || pos.getIndex() != value.trim().length()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) < 1800 || c.get(Calendar.YEAR) > 2200 ? null : d;
    }

    /**
     * The first date format that reads every member as a date in 1800-2200, or "".
     */
    public static String searchForValidDateFormatString(Set<String> columnMembers) {
        if (columnMembers == null || columnMembers.isEmpty()) {
            return "";
        }
        // Always includes the ambiguous formats, whatever the instance setting.
        for (String format : dateFormats(false)) {
            boolean all = true;
            for (String member : columnMembers) {
                // Null and blank members are skipped, so a set of only blank members returns the
                // first format, yyyy-MM-dd.
                if (member != null && !member.trim().isEmpty() && parse(member, format) == null) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return format;
            }
        }
        return "";
    }

    /**
     * Processes the buffered data rows (the whole analysis when only the head is analyzed)
     * and returns the type of each column.
     */
    public ColumnType[] setAndRetrieveColumnsType(CircularArrayQueue queue) {
        if (headerRow == null) {
            analyzeHead(queue, null);
            if (headerRow == null) {
                // Without a header the result holds a single null entry and nothing is processed.
                return new ColumnType[1];
            }
        }
        for (int k = 0; k < queue.size(); k++) {
            ReaderRow row = queue.get(k);
            if (row == headerRow || row.getRowNum() <= headerRow.getRowNum()) {
                continue;
            }
            // Rows with fewer than two filled cells, and rows refused by prepareRow, count as
            // skipped.
            if (row.isEmpty() || row.getNumberOfHeaderFields() < 2) {
                skippedSinceLastValid++;
            } else if (prepareRow(row, true)) {
                processRow(row);
            } else {
                skippedSinceLastValid++;
            }
        }
        finish();
        ColumnType[] types = new ColumnType[nf + 1];
        // Data rows are the span from the header to the last valid row, minus the skipped rows:
        // header 3, last valid 13 and 2 skipped give 8.
        long rows = lastValidRowNumber - headerRow.getRowNum() - skippedRows;
        for (int i = 1; i <= nf; i++) {
            long other = nulCount[i] + errCount[i] + hashCount[i];
            // Blank, error and #-cells count for every type. E.g. with 8 rows, 5 integers and 3
            // blanks give INTEGER. When rows is 0 or less, every column takes this branch.
            if (intCount[i] + floatCount[i] + other >= rows) {
                types[i] = floatCount[i] > 0 ? ColumnType.FLOAT : intCount[i] > 0 ? ColumnType.INTEGER
                        : errCount[i] + hashCount[i] > 0 ? ColumnType.UNKNOWN : ColumnType.EMPTY;
            } else if (dateCount[i] + other >= rows) {
                types[i] = ColumnType.DATE;
                // Only the first date column, scanning left to right, supplies the date column and
                // format used by findDateRangeIfNeeded.
                if (dateColumnId == 0) {
                    dateColumnId = i;
                    dateFormatString = columnDateFormat[i];
                }
            } else if (booleanCount[i] + other >= rows) {
                types[i] = ColumnType.BOOLEAN;
            } else {
                types[i] = ColumnType.TEXT;
            }
        }
        return types;
    }

    /** Builds the public value maps and one-to-one links from what the rows showed */
    private void finish() {
        column = new ColumnAnalysis[nf + 1];
        // With the server-side package in use, every entry of column stays null.
        for (int i = 1; i <= nf && !PLSQLAVPackage.usePLSQL(); i++) {
            column[i] = new ColumnAnalysis(nf);
            for (int j = 1; j <= nf; j++) {
                int[] seen = pairs[i][j] == null ? new int[0] : pairs[i][j];
                int[] ordinals = new int[columnsValues[i].size()];
                for (int k = 0; k < ordinals.length && k < seen.length; k++) {
                    // Stored ordinal + 1 is turned back into an ordinal. Values never paired, and
                    // slots past the stored array, become 0, which cannot be told apart from
                    // ordinal 0.
                    ordinals[k] = Math.max(0, seen[k] - 1);
                }
                column[i].col[j] = ordinals;
            }
        }
        for (int j = 1; j <= nf; j++) {
            // The first qualifying i wins, because o2o[j] != 0 ends the loop. With o2m[1][3] set
            // and 2 and 3 unrelated, o2o[3] = 2.
            for (int i = 1; i < j && o2o[j] == 0; i++) {
                if (!o2m[i][j] && !o2m[j][i] && !columnsValues[i].isEmpty() && !columnsValues[j].isEmpty()) {
                    o2o[j] = i;
                }
            }
        }
    }

    public void findDateRangeIfNeeded() {
        // Runs only while the range is unset, so later calls keep the first range found.
        if (dateColumnId > 0 && dateFormatString != null && (minDate == null || maxDate == null)) {
            findDateRangeIfNeeded(dateColumnId, dateFormatString);
        }
    }

    /** Sets the earliest and latest date of the column read in the format */
    public void findDateRangeIfNeeded(int columnId, String format) {
        if (columnsValues == null || columnId <= 0 || columnId > nf || format == null || format.isEmpty()) {
            return;
        }
        // Scans distinct values, not rows. Values that do not read in the format, or fall outside
        // 1800-2200, are ignored.
        for (String member : columnsValues[columnId].keySet()) {
            Date d = parse(member, format);
            if (d != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                if (minDate == null || c.before(minDate)) {
                    minDate = c;
                }
                if (maxDate == null || c.after(maxDate)) {
                    maxDate = c;
                }
            }
        }
    }

    /** Merged cells per column: how many merged regions (wider than one cell) cover it */
    public int[] getWidthMergeCount() {
        int[] count = new int[nf + 1];
        for (int k = 0; mergeRegions != null && k < mergeRegions.size(); k++) {
            UnstructCellRangeAddress region = mergeRegions.get(k);
            // The loop condition skips regions one cell wide; each column of a wider region is
            // counted once per region.
            for (int c = region.getFirstColumn(); region.getLastColumn() > region.getFirstColumn() && c <= region.getLastColumn(); c++) {
                int cId = c - firstCell + 1;
                if (cId > 0 && cId <= nf) {
                    count[cId]++;
                }
            }
        }
        return count;
    }

    public String toString(boolean[][] matrix) {
        StringBuilder sb = new StringBuilder();
        // Row and column 0 are skipped to match the 1-based arrays, giving lines such as "1:0101".
        for (int i = 1; matrix != null && i < matrix.length; i++) {
            sb.append(i).append(':');
            for (int j = 1; j < matrix[i].length; j++) {
                sb.append(matrix[i][j] ? '1' : '0');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public HashMap<String, Integer>[] getColumnsValues() {
        return columnsValues;
    }

    public void setColumnsValues(HashMap<String, Integer>[] columnsValues) {
        this.columnsValues = columnsValues;
    }

    public void setO2mTransposed(boolean[][] o2mTransposed) {
        this.o2mTransposed = o2mTransposed;
    }

    public ReaderRow getHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(ReaderRow headerRow) {
        this.headerRow = headerRow;
    }

    public long getLastValidRowNumber() {
        return lastValidRowNumber;
    }

    public long getFirstValidRow() {
        return headerRow == null ? 0 : headerRow.getRowNum();
    }

    /** 1-based cell number of the first column of the report */
    public int getFirstValidColumn() {
        return firstCell + 1;
    }

    public int getSkippedRows() {
        return skippedRows;
    }

    public int getReportWidth() {
        return nf;
    }

    public String getReportSizeWarning() {
        return reportSizeWarning;
    }

    public ReaderRow getFirstDataRow() {
        return firstDataRow;
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public int getDateColumnId() {
        return dateColumnId;
    }

    public Calendar getMinDate() {
        return minDate;
    }

    public Calendar getMaxDate() {
        return maxDate;
    }

    public ArrayList<UnstructCellRangeAddress> getMergeRegions() {
        return mergeRegions;
    }

    public void setMergeRegions(ArrayList<UnstructCellRangeAddress> mergeRegions) {
        this.mergeRegions = mergeRegions;
    }
}
