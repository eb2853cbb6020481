package oracle.schema.analysis;

/**
 * Relation counts of the analyzed table: for each column, how many columns it stands to
 * one-to-many, many-to-one and one-to-one (itself included), and which columns are
 * extreme (a single value, or a key that determines every other column).
 */
public class Analyze {
    private final AutoCubeData data;
    private int[] o2mCnt;
    private int[] m2oCnt;
    private int[] o2oCnt;
    private int extremeCount;

    public Analyze(AutoCubeData data) {
        this.data = data;
    }

    public void prepareAnalyzeTabularData() {
        int nf = data.nf;
        if (data.uniqCount == null) {
            data.setColumnsCounts(data.tableFormatScanner.getColumns());
        }
        o2mCnt = new int[nf + 1];
        m2oCnt = new int[nf + 1];
        o2oCnt = new int[nf + 1];
        extremeCount = 0;
        for (int i = 1; i <= nf; i++) {
            for (int j = 1; j <= nf; j++) {
                boolean many = data.o2m[i][j];
                boolean one = data.o2m[j][i];
                if (many && !one) {
                    o2mCnt[i]++;
                } else if (!many && one) {
                    m2oCnt[i]++;
                } else if (!many) {
                    o2oCnt[i]++;
                }
            }
            data.extreme[i] = data.uniqCount[i] <= 1 || (m2oCnt[i] > 0 && m2oCnt[i] + o2oCnt[i] >= nf);
            if (data.extreme[i]) {
                extremeCount++;
                data.extremeColumnExists = true;
            }
        }
    }

    /** One line per related pair of columns: "a o2m b" (a value of a has several b) or "a o2o b" */
    public String allRelationships(AutoCubeBuild autoCubeBuild) {
        AutoCubeData d = autoCubeBuild == null ? data : autoCubeBuild.data;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= d.nf; i++) {
            for (int j = 1; j <= d.nf; j++) {
                if (i != j && d.o2m[i][j] != d.o2m[j][i] && d.o2m[i][j]) {
                    sb.append(AutoCubeBuild.PF(i, false, d)).append(" o2m ").append(AutoCubeBuild.PF(j, false, d)).append('\n');
                } else if (i < j && !d.o2m[i][j] && !d.o2m[j][i]) {
                    sb.append(AutoCubeBuild.PF(i, false, d)).append(" o2o ").append(AutoCubeBuild.PF(j, false, d)).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public int getExtremeCount() {
        return extremeCount;
    }

    public int[] geto2mCnt() {
        return o2mCnt;
    }

    public int[] getm2oCnt() {
        return m2oCnt;
    }

    public int[] geto2oCnt() {
        return o2oCnt;
    }
}
