/*
 * Parses Basic credentials once, at construction, and serves them to callbacks afterwards. handle
 * only copies the stored values, so repeated calls give the same name and password.
 */
package oracle.dbtools.http.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;

/**
 * Answers name and password callbacks from the request's {@code Authorization: Basic} header;
 * without one (or with another scheme) both stay null.
 */
public class HttpBasicAuthentication implements CallbackHandler {
    private final String name;
    private final char[] password;

    public HttpBasicAuthentication(HttpServletRequest request) {
        String user = null;
        char[] pw = null;
        final String header = request.getHeader("Authorization");
        // The scheme test ignores case and needs the trailing space: "basic xyz" matches, "Basic"
        // alone or "Bearer xyz" does not.
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                // Only the first colon splits: a decoded "user:a:b" gives the name "user" and the
                // password "a:b".
                final String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                final int colon = decoded.indexOf(':');
                // colon > 0 turns away both a missing colon and an empty name, leaving both
                // credentials null.
                if (colon > 0) {
                    user = decoded.substring(0, colon);
                    pw = decoded.substring(colon + 1).toCharArray();
                }
            } catch (IllegalArgumentException e) {
                // not base64: no credentials
            }
        }
        this.name = user;
        this.password = pw;
    }

    @Override
    public void handle(Callback[] callbacks) {
        for (Callback callback : callbacks) {
            // Callbacks of any other type are skipped without error.
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            }
        }
    }
}
