package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * 
 * Collect potential PK columns and dimension tables
 */

public class CollectPotentialPKInAllTables {
	private boolean supportsOAV = false;
	private SchemaBrowseData data;

	public CollectPotentialPKInAllTables(SchemaBrowseData data, String dimTable[]) throws SQLException {

		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		this.data = data;

		Connection conn;
		Statement stmt;
		DatabaseMetaData dbMetaData;
		int majorVersion;
		int minorVersion;
		try {
			conn = p.getKey();
			stmt = p.getValue();
			dbMetaData = conn.getMetaData();
			majorVersion = dbMetaData.getDatabaseMajorVersion();
			minorVersion = dbMetaData.getDatabaseMinorVersion();
		} finally {
			data.returnExclusiveConnection(p);
		}

		// check if support OAV
		data.supportOAV = ((majorVersion > 12) || (majorVersion == 12 && minorVersion >= 2));

		addFactTableNameList(data, dbMetaData);

		dimTable = generateTableList(data, dimTable, dbMetaData);
		data.dimTable = dimTable;

		int totalTables = 0;
		int tableScanned;

		ArrayList<BestCandidateForPKInTable> bestPKThreads = new ArrayList<>();

		data.tableNameList.clear();
		for (String name : dimTable) {
			data.tableNameList.add(name);
		}

		data.tableQueue.addAll(data.tableNameList);

		// add skipNames at the end of the list
		data.tableNameList.addAll(data.skipNames);

		data.rowCounts = SQLOperations.getRowCount(stmt, data.rowCounts);

		// treat the fact tables as well
		tableScanned = data.tableNameList.size();

		// Create all the worker threads
		for (int i = 0; i < SchemaBrowseData.CollectPKThreadPoolSize; ++i) {
			BestCandidateForPKInTable bestCandidateForPKInTable = new BestCandidateForPKInTable(i, data);

			// Single connection the thread will run on current thread
			if (data.isSingleConnection()) {
				bestCandidateForPKInTable.run();
			} else {
				bestCandidateForPKInTable.start();
			}
			bestPKThreads.add(bestCandidateForPKInTable);
		}

		AnalysisLogger.log("tableNameList.size()=" + data.tableNameList.size());

		while (!data.tableQueue.isEmpty()) {
			Thread.yield();
		}

		AnalysisLogger.log("BestCandidateForPKInTable queue is empty, waiting for last threads to complete");

		for (BestCandidateForPKInTable bestCandidateForPKInTable : bestPKThreads) {
			try {
				CubeToDot.displayInfoStatistics(data);
				if (!data.isSingleConnection()) {
					// Single connection does nothing since it runs on current
					// connection
					bestCandidateForPKInTable.join();
				}
				if (bestCandidateForPKInTable.err.length() > 0) {
					throw new Exception(bestCandidateForPKInTable.err);
				}
			} catch (Exception e) {
				AnalysisLogger
						.log(bestCandidateForPKInTable.getName() + " thread stopped abnormaly: " + e.getMessage());
			}
		}

		AnalysisLogger
				.log("Finished PK scan on " + tableScanned + " scan (out of: " + totalTables + "), found "
						+ data.PKColumnCount + " potential PK columns");

		data.pk = Arrays.copyOf(data.pk, data.PKColumnCount);

		PK[] scanned = data.pk.clone();
		data.pk = PKSort(data.pk);
		data.bf.renumber(scanned, data.pk); // the filter's bits follow their keys
	}

