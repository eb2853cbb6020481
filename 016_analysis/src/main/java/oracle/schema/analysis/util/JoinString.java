package oracle.schema.analysis.util;

/**
 * A join condition written as {@code table1."COL1"=table2."COL2"}.
 */
public class JoinString {

    /** The table of the right-hand side of the join */
    public static String getTable2(String join) {
        String right = join.substring(join.indexOf('=') + 1).trim();
        int dot = right.lastIndexOf('.');
        return dot < 0 ? right : right.substring(0, dot);
    }
}
