package oracle.dbtools.auth;

/**
 * The outcome of an {@link Authenticator}: the principal of valid credentials, or none when the
 * credentials are not known to it.
 */
public final class AuthenticationResult {
    private static final AuthenticationResult UNKNOWN = new AuthenticationResult(null);
    private final RoleBasedPrincipal principal;

    private AuthenticationResult(RoleBasedPrincipal principal) {
        this.principal = principal;
    }

    public static AuthenticationResult valid(RoleBasedPrincipal principal) {
        return new AuthenticationResult(principal);
    }

    public static AuthenticationResult unknown() {
        return UNKNOWN;
    }

    /** The authenticated principal, or null. */
    public RoleBasedPrincipal principal() {
        return principal;
    }
}
