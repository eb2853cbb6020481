package oracle.dbtools.http.plsql;

import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Tells PL/SQL gateway calls from other requests: a gateway call names a procedure,
 * {@code [schema.]package.procedure} (optionally prefixed {@code !} for flexible parameters), as
 * the first segment after the base path.
 */
public final class PLSQLRequests {
    private static final Pattern PROCEDURE = Pattern.compile("!?[A-Za-z][\\w$#]*(\\.[A-Za-z][\\w$#]*){1,2}");
    private static final String STATIC_RESOURCE_PREFIX = "/r/";

    private PLSQLRequests() {
    }

    public static boolean matches(ServletRequest request) {
        final String segment = UriRequest.uriRequest((HttpServletRequest) request).getFirstPathSegment();
        return segment != null && PROCEDURE.matcher(segment).matches();
    }

    /**
     * Static files served through the gateway, under {@code /r/}.
     */
    public static boolean matchesAPEXStaticResource(ServletRequest request) {
        return UriRequest.uriRequest((HttpServletRequest) request).getPathInfo().startsWith(STATIC_RESOURCE_PREFIX);
    }
}
