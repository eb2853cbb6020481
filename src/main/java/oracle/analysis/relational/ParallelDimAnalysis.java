/*
 * Analyzes one dimension table on its own thread and keeps the resulting cube build, relationship
 * text and error message in public fields for the caller. A static semaphore sized by
 * SchemaBrowseData.DimAnalysisThreadPoolSize caps how many analyses run at once. The constructor
 * takes a permit and records the dimension in the shared analyzedDimTableList, and run() releases
 * the permit in its finally block. A caller therefore constructs the instance, starts it, waits
 * for it, then reads autoCubeBuild, relations and err. analyzeDim borrows an exclusive connection,
 * reads the table through JdbcReader and UnifiedReader into a TableFormatScanner, and passes the
 * scanned columns through AutoCubeData and Analyze to build the cube.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.Analyze;
import oracle.schema.analysis.AutoCubeBuild;
import oracle.schema.analysis.AutoCubeData;
import oracle.schema.analysis.ColumnType;
import oracle.schema.analysis.PLSQLAVPackage;
import oracle.schema.analysis.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class ParallelDimAnalysis extends Thread{


    /** join string describing the dimension to analyze */
    public String dimJoin;
    /** dimension name */
    public String dimTable=null;
    /** Path to excel sheet or flat file or oracle query */
    private String excelPath;
    /** Flag to skip thread */
    public boolean skip=false;
    /** cube build result of the dimension analysis */
    public AutoCubeBuild autoCubeBuild =null;
    /** Max parallel threads */
    private static final Semaphore semOK_to_execute = new Semaphore(SchemaBrowseData.DimAnalysisThreadPoolSize);
    /**
     * Holds the message of the exception thrown by analyzeDim; it stays empty when the analysis
     * succeeds or is skipped.
     */
    public String err="";
    /** main data type for analyzation */
    private SchemaBrowseData data;
    /** used for dump dim */
    public boolean wasCopied=false;
    /**
     * Relationship text from Analyze.allRelationships; it is set only when analyzeDim reaches its
     * end.
     */
    public String relations;
    /** PLSQL execution instance */
    private PLSQLAVPackage pLSQLResults = null;
    /** connection held while the dimension is analyzed */
    private Pair<Connection,Statement> p = null;
    /** use local reader */
    public UnifiedReader excelReaderd=null;

    /**
     * Passed to PLSQLAVPackage in analyzeDim, so it must be set before the thread is started.
     */
    private String progressIndicatorName="";
    /**
     * @return the progressIndicatorName
     */
    public String getProgressIndicatorName() {
        return progressIndicatorName;
    }

    /**
     * @param progressIndicatorName the progressIndicatorName to set
     */
    public void setProgressIndicatorName(String progressIndicatorName) {
        this.progressIndicatorName = progressIndicatorName;
    }

    public ParallelDimAnalysis(String dimJoin,String excelPath,SchemaBrowseData data) {
        this.dimJoin=dimJoin;
        this.data=data;
        this.excelPath=excelPath;
        String dimTableColumn;
        // This local shadows the dimTable field, which stays null until analyzeDim sets it; the
        // local only feeds the thread name.
        String dimTable="skipped";
        if (dimJoin!=null){
            // limit the number of parallel analyses; released at the end of run()
            try {
                // The permit is taken on the constructing thread, so construction blocks while the
                // pool is full, and every instance with a non-null join holds a permit until its
                // run() finishes.
                semOK_to_execute.acquire();
            } catch (InterruptedException ex) {
                // After an interrupt the code still waits for a permit so that the release in
                // run() stays paired, and then restores the interrupt flag.
                semOK_to_execute.acquireUninterruptibly();
                Thread.currentThread().interrupt();
            }
            dimTableColumn=JoinString.getTableColumn2(dimJoin);
            dimTable=JoinString.getTable2(dimJoin);
            // keep analyzed dim list
            if (!data.analyzedDimTableList.containsKey(dimTableColumn)){
                this.data.analyzedDimTableList.put(dimTableColumn, dimJoin);
                // Keeps everything up to and including the last ';' and appends "OAV:" plus the
                // table, so "a;b;c" with table DIM becomes "a;b;OAV:DIM". A path with no ';', or
                // with its only ';' at index 0, is left unchanged.
                int loc=excelPath.lastIndexOf(";");
                if (loc>0){
                    this.excelPath=excelPath.substring(0, loc+1);
                    this.excelPath+="OAV:"+dimTable;
                }
            }
            else{
                dimTable="skipped";
                skip=true;
            }
        }
        // A null join or a duplicate dimension gives the name "ParallelDimAnalysis skipped".
        setName("ParallelDimAnalysis "+dimTable);
    } // ctor

    @Override
    public void run(){
        if (this.dimJoin!=null){
            AnalysisLogger.log("-- Started "+this.getName());

            try {
                // A skipped instance still logs start and finish, and still releases its permit in
                // the finally block.
                if (skip==false){
                    analyzeDim();
                }
            }
            catch (SQLException ex) {
                AnalysisLogger.logError(ex.getMessage());
                try{
                // Closes the reader after a database failure; a failure inside finish is only
                // logged and does not replace err.
                excelReaderd.finish();
                } catch( Exception se ) {
                    AnalysisLogger.logError("Failed dAnalyzeDim finish:" + se.getMessage());
                }
                err=ex.getMessage();
            } catch (Exception ex) {
                err=ex.getMessage();
                AnalysisLogger.logError(ex.getMessage());
                try{
                if (excelReaderd!=null) excelReaderd.finish();
                } catch( Exception se ) {
                    AnalysisLogger.logError("Failed dAnalyzeDim finish:" + se.getMessage());
                }
            }

            finally{
                // Runs after success, failure and skip alike; clearing p stops the instance from
                // keeping the connection, and the release pairs with the acquire in the
                // constructor.
                data.returnExclusiveConnection(p);
                p = null;
                semOK_to_execute.release();
            }
            AnalysisLogger.log("-- Finish "+this.getName());
        } // if running thread
    } // run

    public AutoCubeBuild getAutoCubeBuild() {
        return autoCubeBuild;
    }

    /**
     * @return the PLSQL error count, or 0 when no PLSQL execution took place
     */
    public int getPlqsqlErrCount() {
        if (this.pLSQLResults != null) {
            return this.pLSQLResults.getPlsqlErrorCounter();
        }
        return 0;
    }
    /**
     * Reads the dimension table, analyzes its columns and relations
     * and builds the cube data of the dimension.
     */
    private void analyzeDim() throws Exception {
        String pKColumnName;
        // An empty join leaves autoCubeBuild and relations null without error.
        if (dimJoin==null || dimJoin.isEmpty()) return;
        // The primary key comes from the second side of the join and the foreign key from the
        // first side.
        pKColumnName = JoinString.getColumn2(dimJoin);
        dimTable = JoinString.getTable2(dimJoin);
        // The connection stays held until the finally block in run() returns it, including while
        // the cube is built.
        p = this.data.getExclusiveRollingConnection();
        pLSQLResults = new PLSQLAVPackage(p.getKey(), this.data.getProjectName());
        pLSQLResults.setProgressIndicatorName(progressIndicatorName);
        String fKColumnName = JoinString.getColumn1(dimJoin);
        String colNames =  this.data.getWhiteListColumnsOfTable(dimTable);
        // Schema and table are double-quoted, while the white-listed column list is inserted as
        // returned.
        String query = "select " + colNames + " from " + SQLOperations.addDoubleQuoteForOracle(this.data.schema)
                + "." + SQLOperations.addDoubleQuoteForOracle(dimTable);
        // This prefixed path, not the query, is what AutoCubeData receives as the connection
        // string.
        String secureConnectionString = "jdbcConnection:" + this.excelPath;
        JdbcReader readerInterface = new JdbcReader(query, p.getKey(), pLSQLResults );
        readerInterface.setSchema(this.data.dimAndColumnFilterSchema);
        this.excelReaderd = new UnifiedReader(readerInterface);
        TableFormatScanner tableScanner = new TableFormatScanner(this.excelReaderd); // using only for access to column and headers for dim, not fact
        // loadExcel pulls the rows through the reader; the reader is finished right after, since
        // later steps use only the scanner's collected data.
        tableScanner.loadExcel(this.excelReaderd);
        this.excelReaderd.finish();

        // When the static flag is set, the relationship matrices computed by the PL/SQL package
        // replace the scanner's. They are assigned to both the scanner and its saxExcelAnalysis so
        // both work on the same arrays.
        if (PLSQLAVPackage.usePLSQL4O2M) {
            tableScanner.o2m = pLSQLResults.getO2m();
            tableScanner.o2o = pLSQLResults.getO2o();
            tableScanner.saxExcelAnalysis.o2m = tableScanner.o2m;
            tableScanner.saxExcelAnalysis.o2o = tableScanner.o2o;
        }
        AnalysisLogger.logDebug("o2m:" + this.dimTable + "\n" +
                                tableScanner.saxExcelAnalysis.toString(tableScanner.o2m));

        ColumnType[] columnTypes=tableScanner.setAndRetrieveColumnsType();
        // prepare for cube build
        // choose snowflake or plain dim designation
        AutoCubeData autoCubeData=new AutoCubeData(tableScanner,columnTypes,secureConnectionString,query);
        // Snowflake designation is chosen only when analyzeSnowFlake is true; otherwise the plain
        // dimension mode is used.
        autoCubeData.dimDesignationMode= 	data.analyzeSnowFlake!=true?
                AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM:
                AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
        autoCubeData.setPKColumn(pKColumnName);
        autoCubeData.setFKColumn(fKColumnName);
        autoCubeData.setTableName(dimTable);
        autoCubeData.setColumnsCounts(tableScanner.getColumns());
        autoCubeData.setColumnOffset(tableScanner.getColumnOffset());

        autoCubeData.setAccuracy(data.getAccuracy());
        // The Analyze is prepared before the constraint is set and before generateCubeData, which
        // consumes it; the constraint lookup relies on headerText filled by AutoCubeData.
        Analyze analysis=generateAnalyze(autoCubeData);
        autoCubeData.setConstraint(getConstrait(dimTable,autoCubeData.headerText));
        autoCubeBuild = autoCubeData.generateCubeData(analysis,tableScanner,false);
        autoCubeBuild.generateColumnNames();
        relations =analysis.allRelationships(autoCubeBuild);
        AnalysisLogger.logDebug(this.relations);
        // Frees the dimension structure only after the cube build and relationship text have been
        // produced from it.
        autoCubeData.cleanMemoryFromDimStructure();
        // The shared counter grows only when the whole analysis succeeds.
        data.dimAnalyzed.getAndIncrement();
    } // analyzeDim

    /**
     * scan dim for constrains and generate list of columns ids
     * @param dimTable
     * @param headerText
     * @return the constrained column ids, or null when the dim has no constrains
     */
    private ArrayList<Integer> getConstrait(String dimTable, ArrayList<String> headerText) {
        // Returns null when no constraint names this table, but an empty list when the table
        // matches and none of its headers do.
        ArrayList<Integer> res=null;
        for (String join:data.constrainsList){
            String tableName = JoinString.getTable1(join);
            if (dimTable.equals(tableName)){
                String columnName= JoinString.getColumn1(join);
                if (res==null) res=new ArrayList<Integer>();
                // Header index 0 is never checked; each constraint adds at most its first matching
                // column, so two constraints on one column add it twice.
                for (int cId=1;cId<headerText.size();cId++){
                    // The header is quoted before the comparison, so the constraint's column name
                    // must be in the quoted form.
                    if (columnName.equals(SQLOperations.addDoubleQuoteForOracle(headerText.get(cId)))){
                        res.add(cId);
                        break;
                    }
                }
            }
        }
        return res;
    } // getConstrait

    /**
     * debug print o2m array to log
     * @param string
     * @param o2m
     */
    private void debugPrint(String string, boolean[][] o2m,TableFormatScanner tableFormatScanner) {
        // Prints a grid with a digit row (i % 10) for columns 1 to length-1 and marks each false
        // cell with '*'. Row and column 0 are left out, and the matrix is read as square.
        AnalysisLogger.log(string);
        // debug print
        StringBuilder sbLog=new StringBuilder();
        sbLog.append("\t");
        for(int i=1;i<o2m.length;i++){
            sbLog.append(i % 10);
            sbLog.append(" ");
        }
        AnalysisLogger.log(sbLog.toString());
        sbLog=new StringBuilder();
        for(int i=1;i<o2m.length;i++){
            sbLog.append(i);sbLog.append("\t");
            for(int j=1;j<o2m.length;j++){
                sbLog.append((o2m[i][j]?"  ":"* "));
            }
            // With a scanner each row is logged on its own, followed by its header text and CD
            // value; without one, all rows gather in one builder and are logged together after the
            // loop.
            if (tableFormatScanner!=null){
                AnalysisLogger.log(sbLog.toString()+tableFormatScanner.getHeaderText(i)+"("+getCD(i)+")");
                sbLog=new StringBuilder();
            }
        } // for
        AnalysisLogger.log(sbLog.toString());
    }

    /**
     * Same layout as the grid printer above, but '*' marks cells where the two matrices differ.
     */
    private void debugPrint(String string, boolean[][] o2m,boolean[][] o2m1,TableFormatScanner tableFormatScanner) {
        AnalysisLogger.log(string);
        // debug print
        StringBuilder sbLog=new StringBuilder();
        sbLog.append("\t");
        for(int i=1;i<o2m.length;i++){
            sbLog.append(i % 10);
            sbLog.append(" ");
        }
        AnalysisLogger.log(sbLog.toString());
        sbLog=new StringBuilder();
        for(int i=1;i<o2m.length;i++){
            sbLog.append(i);sbLog.append("\t");
            for(int j=1;j<o2m.length;j++){
                sbLog.append((o2m[i][j]==o2m1[i][j]?"  ":"* "));
            }
            if (tableFormatScanner!=null){
                AnalysisLogger.log(sbLog.toString()+tableFormatScanner.getHeaderText(i)+"("+getCD(i)+")");
                sbLog=new StringBuilder();
            }
        } // for
        AnalysisLogger.log(sbLog.toString());
    }

    /**
     * debug print array to log
     * @param string
     * @param o2o
     */
    private void debugPrint(String string,int[] o2o) {
        // Prints all entries on one line, then ends it with an empty log call.
        AnalysisLogger.log(string);
        for (int i=0;i<o2o.length;i++){
            AnalysisLogger.logNoLF(o2o[i] + " ");
        }
        AnalysisLogger.log();
    }

    /**
     * Delegates to the PL/SQL package, so it is only usable once analyzeDim has created
     * pLSQLResults.
     */
    long getCD(int colId) {
        return pLSQLResults.getCD(colId);
    }

    /**
     * run analyze score on all valuable items
     * @param autoCubeData
     */
    private Analyze generateAnalyze(AutoCubeData autoCubeData) {
        // Prepares the tabular analysis used for dimensions, as opposed to facts.
        Analyze analyze=new Analyze(autoCubeData);
        analyze.prepareAnalyzeTabularData(); // for dim
        return analyze;
    } // generateAnalyze
} // class
