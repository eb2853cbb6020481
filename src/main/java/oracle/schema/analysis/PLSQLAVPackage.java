package oracle.schema.analysis;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.util.SQLOperations;

/**
 * The column relations of a table worked out in the database rather than row by row in the
 * client: for each pair of columns, whether one value of the first goes with several values
 * of the second (one-to-many), and one-to-one links where neither does.
 */
public class PLSQLAVPackage {
    /** one-to-many relations come from the server-side package instead of the column analysis */
    public static boolean usePLSQL4O2M = false;
    public static boolean usePLSQL4O2MDEBUG = false;
    public static boolean usePLSQLDEBUG = false;
    public static boolean usePLSQL4FKPK = false;

    public static final String O2M = "O2M";

    private final String projectName;
    private String progressIndicatorName = "";
    private int plsqlErrorCounter = 0;
    private boolean[][] o2m;
    private int[] o2o;
    private long[] cd;

    public static boolean usePLSQL() {
        return usePLSQL4O2M;
    }

    public PLSQLAVPackage(Connection conn, String projectName) {
        this.projectName = projectName;
    }

    /**
     * The one-to-many pairs of the columns of table, each as {first column, second column, "O2M"}
     * (column names quoted).
     */
    public ArrayList<String[]> calculateRelationships(Connection conn, String table, String project, Schema schema)
            throws SQLException {
        ArrayList<String> cols = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select * from " + table + " where 1=0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.add(SQLOperations.addDoubleQuoteForOracle(md.getColumnName(i)));
            }
        }
        ArrayList<String[]> res = new ArrayList<>();
        for (String one : cols) {
            AnalysisLogger.logDebug(progressIndicatorName + " " + project + ": relations of " + table + "." + one);
            for (String many : cols) {
                if (one.equals(many)) {
                    continue;
                }
                try (Statement stmt = conn.createStatement();
                        ResultSet rs = stmt.executeQuery("select count(*) from (select " + one + " from " + table
                                + " group by " + one + " having count(distinct " + many + ") > 1) x")) {
                    if (rs.next() && rs.getLong(1) > 0) {
                        res.add(new String[] { one, many, O2M });
                    }
                } catch (SQLException e) {
                    plsqlErrorCounter++;
                    AnalysisLogger.logError(table + " " + one + "/" + many + ": " + e.getMessage());
                }
            }
        }
        return res;
    }

    /** Fills the o2m and o2o arrays over columnNames (from 1) from the relations, and keeps the counts */
    public void fillClassValues(ArrayList<String[]> res, String[] columnNames, long[] counts) {
        int nf = columnNames.length;
        o2m = new boolean[nf][nf];
        o2o = new int[nf];
        cd = counts;
        for (String[] row : res) {
            int i = Arrays.asList(columnNames).indexOf(row[0]);
            int j = Arrays.asList(columnNames).indexOf(row[1]);
            if (i > 0 && j > 0 && O2M.equals(row[2])) {
                o2m[i][j] = true;
            }
        }
        for (int j = 1; j < nf; j++) {
            for (int i = 1; i < j && o2o[j] == 0 && columnNames[j] != null; i++) {
                if (columnNames[i] != null && !o2m[i][j] && !o2m[j][i]) {
                    o2o[j] = i;
                }
            }
        }
    }

    public boolean[][] getO2m() {
        return o2m;
    }

    public int[] getO2o() {
        return o2o;
    }

    /** The distinct count of column colId, -1 when unknown */
    public long getCD(int colId) {
        return cd != null && colId >= 0 && colId < cd.length ? cd[colId] : -1;
    }

    public int getPlsqlErrorCounter() {
        return plsqlErrorCounter;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProgressIndicatorName(String progressIndicatorName) {
        this.progressIndicatorName = progressIndicatorName;
    }
}
