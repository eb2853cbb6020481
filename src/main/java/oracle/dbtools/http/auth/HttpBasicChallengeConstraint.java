package oracle.dbtools.http.auth;

import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Met by any authenticated principal; otherwise the client is challenged for Basic credentials
 * of the realm.
 */
public class HttpBasicChallengeConstraint implements AuthorizationConstraint {
    private final String realm;

    public HttpBasicChallengeConstraint(String realm) {
        this.realm = realm;
    }

    @Override
    public boolean authorized(Principal principal) {
        return principal != null;
    }

    /**
     * The WWW-Authenticate values to send.
     */
    public Object[] challenges() {
        return new Object[] {"Basic realm=\"" + realm.replace("\"", "") + "\""};
    }
}
