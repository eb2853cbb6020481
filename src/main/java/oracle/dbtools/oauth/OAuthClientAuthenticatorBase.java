/*
 * Authenticates OAuth clients by reading the credentials here and handing them to the subclass.
 * authenticate reads the identifier and secret from the request and passes them to verify. verify
 * builds its principal with clientPrincipal or returns unknown.
 */
package oracle.dbtools.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.http.auth.HttpBasicAuthentication;

/**
 * Authenticates an OAuth client by its identifier and secret, sent as HTTP Basic credentials or as
 * the form parameters {@code client_id} and {@code client_secret} (RFC 6749 section 2.3.1).
 */
public abstract class OAuthClientAuthenticatorBase implements Authenticator {
    private final RoleBasedPrincipals principals;

    protected OAuthClientAuthenticatorBase(RoleBasedPrincipals principals) {
        this.principals = principals;
    }

    @Override
    public AuthenticationResult authenticate(HttpServletRequest request) {
        final NameCallback name = new NameCallback("client_id");
        final PasswordCallback secret = new PasswordCallback("client_secret", false);
        new HttpBasicAuthentication(request).handle(new Callback[] {name, secret});
        String clientId = name.getName();
        char[] clientSecret = secret.getPassword();
        // The form is consulted only when Basic supplied no name, and then the form's secret
        // replaces any secret from Basic, so the two sources are never mixed.
        if (clientId == null) {
            clientId = request.getParameter("client_id");
            final String formSecret = request.getParameter("client_secret");
            clientSecret = formSecret == null ? null : formSecret.toCharArray();
        }
        // A missing identifier or secret gives unknown without calling verify.
        if (clientId == null || clientSecret == null) {
            return unknown();
        }
        return verify(clientId, clientSecret);
    }

    /**
     * Called only with a non-null identifier and secret; decides whether they match a registered
     * client.
     */
    protected abstract AuthenticationResult verify(String clientId, char[] clientSecret);

    /**
     * Roles are passed through unchanged to the shared RoleBasedPrincipals factory.
     */
    protected RoleBasedPrincipal clientPrincipal(String clientId, String[] roles) {
        return principals.principal(clientId, roles);
    }

    protected AuthenticationResult unknown() {
        return AuthenticationResult.unknown();
    }
}
