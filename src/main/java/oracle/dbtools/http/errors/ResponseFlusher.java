/*
 * Wraps flushBuffer so that an IOException, such as one from a client that has disconnected, is
 * logged at fine level with the request URI rather than thrown. The response is then left as it
 * stands.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Flushes a response, logging rather than throwing when the client has gone.
 */
public class ResponseFlusher {
    private final Log log;
    private final HttpServletRequest request;

    public ResponseFlusher(Log log, HttpServletRequest request) {
        this.log = log;
        this.request = request;
    }

    public void flushBuffer(HttpServletResponse response) {
        try {
            response.flushBuffer();
        } catch (IOException e) {
            // The URI is read from the request given at construction, which may differ from the
            // request this response belongs to.
            log.fine("Could not flush the response to " + request.getRequestURI() + ": " + e);
        }
    }
}
