/*
 * Wraps a ReaderInterface and forwards most calls to it, while caching per-sheet metadata for
 * spreadsheet readers: row count, last row number, merged regions, statistics and analysis. The
 * constructor classifies the reader and moves it to the requested sheet. For the smart xlsx reader
 * it also takes merged regions from the package metadata. For spreadsheet readers the metadata
 * getters throw until metaDataExists is set, which happens in loadMetadata or when getNextRow
 * reaches the end of a sheet, and getNextSheet clears it again.
 */
package oracle.schema.analysis.readers;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.SaxExcelAnalysis;
import oracle.schema.analysis.SaxExcelStatistics;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public class UnifiedReader {

    private ReaderInterface readerInterface = null;
    private ArrayList<UnstructCellRangeAddress> mergedRegions = null;
    private long excelRowCount = 0;
    private long lastRowNumber = 0;
    /**
     * Set only by loadMetadata and by the end-of-sheet path of getNextRow, and always to isExcel,
     * so it stays false for JDBC and other non-spreadsheet readers.
     */
    private boolean metaDataExists = false;
    /**
     * True for the smart xlsx, xlsx and xls reader types; it decides whether the metadata guards
     * and sheet positioning apply.
     */
    private boolean isExcel = true;
    /**
     * Read only inside unifiedReaderInit, which the constructor runs before any caller can set it.
     */
    private boolean requireExcelMetadataFirst;
    private SaxExcelStatistics statistics;
    private SaxExcelAnalysis saxExcelAnalysis;
    public static final int BUFFER_ROWS_DEFAULT = 5003;
    private int level;
    public boolean[] recurring;
    private SaxExcelAnalysis firstPassSaxExcelAnalysis;
    public HashMap<Integer, Integer> badRows;
    private int skippedRows;

    public int[] widthMergeCount;


    public UnifiedReader(ReaderInterface readerInterface) throws Exception {

        //Note: UnifiedReader wraps an already constructed ReaderInterface
        //implementation and exposes it through a common API.

        this.readerInterface = readerInterface;
        ReaderType rtype = readerInterface.getReaderType();
        this.isExcel = rtype == ReaderType.READER_SMART_XLSX ||
                rtype == ReaderType.READER_XLSX ||
                rtype == ReaderType.READER_XLS;
        /*For the smart xlsx reader, merged regions are read directly from the xlsx
         * package*/
        if (rtype == ReaderType.READER_SMART_XLSX) {
            // If the package metadata cannot be read, mergedRegions stays null and that null is
            // still handed to the analysis below.
            XlsxMetaDataFromZip metaData = new XlsxMetaDataFromZip(readerInterface.getPath(),
                    readerInterface.getSheetName());
            if (metaData.isSuccessful()) {
                mergedRegions = metaData.getMergedRegions();
            }
        }
        unifiedReaderInit();
        // Passes the same list reference, possibly null, into the reader's analysis object; a null
        // analysis here would throw NullPointerException.
        if (rtype == ReaderType.READER_SMART_XLSX) {
            //this.mergedRegions transfer its contents directly to saxExcelAnalysis.
            readerInterface.getSaxExcelAnalysis().setMergeRegions(mergedRegions);
        }
    }

    private void unifiedReaderInit() throws Exception {
        if (requireExcelMetadataFirst && isExcel) {
            loadMetadata();
        }
        // Cleared so the metadata-first request applies only to this one initialisation.
        this.setRequireExcelMetadataFirst(false);
        if (isExcel) {
            moveToSpecificSheet();
        }
        String sheet = readerInterface.getSheetName();
        //For JDBC and Essbase readers, use the reader's current sheet name
        //as the specific sheet when none has been requested.
        if ((this.getReaderType() == ReaderType.READER_ESSBASE || this.getReaderType() == ReaderType.READER_JDBC) &&
                (sheet != null && !sheet.isEmpty()) &&
                (readerInterface.getSpecificSheet() == null || readerInterface.getSpecificSheet().isEmpty())) {
            readerInterface.setSpecificSheet(sheet);
        }
    }

    /**
     * Walks forward from the current sheet, testing the name before each advance, until it equals
     * the requested sheet exactly or getNextSheet returns false. Sheets before the current one are
     * not revisited, and with no sheet requested (null or empty) the reader stays put. Example:
     * sheets A, B, C with current A and request C tests A, advances, tests B, advances, tests C
     * and stops.
     */
    private void moveToSpecificSheet() throws Exception {
        boolean sheetFound = false;
        String specificSheet = readerInterface.getSpecificSheet();
        if (specificSheet != null && !specificSheet.equals("")) {
            do {
                sheetFound = readerInterface.getSheetName().equals(specificSheet);
            } while (!sheetFound && readerInterface.getNextSheet());

            // Calls finish on the reader before throwing, so a failed constructor still ends the
            // wrapped reader.
            if (!sheetFound) {
                readerInterface.finish();
                throw new Exception("Excel file (" + readerInterface.getPath() + ") does not contain requested sheet (" +
                        specificSheet + ")");
            }
        }
    }

    /**
     * Copies row count, last row number and merged regions from the reader, and caches its
     * analysis and statistics objects for the getters below. The row count here comes from
     * getRowCount, whereas the end-of-sheet path in getNextRow uses getNumberOfRowsInCurrentSheet.
     */
    public void loadMetadata() throws Exception {
        this.excelRowCount = readerInterface.getRowCount();
        this.lastRowNumber = readerInterface.getLastRowNumber();
        saxExcelAnalysis = readerInterface.getSaxExcelAnalysis();//prepare for later query
        statistics = readerInterface.getStatistics();//prepare for later query
        this.mergedRegions = readerInterface.getMergedRegions();
        this.metaDataExists = isExcel;
    }

    /**
     * Always throws; the reader type is fixed by the wrapped ReaderInterface.
     */
    public void setReaderType(ReaderType type) throws Exception {
        throw new Exception("setting reader type is depricated");
    }

    public ReaderType getReaderType() {
        return this.readerInterface.getReaderType();
    }

    /**
     * Returns the requested sheet rather than the current one, so it may be null or empty when
     * none was requested; getSheetName gives the current sheet.
     */
    public String getUnifiedSheetName() {
        return this.readerInterface.getSpecificSheet();
    }

    public String getSheetName() {
        return readerInterface.getSheetName();
    }

    /**
     * A null row, or a row with null cells, marks the end of the sheet. Counts and merged regions
     * are then refreshed from the reader, metadata is marked present for spreadsheet readers, and
     * null is returned.
     */
    public ReaderRow getNextRow() {
        ReaderRow r = readerInterface.getNextRow();
        if (r == null || r.cells == null) {
            this.lastRowNumber = readerInterface.getLastRowNumber();
            this.excelRowCount = readerInterface.getNumberOfRowsInCurrentSheet();
            this.mergedRegions = readerInterface.getMergedRegions();
            this.metaDataExists = isExcel;
            return null;
        } else {
            return r;
        }
    }

    public ReaderRow peekNextRow() {
        return readerInterface.peekNextRow();
    }

    /**
     * Clears metaDataExists before advancing, so for spreadsheet readers the metadata getters
     * throw until this sheet is read to its end or loadMetadata runs.
     */
    public boolean getNextSheet() {
        this.metaDataExists = false;
        return readerInterface.getNextSheet();
    }

    /**
     * Unlike getNextSheet, this loads metadata for the new sheet at once. After advancing it calls
     * getSheetName, then finish, loadMetadata and moveToSpecificSheet, in that order. When there
     * is no further sheet it returns false and leaves the cached metadata untouched.
     */
    public boolean getNextSheetWithMetadata() throws Exception {
        boolean hasAnotherSheet = readerInterface.getNextSheet();
        if (!hasAnotherSheet) {
            return false;
        }
        readerInterface.getSheetName();
        readerInterface.finish();
        this.loadMetadata();
        this.moveToSpecificSheet();
        return true;
    }

    public void finish() throws Exception {
        readerInterface.finish();
    }

    public String getExcelPath() {
        return readerInterface.getPath();
    }

    /**
     * For spreadsheet readers this throws until metadata exists; a null region list counts as zero
     * regions.
     */
    public int getNumMergedRegions() throws Exception {
        if (!metaDataExists && isExcel) {
            throw new Exception("metadata doesn't exist in reader");
        }
        return mergedRegions == null ? 0 : mergedRegions.size();
    }

    public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
        return mergedRegions;
    }

    public void setMergedRegions(ArrayList<UnstructCellRangeAddress> regions) {
        this.mergedRegions = regions;
    }

    public long getLastRowNumber() throws Exception {
        if (!metaDataExists && isExcel) {
            throw new Exception("metadata doesn't exist in reader");
        }
        return lastRowNumber;
    }

    /**
     * Instead of throwing, loads metadata on demand when it is missing for a spreadsheet reader;
     * otherwise it returns the cached value, which starts at 0.
     */
    public long getLastRowNumberForce() throws Exception {
        if (!metaDataExists && isExcel) {
            readerInterface.getSheetName();
            loadMetadata();
            return lastRowNumber;
        }
        return lastRowNumber;
    }

    /**
     * Returns the count cached by loadMetadata or by the end of getNextRow, not a live value from
     * the reader.
     */
    public long getNumberOfRowsInCurrentSheet() throws Exception {
        if (!metaDataExists && isExcel) {
            throw new Exception("metadata doesn't exist in reader");
        }
        return excelRowCount;
    }

    public boolean isRequireExcelMetadataFirst() {
        return requireExcelMetadataFirst;
    }

    public ReaderInterface getExcelReaderInternal() {
        return this.readerInterface;
    }

    public void setRequireExcelMetadataFirst(boolean requireExcelMetadataFirst) {
        this.requireExcelMetadataFirst = requireExcelMetadataFirst;
    }

    public boolean getMetaDataExists() {
        return metaDataExists;
    }

    /**
     * Reads only the cached statistics field, so it returns null until loadMetadata or
     * getStatistics has filled it; the other statistics getters behave the same way.
     */
    public int[] getRowCellCountStatistics() {
        return this.statistics != null ? statistics.getRowCellCountStatistics() : null;
    }

    public long[] getRowCellFirstStatistics() {
        return this.statistics != null ? statistics.getRowCellFirstStatistics() : null;
    }

    public long[] getRowCellLastStatistics() {
        return this.statistics != null ? statistics.getRowCellLastStatistics() : null;
    }

    public String getSheetRange() {
        return readerInterface.getSheetRange();
    }

    public ArrayList<String> getSheetNames() {
        return readerInterface.getSheetNames();
    }

    public ArrayList<Boolean> getSheetHiddenStatuses() {
        return readerInterface.getSheetHiddenStatuses();
    }


    public int[] getStyleStatistics() {
        return this.statistics != null ? statistics.getStyleStatistics() : null;
    }

    /**
     * Fetches from the reader on first use and keeps the result, and a later loadMetadata replaces
     * this cache.
     */
    public SaxExcelStatistics getStatistics() {
        if (this.statistics == null && this.readerInterface != null) {
            this.statistics = readerInterface.getStatistics();
        }
        return this.statistics;
    }

    public SaxExcelAnalysis getSaxExcelAnalysis() {
        if (this.saxExcelAnalysis == null && this.readerInterface != null) {
            this.saxExcelAnalysis = readerInterface.getSaxExcelAnalysis();
        }
        return this.saxExcelAnalysis;
    }


    public ReaderRow getHeaderRow() {
        return this.readerInterface.getHeaderRow();
    }

    /**
     * Does not fetch lazily, unlike getSaxExcelAnalysis, so it returns null until loadMetadata or
     * getSaxExcelAnalysis has cached the analysis.
     */
    public int[] getWidthMergeCount() {
        return this.saxExcelAnalysis != null ? saxExcelAnalysis.getWidthMergeCount() : null;
    }

    public void setAvoidAmbiguousDates(boolean avoidAmbiguousDates) {
        this.readerInterface.setAvoidAmbiguousDates(avoidAmbiguousDates);
    }

    public boolean getAvoidAmbiguousDates() {
        return this.readerInterface.getAvoidAmbiguousDates();
    }

    public Connection getConnection() {
        return this.readerInterface.getConnection();
    }

    /**
     * Asks the reader on every call, whereas getNumberOfRowsInCurrentSheet returns the cached
     * count.
     */
    public long getRowCount() {
        return this.readerInterface.getRowCount();
    }

    public long getRealUniqCount(String columnName) {
        return this.readerInterface.getRealUniqCount(columnName);
    }


}
