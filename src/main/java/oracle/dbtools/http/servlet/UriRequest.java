package oracle.dbtools.http.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

/**
 * A request seen as a URI: the context path (which includes any mapped base path) and the path
 * after it.
 */
public class UriRequest {
    private final HttpServletRequest request;

    private UriRequest(HttpServletRequest request) {
        this.request = request;
    }

    public static UriRequest uriRequest(HttpServletRequest request) {
        return new UriRequest(request);
    }

    public static Builder builder(HttpServletRequest request) {
        return new Builder(request);
    }

    /**
     * The absolute URI of the request, with its query.
     */
    public URI getURI() {
        final StringBuffer url = request.getRequestURL();
        final String query = request.getQueryString();
        if (query != null) {
            url.append('?').append(query);
        }
        try {
            return new URI(url.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getContextPath() {
        return request.getContextPath();
    }

    /**
     * The decoded path after the context path, never null.
     */
    public String getPathInfo() {
        final String raw = getRawPathInfo();
        try {
            final String path = new URI(raw).getPath();
            return path == null ? raw : path;
        } catch (URISyntaxException e) {
            return raw;
        }
    }

    /**
     * The path after the context path as sent, still encoded.
     */
    public String getRawPathInfo() {
        final String uri = request.getRequestURI();
        final String context = request.getContextPath();
        if (context != null && uri.startsWith(context)) {
            return uri.substring(context.length());
        }
        return uri;
    }

    /**
     * The first segment of the path after the context path, or null when there is none.
     */
    public String getFirstPathSegment() {
        final String path = getPathInfo();
        final String rest = path.startsWith("/") ? path.substring(1) : path;
        final int slash = rest.indexOf('/');
        final String segment = slash < 0 ? rest : rest.substring(0, slash);
        return segment.isEmpty() ? null : segment;
    }

    /**
     * A location relative to the context path made absolute.
     */
    public String resolveLocation(String location) {
        final URI base = getURI();
        final String context = getContextPath();
        final URI contextUri = base.resolve((context.endsWith("/") ? context : context + "/"));
        final String relative = location.startsWith("/") ? location.substring(1) : location;
        return contextUri.resolve(relative).toString();
    }

    public static class Builder {
        private final HttpServletRequest request;

        Builder(HttpServletRequest request) {
            this.request = request;
        }

        public UriRequest build() {
            return new UriRequest(request);
        }
    }
}
