/*
 * Scans a tabular report read row by row through a UnifiedReader and turns it into per-column
 * statistics: counts of integer, float, date, boolean, empty, error and hash cells, distinct
 * values with ordinal numbers, merged-region coverage, bad rows and cleaned header names. A caller
 * builds the scanner, then runs loadHeaderRowAreAllHardHints for a header-only pass or loadExcel
 * for a full pass. Both passes take the header row from the reader, size the per-column arrays
 * through initRead, build header text and hints, and leave counts that setAndRetrieveColumnsType
 * turns into one ColumnType per column. Data columns use indices 1..nf in every per-column array,
 * and many of these arrays may be shared by reference with a SaxExcelAnalysis. Column pairs can be
 * dropped from the pairwise statistics when free memory runs low.
 */
package oracle.schema.analysis;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.ArrayOperations;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * State is filled in stages: a constructor, then one of the load methods (which calls initRead,
 * setHeader, setHeaderText and the hint setup), then setAndRetrieveColumnsType. Most accessors
 * index arrays that exist only after initRead, so calling them earlier throws.
 */
public class TableFormatScanner {
    /**
     * Used to format the messages of thrown exceptions and for the out-of-memory warning in
     * loadExcel.
     */
    private static AnalysisLogger LOG = AnalysisLogger.createLogger(TableFormatScanner.class);
    // number of data rows in report (without header)
    public long nr = 0;
    // start row of data in report (number)
    public long nrh;
    // number of fields of data in report
    public int nf = 0;
    // offset to be added to the column number to get excel column number
    private int columnOffset = 0;
    // column names of columns read from header
    private ArrayList<String> colText = new ArrayList<>();

    /**
     * Per-column tallies, allocated with nf + 1 slots by initRead or taken over from the
     * SaxExcelAnalysis. setAndRetrieveColumnsType adds them up per column and compares each sum
     * against the number of valid rows.
     */
    private long[] intCount;
    private long[] booleanCount;
    private long[] nulCount;
    private long[] floatCount;
    private long[] dateCount;
    private long[] errCount;
    private long[] hashCount;
    private int[] recurringCount;

    /////// Analysis Region - change during analysis ///////
    // count merged regions
    private int mergedRegionsCount = 0;

    // list of all merged regions
    private ArrayList<UnstructCellRangeAddress> mergedRegions;
    // complete enumeration of columns values

    public class ColumnAnalysis {
        /**
         * Row j holds int values for this column's pairing with column j. isDefinitO2M reads them
         * as ordinal numbers of the other column, getOrdinalNumber doubles rows that grow too
         * short, and freeCombinations sets a row to null to drop a pair.
         */
        private int col[][];

        /**
         * Allocates size + 1 rows of two ints each. The rows may later be doubled by arrayResize
         * or replaced outright by arrays taken from a SaxExcelAnalysis.
         */
        private ColumnAnalysis(int size) {
            col = new int[size + 1][2];
        }
    }

    /**
     * One ColumnAnalysis per column index, created in setHeader or converted in initRead. The
     * whole array is null when PLSQLAVPackage.usePLSQL() holds, or after
     * forceActivateSkipAllCombinationsIfNeeded blocks the statistics.
     */
    private ColumnAnalysis[] column;

    /**
     * Reallocated by every setHeader call with nf + 1 entries; nothing in this class fills the
     * entries, so they stay null here.
     */
    public Boolean[] duplicateName;

    // recurring column (merged region)
    private boolean[] recurring;

    // one to many region (like column "State" and "Population" in column "Cities"
    public boolean o2m[][];

    // one to one region (like column "State" and "Flag_Image" in column "State"
    public int[] o2o;

    // optimize analasys - no two interesting columns per row
    private boolean[][] skipCombination;
    /**
     * Last ordinal handed out per column, reset to zeros by initCounts. getOrdinalNumber
     * pre-increments it, so a column's first new value gets 1 and 0 stays reserved for empty
     * names.
     */
    private int[] ordinalNumbers;

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");

    /**
     * Per column, a map from each distinct cell text to its ordinal number. The key sets feed the
     * date-format search, and the map sizes drive isDefinitO2M and canBeParent.
     */
    public HashMap<String, Integer> columnsValues[];
    /**
     * Per-column value counters, doubled in step with the ordinal counter in getOrdinalNumber.
     */
    public int[][] columnsValuesCounts;

    /**
     * Static, so every constructor rebuilds one map that all instances share. Its keys are
     * spreadsheet error tokens, each mapped to 0.
     */
    private static HashMap<String, Integer> errorMessage;

    /**
     * Source of rows, header row, merged regions and analysis objects. loadExcel replaces it with
     * its argument.
     */
    public UnifiedReader excelReader = null;

    /**
     * hint[0] is built with nf + 1 and analyzes the whole header; hint[1..nf] are per-column
     * objects. areAllHardHints(int) rebuilds the array on every call, while setHeaderHints
     * rebuilds it only when its length differs from nf + 1.
     */
    public HeaderHint[] hint;

    // saved row from last read
    private ReaderRow peekedRow = null;

    // Bad rows are empty row or rows which has only one column with value (like Columns "Deals ($10M+)" in "International Home Sales"
    // bad row list
    private HashMap<Integer, Integer> badRows;

    // Bad row count - due to too large text cells
    private int badRowCount = 0;

    /**
     * Set by getMergedRegionsReport to the row just above a full-width merged footer. isBIReport
     * reports true once it is positive, and isBadRow tests this row for grand-total text.
     */
    private int lastGoodRow;


    /**
     * Set by setHeaderText to the text before the first "." of the shared header prefix, or to ""
     * when no such prefix qualifies.
     */
    public String headerPrefix = "";

    /**
     * Pattern of the last detected date column; it may come from the SaxExcelAnalysis or from
     * searchForValidDateFormatString.
     */
    private String dateFormatString;

    /**
     * Index of the column that produced dateFormatString.
     */
    private int dateColumnId;

    /**
     * Stores only this object's flag; loadExcel and processHeadOnly decide by
     * saxExcelAnalysis.isFastAnalysis() instead.
     */
    public void setFastAnalysis(boolean fastAnalysis) {
        this.fastAnalysis = fastAnalysis;
    }

    private boolean fastAnalysis = true;

    /**
     * Result of the last header-hint analysis. When true, loadExcel still counts rows but skips
     * processRow, and loadHeaderRowAreAllHardHints returns right after the header.
     */
    private boolean allHardHints = false;

    private Runtime runtime;
    /**
     * Time of the last memory optimization in nanoseconds; -1 until the first one, so the first
     * logged interval is not meaningful.
     */
    private long lastEntryTime = -1;

    /**
     * Thresholds in MB: free memory at or below 100 triggers freeing pairs, and free memory at or
     * below 130 after freeing counts the attempt as insufficient.
     */
    final long minimalMemoryTripMB = 100;
    final long minimalMemoryAfterGCMB = 130;

    /**
     * Supplied by the reader when it has one, otherwise created in
     * getAnalysisAndStatisticStructures.
     */
    public SaxExcelAnalysis saxExcelAnalysis;
    SaxExcelAnalysis saxExcelHeadAnalysis;
    SaxExcelStatistics saxExcelStatistics;
    /**
     * Capacity of the sample buffer; the head and tail analyses work on the rows it holds.
     */
    final int BUFFER_ROWS_DEFAULT = 5003;
    /**
     * Filled by loadCircularBuffer and getBufferedRow; every row added here is also passed to
     * saxExcelStatistics.addRowStatistics.
     */
    CircularArrayQueue buffer = new CircularArrayQueue(BUFFER_ROWS_DEFAULT);

    /**
     * Merged regions are read only for the three spreadsheet reader types, from the caller's list
     * when one is given and otherwise from the reader; other types keep a count of 0.
     * excelRowCount is stored here because getMergedRegionsReport uses it and falls back to the
     * sheet's row count only when it is 0 or less.
     */
    public TableFormatScanner(UnifiedReader excelReader, int excelRowCount, ArrayList<UnstructCellRangeAddress> mergedRegions) throws Exception {
        runtime = Runtime.getRuntime();
        initErrorMessages();
        this.excelReader = excelReader;
        this.excelRowCount = excelRowCount;
        if (excelReader.getReaderType() == ReaderType.READER_SMART_XLSX ||
                excelReader.getReaderType() == ReaderType.READER_XLSX ||
                excelReader.getReaderType() == ReaderType.READER_XLS) {
            // get list of merged regions
            if (mergedRegions == null) {
                this.mergedRegions = excelReader.getMergedRegions();
                mergedRegionsCount = excelReader.getNumMergedRegions();
            } else {
                this.mergedRegions = mergedRegions;
                mergedRegionsCount = mergedRegions.size();
            }
        }
        if (mergedRegionsCount <= 0) {
            mergedRegions = null;
        }
        setMergedRegionsCount(mergedRegionsCount);
    }

