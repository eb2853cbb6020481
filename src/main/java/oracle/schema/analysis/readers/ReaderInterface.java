/*
 * Declares what a row source offers: sheet navigation and row iteration with a one-row peek, and
 * per-sheet metadata such as merged regions and row counts. It also covers cell and style
 * statistics, and query details such as a JDBC connection, column names, types and nullability.
 * The interface holds no state of its own, and each implementation decides how a call is answered.
 */
package oracle.schema.analysis.readers;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.schema.analysis.SaxExcelAnalysis;
import oracle.schema.analysis.SaxExcelStatistics;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public interface ReaderInterface {
    String getPath();

    ReaderType getReaderType();

    int getNumMergedRegions();

    String getSheetName();

    String getSpecificSheet();

    void setSpecificSheet(String sheet);

    ReaderRow getNextRow();

    ArrayList<UnstructCellRangeAddress> getMergedRegions();

    void setDebug(boolean enabled);

    boolean getNextSheet();

    long getNumberOfRowsInCurrentSheet();

    long getLastRowNumber();

    void setReadMetadataOnly(boolean b);

    int[] getRowCellCountStatistics();

    /**
     * Declared to throw, so callers that release the reader must handle or pass on a checked
     * exception.
     */
    void finish() throws Exception;

    long[] getRowCellFirstStatistics();

    long[] getRowCellLastStatistics();

    String getSheetRange();

    ArrayList<String> getSheetNames();

    ArrayList<Boolean> getSheetHiddenStatuses();

    ReaderRow peekNextRow();

    int[] getStyleStatistics();

    SaxExcelStatistics getStatistics();

    SaxExcelAnalysis getSaxExcelAnalysis();

    ReaderRow getHeaderRow();

    long getLastValidRowNumber();


    int[] getWidthMergeCount();

    boolean getAvoidAmbiguousDates();

    void setAvoidAmbiguousDates(boolean avoidAmbiguousDates);


    long getRowCount();

    Connection getConnection();

    long getRealUniqCount(String targetCellName);

    String[] getColumnName();

    boolean[] getColumnNullAble();

    String[] getColumnType();

    String getQuery();

    long getExecuteQueryExecutionTime();

    long getTotalExecutionTime();
}
