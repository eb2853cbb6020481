package oracle.dbtools.http.versioning;

/**
 * Whether an API version is current or on its way out.
 */
public enum APIVersionLifecycle {
    ACTIVE, DEPRECATED
}
