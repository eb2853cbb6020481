package oracle.schema.analysis.util;

/**
 * A join condition written as {@code table1."COL1"=table2."COL2"}: the foreign key side first,
 * the primary key side second. A column with its table reads {@code "COL".table}.
 */
public class JoinString {

    private static String side(String join, int n) {
        int eq = join.indexOf('=');
        return (n == 1 ? join.substring(0, eq) : join.substring(eq + 1)).trim();
    }

    // the dot between the table and the (quoted) column of one side
    private static int dot(String side) {
        if (side.endsWith("\"")) {
            int open = side.lastIndexOf('"', side.length() - 2);
            if (open > 0 && side.charAt(open - 1) == '.') {
                return open - 1;
            }
        }
        return side.lastIndexOf('.');
    }

    private static String table(String side) {
        int dot = dot(side);
        return dot < 0 ? side : side.substring(0, dot);
    }

    private static String column(String side) {
        return side.substring(dot(side) + 1);
    }

    public static String getTable1(String join) {
        return table(side(join, 1));
    }

    /** The table of the right-hand side of the join */
    public static String getTable2(String join) {
        return table(side(join, 2));
    }

    public static String getColumn1(String join) {
        return column(side(join, 1));
    }

    public static String getColumn2(String join) {
        return column(side(join, 2));
    }

    public static String getTableColumn1(String join) {
        return getColumn1(join) + "." + getTable1(join);
    }

    public static String getTableColumn2(String join) {
        return getColumn2(join) + "." + getTable2(join);
    }
}