    /**
     * Reads merged regions and, when the reader has a header row, the field count. Any exception
     * is logged and swallowed, which can leave nf at 0 and the region list unset.
     */
    public TableFormatScanner(UnifiedReader reader) {
        runtime = Runtime.getRuntime();
        initErrorMessages();
        excelReader = reader;
        if (excelReader != null) {
            try {
                this.mergedRegions = excelReader.getMergedRegions();
                if (excelReader.getHeaderRow() != null) {
                    nf = excelReader.getHeaderRow().getNumberOfFields();
                }
            } catch (Exception e) {
                AnalysisLogger.logError(e.getMessage());
            }
        }
    }

    // initializa error message
    private void initErrorMessages() {
        // A fresh map replaces the static one on each call, so state kept in the old map is lost.
        errorMessage = new HashMap<String, Integer>();
        errorMessage.put("#MI", 0);
        errorMessage.put("#MISSING", 0);
        errorMessage.put("#N/A", 0);
        errorMessage.put("#DIV/0!", 0);
        errorMessage.put("#NUM!", 0);
        errorMessage.put("#REF!", 0);
        errorMessage.put("#NAME?", 0);
        errorMessage.put("#NULL", 0);
    }

    /**
     * Get merged regions count
     */
    public int getMergedRegionsCount() {
        return this.mergedRegionsCount;
    }

    /**
     * Set recurring columns according to merged regions (no optimize option)
     */
    public void setMergedRegionsColumns() {
        // Marks a column recurring when some merged region starts in it. The region's first column
        // is shifted by columnOffset into 1-based indices: with columnOffset 2, a region starting
        // at column 4 marks index 3. Without a region list, every column is marked recurring if
        // the count is positive and cleared otherwise.
        recurring = new boolean[nf + 1];

        // Set recurring per column
        if ((mergedRegionsCount > 0) && (mergedRegions != null)) {
            for (int i = 0; i < mergedRegions.size(); i++) {
                int cId = (mergedRegions.get(i).getFirstColumn() - columnOffset) + 1;

                if (cId > 0 & cId <= nf) {
                    recurring[cId] = true;
                }
            }
        } else {
            for (int i = 1; i <= nf; i++) {
                recurring[i] = (mergedRegionsCount > 0 ? true : false);
            }
        }
    }

    /**
     * Get number of cells that are part of merged region per column
     *
     * @throws Exception
     */
    public int[] getMergedRegionsReport() throws Exception {

        // Counts, per column, the merged regions wider than one cell that cover it, and records
        // each such region's first row as a bad row keyed to its raw first column. It then
        // subtracts the smallest column count from all counts and zeroes columns whose remainder
        // exceeds half of excelRowCount. Returns null when there are no regions. The result goes
        // to widthMergeCount, which isBadRow consults.
        badRows = new HashMap<Integer, Integer>();
        int[] widthMergeCount = new int[nf + 1];
        int mincnt = 0;

        if ((mergedRegionsCount != 0) && (mergedRegions != null)) {

            for (int i = 0; i < mergedRegions.size(); i++) {

                UnstructCellRangeAddress mCells = mergedRegions.get(i);

                int startColumn = mCells.getFirstColumn();
                int mergeWidth = mCells.getLastColumn() - startColumn;
                int rowNum = mCells.getFirstRow();

                if (mergeWidth > 0) {
                    // is bad row ? (last row and similar to merge - footer)
                    if (mergeWidth == nf - 1) {
                        long rowCount = excelRowCount;
                        if (rowCount <= 0) {
                            rowCount = excelReader.getNumberOfRowsInCurrentSheet();
                        }
                        if (rowNum > rowCount - 15) {
                            lastGoodRow = rowNum - 1;
                            for (int rId = rowNum; rId <= rowCount; rId++) {
                                badRows.put(rId, startColumn);
                            }
                        }
                    }

                    // range is one past the last covered index; when it reaches the array length,
                    // mergeWidth is cut so the loop stops at the last slot. Example: array length
                    // 5, start index 3, width 3 gives range 7 and mergeWidth 1, so indices 3 and 4
                    // are counted.
                    int range = startColumn - columnOffset + 1 + mergeWidth;
                    if (widthMergeCount.length <= range) {
                        mergeWidth -= (range - widthMergeCount.length);
                    }

                    // The post-decrement runs the body mergeWidth + 1 times, one per covered cell,
                    // and the length test stops it at the array's end.
                    for (int cId = startColumn - columnOffset + 1; (mergeWidth-- >= 0) && (cId < widthMergeCount.length); cId++) {
                        widthMergeCount[cId]++;
                    }
                    badRows.put(rowNum, startColumn);
                }
            }

            // Uses excelRowCount without the sheet fallback; when it is 0, the half-row limit is 0
            // and every column with a positive remainder is zeroed.
            long rowCount = excelRowCount;
            int mincId = 1;
            // Finds the lowest count over columns 1..nf; ties keep the earliest column, and slot 0
            // is not considered.
            for (int cId = 1; cId <= nf; cId++) {
                if (widthMergeCount[mincId] > widthMergeCount[cId]) {
                    mincId = cId;
                }
            }

            // Example: counts 3, 5, 3 for columns 1..3 become 0, 2, 0; with excelRowCount 2 the
            // limit is 1, so column 2 (2 > 1) is also zeroed.
            mincnt = widthMergeCount[mincId];
            for (int cId = 1; cId <= nf; cId++) {
                widthMergeCount[cId] -= mincnt;
                // if my-self is header?
                if (widthMergeCount[cId] > rowCount / 2) {
                    widthMergeCount[cId] = 0;
                }
            }

            return widthMergeCount;
        }

        return null;
    }

    /**
     * Set merged regions count
     */
    public void setMergedRegionsCount(int mergedRegionsCount) {
        this.mergedRegionsCount = mergedRegionsCount;
    }

    /**
     * Set column data type by analysing distribution of numbers, dates and text
     */
    private ColumnType[] colType;

    private EssbaseColumnType[] eColType;

    private boolean[] measureSumDuplicate;

    /**
     * Valid rows are nr minus the analysis's skipped rows and badRowCount (subtracted only when nr
     * exceeds the skipped rows), minus one more for the READER_ESSBASE and JDBC reader types. Per
     * column, the first category whose count plus empty cells, error cells and hash cells reaches
     * that total wins, in the order numeric, date, boolean; otherwise a date-format search decides
     * between DATE and TEXT. Recurring columns count recurringCount as their empty cells, others
     * nulCount. Example: 10 valid rows, 7 ints, 2 nulls and 1 error give INTEGER.
     */
    public ColumnType[] setAndRetrieveColumnsType() {
        ColumnType[] columnTypes = new ColumnType[nf + 1];
        setMeasureSumDuplicate(new boolean[nf + 1]);
        setEssbaseColType(new EssbaseColumnType[nf + 1]);

        setColumnsValuesFromSaxExcelAnalysis();

        long numberOfValidRows = nr;
        if ((saxExcelAnalysis != null) && (nr > saxExcelAnalysis.getSkippedRows())) {
            numberOfValidRows -= saxExcelAnalysis.getSkippedRows() + badRowCount;  // Removed from counting skipped rows
        }
        ReaderType type = excelReader.getReaderType();
        if (type == ReaderType.READER_ESSBASE || type == ReaderType.READER_JDBC) {
            numberOfValidRows--;
        }
        //  Heuristic for counting empty cells as nulls

        for (int i = 1; i <= nf; i++) {
            // The header hint can only turn recurring on here. hint must already be built, which
            // both load methods do.
            if (hint[0].isRecurring(i)) {
                recurring[i] = true;
            }

            if (intCount[i] + floatCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >= numberOfValidRows) {    //is numeric?
                // Any float makes the column FLOAT. Without numeric values, a column made up
                // entirely of error and hash cells is UNKNOWN, and the rest (all empty) are EMPTY.
                if (floatCount[i] > 0) {    //yes - any float?
                    columnTypes[i] = ColumnType.FLOAT;
                } else if (intCount[i] > 0) {
                    columnTypes[i] = ColumnType.INTEGER;
                } else if (errCount[i] + hashCount[i] >= numberOfValidRows) {
                    columnTypes[i] = ColumnType.UNKNOWN;
                } else {
                    columnTypes[i] = ColumnType.EMPTY;
                }
            } else if (dateCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >= numberOfValidRows) {   // check for date values
                // Once a date pattern is known, from the analysis or from an earlier column, every
                // later qualifying column becomes DATE without a new search. Otherwise the
                // column's distinct values are searched, and a found pattern and its column id are
                // stored, overwriting earlier ones.
                if (getDateFormatString() != null && !getDateFormatString().equals("")) {
                    columnTypes[i] = ColumnType.DATE;
                } else {   // search for validate date
                    String dateFormatString = searchForValidDateFormatString(columnsValues[i].keySet());
                    if (dateFormatString != null && !dateFormatString.equals("")) {
                        columnTypes[i] = ColumnType.DATE;
                        setDateFormatString(dateFormatString);
                        setDateColumnId(i);
                    } else {
                        columnTypes[i] = ColumnType.TEXT;
                    }
                }
            } else if (booleanCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >= numberOfValidRows) {
                columnTypes[i] = ColumnType.BOOLEAN;
            } else {
                // Even a column that fails every count test becomes DATE when its distinct values
                // yield a locale date pattern.
                String tempDateFormatString = searchForValidDateFormatString(columnsValues[i].keySet());
                if (tempDateFormatString != null && tempDateFormatString != "") {
                    columnTypes[i] = ColumnType.DATE;
                    setDateFormatString(tempDateFormatString);
                    setDateColumnId(i);
                } else {
                    columnTypes[i] = ColumnType.TEXT;
                }
            }
        }

        // Stored so getColType, the isCol checks and isDefinitO2M see this result.
        colType = columnTypes;
        return columnTypes;
    }

