/*
 * Streams the rows of one database table, named by the text after " from " in a query, as
 * ReaderRow objects through the same ReaderInterface that spreadsheet readers use. A constructor
 * resolves the table, reads its row count and probes column metadata with a parameterised query
 * that returns no rows. It keeps only columns of supported types (in the PL/SQL constructor, also
 * only those with a positive distinct count), builds a header row and opens a forward-only result
 * set on a rebuilt select of the kept columns. getNextRow then returns the header first and one
 * row per fetch, and peekNextRow caches a single row ahead. Column arrays are 1-based like JDBC;
 * finish closes the statements but leaves the connection to the caller.
 */
package oracle.analysis.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import oracle.schema.analysis.PLSQLAVPackage;
import oracle.schema.analysis.SaxExcelAnalysis;
import oracle.schema.analysis.SaxExcelStatistics;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public class JdbcReader implements ReaderInterface {
	/**
	 * Column type names, as reported by ResultSetMetaData.getColumnTypeName, that the reader
	 * keeps; a column of any other type is dropped from the generated query and from every column
	 * array.
	 */
	private static final String[] CDTypes = { "NUMBER", "VARCHAR", "VARCHAR2",
			"NCHAR", "NVARCHAR2", "CHAR", "DATE", "TIMESTAMP", "INT", "FLOAT",
			"DECIMAL", "BINARY_DOUBLE", "BINARY_FLOAT", "LONG" };
	public final static HashSet<String> hashCDTypes = new HashSet<String>(
			Arrays.asList(CDTypes));
	private static final String VARCHAR = "VARCHAR";
	private static final String VARCHAR2 = "VARCHAR2";
	private static final String NCHAR = "NCHAR";
	private static final String CHAR = "CHAR";
	private static final String DATE = "DATE";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String NUMBER = "NUMBER";
	private static final String XXXXX = "XXXXX";
	private static final String NVARCHAR2 = "NVARCHAR2";
	private static final String QUERY_PREFIX = "select ";
	private static final String QUERY_FROM = " from ";
	private static final String COMMA = ",";

	/**
	 * Target number of rows for table sampling: 10000 when PL/SQL analysis runs without its debug
	 * flag, otherwise 100000. It is fixed once, when the class loads.
	 */
	private static int SAMPLE_SIZE = (PLSQLAVPackage.usePLSQL()
			&& !PLSQLAVPackage.usePLSQLDEBUG ? 10000 : 100000);

	public static int getSAMPLE_SIZE() {
		return SAMPLE_SIZE;
	}

	/**
	 * Placeholder row count, used until setRowCount replaces it with the table's real count.
	 */
	private static long DEFAULT_ROW_COUNT = 100000000;

	/**
	 * Query timeout in seconds for the distinct-count fallback query.
	 */
	public static int TIME_OUT = 300; // 5m
	AnalysisLogger LOGGER = AnalysisLogger.createLogger(JdbcReader.class);

	enum JDBCReaderType {
		ORACLE, MYSQL, UNKNOWN
	};

	private JDBCReaderType jdbcReaderType = JDBCReaderType.UNKNOWN;
	long executeQueryExecutionTime = 0;
	long totalExecutionTime = 0;
	private ReaderRow headerRow;
	private Connection conn = null;
	private ResultSet rs;
	private Statement stmt = null;
	private PreparedStatement prstmt = null;
	/**
	 * Number of kept columns; the column arrays have colCount + 1 slots because slot 0 stays
	 * unused.
	 */
	private int colCount;
	/**
	 * Incremented before each read, so the header is row 1 and data rows are numbered 2, 3 and so
	 * on, while the header row object itself is built with number 0.
	 */
	private long currentRowNum = 0; // excel counters starts with 0, we will have
									// same 0
									// in this Java way.
	private ReaderRow peekedRow = null;
	private SaxExcelStatistics saxExcelStatistics;
	private SaxExcelAnalysis saxExcelAnalysis;
	private String cleanQuery = "";
	private long rowCount = DEFAULT_ROW_COUNT;
	private String[] columnName;
	private Schema schema;
	private boolean[] columnNullAble;
	private String[] columnType;
	private ReaderCell.ERCellType[] colTypes = null;
	private String tableName;

	public long[] getColumnStatisticsCD() {
		return columnStatisticsCD;
	}

	/**
	 * Distinct-value counts per kept column, indexed like columnName; may be compacted after the
	 * metadata probe.
	 */
	private long[] columnStatisticsCD;
	/**
	 * Same distinct counts keyed by quoted column name, so that lookups still work after the
	 * column arrays are renumbered.
	 */
	private HashMap<String, Long> columnStatisticsCDMap;

	public JdbcReader() {
	}

	/**
	 * Builds the Oracle reader without PL/SQL: one metadata probe, then statistics, header and a
	 * prepared query with a fetch size of 8192. Because the statistics do not exist yet when the
	 * probe runs, columns are filtered by type only.
	 */
	public JdbcReader(String query, Connection connection) throws Exception {
		String table = "";
		if (connection == null)
			throw new Exception("ERROR: Connection is null)");
		if (query == null || query.isEmpty())
			throw new Exception("ERROR: Empty Query)");
		conn = connection;
		try {
			jdbcReaderType = JDBCReaderType.ORACLE;
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			tableName = table = getTableNameFromQuery(query); // e.g.,
																// scott.original_table
			setRowCount(table);

			cleanQuery = getNewQueryAndSetTableColumnNames(table, query);
			setStatisticsForTable(table, conn);
			createHeaderRowAndCellsArrayList();
			saxExcelAnalysis = new SaxExcelAnalysis(true, true);
			saxExcelStatistics = new SaxExcelStatistics();
			try {
				prstmt = conn.prepareStatement(cleanQuery,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				prstmt.setFetchSize(8192);
				rs = prstmt.executeQuery();

			} catch (Exception ex) {
				throw ex;
			}

		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			// When no columns were kept or no header exists, the failure is only logged, and the
			// object is still returned; rs may then be null, so getNextRow yields the header and
			// then null. Only a failure after a usable header closes the statements and throws.
			if (colCount <= 0) {
				AnalysisLogger.log("Empty query (" + cleanQuery
						+ ") result set - maybe an issue with table name "
						+ table);
			} else if (headerRow == null || headerRow.isEmpty()) {
				AnalysisLogger
						.log("Empty rsquery (" + cleanQuery + ") result set - header was not detected");
			} else {
				finish();
				throw new Exception("failed to access table " + table + " with "
						+ query);
			}
		}
	}

	/**
	 * PL/SQL variant: it normalises the owner in the table name, probes metadata twice and can run
	 * the PL/SQL relationship calculation before the data query is opened.
	 */
	public JdbcReader(String query, Connection connection,
			PLSQLAVPackage pLSQLResults) throws Exception {
		String table;
		if (connection == null)
			throw new Exception("ERROR: Connection is null)");
		if (query == null || query.isEmpty())
			throw new Exception("ERROR: Empty Query)");
		conn = connection;
		tableName = table = getTableNameFromQuery(query); // e.g.,
															// scott.original_table
															// - pre-prepare
															// for pl-sql

		String user = SQLOperations.getUserFromTableName(table);
		// An unquoted owner is upper-cased, as Oracle stores unquoted identifiers; for example, an
		// owner "scott" in "scott.emp" becomes "SCOTT.emp". A quoted owner keeps its case.
		if (user != null && !user.isEmpty()) {
			if (!user.contains("\""))
				user = user.toUpperCase();
			table = table.substring(user.length() + 1);
			table = user + "." + table;
		} else
			user = SQLOperations.getOwner(conn);

		jdbcReaderType = JDBCReaderType.ORACLE;
		// partially move to JDBCReaderType
		long st = System.nanoTime();
		try {
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// The row count has to be known first because createSampledQueryIfNeeded, called
			// inside the probe, derives its sample percentage from it.
			setRowCount(table);
			cleanQuery = getNewQueryAndSetTableColumnNames(table, query); // e.g.,
																			// select
																			// "scott.original_table"."columname1","columname2"
																			// from
																			// scott.original_table
			setStatisticsForTable(table, conn);
			// The second probe runs after setStatisticsForTable has filled columnStatisticsCDMap,
			// so this pass also drops columns whose distinct count is zero or unknown and compacts
			// columnStatisticsCD to the new column numbering.
			cleanQuery = getNewQueryAndSetTableColumnNames(table, query); // e.g.,
																			// select
																			// "scott.original_table"."columname1","columname2"
																			// from
																			// scott.original_table
			createHeaderRowAndCellsArrayList();
			st = System.nanoTime() - st;
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			// Same recovery rule as the other constructor, except that no finish call is made
			// before the throw.
			if (colCount <= 0)
				AnalysisLogger.log("Empty query (" + cleanQuery
						+ ") result set - maybe an issue with table name "
						+ table);
			else if (headerRow == null || headerRow.isEmpty())
				AnalysisLogger
						.log("Empty rsquery (" + cleanQuery + ") result set - header was not detected");
			else
				throw new Exception("failed to access table " + table + " with "
						+ query);
		}

		// The PL/SQL package is filled before the data query runs, using the filtered columnName
		// and columnStatisticsCD arrays.
		if (PLSQLAVPackage.usePLSQL4O2M || PLSQLAVPackage.usePLSQL4FKPK
				|| PLSQLAVPackage.usePLSQL())
			populatePLSQLPackage(pLSQLResults, table);

		st = System.nanoTime() - st;

		saxExcelAnalysis = new SaxExcelAnalysis(true, true);
		saxExcelStatistics = new SaxExcelStatistics();
		// A failed data query is only logged; rs then stays null and getNextRow returns the header
		// and then null.
		try {
			stmt.setFetchSize(8192);
			rs = stmt.executeQuery(cleanQuery);
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
		}
		AnalysisLogger.logDebug("debug-jdbcreader:generate+executeQuery: "
				+ cleanQuery + " -- time to execute [ms] " + ((System.nanoTime() - st) / 1000000));

	}

	/**
	 * Runs the relationship calculation only when the O2M flag is set. A SQLException from the
	 * calculation propagates to the caller; any other exception is logged and treated as no
	 * result.
	 */
	public void populatePLSQLPackage(PLSQLAVPackage pLSQLResults, String table)
			throws SQLException {
		if (PLSQLAVPackage.usePLSQL4O2M) {
			try {
				DatabaseMetaData dbMetaData = conn.getMetaData();
				int majorVersion = dbMetaData.getDatabaseMajorVersion();
				int minorVersion = dbMetaData.getDatabaseMinorVersion();
				// The server must be at least 12.2: for example, 12.1 or 11.x aborts, while 12.2
				// or 19.x proceeds. On abort, or when the version cannot be read, the static O2M
				// flags are cleared, so later readers in the same process skip this step too.
				if ((majorVersion < 12)
						|| (majorVersion == 12 && minorVersion < 2)) {
					AnalysisLogger.log("populatePLSQLPackage: Oracle Version too old ("
							+ majorVersion + "." + minorVersion + ") - aborting o2m plsql");
					PLSQLAVPackage.usePLSQL4O2MDEBUG = false;
					PLSQLAVPackage.usePLSQL4O2M = false;
					return;
				}
			} catch (Exception e) {
				AnalysisLogger.log("populatePLSQLPackage: Cant read Oracle Server Version - aborting o2m plsql");
				PLSQLAVPackage.usePLSQL4O2MDEBUG = false;
				PLSQLAVPackage.usePLSQL4O2M = false;
				return;
			}
			ArrayList<String[]> res = null;
			try {
				res = pLSQLResults.calculateRelationships(conn, table,
						pLSQLResults.getProjectName(), schema);
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				AnalysisLogger.log("PLSQLPackage " + e.getMessage());
			}
			if (res != null) {
				if (PLSQLAVPackage.usePLSQL4O2MDEBUG) {
					AnalysisLogger.log("populatePLSQLPackage:Result");
					for (String[] row : res) {
						AnalysisLogger.log(row[0] + " " + row[1] + " " + row[2]);
					}
				}
				if (res.size() == 0)
					AnalysisLogger.log("populatePLSQLPackage:Result:No results for");
				// Even an empty result list is passed on, so the package always receives the
				// current column names and counts when a result exists.
				pLSQLResults
						.fillClassValues(res, columnName, columnStatisticsCD);
			} else
				AnalysisLogger
						.log("failed executing PLSQLPackageInstaller.calculateRelationships (no results)");

		}
	}

	/**
	 * Fetches the distinct counts aligned with columnName and mirrors them into a name-keyed map;
	 * the loop starts at 1 because slot 0 is empty, and null names left by dropped columns are
	 * skipped.
	 */
	private void setStatisticsForTable(String table, Connection conn) {
		columnStatisticsCD = SQLOperations
				.getTableColumnDistinctCounts(conn, table, columnName, rowCount);
		columnStatisticsCDMap = new HashMap<String, Long>();
		for (int id = 1; id < columnName.length; id++) {
			String name = columnName[id];
			if (name != null)
				columnStatisticsCDMap.put(name, columnStatisticsCD[id]);
		}
	}

	private void setRowCount(String table) throws SQLException {
		rowCount = SQLOperations.getRowCount(conn, table);

	}

	/**
	 * Header cells are always typed STRING since they hold column names, while colTypes records
	 * the value type that generateRow will give each data column. Both are indexed from 1.
	 */
	private void createHeaderRowAndCellsArrayList() {
		ArrayList<ReaderCell> cells = new ArrayList<ReaderCell>(colCount);
		colTypes = new ReaderCell.ERCellType[colCount + 1];
		for (int i = 1; i <= colCount; i++) {
			ReaderCell cell = new ReaderCell(null, columnName[i], i, false);
			cell.type = ReaderCell.ERCellType.STRING;
			colTypes[i] = getERCellType(columnType[i]);
			cells.add(cell);
		}
		headerRow = new ReaderRow(cells, 0);
	}

	/**
	 * Takes everything after the first " from ", trimmed; for example "select * from scott.emp"
	 * gives "scott.emp".
	 */
	private String getTableNameFromQuery(String query) {

		return query.substring(query.indexOf(QUERY_FROM)
				+ QUERY_FROM.length()).trim();
	}

	/**
	 * Probes the column metadata and returns a select of the kept columns, or null when no column
	 * survives or the probe fails; a failure is logged, not thrown. Example: columns ID NUMBER,
	 * PIC BLOB and NAME VARCHAR2 give colCount 2 with slots 1 and 2 holding ID and NAME, because
	 * BLOB is not a kept type.
	 */
	public String getNewQueryAndSetTableColumnNames(String table, String query)
			throws SQLException {
		String cQuery = null;

		// The arrays are reset first so that a repeated call rebuilds them rather than mixing old
		// and new numbering.
		columnName = null;
		columnType = null;
		columnNullAble = null;
		long st;
		colCount = 0;
		// Called with an empty name, so the result is only a suffix that is appended after the
		// generated select.
		String tableSampled = createSampledQueryIfNeeded("");

		// condition is never true, so only the metadata is fetched
		query = query + " where 1=? ";
		int activeCId = 1;
		st = System.nanoTime();

		try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {

			preparedStatement.setInt(1, 0);

			try (ResultSet rset = preparedStatement.executeQuery()) {
				executeQueryExecutionTime += System.nanoTime() - st;

				int columnCount;

				ResultSetMetaData metadata = rset.getMetaData();
				columnCount = metadata.getColumnCount();
				columnName = new String[columnCount + 1];
				columnType = new String[columnCount + 1];
				columnNullAble = new boolean[columnCount + 1];
				long[] newColumnStatisticsCD = new long[columnCount + 1];
				for (int i = 1; i <= columnCount; i++) {
					String colName = SQLOperations.addDoubleQuoteForOracle(metadata
							.getColumnName(i));
					String colType = metadata.getColumnTypeName(i);
					int nullAble = metadata.isNullable(i);
					long cd = -1;
					// A cd of -1 means no statistic is known; the cd check below applies only once
					// columnStatisticsCD exists, which makes the first probe filter by type alone.
					if (colName != null && columnStatisticsCDMap != null) {
						Long cdObj = columnStatisticsCDMap.get(colName);
						if (cdObj != null)
							cd = cdObj;
					}
					if (!hashCDTypes.contains(colType)
							|| (columnStatisticsCD != null && cd <= 0)) {
						AnalysisLogger.log("JdbcReader: column " + colName + " removed from " + table);
						continue;
					}
					columnName[activeCId] = colName;
					columnType[activeCId] = colType;
					newColumnStatisticsCD[activeCId] = cd;
					// The stored value is true when the metadata reports that the column does not
					// accept nulls.
					columnNullAble[activeCId++] = (nullAble == ResultSetMetaData.columnNoNulls) ? true
							: false;

				}
				colCount = activeCId - 1;
				if (columnStatisticsCD != null)
					columnStatisticsCD = newColumnStatisticsCD;
				if (activeCId == 1)
					return cQuery;
				// cQuery is built from the compacted columnName array, so dropped columns never
				// reach the data query.
				cQuery = generateDetailedQuery(columnName, table) + tableSampled;
			} catch (Exception ex) {
				throw ex;
			}

		} catch (SQLException e) {
			AnalysisLogger.log("SQLException: " + table + " is " + e.getMessage());
		} catch (Exception e) {
			AnalysisLogger.log("Exception: " + table + " is " + e.getMessage());
		}
		return cQuery;
	}

	/**
	 * Builds "select c1,c2 from owner.table" from the non-empty entries of cols, each quoted by
	 * SQLOperations. The owner comes from the table name when present, otherwise from the
	 * connection's current owner.
	 */
	public String generateDetailedQuery(String[] cols,
			String _table) {
		String table = _table;
		String user = SQLOperations.getUserFromTableName(_table);
		if (user != null && !user.isEmpty()) {
			table = table.substring(user.length() + 1);
		} else
			user = SQLOperations.getOwner(conn);

		StringBuilder query = new StringBuilder(QUERY_PREFIX);
		int i = 0;
		for (String col : cols) {
			if (col == null || col.isEmpty())
				continue;
			// The counter only tracks whether a column has been written, so that a comma precedes
			// every column except the first, even when leading slots are null.
			if (i == 0) {
				query.append(SQLOperations.addDoubleQuoteForOracle(col));
				i++;
			} else {
				query.append(COMMA).append(SQLOperations.addDoubleQuoteForOracle(col));
			}
		}
		query.append(QUERY_FROM)
				.append(SQLOperations.addDoubleQuoteForOracle(user) + "."
						+ SQLOperations.addDoubleQuoteForOracle(table));
		return query.toString();

	}

	/**
	 * Returns the name unchanged unless the table has more than twice SAMPLE_SIZE rows. Example
	 * with SAMPLE_SIZE 100000: 10,000,000 rows give 100000*100/10000000 + 0.01 = 1.01, so the
	 * clause is "sample block(1.01,1)"; 1,000,000 rows give 10.01 and row sampling without
	 * "block".
	 */
	private String createSampledQueryIfNeeded(String table) {

		double samplePercent = (((double) SAMPLE_SIZE * 100) / rowCount) + 0.01;

		String tableSampled = table;
		if (rowCount > SAMPLE_SIZE * 2) {
			if (jdbcReaderType == JDBCReaderType.ORACLE) {
				tableSampled = SQLOperations.addDoubleQuoteForOracle(table)
						+ " sample"
						+ ((samplePercent < 10) ? " block" : "")
						+ "("
						+ samplePercent
						+ ",1)";
				// A fixed SEED makes Oracle draw the same sample on every run, so repeated
				// analyses see the same rows.
				tableSampled = tableSampled + " SEED(" + (long) 139918438
						+ ")";
			}

			else if (jdbcReaderType == JDBCReaderType.MYSQL)
				tableSampled = table + " WHERE RAND() < " + (samplePercent / 100);

		}

		return tableSampled;
	}

	/**
	 * Maps an SQL type name to the cell type given to data cells; DATE and TIMESTAMP stay STRING,
	 * and only NUMBER becomes NUMERIC.
	 */
	private ReaderCell.ERCellType getERCellType(String columnType) {
		if (columnType.equals(VARCHAR) || columnType.equals(VARCHAR2)
				|| columnType.equals(NCHAR) || columnType.equals(NVARCHAR2)
				|| columnType.equals(CHAR))
			return ReaderCell.ERCellType.STRING;
		else if (columnType.equals(DATE) || columnType.equals(TIMESTAMP))
			return ReaderCell.ERCellType.STRING;
		else if (columnType.equals(NUMBER))
			return ReaderCell.ERCellType.NUMERIC;
		else if (columnType.equals(XXXXX))
			return ReaderCell.ERCellType.BOOLEAN;
		return ReaderCell.ERCellType.STRING;
	}

	public String getSheetName() {
		return "";
	}

	/**
	 * A peeked row is handed out first without advancing the counter. Otherwise the first call
	 * returns the header, and later calls return one fetched row each, or null at the end or on
	 * any SQL error.
	 */
	public ReaderRow getNextRow() {
		if (peekedRow != null) {
			ReaderRow newRow = peekedRow;
			peekedRow = null;
			return newRow;
		}
		currentRowNum++;
		if (currentRowNum == 1)
			return headerRow;

		try {

			if (rs == null || !rs.next()) {
				return null;
			}
			return generateRow(currentRowNum);

		} catch (SQLRecoverableException e) {
			AnalysisLogger.log("SQLRecoverableException while reading row "
					+ currentRowNum + ", error:" + e.getMessage());
			try {
				// Logs whether the connection, statement and result set are closed, to show which
				// layer failed; any error raised while checking is ignored.
				AnalysisLogger.log("Connection:" + rs.getStatement().getConnection().isClosed()
						+ ",Statment:" + rs.getStatement().isClosed()
						+ ",ResultSet:" + rs.isClosed());
			} catch (SQLException e1) {
			}
			AnalysisLogger.logError(e.getMessage());
		} catch (SQLException e) {
			AnalysisLogger.log("SQLException while reading row " + currentRowNum
					+ ", error:" + e.getMessage());
			try {
				AnalysisLogger.log("Connection:" + rs.getStatement().getConnection().isClosed()
						+ ",Statment:" + rs.getStatement().isClosed()
						+ ",ResultSet:" + rs.isClosed());
			} catch (SQLException e1) {
			}
			AnalysisLogger.logError(e.getMessage());
		}
		return null;

	}

	/**
	 * Reads every kept column as a string by position and tags it with the type derived from its
	 * metadata.
	 */
	private ReaderRow generateRow(long rowNum) throws SQLException {
		ReaderCell cell;
		ArrayList<ReaderCell> cells = new ArrayList<ReaderCell>(colCount + 1);
		for (int i = 1; i < colCount + 1; i++) {
			cell = new ReaderCell(rs.getString(i), i, false);
			cell.type = colTypes[i];
			cells.add(cell);
		}
		return new ReaderRow(cells, rowNum);
	}

	public long getLastRowNumber() {
		return currentRowNum;
	}

	/**
	 * Closes the result set and both statements, logging a close error instead of throwing it. The
	 * connection reference is only dropped, not closed, because it belongs to whoever passed it
	 * in.
	 */
	public void finish() throws Exception {
		try {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
				stmt = null;
			}
			if (prstmt != null && !prstmt.isClosed()) {
				prstmt.close();
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage());
		}
		rs = null;
		stmt = null;
		conn = null;
	}

	@Override
	public ArrayList<String> getSheetNames() {
		return new ArrayList<String>();
	}

	/**
	 * Reads at most one row ahead; calling this repeatedly returns the same cached row until
	 * getNextRow consumes it.
	 */
	@Override
	public ReaderRow peekNextRow() {
		if (peekedRow == null) {
			peekedRow = getNextRow();
		}
		return peekedRow;
	}

	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return saxExcelStatistics;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return saxExcelAnalysis;
	}

	/**
	 * Hands the reader's own header to the analysis object only when that object has none yet, so
	 * a header set elsewhere is kept.
	 */
	public ReaderRow getHeaderRow() {
		if (saxExcelAnalysis != null) {
			if (saxExcelAnalysis.getHeaderRow() == null)
				saxExcelAnalysis.setHeaderRow(headerRow);
			return saxExcelAnalysis.getHeaderRow();
		} else
			return null;
	}

	@Override
	public long getLastValidRowNumber() {
		if (saxExcelAnalysis != null) {
			return saxExcelAnalysis.getLastValidRowNumber();
		}
		return -1;
	}

	@Override
	public String[] getColumnName() {
		return columnName;
	}

	@Override
	public boolean[] getColumnNullAble() {
		return columnNullAble;
	}

	@Override
	public String[] getColumnType() {
		return columnType;
	}

	@Override
	public boolean getAvoidAmbiguousDates() {
		return false;
	}

	@Override
	public void setAvoidAmbiguousDates(boolean avoidAmbiguousDates) {
	}

	@Override
	public String getQuery() {
		return cleanQuery;
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}

	@Override
	public long[] getRowCellFirstStatistics() {
		return null;
	}

	@Override
	public long[] getRowCellLastStatistics() {
		return null;
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return null;
	}

	@Override
	public void setReadMetadataOnly(boolean readOnlyMetadata) {
		// no effect
	}

	@Override
	public int[] getRowCellCountStatistics() {
		return null;
	}

	@Override
	public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return null;
	}

	@Override
	public void setDebug(boolean debugState) {
	}

	@Override
	public boolean getNextSheet() {
		return false;
	}

	/**
	 * Returns the count read from the database, or the placeholder when the count was never set.
	 */
	@Override
	public long getNumberOfRowsInCurrentSheet() {
		return rowCount;
	}

	@Override
	public int getNumMergedRegions() {
		return 0;
	}

	@Override
	public long getExecuteQueryExecutionTime() {
		return executeQueryExecutionTime;
	}

	@Override
	public long getTotalExecutionTime() {
		return totalExecutionTime;
	}

	@Override
	public String getPath() {
		// empty. no path
		return null;
	}

	@Override
	public ReaderType getReaderType() {
		return ReaderType.READER_JDBC;
	}

	@Override
	public String getSpecificSheet() {
		// ignore
		return null;
	}

	@Override
	public void setSpecificSheet(String pass2Sheet) {
		/* ignored */
	}

	/**
	 * @return the rowCount
	 */
	public long getRowCount() {
		return rowCount;
	}

	@Override
	public Connection getConnection() {
		return conn;
	}

	@Override
	public long getRealUniqCount(String columnName) {
		// calculate number of distinct elements
		return getUniqCount(columnName);

	}

	/**
	 * Prefers the cached statistic; only a missing or non-positive value triggers a
	 * COUNT(distinct) query, which returns -1 on failure or timeout.
	 */
	private long getUniqCount(String colName) {
		long countDistinct = -1;
		if (colName != null && columnStatisticsCDMap != null) {
			Long cdObj = columnStatisticsCDMap.get(colName);
			if (cdObj != null)
				countDistinct = cdObj;
		}
		if (countDistinct > 0) {
			return countDistinct;
		}
		String query = "select COUNT(distinct("
				+ SQLOperations.addDoubleQuoteForOracle(colName)
				+ ")) from "
				+ SQLOperations.addDoubleQuoteForOracle(tableName);
		// append sampled table
		double sample = 1.0;
		// Above 5,000,000 rows the count runs on a block sample and is scaled back. With
		// 10,000,000 rows, sample = 0.1 + 0.0001 = 0.1001, the clause uses 10.01 percent, and
		// 50,000 distinct values found give 50,000 / 0.1001, about 499,500.
		if (rowCount > 5000000) {
			sample = (1000000.0 / ((double) rowCount) + 0.0001);
			query = query + " sample block " + (sample * 100.0)
					+ " SEED(139918438)";
		}
		// The shared statement's timeout is saved and restored in finally, while the count itself
		// runs on a separate statement with its own timeout.
		int stmtQueryTimout = 0;
		try {
			stmtQueryTimout = stmt.getQueryTimeout();
			stmt.setQueryTimeout(TIME_OUT);
		} catch (SQLException e1) {
		}

		try (Statement cdStmt = conn.createStatement()) {
			cdStmt.setQueryTimeout(TIME_OUT);
			ResultSet cdRs = cdStmt.executeQuery(query);
			if (cdRs.next())
				countDistinct = (long) ((double) cdRs.getLong(1) / sample);
			cdRs.close();
		} catch (Exception ex) {
			AnalysisLogger
					.log("column distinct count query on table " + tableName + " takes more than " + TIME_OUT + ", OR other problem. query aborted ("
							+ ex.getMessage() + ")");
		} finally {
			try {
				stmt.setQueryTimeout(stmtQueryTimout);
			} catch (SQLException e1) {
			}
		}

		return countDistinct;

	}

	/**
	 * Linear, case-insensitive search over columnName that returns the 1-based index or -1; the
	 * null in slot 0 never matches.
	 */
	private int getColumnId(String colName) {
		int id = -1;
		for (int i = 0; i < columnName.length; i++) {
			if (colName.equalsIgnoreCase(columnName[i])) {
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * @return the schema
	 */
	public Schema getSchema() {
		return schema;
	}

	/**
	 * @param schema
	 *            the schema to set
	 */
	public void setSchema(Schema schema) {
		this.schema = schema;
	}
}
