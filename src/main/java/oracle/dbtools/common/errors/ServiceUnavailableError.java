package oracle.dbtools.common.errors;

/**
 * Why a database service (a pool, a schema, a connection) could not be had.
 */
public enum ServiceUnavailableError {
    /** The pool, database or schema named does not exist. */
    DOES_NOT_EXIST(true, false),
    /** The proxy user may not connect through to the schema. */
    PROXY_FORBIDDEN(false, false),
    /** The proxy user is not authorized (for example, wrong credentials). */
    PROXY_NOT_AUTHORIZED(false, false),
    /** The credentials held for the service were refused; they may be out of date. */
    INVALID_CREDENTIALS(false, true),
    /** The service cannot be reached now. */
    UNAVAILABLE(false, false);

    private final boolean doesNotExist;
    private final boolean staleMetadata;

    ServiceUnavailableError(boolean doesNotExist, boolean staleMetadata) {
        this.doesNotExist = doesNotExist;
        this.staleMetadata = staleMetadata;
    }

    public boolean isDoesNotExist() {
        return doesNotExist;
    }

    /** True when the error may come from cached settings that have since changed. */
    public boolean mayHaveStaleMetadata() {
        return staleMetadata;
    }
}
