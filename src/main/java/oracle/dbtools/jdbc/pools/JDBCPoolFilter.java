package oracle.dbtools.jdbc.pools;

/**
 * Chooses the resource modules a pool serves.
 */
public interface JDBCPoolFilter {
    /** Serves every module. */
    JDBCPoolFilter NONE = module -> true;

    boolean includes(String module);
}
