package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Answers a request for {@code /<basePath>/<path>} with the resource at {@code path}, the
 * {@code index.html} of a folder path, typed by its file name. A missing resource is a 404 status
 * rather than a thrown error, so no trailing-slash redirect is tried for a file.
 */
public class HttpResourceHandler implements HasServletResponse {
    private static final String INDEX = "index.html";
    private final Resources resources;
    private final String prefix;

    HttpResourceHandler(Resources resources, String basePath) {
        this.resources = resources;
        final String base = basePath.replaceAll("^/+|/+$", "");
        this.prefix = base.isEmpty() ? "/" : "/" + base + "/";
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String path = UriRequest.uriRequest(request).getPathInfo();
        if (!path.startsWith(prefix)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String name = path.substring(prefix.length());
        if (name.isEmpty() || name.endsWith("/")) {
            name += INDEX;
        }
        final URL resource = resources.resource(name);
        if (resource == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final URLConnection conn = resource.openConnection();
        final String type = request.getServletContext().getMimeType(name);
        response.setContentType(type == null ? "application/octet-stream" : type);
        final long length = conn.getContentLengthLong();
        if (length >= 0) {
            response.setContentLengthLong(length);
        }
        try (InputStream in = conn.getInputStream(); OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
        }
    }
}
