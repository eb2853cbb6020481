/*
 * Runs as a thread that decides which candidate primary key columns one foreign key column may
 * reference, using the shared Bloom filter whose bit positions index data.pk. It first scores the
 * sampled fact column values already held in data. Only if more than one bit passes, or the column
 * is a date, does it borrow an exclusive connection and score the column's distinct values,
 * falling back from a SAMPLE query to a full one. The resulting mask and hit counts are stored on
 * the FK entry, matched PKs are flagged, and elapsed times are added to data.timings under its
 * lock.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CheckFKColumnWithBloomFilter extends Thread {

	SchemaBrowseData data;
	int fKId;
	/**
	 * One bit per PK slot, 64 per long; set by the scoring passes through bf.markBit.
	 */
	long mask[];
	String columnName;
	String tableName;
	BloomFilter bf;

	/**
	 * Holds the last query failure; run() logs it and carries on with whatever mask it has.
	 */
	Exception ex;

	private double accuracy;

	private String pKString;

	private static int wordSizeBits = 64;

	long executeQueryExecutionTime = 0;
	long totalExecutionTime = 0;

	private int numOfQueries = 0;

	private String sampleTableExtensionString;

	public CheckFKColumnWithBloomFilter(SchemaBrowseData data, int fKId) {
		this(data, fKId, data.getAccuracy());

	}

	public CheckFKColumnWithBloomFilter(SchemaBrowseData data, int fKId, double accuracy) {
		this.data = data;
		this.fKId = fKId;

		tableName = data.fk[fKId].FKTableName;
		sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);

		columnName = data.fk[fKId].FKColumnName;
		// Looks up the other side of a declared constraint whose first side is "column.table"; it
		// is null when no constraint matches.
		pKString = getPK(this.columnName + "." + this.tableName);
		this.bf = data.bf;
		this.accuracy = accuracy;
	}

	/**
	 * 
	 * Matches the FK column against the bloom filter; the matching PKs are
	 * recorded as bits in the FK mask
	 */
	@Override
	public void run() {

		long tt = System.nanoTime();
		String query = "internal";
		Long rowCount = 0L;
		long[] hits = null;
		int matchCount = 0;

		Pair<Connection, Statement> p = null;

		// First match the sampled fact column values against the bloom filter
		if (!data.isColumnTypeDate(columnName, tableName)) {
			mask = new long[bf.bloomWords()];
			String[] names = data.columnNames.get(tableName);
			int cId = Arrays.asList(names).indexOf(columnName);
			hits = sampleNonAccurateMaMatch(data.factColumnsValues[cId]);
			// The last slot of hits is the base for the threshold; with a base of 200 and an
			// accuracy of 0.9, a bit needs at least 180 hits to count.
			long minHitCnt = (long) (hits[hits.length - 1] * accuracy);
			for (int bit = 0; bit < hits.length - 1; ++bit) {
				if (hits[bit] >= minHitCnt)
					++matchCount;
			}
		} else {
			// Date columns are not scored from the sample; a value of 2 forces the query path.
			matchCount = 2;
		}

		// Query the column only if the sample matched more than one bit
		if (matchCount > 1) {
			// Starts a fresh mask so the query result replaces the bits set from the sample.
			mask = new long[bf.bloomWords()];
			try {
				p = data.getExclusiveRollingConnection();
				Statement stmt = p.getValue();
				sampleTableExtensionString = this.data.createSampledStringIfNeeded(tableName);
				query = genSampleQuery(stmt);

				// Look up the known number of rows in the table
				synchronized (data.rowCounts) {
					rowCount = data.rowCounts.get(tableName);
					if (rowCount == null) {
						rowCount = 0L;
					}
				}
				// For unknown or large table sizes, we will bloat to 8K fetch
				// size to reduce number of round trips.
				if (rowCount == 0 || rowCount > 16384) {
					try {
						stmt.setFetchSize(8192);
					} catch (SQLException e) {
						AnalysisLogger.logError(e.getMessage());
					}
				}

				long st = System.nanoTime();

				// try first SAMPLE option
				try (ResultSet rset = stmt.executeQuery(query);) {
					executeQueryExecutionTime += (System.nanoTime() - st);
					numOfQueries++;
					hits = calculateNonAccurateMask(rset);
				} catch (SQLException e) {

					// if we failed, then we do not use SAMPLE, but rather query
					// the full table ...
					AnalysisLogger.log("fail over to full query distinct " + this.columnName + "." + this.tableName);
					// Cuts the query at its last " sample " clause, if there is one, so the retry
					// reads the full table.
					int loc = query.toLowerCase().lastIndexOf(" sample ");
					if (loc > 0) {
						query = query.substring(0, loc);
					}
					// finally succeeded?
					try (ResultSet rset2 = stmt.executeQuery(query);) {
						executeQueryExecutionTime += (System.nanoTime() - st);
						numOfQueries++;
						hits = calculateNonAccurateMask(rset2);

					} // second failure
					catch (Exception e2) {
						data.failedDQueryCount.incrementAndGet();
						AnalysisLogger.log(this.columnName + "." + this.tableName + " -->: " + e2.getMessage());
						ex = e2;
					}
				} // first failure
				catch (Exception e) {
					data.failedDQueryCount.incrementAndGet();
					AnalysisLogger.log(this.columnName + "." + this.tableName + " -->: " + e.getMessage());
					ex = e;
				}
			} finally {
				// The connection is handed back whether the queries succeeded or not.
				data.returnExclusiveConnection(p);
			}
		}

		// Print only if something matched in the first word
		if (mask[0] != 0) {
			printFK2PKSelection(this.columnName + "." + this.tableName + " -->: ", mask, this.data);
		}
		// Now mark the related PKs as found
		for (int bit = 0; bit < mask.length * wordSizeBits; ++bit) {
			if (isBitSet(mask, bit) && data.pk[bit] != null) {
				data.pk[bit].idByBloom = true;
			}
		}
		data.fk[fKId].idByBloom = true;
		data.fk[fKId].FKMasks = mask;
		data.fk[fKId].hits = hits;

		// Must follow the FKMasks assignment, because the alternate list is built from that mask.
		data.fk[fKId].setAlternateList(data);
		totalExecutionTime += (System.nanoTime() - tt);

		synchronized (data.timings) {
			data.timings.totalCheckFKColumnWithBloomFilter += totalExecutionTime;
		}
		synchronized (data.timings) {
			data.timings.queryCheckFKColumnWithBloomFilter += executeQueryExecutionTime;
		}
		AnalysisLogger.log("CheckFKColumnWithBloomFilter(" + numOfQueries + ")-> Total exec: "
				+ (totalExecutionTime / 1000000) + " [ms],query exec: " + (executeQueryExecutionTime / 1000000)
				+ " [ms], (" + query + ")");
	}

	private String genSampleQuery(Statement stmt) {
		String query;
		if (data.isColumnTypeDate(this.columnName, this.tableName)) {
			query = "select distinct(TO_CHAR(" + SQLOperations.addDoubleQuoteForOracle(columnName) + ")) from "
					+ this.sampleTableExtensionString;
		} else {
			query = "select distinct(" + SQLOperations.addDoubleQuoteForOracle(columnName) + ") from "
					+ this.sampleTableExtensionString;
		}
		return query;
	}

	public static void printFK2PKSelection(String st, long[] mask, SchemaBrowseData data) {
		if (mask == null) {
			AnalysisLogger.log(st + " no match");
			return;
		}
		String n = "";
		String comma = "";
		for (int bit = 0; bit < mask.length * wordSizeBits; ++bit) {
			if (isBitSet(mask, bit) && data.pk[bit] != null) {
				n = n + comma + data.pk[bit].PKColumnName + "." + data.pk[bit].PKTableName;
				comma = ",";
			}
		}
		// Only the first word is shown in hex, with "..." added when the mask has more words.
		AnalysisLogger.log(st + String.format("%x", mask[0]) //
				+ ((mask.length > 1) ? "... " : " ")
				+// mask can be more than 8 bytes
				n);
	}

	private long[] sampleNonAccurateMaMatch(HashMap<String, Integer> factColumnValues) {
		// Sized to one counter per filter bit plus one extra slot at the end.
		long[] hits = new long[bf.getMaxBits() + 1];
		for (String member : factColumnValues.keySet()) {
			if (member != null && !member.isEmpty()) {
				// Each distinct sampled value adds hits weighted by how often it occurred.
				int cnt = factColumnValues.get(member);
				hits = bf.matchMemberHits(member, hits, cnt);
			}
		}
		long minHitCnt = (long) (hits[hits.length - 1] * accuracy);
		for (int bit = 0; bit < hits.length - 1; ++bit) {
			if (hits[bit] >= minHitCnt) {
				mask = setBit(mask, bit);
			}
		}
		return hits;
	}

	private long[] calculateNonAccurateMask(ResultSet rset) throws SQLException {
		long[] hits = new long[bf.getMaxBits() + 1];
		while (rset.next()) {
			String member = rset.getString(1);
			if (member == null || member.isEmpty()) {
				continue;
			}
			hits = bf.matchMemberHits(member, hits);
		}
		// The floor of 1 keeps bits with no hits unset even when the base is 0 or the accuracy is
		// tiny.
		long minHitCnt = Long.max((long) (hits[hits.length - 1] * accuracy),1);
		for (int bit = 0; bit < hits.length - 1; ++bit) {
			if (hits[bit] >= minHitCnt) {
				mask = setBit(mask, bit);
			}
		}
		return hits;
	}

	private void calculateAccurateMatch(long maskVal, ResultSet rset) throws SQLException {
		int i;
		for (i = 0; i < mask.length - 1; ++i)
			mask[i] = maskVal;
		// the last long holds only partial bits numbers
		mask[mask.length - 1] = (maskVal >>> (wordSizeBits - (bf.getMaxBits() % wordSizeBits)));

		while (rset.next()) {
			String member = rset.getString(1);
			if (member == null || member.isEmpty()) {
				continue;
			}
			mask = bf.matchMember(member, mask);

			// Check if exists match
			for (i = 0; i < mask.length && mask[i] == 0; ++i)
				;

			// mask is zero. that means we miss on this one
			if (i >= mask.length) {
				AnalysisLogger.log(this.columnName + "." + this.tableName + " - no match");
				break;
			}
		}
	}

	private String getPK(String fKString) {

		for (String join : data.constrainsList) {
			String fKJoin = JoinString.getTableColumn1(join);

			if (fKJoin.equals(fKString)) {
				return JoinString.getTableColumn2(join);
			}
		}
		return null;
	}

	private long[] setBit(long[] mask2, int j) {
		return bf.markBit(mask2, j);
	}

	private static boolean isBitSet(long[] mask, int j) {
		// Bit 70 maps to word 1 and bit 6 within it.
		int i = j / wordSizeBits;
		long w = mask[i];
		j = j % wordSizeBits;
		return (w & (1L << j)) != 0;
	}

}
