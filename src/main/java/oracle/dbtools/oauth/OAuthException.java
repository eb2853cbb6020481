package oracle.dbtools.oauth;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * An OAuth2 error (RFC 6749 section 4.1.2.1 and 5.2): its error code and the HTTP status it ends the
 * request with, or, once {@link #redirect(boolean, String, String) redirected}, the location at the
 * client that it is reported to.
 */
public class OAuthException extends ServletResponseException {
    private static final long serialVersionUID = 1L;
    private final String error;
    private final String description;
    private String location;

    private OAuthException(int status, String error, String description, Throwable cause) {
        super(status, cause);
        this.error = error;
        this.description = description;
    }

    public static OAuthException serverError(Throwable cause) {
        return new OAuthException(500, "server_error", null, cause);
    }

    /** The request lacks, repeats or has a wrong value of {@code parameter}. */
    public static OAuthException invalidRequest(String parameter) {
        return new OAuthException(400, "invalid_request", parameter, null);
    }

    public static OAuthException accessDenied() {
        return new OAuthException(403, "access_denied", null, null);
    }

    public static OAuthException invalidGrant() {
        return new OAuthException(400, "invalid_grant", null, null);
    }

    public static OAuthException unauthorizedClient() {
        return new OAuthException(400, "unauthorized_client", null, null);
    }

    /**
     * @param unauthorized the client authenticated through the Authorization header, so the answer is 401
     */
    public static OAuthException invalidClient(boolean unauthorized) {
        return new OAuthException(unauthorized ? 401 : 400, "invalid_client", null, null);
    }

    /**
     * Reports this error to the client's redirect URI, in its query or (for a token sent through the
     * browser) its fragment, with the request's state.
     */
    public OAuthException redirect(boolean useFragment, String redirectUri, String state) {
        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(Pair.pair("error", error));
        if (!NullOrEmpty.nullOrEmpty(state)) {
            parameters.add(Pair.pair("state", state));
        }
        final String delimiter = useFragment ? "#" : "?";
        location = redirectUri + (redirectUri.contains(delimiter) ? "&" : delimiter) + Forms.encode(parameters.iterator());
        return this;
    }

    /** The error code. */
    public String error() {
        return error;
    }

    /** Where the error is reported to the client, or null when it ends the request with its status. */
    public String location() {
        return location;
    }

    @Override
    public String getMessage() {
        return description == null ? error : error + ": " + description;
    }
}
