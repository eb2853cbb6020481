/*
 * Logs a single line of progress counts from the shared analysis state: tables found and still
 * queued, candidate keys, dimensions analyzed and failed distinct queries.
 */
package oracle.analysis.relational;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Progress figures of a schema analysis.
 */
public class CubeToDot {

    public static void displayInfoStatistics(SchemaBrowseData data) {
        AnalysisLogger.log("tables: " + data.tableNameList.size() + ", waiting: " + data.tableQueue.size()
                + ", candidate keys: " + data.PKColumnCount + ", dimensions analyzed: " + data.dimAnalyzed.get()
                + ", failed distinct queries: " + data.failedDQueryCount.get());
    }
}
