package oracle.schema.analysis;

public class PLSQLAVPackage {
    /** one-to-many relations come from the server-side package instead of the column analysis */
    public static boolean usePLSQL4O2M = false;

    public static boolean usePLSQL() {
        return usePLSQL4O2M;
    }
}
