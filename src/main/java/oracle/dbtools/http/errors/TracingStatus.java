package oracle.dbtools.http.errors;

/**
 * Whether error pages show the stack trace and the request's trace.
 */
public enum TracingStatus {
    ENABLED, DISABLED;

    public static TracingStatus of(boolean enabled) {
        return enabled ? ENABLED : DISABLED;
    }

    public boolean isEnabled() {
        return this == ENABLED;
    }
}
