package oracle.dbtools.common.ucp;

/**
 * What a pool does with a connection handed back to it.
 */
public enum ConnectionCleanupMode {
    /** The connection is reset and reused. */
    RECYCLE
}