    /**
     * Fills columnsValues only when it is still null, so maps already set by initCounts are kept.
     */
    private void setColumnsValuesFromSaxExcelAnalysis() {
        if ((saxExcelAnalysis != null) && (columnsValues == null)) {
            columnsValues = saxExcelAnalysis.getColumnsValues();
        }
    }

    /**
     * Returns 0 for a null or empty name and a stored positive ordinal for a known name; otherwise
     * it hands out the next ordinal (1, 2, ...) for column i and stores it. When the counter
     * reaches the length of col[0], columnsValuesCounts[i] is doubled, and each col row is doubled
     * once the counter minus one reaches that row's length.
     */
    private int getOrdinalNumber(String name, int i) {
        if ((name == null) || (name.equals(""))) {
            return 0;
        }
        Integer ordinalNum = columnsValues[i].get(name);
        if ((ordinalNum == null) || (ordinalNum <= 0)) {
            ordinalNum = ++ordinalNumbers[i];
            columnsValues[i].put(name, ordinalNum);
            if (ordinalNumbers[i] >= column[i].col[0].length) {
                columnsValuesCounts[i] = arrayResize(columnsValuesCounts[i]);
                for (int j = 0; j < column.length; j++) {
                    if ((column[i].col[j] != null) && (ordinalNumbers[i] - 1 >= column[i].col[j].length)) {
                        column[i].col[j] = arrayResize(column[i].col[j]);
                    }
                }
            }
        }
        return ordinalNum;
    }


    /**
     * Doubles the length and copies the old values, so new slots start at 0; an empty array stays
     * empty, since 0 * 2 is 0.
     */
    private int[] arrayResize(int[] src) {
        int copySize = src.length;
        int[] dst = new int[copySize * 2];
        System.arraycopy(src, 0, dst, 0, copySize);
        return dst;
    }


    /**
     * Engine to Search and analyze text data to find a Date format (using Java DateFormat...)
     *
     * @returns the first match DateFormat (such as "dd/MMM/yyyy") or empty string
     */
    private static String searchForValidDateFormatString(Set<String> columnMembers) {
        // Tries every available locale and every DateFormat style from FULL to SHORT with strict
        // parsing, and returns the pattern of the first format under which all members parse,
        // provided the last year checked falls in 1800..2200. A ParseException on any member
        // rejects that format. The returned pattern depends on the order of locales. Empty or null
        // input returns "" at once, and "" is also the result when no format fits.
        Date d;
        DateFormat df = null;
        if (columnMembers == null || columnMembers.size() == 0) {
            return "";
        }
        for (Locale locale : DateFormat.getAvailableLocales()) {    // for all available local time stamps
            // Relies on the DateFormat style constants running in numeric order from FULL to
            // SHORT.
            for (int style = DateFormat.FULL; style <= DateFormat.SHORT; style++) {    // for then for all available stiles
                df = DateFormat.getDateInstance(style, locale);
                df.setLenient(false);
                int y = 0;
                // A day outside 1..31 only stops the scan of members; after the loop, acceptance
                // is decided by the year test alone.
                int day = 0;

                try {
                    for (String member : columnMembers) {
                        d = df.parse(member);    // try parsing date using the current DateFormat
                        y = d.getYear() + 1900;    // this DateFormat might be valid if the
                        if (y < 1800 || y > 2200) {
                            break;
                        }
                        day = d.getDate();
                        if (day <= 0 || day > 31) {
                            break;
                        }
                    }
                    if (y < 1800 || y > 2200) {
                        df = null;
                        continue;
                    }
                } catch (ParseException ex) {
                    df = null;
                    continue;
                }
                // The cast holds for the formats DateFormat.getDateInstance returns in the
                // standard JDK; it yields a pattern such as day/month/year.
                return ((SimpleDateFormat) df).toPattern();
            }
        }
        return "";
    }


    /** Classify column:
     *
     * Is the amount of empty cells above threshold?
     *
     */
    public boolean isLargeAmountOfEmptyCells(int columnId) {
        // heuristics - number of NULs above 25% of all cells
        if (!recurring[columnId] && (nulCount[columnId] >= nr * 0.25)) {
            // Recurring columns never count. The threshold is a quarter of nr: with nr 200, 50
            // empty cells qualify.
            return true;
        }
        return false;
    }

    /** Classify column:
     *
     * Is the amount of empty cells above threshold?
     *
     */
    public boolean isSmallAmountOfEmptyCells(int columnId) {
        // heuristics - number of NULs above 10% of all cells
        if (!recurring[columnId] && (nulCount[columnId] >= nr * 0.1)) {
            // Same test with a tenth of nr: with nr 200, 20 empty cells qualify.
            return true;
        }
        return false;
    }

    /** Classify column:
     *
     * Most of the cells are empty?
     */
    public boolean areMostCellsEmpty(int columnId) {
        // heuristics - number of NULs above 50% of all cells
        if (!recurring[columnId] && (nulCount[columnId] > nr * 0.5)) {
            // Strictly more than half of nr: with nr 200, 101 empty cells are needed.
            return true;
        }
        return false;
    }

    /**
     * get number of empty cells
     */
    public long getNulCount(int columnId) {
        // Returns 0 before the counters exist, but still throws for an index outside an allocated
        // array.
        return (nulCount == null) ? 0 : nulCount[columnId];
    }

    long maxPerformanceFailCount = 2;

    long performanceFailCount = 0;
    int previousRowNumber = 0;
    final long minimalRowsPerSecond = 100;

    /**
     * countCombinationsOptimized works as a state: 0 means not yet optimized, 1 or 2 mean that
     * many insufficient attempts, and 3 blocks further work, which makes this method return at
     * once. Freeing is triggered by more than MAX_COMBINATIONS pairs, by more than 300000 pairs
     * with at most 130 MB free, or by at most 100 MB free. After freeing, memory that is still
     * short raises the state, and failing to release anything while already optimized (or
     * exceeding the pair limit) jumps straight to 3.
     */
    private void activateSkipCombinationsIfNeeded() {
        long prevEntryTime = lastEntryTime;

        if (countCombinationsOptimized > 2) {
            return;
        }

        // Integer division by 2^20 gives whole megabytes, rounded down.
        long freeMemoryMB = runtime.freeMemory() / 1048576L;
        long maxMemoryMB = runtime.maxMemory() / 1048576L;
        long totalMemoryMB = runtime.totalMemory() / 1048576L;

        // already optimized once and memory still above minimalMemoryTripMB?
        if ((countCombinationsOptimized == 1) && (countCombinations < MAX_COMBINATIONS) && (freeMemoryMB > minimalMemoryTripMB)) {
            return;
        }

        // Updated before the trigger test, so the logged interval measures the time between calls
        // that reach this point.
        lastEntryTime = System.nanoTime();

        // too many combinations or memory is less than minimum
        if ((countCombinations > MAX_COMBINATIONS) || ((countCombinations > 300000) && (freeMemoryMB <= minimalMemoryAfterGCMB)) || (freeMemoryMB <= minimalMemoryTripMB)) {

            AnalysisLogger.log("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= " + countCombinationsOptimized);
            AnalysisLogger.log("Opt: freeMemory= " + freeMemoryMB + "MB, totalMemory= " + totalMemoryMB + "MB, maxMemory= " + maxMemoryMB
                    + "MB");
            // reduce memory from combinations which are not relevant
            boolean released = freeCombinations();

            freeMemoryMB = runtime.freeMemory() / 1048576L;
            totalMemoryMB = runtime.totalMemory() / 1048576L;

            // after releasing memory there is sufficient memory?
            // not enough or ( not enough (too much memory) and ( totalMemory > 80% of maxMemory   )
            if ((freeMemoryMB <= minimalMemoryAfterGCMB) || (((totalMemoryMB > ((maxMemoryMB * 8) / 10)) && (freeMemoryMB < 200)))) {
                countCombinationsOptimized++;
            }

            AnalysisLogger.log("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= " + countCombinationsOptimized);
            AnalysisLogger.log("Opt: freeMemory= " + freeMemoryMB + "MB, totalMemory= " + totalMemoryMB + "MB, maxMemory= " + maxMemoryMB
                    + "MB");
            AnalysisLogger.log("Opt: Time from last optimize [ms]= " + (lastEntryTime - prevEntryTime) / 1000000);

            // can't free needed amount ?
            if ((countCombinations > MAX_COMBINATIONS) || (countCombinationsOptimized > 0) && (!released)) {
                countCombinationsOptimized = 3;
                AnalysisLogger.log("Optimize blocked analysis due to memory issues");
            }
        }
    }

