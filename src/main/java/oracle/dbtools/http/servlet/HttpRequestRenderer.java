/*
 * Builds a plain-text dump of an HTTP request for logging: request attributes, the request line,
 * the host, every header passed through the shared MaskedRenderer so that sensitive values are
 * masked, and the principal. The two shared instances differ only in how the path is written:
 * decorated() shows the context path in brackets, and instance() shows the raw path as received.
 */
package oracle.dbtools.http.servlet;

import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.MaskedRenderer;

public class HttpRequestRenderer {

    private static final HttpRequestRenderer DECORATED_CONTEXT_PATH = new HttpRequestRenderer(true);
    private static final HttpRequestRenderer VERBATIM = new HttpRequestRenderer(false);

    private final boolean decorateContextPath;
    private final MaskedRenderer maskedRenderer;

    private HttpRequestRenderer(final boolean decorateContextPath) {
        this.decorateContextPath = decorateContextPath;
        this.maskedRenderer = MaskedRenderer.getInstance();
    }

    /**
     * The result ends with an empty CRLF line, like the head of an HTTP message.
     */
    public String render(final HttpServletRequest request) {
        final UriRequest uriRequest = UriRequest.uriRequest(request);
        final URI uri = uriRequest.getURI();
        final StringBuilder b = new StringBuilder();
        final Enumeration<String> attrs = request.getAttributeNames();
        // The attribute block is written only when at least one attribute exists, and its lines
        // end with "\n" rather than CRLF.
        if (attrs.hasMoreElements()) {
            b.append("--Attributes--\n");
            while (attrs.hasMoreElements()) {
                final String key = attrs.nextElement();
                final Object value = request.getAttribute(key);
                b.append(key).append(" = ").append(value).append("\n");
            }
            b.append("--Attributes--\n");
        }
        b.append(request.getMethod()).append(' ');
        if (decorateContextPath) {
            // For example, context path "/ords" and path info "/hr/emp" give "GET [/ords]/hr/emp".
            b.append('[').append(uriRequest.getContextPath()).append(']').append(uriRequest.getRawPathInfo());
        } else {
            b.append(uri.getRawPath());
        }
        final String queryString = uri.getRawQuery();
        if (queryString != null) {
            b.append('?').append(queryString);
        }
        b.append(' ').append(request.getProtocol()).append("\r\n");
        // The host comes from the reconstructed URI via getHost(), so any port is left out.
        b.append("Host: ").append(uri.getHost()).append("\r\n");
        final List<String> headerNames = Collections.list(request.getHeaderNames());
        for (String name : headerNames) {
            final List<String> values = Collections.list(request.getHeaders(name));
            // Each value becomes its own entry, so a header with two values yields two "Name:
            // value" lines, and a header the renderer ignores yields none.
            b.append(maskedRenderer.render(values.stream().map(v -> new AbstractMap.SimpleImmutableEntry<>(name, v))));
        }
        if (request.getUserPrincipal() != null) {
            b.append("Principal: ").append(request.getUserPrincipal()).append("\r\n");
        }
        b.append("\r\n");
        return b.toString();
    }

    public static HttpRequestRenderer decorated() {
        return DECORATED_CONTEXT_PATH;
    }

    public static HttpRequestRenderer instance() {
        return VERBATIM;
    }
}