	/*
	 * 
	 * Filter out tables whose column set is equal to the fact table's column
	 * set, so that no join is classified as FK-PK through a common column
	 * appearing in both the fact and the other table
	 */
	public static String[] generateTableList(SchemaBrowseData data, String[] dimTable, DatabaseMetaData dbMetaData)
			throws SQLException {
		String factColumnId = generateTableColumnId(data.factTableName.get(0), data);
		int index = 0;

		// First we generate tables according to patterns from dimTable or from
		// % if user did not provide patterns
		if (dimTable != null) {
			// User provided patterns to the table names
			for (String name : dimTable.clone()) {
				ArrayList<String> dbNames = addTableByPattern(data, dbMetaData, name);
				dbNames.remove(data.factTableName.get(0));// remove fact table
															// name

				// the pattern resolved to a single, differently named table
				if (dbNames.size() == 1 && !name.equals(dbNames.get(0))) {
					String dimColumnId = generateTableColumnId(dbNames.get(0), data);
					if (!dimColumnId.equals(factColumnId)) {
						if (dimTable.length < index + 1)
							dimTable = Arrays.copyOf(dimTable, index + 1);
						dimTable[index++] = dbNames.get(0);
					}
				}
				// otherwise add every matched table
				else {
					if (dimTable.length < index + dbNames.size())
						dimTable = Arrays.copyOf(dimTable, index + dbNames.size());

					for (int i = 0; i < dbNames.size(); ++i) {
						String dimColumnId = generateTableColumnId(dbNames.get(i), data);
						if (!dimColumnId.equals(factColumnId)) {
							dimTable[index++] = dbNames.get(i);
						}
					}
				}
			}
		} else {
			// User asked to scan all tables
			ArrayList<String> dbNames = addTableByPattern(data, dbMetaData, "%");
			dbNames.remove(data.factTableName.get(0));// remove fact table
														// name
			dimTable = new String[dbNames.size()];
			for (int i = 0; i < dbNames.size(); ++i) {
				String dimColumnId = generateTableColumnId(dbNames.get(i), data);
				if (!dimColumnId.equals(factColumnId))
					dimTable[index++] = dbNames.get(i);
			}
		}
		dimTable = Arrays.copyOf(dimTable, index);

		// Remove duplicates names if any
		dimTable = new HashSet<>(Arrays.asList(dimTable)).toArray(new String[0]);
		return dimTable;
	}

	// Identity of a table built from its column names
	private static String generateTableColumnId(String tableName, SchemaBrowseData data) {
		if (tableName == null || tableName.isEmpty()) {
			return null;
		}
		String mask = "";
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		try {
			String[] cols = data.getTableColumnNames(tableName, p.getValue());
			for (String col : cols) {
				if (col != null && !col.isEmpty())
					mask += col + "\n";
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			data.returnExclusiveConnection(p);
		}
		return mask;
	}

	public static void generateFactTableNameList(SchemaBrowseData data) throws SQLException {
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		try {
			Connection conn = p.getKey();
			DatabaseMetaData dbMetaData = conn.getMetaData();
			generateFactTableNameList(data, dbMetaData);

			generateFactTableNameCDList(data, p.getValue());
		} finally {
			data.returnExclusiveConnection(p);
		}
	}

	private static void generateFactTableNameList(SchemaBrowseData data, DatabaseMetaData dbMetaData)
			throws SQLException {

		if (data.factTableName != null) {

			ArrayList<String> list = new ArrayList<>();

			for (String name : data.factTableName) {
				list.addAll(JDBCScans.getTableByPattern(data.schema.toUpperCase(), dbMetaData, name));
			}
			data.factTableName = list;
			data.skipNames = new ArrayList<>();
			data.skipNames.addAll(list);

			data.constrainsList = JDBCScans.getTableConstraints(data.schema, dbMetaData, list);
		}
	}

	private static void addFactTableNameList(SchemaBrowseData data, DatabaseMetaData dbMetaData) throws SQLException {

		if (data.factTableName != null) {

			data.skipNames = new ArrayList<>();
			data.skipNames.addAll(data.factTableName);

			data.constrainsList = JDBCScans.getTableConstraints(data.schema, dbMetaData, data.factTableName);
		}
	}

	private static void generateFactTableNameCDList(SchemaBrowseData data, Statement stm) throws SQLException {

		if (data.factTableName != null) {

			ArrayList<String> list = new ArrayList<>();
			for (String s : data.factTableName) {
			}
		}
	}

	private PK[] PKSort(PK[] pk) {
		List<PK> l = Arrays.asList(pk);
		Collections.sort(l, new PKComparator());
		return l.toArray(new PK[0]);
	}

	class PKComparator implements Comparator<PK> {
		@Override
		public int compare(PK pk1, PK pk2) {
			// Use official CD for comparison
			long s1 = CollectPotentialPKInAllTables.this.data.getCD("*", pk1.PKTableName);
			long s2 = CollectPotentialPKInAllTables.this.data.getCD("*", pk2.PKTableName);
			return Long.compare(s2, s1);
		}
	}

	public static ArrayList<String> addTableByPattern(SchemaBrowseData data, DatabaseMetaData dbMetaData,
			String pattern) throws SQLException {
		ArrayList<String> list = JDBCScans.getTableByPattern(data.schema.toUpperCase(), dbMetaData, pattern);
		data.tableNameList.addAll(list);
		return list;
	}

}