    /**
     * Case-insensitive match against a lone comma or the "__NOT_APPLICABLE__" marker.
     */
    private boolean isBIEmpty(String s) {
        if (s.equalsIgnoreCase(",") || s.equalsIgnoreCase("__NOT_APPLICABLE__")) {
            return true;
        } else {
            return false;
        }
    }

    boolean ignoreEmpty = true;

    /**
     * Needs the o2m flag for the pair. More than two distinct values in column one, or exactly two
     * with column many typed DATE, settles it as true. Otherwise the ordinals stored in
     * column[many].col[one] are tallied, ignoring those past the number of values, and the method
     * returns false as soon as one of column one's ordinals was seen exactly once, or true as soon
     * as an ordinal lies past the tally array.
     */
    public boolean isDefinitO2M(int one, int many) {
        if (!o2m[one][many]) {
            return false;
        }
        // only two cases - yes for generated - or other options ...
        if ((columnsValues[one].size() > 2) || ((columnsValues[one].size() == 2) && (colType[many] == ColumnType.DATE))) {
            return true;
        }

        // analize all combinations
        int counts[] = new int[columnsValues[one].size()];
        // The tally is skipped when PLSQLAVPackage.usePLSQL() holds or the pair's row was freed,
        // leaving every count at 0.
        if (!PLSQLAVPackage.usePLSQL() && column[many].col[one] != null) {
            for (int key : column[many].col[one]) {
                if (key < counts.length) {
                    counts[key]++;
                }
            }
        }
        for (int key : columnsValues[one].values()) {
            if (key >= counts.length) {
                return true;
            }
            if (counts[key] == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Set Header
     */
    public ArrayList<String> setHeader(ReaderRow row) {
        // Builds header names with an empty slot 0 so names line up with column indices, and adds
        // a matching blank entry to colText for each position. column must already be allocated by
        // initRead, since one ColumnAnalysis is created per header position.
        ArrayList<String> headerText = new ArrayList<String>();
        duplicateName = new Boolean[nf + 1];

        colText.clear();
        headerText.clear();
        colText.add("");
        headerText.add("");
        // The first cell number becomes the column offset for this row; loadExcel replaces it
        // afterwards with the analysis's first valid column.
        setColumnOffset(row.getFirstCellNum());

        // Positions run from 1 to last minus first cell number. Example: first 2, last 5 gives
        // positions 1..3, which read cells 2, 3 and 4.
        for (int j = 1; j <= row.getLastCellNum() - row.getFirstCellNum(); j++) {
            colText.add("");
            ReaderCell cell = row.cells[j + columnOffset - 1];
            String columnHeader;

            if (cell != null && cell.getValue() != null && !cell.getValue().equals("")) {
                columnHeader = cell.getValue();
            } else {
                // Blank or missing header cells get a generated name, such as "Column 3" for
                // position 3.
                columnHeader = "Column " + j;
            }
            // strip quotes surrounding the column name
            headerText.add(stripSeroundingDoubleQuotes(columnHeader));
            if (!PLSQLAVPackage.usePLSQL()) {
                column[j] = new ColumnAnalysis(nf + 1);
            }
        }
        return headerText;
    }

    String columnPrefix;

    /**
     * Strips only a matching pair at both ends: a header written as "Sales" inside double quotes
     * becomes Sales; a quote at one end only is kept.
     */
    private String stripSeroundingDoubleQuotes(String columnHeader) {

        if (columnHeader != null && columnHeader.startsWith("\"") && columnHeader.endsWith("\"")) {
            return columnHeader.substring(1, columnHeader.length() - 1);
        }

        return columnHeader;
    }

    /**
     * Init Read
     */
    public boolean initRead(int numOfFieldsInHeader) throws Exception {
        // recalc number of fields from header row
        nf = numOfFieldsInHeader;

        // Sets nf, then either shares every counter array of the SaxExcelAnalysis by reference
        // (only for a JDBC reader whose analysis already has o2m) or allocates zeroed arrays of nf
        // + 1. skipCombination, recurring and widthMergeCount are rebuilt in both cases, so
        // recurring taken from the analysis is replaced. getMergedRegionsReport also resets
        // badRows. Returns false when the header has no fields.
        if ((excelReader != null) && (excelReader.getReaderType() == ReaderType.READER_JDBC) && (saxExcelAnalysis != null) && (saxExcelAnalysis.o2m != null)) {
            o2m = saxExcelAnalysis.o2m;
            nulCount = saxExcelAnalysis.nulCount;
            floatCount = saxExcelAnalysis.floatCount;
            dateCount = saxExcelAnalysis.dateCount;
            booleanCount = saxExcelAnalysis.booleanCount;
            errCount = saxExcelAnalysis.errCount;
            hashCount = saxExcelAnalysis.hashCount;
            errCol = saxExcelAnalysis.errCol;
            emptyCells = saxExcelAnalysis.emptyCells;
            recurringCount = saxExcelAnalysis.recurringCount;
            recurring = saxExcelAnalysis.recurring;
            totalColumnCount = saxExcelAnalysis.totalColumnCount;
            totalColumnSum = saxExcelAnalysis.totalColumnSum;
            intCount = saxExcelAnalysis.intCount;
            column = convertColumn(saxExcelAnalysis.column);
        } else {
            // used to store One To Many relationship found among columns
            o2m = new boolean[nf + 1][nf + 1];
            nulCount = new long[nf + 1];
            floatCount = new long[nf + 1];
            dateCount = new long[nf + 1];
            booleanCount = new long[nf + 1];
            errCount = new long[nf + 1];
            hashCount = new long[nf + 1];

            errCol = new boolean[nf + 1];
            emptyCells = new boolean[nf + 1];
            recurringCount = new int[nf + 1];
            recurring = new boolean[nf + 1];

            totalColumnCount = new long[nf + 1];
            totalColumnSum = new double[nf + 1];
            intCount = new long[nf + 1];
            column = new ColumnAnalysis[nf + 1];
        }

        // skip column? (if already part of other combination)
        skipCombination = new boolean[nf + 1][nf + 1];

        // Reserves room only; the list's size stays unchanged until setHeader fills it.
        colText.ensureCapacity(nf + 1);
        setMergedRegionsColumns();
        // Must follow setMergedRegionsColumns and the nf update, since the report sizes its array
        // from nf and uses columnOffset.
        setWidthMergeCount(getMergedRegionsReport());

        if (nf > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when PLSQLAVPackage.usePLSQL() holds. Each non-null source becomes a local
     * ColumnAnalysis that shares the source's col rows, so pair updates made on either side are
     * seen by both; null sources stay null at the same index.
     */
    private ColumnAnalysis[] convertColumn(SaxExcelAnalysis.ColumnAnalysis[] sourceColumns) {
        if (PLSQLAVPackage.usePLSQL()) return null;
        ColumnAnalysis[] tmpArr = new ColumnAnalysis[sourceColumns.length];
        int id = 0;
        for (SaxExcelAnalysis.ColumnAnalysis source : sourceColumns) {
            if (source != null) {
                tmpArr[id] = new ColumnAnalysis(nf + 1);
                tmpArr[id].col = source.col;
            }
            id++;
        }
        return tmpArr;
    }

    public boolean[][] getO2m() {
        return o2m;
    }

    public HashMap<String, Integer>[] getColumns() {
        return columnsValues;
    }

    public int getColumnOffset() {
        return columnOffset;
    }

    public void setColumnOffset(int columnOffset) {
        this.columnOffset = columnOffset;
    }

    /**
     * @param columnId <- id of column
     * @param value    <- is column a recurring
     */
    public void setRecurring(int columnId, boolean value) {
        this.recurring[columnId] = value;
    }

    /**
     * @param columnId <- id of column
     * @return true if a column is recurring
     */
    public boolean getRecurring(int columnId) {
        return this.recurring[columnId];
    }

    /**
     * Always rebuilds the hint array for the given count, which shadows the field nf. staticInit
     * runs before and after the per-column hints are created. headerText must already be set,
     * since analyzeHeaderHints reads it; the result is stored in allHardHints and returned.
     */
    public boolean areAllHardHints(int nf) {
        hint = new HeaderHint[nf + 1];
        hint[0] = new HeaderHint(this, nf + 1);
        hint[0].staticInit();
        for (int i = 1; i < nf + 1; i++) {
            hint[i] = new HeaderHint(this);
        }
        hint[0].staticInit();
        hint[0].analyzeHeaderHints(headerText, this);
        return setAllHardHints(hint[0].isHardHint());
    }

    //For Handling Essbase formatted file with multiple rows of header it would be more convenient to hold one round od sample rows to parse them all
    private void loadCircularBuffer() {
        // Does nothing on a full buffer. Otherwise it reads until the reader returns null, a row
        // has no cells, or the buffer fills; a row without cells ends the fill and is not stored.
        if (buffer.full()) {
            return;
        }
        ReaderRow row;
        while (null != (row = excelReader.getNextRow()) && (row.cells != null)) {
            buffer.add(row);
            saxExcelStatistics.addRowStatistics(row);
            if (buffer.full()) {
                return;
            }
        }
    }

    /**
     * Prefers the reader's analysis and statistics objects and creates new ones only when the
     * reader has none; the new analysis gets true as its second argument for every reader except
     * JDBC. Merged regions come from the reader (errors ignored) and otherwise from the analysis.
     * Nothing happens without a reader.
     */
    private void getAnalysisAndStatisticStructures() {
        if (excelReader != null) {
            if (saxExcelAnalysis == null) saxExcelAnalysis = excelReader.getSaxExcelAnalysis();
            if (saxExcelAnalysis == null) saxExcelAnalysis = new SaxExcelAnalysis(true, excelReader.getReaderType() != ReaderType.READER_JDBC);
            if (saxExcelStatistics == null) saxExcelStatistics = excelReader.getStatistics();
            if (saxExcelStatistics == null) saxExcelStatistics = new SaxExcelStatistics();
            if (mergedRegions == null) {
                try {
                    mergedRegions = excelReader.getMergedRegions();
                } catch (Exception ex) {
                    // not critical
                }
                if (mergedRegions == null) {
                    mergedRegions = saxExcelAnalysis.getMergeRegions();
                }
            }
        }
    }

    /**
     * Fills the buffer and runs the analysis's head and type passes on it; for the
     * READER_SMART_XLSX type these passes run only in fast-analysis mode.
     */
    private void processHeadOnly() {
        getAnalysisAndStatisticStructures();
        loadCircularBuffer();
        if (saxExcelAnalysis.isFastAnalysis() || excelReader.getReaderType() != ReaderType.READER_SMART_XLSX) {
            saxExcelAnalysis.analyzeHead(buffer, saxExcelStatistics);
            saxExcelAnalysis.setAndRetrieveColumnsType(buffer);
        }
    }

    /**
     * Incremental analyze and load Excel report only Head instead of full Excel
     * report, makes the process faster.
     */
    public boolean loadHeaderRowAreAllHardHints() throws Exception {
        // nr starts at 1048576 and is only reduced by nrh further down; this pass counts no rows.
        // For CSV, XLSX, XLS, READER_ESSBASE and header-less JDBC readers, a head pass runs first
        // so the reader can supply a header row. nrh is the header's row number plus one.
        nrh = 1;
        nr = 1048576;
        nf = 0;
        ReaderType readerType = excelReader.getReaderType();
        getAnalysisAndStatisticStructures();


        if ((readerType == ReaderType.READER_CSV)
                || (readerType == ReaderType.READER_XLSX)
                || ((readerType == ReaderType.READER_JDBC) && (excelReader.getHeaderRow() == null))
                || readerType == ReaderType.READER_XLS
                || (readerType == ReaderType.READER_ESSBASE)) {
            this.processHeadOnly();
        }

        ReaderRow row;

        row = excelReader.getHeaderRow();
        if (row != null) {
            int fieldCount = row.getNumberOfHeaderFields();
            nrh = row.getRowNum() + 1;
            initRead(fieldCount);

            // Create Header
            setHeaderText(setHeader(row));
            // recalc number of fields from header row
            nf = getHeaderText().size() - 1;

            // Returning here leaves nr at its starting value.
            if (areAllHardHints(nf)) {
                return true;
            }
        }

        // Runs before the null check below, so it also applies when no header was found.
        this.nr -= this.nrh;

        // report has no header?
        if (row == null) {
            // A missing header always throws; only the message differs, naming the sheet for the
            // READER_SMART_XLSX type. When a header exists, the flag returned below is the false
            // value just computed.
            if (readerType == ReaderType.READER_SMART_XLSX) {
                throw new Exception(LOG.getMessage("Unstructured analysis could not find an unstructured report (needs more than two columns) in sheet " + excelReader.getSheetName()));
            } else {
                throw new Exception(LOG.getMessage("Unstructured analysis could not find an unstructured report (needs more than two columns)"));
            }
        }
        // is hint enough for report analysis
        return this.areAllHardHints();
    }

    /**
     * Reuses the existing hints when their length still matches nf + 1, so their earlier analysis
     * stands; otherwise rebuilds them with a single staticInit after the per-column hints exist.
     */
    private boolean setHeaderHints() {
        if ((hint == null) || (hint.length != nf + 1)) {
            hint = new HeaderHint[nf + 1];
            hint[0] = new HeaderHint(this, nf + 1);
            for (int i = 1; i < nf + 1; i++) {

                hint[i] = new HeaderHint(this);
            }
            hint[0].staticInit();
            hint[0].analyzeHeaderHints(headerText, this);
        }
        return setAllHardHints(hint[0].isHardHint());
    }

    /**
     * Tops the buffer up from the reader while loadRows is true, stopping on a null row, a row
     * without cells or a full buffer, then returns buffer.get(); loadExcel ends its loop when that
     * is null.
     */
    private ReaderRow getBufferedRow(boolean loadRows) {
        ReaderRow tempRow;
        while (!buffer.full() && loadRows) {
            tempRow = excelReader.getNextRow();
            if (tempRow == null)
                break;
            if ((tempRow.cells == null))
                break;
            buffer.add(tempRow);
            saxExcelStatistics.addRowStatistics(tempRow);
            if (buffer.full()) {
                break;
            }
        }
        return buffer.get();
    }

    /**
     * 600 seconds expressed in nanoseconds.
     */
    private long maxAnalysisTime = 600 * 1000000000L;

    /**
     * Analyze and load Excel report into internal data structure
     *
     * @throws Exception
     */
    public void loadExcel(UnifiedReader reader) throws Exception {

        // Full pass: unless the reader is READER_SMART_XLSX or fast analysis is on, rows are taken
        // from the buffer, filtered, checked by prepareRow and parsed by processRow, while the
        // analysis runs its head and tail passes. Afterwards the header row is required, nr is
        // derived from the analysis's row numbers, the arrays are sized by initRead, counts are
        // copied by initCounts, and header text and hints are built. Throws when no header exists
        // or the analysis reports a size warning.
        long startTime = 0, currentTime = 0, lvr = 0;
        nrh = 1;
        nr = 0;
        nf = 0;
        boolean loadRows = true;

        excelReader = reader;
        getAnalysisAndStatisticStructures();

        ReaderRow row;
        // header row already set (regular excel analysis mode) - load only data
        // rows

        badRowCount = 0;
        row = null;
        startTime = System.nanoTime();

        // lvr - last valid row number
        long savedNr = 0;

        if (excelReader.getReaderType() != ReaderType.READER_SMART_XLSX) {
            if (saxExcelAnalysis.isFastAnalysis()) {
                processHeadOnly();
            } else {
                loadCircularBuffer();
                row = buffer.peekStart();
                while ((row != null) && (row.cells != null)) {
                    // limit the time spent loading rows for analysis
                    currentTime = System.nanoTime();
                    // After 600 seconds loadRows turns false: no more rows are read, but the loop
                    // keeps draining what is already buffered.
                    loadRows = (currentTime - startTime) > maxAnalysisTime ? false : true;
                    if (!buffer.full() && loadRows) {
                        loadCircularBuffer();
                    }
                    // The head pass runs until the analysis flags it done.
                    if (!saxExcelAnalysis.analysisHeadDone.get()) {
                        saxExcelAnalysis.analyzeHead(buffer, saxExcelStatistics);
                    }
                    // The tail pass runs once the buffer is not full, which happens when the
                    // reader is exhausted or reading stopped; lvr takes its last valid row number.
                    if (!buffer.full() && !saxExcelAnalysis.analysisTailDone.get()) {
                        saxExcelAnalysis.analyzeTail(buffer, saxExcelStatistics, null, -1);
                        lvr = saxExcelAnalysis.getLastValidRowNumber();
                    }
                    // Empty rows, marked bad rows and rows with fewer than two header fields are
                    // consumed without being counted.
                    if (row.isEmpty() || isBadRow(row) || row.getNumberOfHeaderFields() < 2) {
                        row = getBufferedRow(loadRows);
                        continue;
                    }

                    // The first counted row triggers a garbage collection and a yield before
                    // parsing starts.
                    if (nr++ == 0) {
                        System.gc();
                        Thread.yield();
                    }

                    try {

                        // check maximum essbase cell length
                        if (!saxExcelAnalysis.prepareRow(row, true)) {
                            // A rejected row is uncounted and added to badRowCount. Only the first
                            // three are logged, and the third carries the "Blocked Log of" prefix.
                            if (badRowCount < 3) {
                                AnalysisLogger.log(((badRowCount == 2) ? "Blocked Log of " : "") + "Encountered members that exceeds essbase limits (1K) at row " + nr);
                            }
                            --nr;
                            badRowCount++;
                            row = getBufferedRow(loadRows);
                            continue;
                        }
                        // With all hard hints, rows are still counted and checked but not parsed.
                        if (!areAllHardHints()) {
                            saxExcelAnalysis.processRow(row); // parsing;
                        }

                    } catch (OutOfMemoryError x) {
                        // Running out of memory ends the loop but keeps the counts gathered so
                        // far.
                        AnalysisLogger.log("Out of memory - aborting read");
                        LOG.warn("Out of memory - aborting read");
                        break;
                    }

                    row = getBufferedRow(loadRows);
                }
            }// regular sax
        }
        if (nr == 0 && lvr == 0) {
            AnalysisLogger.log("no data was read internal");
        }
        if (!loadRows) {
            AnalysisLogger.log("Exceeded max analysis Time - will continue on analysis partial data");
        }

        row = excelReader.getHeaderRow();
        if (row == null) {
            throw new Exception(LOG.getMessage("Unstructured analysis could not find an unstructured report (needs more than two columns)"));
        }
        int fieldCount = row.getNumberOfHeaderFields();
        // nrh becomes 1-based, and spreadsheet readers add one more. Example: a header at row
        // index 0 gives nrh 2 for XLSX.
        nrh = row.getRowNum() + 1;

        if ((excelReader.getReaderType() == ReaderType.READER_XLSX) || (excelReader.getReaderType() == ReaderType.READER_XLS) || (excelReader.getReaderType() == ReaderType.READER_SMART_XLSX)) {
            nrh += 1;
        }
        // set number of data rows read
        if ((saxExcelAnalysis != null) && (saxExcelAnalysis.getHeaderRow() != null)) {
            // Rows between the header and the analysis's last valid row; replaced below when lvr
            // gives a positive count.
            nr = saxExcelAnalysis.getLastValidRowNumber() - saxExcelAnalysis.getHeaderRow().getRowNum();
            if (saxExcelAnalysis.getReportSizeWarning() != null) {
                throw new Exception(LOG.getFormattedMessage("DBX.UNSTRUCTURED.IMPORT.INVALID.EXCEL", new String[]{saxExcelAnalysis.getReportSizeWarning()}));
            }
        } else {
            AnalysisLogger.log("nr not set in loadExcel");
        }
        // Example: lvr 120 and nrh 2 give nr 119.
        if ((lvr - nrh + 1) > 0) {
            nr = lvr - nrh + 1;
        }

        // get number of fields from header
        initRead(fieldCount);

        // Must follow initRead, because the array copies keep the allocated arrays when the
        // analysis arrays are shorter.
        initCounts(excelReader);

        // Create Header
        setHeaderText(this.setHeader(row));
        // Overrides the offset that setHeader just took from the header row's first cell.
        columnOffset = saxExcelAnalysis.getFirstValidColumn();
        // recalc number of fields from header row
        nf = getHeaderText().size() - 1;

        AnalysisLogger.log("nr=" + nr + ", tmp=" + lvr);

        dateFormatString = saxExcelAnalysis.getDateFormatString();

        saxExcelAnalysis.findDateRangeIfNeeded();

        // The READER_SMART_XLSX type counts one more data row.
        if (excelReader.getReaderType() == ReaderType.READER_SMART_XLSX) {
            nr = nr + 1;

        }
        // Resets an existing whole-header hint before setHeaderHints decides whether to reuse it.
        if (hint != null && hint[0] != null) hint[0].staticInit();

        setHeaderHints();



        // Elapsed nanoseconds, logged as seconds via the 1E-9 factor.
        long timeMS = (System.nanoTime() - startTime);
        AnalysisLogger.log("Total load time :" + 1E-9 * timeMS);
        AnalysisLogger.log(nr + " recoreds analyzed, " + nf + (badRowCount > 0 ? (" columns, " + badRowCount + " rows skipped due to oversize cells") : " columns."));
        if (!loadRows) {
            AnalysisLogger.log("Analysis was inturrupted - this may cause some wrong designations");
        }
    }

    /**
     * Copies src into dst only when src is non-empty and shorter than dst, keeping dst's tail;
     * otherwise returns src itself, which may be null and is then shared rather than copied.
     * Example: dst length 6 and src length 4 copy four values and return dst; equal lengths return
     * src.
     */
    private int[] arrayCopy(int[] dst, int[] src) {
        int copySize = 0;
        if (src != null) {
            copySize = src.length;
        }
        if ((copySize < dst.length) && (copySize > 0)) {
            System.arraycopy(src, 0, dst, 0, copySize);
            return dst;
        } else {
            return src;
        }
    }

    private long[] arrayCopy(long[] dst, long[] src) {
        int copySize = 0;
        if (src != null) {
            copySize = src.length;
        }
        if ((copySize < dst.length) && (copySize > 0)) {
            System.arraycopy(src, 0, dst, 0, copySize);
            return dst;
        } else {
            return src;
        }
    }

    private boolean[] arrayCopy(boolean[] dst, boolean[] src) {
        int copySize = 0;
        if (src != null) {
            copySize = src.length;
        }
        if ((copySize < dst.length) && (copySize > 0)) {
            System.arraycopy(src, 0, dst, 0, copySize);
            return dst;
        } else {
            return src;
        }
    }

    /**
     * Same rule for square tables: the first copySize rows get their first copySize entries
     * copied, so every row of src and dst must have at least that many entries.
     */
    private boolean[][] arrayCopy(boolean[][] dst, boolean[][] src) {
        int copySize = 0;
        if (src != null) {
            copySize = src.length;
        }
        if ((copySize < dst.length) && (copySize > 0)) {
            for (int i = 0; i < copySize; i++) {
                System.arraycopy(src[i], 0, dst[i], 0, copySize);
            }
            return dst;
        } else {
            return src;
        }
    }

    /**
     * Init counters for column type recognition
     */
    private void initCounts(UnifiedReader excelReader) {
        // Prefers the reader's analysis over the field. The statistics call's result is not kept.
        // The ordinal counters are reset, and counts, recurring flags and o2m are merged through
        // arrayCopy. columnsValues is replaced with the analysis's maps, so
        // setColumnsValuesFromSaxExcelAnalysis later leaves them alone.
        SaxExcelAnalysis analysis = excelReader.getSaxExcelAnalysis();
        if (analysis == null) {
            analysis = saxExcelAnalysis;
        }
        excelReader.getStatistics();

        ordinalNumbers = new int[nf + 1];

        intCount = arrayCopy(intCount, analysis.intCount);
        booleanCount = arrayCopy(booleanCount, analysis.booleanCount);
        nulCount = arrayCopy(nulCount, analysis.nulCount);
        floatCount = arrayCopy(floatCount, analysis.floatCount);
        dateCount = arrayCopy(dateCount, analysis.dateCount);
        errCount = arrayCopy(errCount, analysis.errCount);
        hashCount = arrayCopy(hashCount, analysis.hashCount);

        columnsValues = analysis.getColumnsValues();
        dateFormatString = analysis.dateFormatString;
        dateColumnId = analysis.dateColumnId;
        recurring = arrayCopy(recurring, analysis.recurring);
        recurringCount = arrayCopy(recurringCount, analysis.recurringCount);

        o2m = arrayCopy(o2m, analysis.o2m);

    }

    /**
     * @return available memory in MB
     */
    private int getAvailableMemory() {

        // Available memory is the JVM limit minus the heap in use, in whole MB. Example: max 4096,
        // total 1024 and free 256 give 768 used and 3328 available.
        Runtime runtime = Runtime.getRuntime();

        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();

        long usedMemory = totalMemory - freeMemory;
        long availableMemory = maxMemory - usedMemory;

        return (int) (availableMemory / (1024 * 1024));
    }

    /**
     * Frees irrelevant combinations and, if optimization was blocked, drops all combination statistics
     */
    public void forceActivateSkipAllCombinationsIfNeeded() {
        // Frees the float pairs first; if the optimization state is blocked (above 2), drops every
        // pair structure, after which any code reading column or skipCombination must cope with
        // null.
        freeCombinations();

        if (countCombinationsOptimized > 2) {
            // do not need any statistics for this import
            skipCombination = null;
            column = null;
        }

    }

    /**
     * Free memory from column combinations which include a column that holds
     * only floats
     */
    private boolean freeCombinations() {

        // Visits each unordered pair once (i < j). A pair is dropped when it is not yet skipped
        // and either column held a float in every counted row (floatCount equals nr); both
        // directions are then marked skipped and both col rows are set to null. Returns whether
        // any pair was dropped in this call. Needs column entries for 1..nf to exist.
        boolean released = false;
        for (int i = 1; i <= nf; i++)
            for (int j = i + 1; j <= nf; j++) {
                // not skipped and floats
                if (!skipCombination[i][j] && !skipCombination[j][i] &&
                        !skipCombination[i][j] && !skipCombination[j][i] &&
                        ((floatCount[i] == nr) || (floatCount[j] == nr))) {
                    skipCombination[i][j] = true;
                    skipCombination[j][i] = true;
                    column[i].col[j] = null;
                    column[j].col[i] = null;
                    released = true;
                }
            }
        System.gc();
        Thread.yield();
        return released;
    }

    // engine used to skip columns analasys which are not of interest
    private int countCombinationsOptimized = 0;
    /**
     * Pair-count limit checked against countCombinations by the memory routine.
     */
    final int MAX_COMBINATIONS = 9000000;
    long printTime = 0;

    long startAnalasysTime = 0;

    public void setColType(ColumnType[] colType) {
        this.colType = colType;
    }

    public void setColType(int columnId, ColumnType ct) {
        this.colType[columnId] = ct;
    }

    public ColumnType[] getColTypes() {
        return this.colType;
    }

    /**
     * Returns OUT_OF_RANGE before types are computed or for an index past the array; a negative
     * index still throws.
     */
    public ColumnType getColType(int columnId) {
        if (colType == null || !(colType.length > columnId)) {
            return ColumnType.OUT_OF_RANGE;
        } else {
            return this.colType[columnId];
        }
    }

    public void setEssbaseColType(EssbaseColumnType[] eColType) {
        this.eColType = eColType;
    }

    public EssbaseColumnType[] getEssbaseColType() {
        return this.eColType;
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String _dateFormatString) {
        this.dateFormatString = _dateFormatString;
    }

    public int getDateColumnId() {
        return dateColumnId;
    }

    public void setDateColumnId(int _dateColumnId) {
        this.dateColumnId = _dateColumnId;
    }

    /**
     * DATE and BOOLEAN columns also count as text.
     */
    public boolean isColText(int columnId) {
        return (getColType(columnId) == ColumnType.TEXT) || isColDate(columnId) || isColBoolean(columnId);
    }

    public boolean isColDate(int columnId) {
        return (getColType(columnId) == ColumnType.DATE);
    }

    public boolean isColTime(int columnId) {
        return (getColType(columnId) == ColumnType.TIME);
    }

    public boolean isColBoolean(int columnId) {
        return (getColType(columnId) == ColumnType.BOOLEAN);
    }

    public boolean isColNumeric(int columnId) {
        return isColInteger(columnId) || isColFloat(columnId);
    }

    public boolean isColInteger(int columnId) {
        return (getColType(columnId) == ColumnType.INTEGER);
    }

    public boolean isColFloat(int columnId) {
        return (getColType(columnId) == ColumnType.FLOAT);
    }

    public boolean isColEmpty(int columnId) {
        return (getColType(columnId) == ColumnType.EMPTY);
    }

    public boolean isColUnknown(int columnId) {
        return (getColType(columnId) == ColumnType.UNKNOWN);
    }

    /**
     * Per-column totals, shared with the analysis in initRead's JDBC branch and shifted with the
     * other arrays by resizeArraysFromSmartReader.
     */
    private long[] totalColumnCount;
    private double[] totalColumnSum;

    public boolean[] errCol;
    public boolean[] emptyCells;

    /**
     * Used by getMergedRegionsReport; set by the first constructor or by setExcelRowount.
     */
    long excelRowCount = 0;
    private int countCombinations = 0;

    /**
     * measureSumDuplicate exists only after setAndRetrieveColumnsType or a setter has run; before
     * that these accessors throw.
     */
    public boolean getMeasureSumDuplicate(int colId) {
        return measureSumDuplicate[colId];
    }

    public boolean[] getMeasureSumDuplicate() {
        return measureSumDuplicate;
    }

    public void setMeasureSumDuplicate(boolean[] _measureSumDuplicate) {
        this.measureSumDuplicate = _measureSumDuplicate;
    }

    public void setMeasureSumDuplicate(int colId) {
        this.measureSumDuplicate[colId] = true;
    }

    public void clrMeasureSumDuplicate(int colId) {
        this.measureSumDuplicate[colId] = false;
    }

    public ArrayList<String> getHeaderText() {
        return headerText;
    }

    /**
     * An index past the list returns "" instead of throwing.
     */
    public String getHeaderText(int cId) {
        if (cId >= headerText.size()) {
            return "";
        } else {
            return headerText.get(cId);
        }
    }

    private ArrayList<String> headerText;

    /**
     * Needs at least two entries, since slot 1 seeds the prefix. The loop combines names through
     * AutoCubeBuild.greatestCommonPrefix and stops once the prefix lacks both "." and "_" or is
     * shorter than 2. headerPrefix keeps the text before the first "."; it is "" when the prefix
     * has no "." or is at most two characters long.
     */
    public void setHeaderText(ArrayList<String> headerText) {
        columnPrefix = headerPrefix = headerText.get(1);
        for (int index = 2; index < headerText.size(); index++) {
            columnPrefix = AutoCubeBuild.greatestCommonPrefix(columnPrefix, headerText.get(index));
            if (!(columnPrefix.contains(".") || columnPrefix.contains("_")) || (columnPrefix.length() < 2)) {
                break;
            }
        }
        headerPrefix = columnPrefix;
        // Example: a combined prefix "Tab." gives headerPrefix "Tab", while "T." is too short and
        // gives "".
        if (!headerPrefix.contains(".") || (headerPrefix.length() <= 2)) {
            headerPrefix = "";
        } else {
            headerPrefix = headerPrefix.substring(0, headerPrefix.indexOf("."));
        }

        // Null and empty names are skipped, so the tail of the array may hold nulls when it is
        // passed on.
        String[] ht = new String[headerText.size()];
        int loc = 0;
        for (String str : headerText) {
            if ((str != null) && (!str.isEmpty())) {
                ht[loc++] = str;
            }
        }
        MostCommonSubStr mcs = new MostCommonSubStr(ht);
        columnPrefix = mcs.getMostCommonPrefix();
        // columnPrefix is kept only when it has a "." or "_" and at least two characters.
        if (!(columnPrefix.contains(".") || columnPrefix.contains("_")) || (columnPrefix.length() < 2)) {
            columnPrefix = "";
        }

        // Cuts the prefix and its dot from every name: with headerPrefix "Tab", pos is 4 and
        // "Tab.a" is stored as "a". Every name must be at least that long.
        int pos = headerPrefix.length() + 1;
        if (headerPrefix.length() > 2) {
            for (int index = 1; index < headerText.size(); index++) {
                headerText.set(index, headerText.get(index).substring(pos));
            }
        }
        this.headerText = headerText;
    }

    public int[] getWidthMergeCount() {
        return widthMergeCount;
    }

    /**
     * Null when there are no merged regions. isBadRow indexes it only for rows recorded in
     * badRows.
     */
    private int[] widthMergeCount;

    public void setWidthMergeCount(int[] widthMergeCount) {
        this.widthMergeCount = widthMergeCount;
    }

    /***
     * Is row marked as bad row
     */
    private boolean isBadRow(ReaderRow row) {
        // A row listed in badRows is bad when its stored column lies in 1..nf and that column
        // still has merge coverage; rows loaded from a string carry column 0 and never pass this
        // test. The row at lastGoodRow is also bad when any cell reads as a grand total; while
        // lastGoodRow is 0, row 0 gets this check.
        long rowNum = row.getRowNum();
        if ((badRows != null) && (badRows.containsKey((int) rowNum))) {
            int colId = badRows.get((int) rowNum);
            if ((colId > 0) && (colId <= nf)) {
                if (widthMergeCount[colId] > 0) {
                    return true;
                }
            }
        }
        if (lastGoodRow == rowNum) {
            for (int cId = row.getFirstCellNum(); cId <= row.getLastCellNum(); cId++) {

                ReaderCell cell = row.getCellBlankAsNull(cId);
                if ((cell != null) && HeaderHint.isBIGrandTotal(cell.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only after a full-width footer was found.
     */
    public boolean isBIReport() {
        if (lastGoodRow > 0) {
            return true;
        }
        return false;
    }

    /**
     * Zero before getMergedRegionsReport or setBadRowListFromString has created the map.
     */
    public int getBadRowListSize() {
        return (badRows == null) ? 0 : badRows.size();
    }

    /***
     * Report bad row list as a string with "," as separator
     */
    public String getBadRowListString() {
        // Uses the set's bracketed text: "[3, 7]" becomes "3,7", and "[]" (length 2) becomes "".
        // Order follows the hash map, not row order.
        String lst = badRows.keySet().toString();
        if (lst.length() > 2) {
            lst = lst.substring(1).replace(" ", "").replace("]", "");
        } else {
            lst = "";
        }
        return lst;
    }

    /**
     * Get allHardHints is true/false
     */
    public boolean areAllHardHints() {
        return allHardHints;
    }

    /**
     * Set allHardHints and return the new value
     */
    public boolean setAllHardHints(boolean allHardHints) {
        // Returns the stored value so callers can set and test in one step.
        return (this.allHardHints = allHardHints);
    }

    /***
     * Set bad row list from a string with "," as separator
     */
    public void setBadRowListFromString(String badRowListString) {
        // Each comma-separated entry is parsed with Integer.valueOf, which throws
        // NumberFormatException on non-numeric text; every entry maps to column 0. Null or empty
        // input leaves an empty map.
        badRows = new HashMap<Integer, Integer>();
        if ((badRowListString != null) && !badRowListString.isEmpty()) {
            for (String badRow : badRowListString.split(",")) {
                badRows.put(Integer.valueOf(badRow), new Integer(0));
            }
        }
    }

    /**
     * Takes hints, header text, the hard-hint flag and column types from the other scanner by
     * reference. Existing ColumnAnalysis entries take their col rows from the analysis, or empty
     * rows when the analysis has fewer columns, so column must be non-null. The READER_SMART_XLSX
     * type with a positive offset is then realigned, and a date column reported by the analysis is
     * adopted with its pattern.
     */
    public void mergeFromScanExcel(TableFormatScanner scanExcel, SaxExcelAnalysis saxExcelAnalysis) {
        hint = scanExcel.hint;
        headerText = scanExcel.headerText;
        allHardHints = scanExcel.allHardHints;
        colType = scanExcel.colType;

        if (saxExcelAnalysis != null) {
            for (int i = 0; i <= nf; i++) {
                if (column[i] != null) {
                    if (i < saxExcelAnalysis.column.length) {
                        column[i].col = saxExcelAnalysis.column[i].col;
                    } else {
                        column[i].col = new int[nf + 1][];
                    }
                }
            }
        }

        if ((excelReader.getReaderType() == ReaderType.READER_SMART_XLSX) && (columnOffset > 0)) {
            resizeArraysFromSmartReader();
        }

        int dateColId = 0;
        if (saxExcelAnalysis != null) {
            dateColId = saxExcelAnalysis.getDateColumnId();
        }
        if (dateColId > 0) {
            setDateColumnId(dateColId);
            setDateFormatString(saxExcelAnalysis.dateFormatString);
        }
    }

    /**
     * offset is columnOffset minus one, so an offset of 1 or less leaves everything as is.
     * recurring is shifted first; when the analysis's report width equals nf, the shift stops
     * there.
     */
    private void resizeArraysFromSmartReader() {
        int size = nf + 1;
        int offset = columnOffset - 1;
        int reportWidth = 0;
        if ((excelReader != null) && (excelReader.getSaxExcelAnalysis() != null)) {
            reportWidth = excelReader.getSaxExcelAnalysis().getReportWidth();
        }
        if (offset <= 0) {
            return;
        }
        if (recurring.length > nf) {
            recurring = ArrayOperations.shiftArrayInPlace(recurring, offset);
        }
        if (reportWidth == nf) {
            return;
        }
        // Row i of o2m moves to row i - offset with its contents shifted too; rows from size + 1
        // upward are then cleared, while row size itself is kept.
        for (int i = offset; i < o2m.length; i++) {
            o2m[i - offset] = ArrayOperations.shiftArrayInPlace(o2m[i], offset);
        }
        //need to release space - probably need to force release all other arrays of column analysis
        for (int i = size + 1; i < o2m.length; i++) {
            o2m[i] = null;
        }
        // Every remaining per-column array is shifted by the same offset through
        // ArrayOperations.shiftArrayInPlace so that indices stay aligned.
        column = (ColumnAnalysis[]) ArrayOperations.shiftArrayInPlace(column, offset);
        intCount = ArrayOperations.shiftArrayInPlace(intCount, offset);
        nulCount = ArrayOperations.shiftArrayInPlace(nulCount, offset);
        floatCount = ArrayOperations.shiftArrayInPlace(floatCount, offset);
        dateCount = ArrayOperations.shiftArrayInPlace(dateCount, offset);
        booleanCount = ArrayOperations.shiftArrayInPlace(booleanCount, offset);
        errCount = ArrayOperations.shiftArrayInPlace(errCount, offset);
        hashCount = ArrayOperations.shiftArrayInPlace(hashCount, offset);
        errCol = ArrayOperations.shiftArrayInPlace(errCol, offset);
        emptyCells = ArrayOperations.shiftArrayInPlace(emptyCells, offset);
        recurringCount = ArrayOperations.shiftArrayInPlace(recurringCount, offset);
        totalColumnCount = ArrayOperations.shiftArrayInPlace(totalColumnCount, offset);
        totalColumnSum = ArrayOperations.shiftArrayInPlace(totalColumnSum, offset);
    }

    public ReaderRow getPeekedRow() {
        return peekedRow;
    }

    /**
     * True only when the hint marks cId as PARENT, a different key column exists, the key column
     * has strictly more distinct values, and every non-empty value of cId also appears in the key
     * column. Example: key {a,b,c} with cId {a,b} is true; cId {a,d} or cId {a,b,c} is false.
     */
    public boolean canBeParent(int cId, int pKColumnId) {
        // check is:
        // (1) marked as parent
        // (2) exists a PK candidate (rows count less than values)
        // (3) each values in column are included in PK
        if ((hint[0].getTypeVocabularyHint(cId) == HintType.PARENT) &&
                ((pKColumnId > 0) && (cId != pKColumnId))) {
            // is the number of values smaller than key number?
            if (columnsValues[pKColumnId].size() <= columnsValues[cId].size()) {
                return false;
            } else {
                // column values are all included in PK values?
                for (String name : columnsValues[cId].keySet()) {
                    if (!columnsValues[pKColumnId].containsKey(name) && (name != null) && (!name.isEmpty())) {
                        return false;
                    }
                }
            }
            // (3) all values found - good
            return true;
        } else {
            return false;
        }
    }

    /**
     * Row span between the analysis's first and last valid rows; without an analysis the stored
     * count is kept.
     */
    public void setExcelRowount() {
        if (saxExcelAnalysis != null) {
            excelRowCount = saxExcelAnalysis.getLastValidRowNumber() - saxExcelAnalysis.getFirstValidRow();
        }
    }

    public long getExcelRowount() {
        return excelRowCount;
    }

    public void setExcelRowount(int excelRowCount) {
        this.excelRowCount = excelRowCount;
    }

}
