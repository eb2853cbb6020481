/*
 * Writes one log line per failed request. Errors that are not ServletResponseException count as
 * 500; a 500 or higher logs a severe line and the stack, and anything lower logs one fine line.
 * The ECID suffix is left out when there is no tracing context.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Logs the errors of requests: server errors at severe, the rest at fine.
 */
public class ErrorLogger {
    private final Log log;

    public ErrorLogger(LogPipe log) {
        this.log = log;
    }

    public Log log() {
        return log;
    }

    public void log(RequestTracingContext context, Throwable t) {
        final int status = t instanceof ServletResponseException ? ((ServletResponseException) t).statusCode() : 500;
        final String ecid = context == null ? "" : " [ECID " + context.ecid() + "]";
        if (status >= 500) {
            log.severe("Request failed with " + status + ecid);
            log.severe(t);
        } else {
            // For example, a NotFoundException becomes "Request answered 404 [ECID …]: " followed
            // by the exception's text.
            log.fine("Request answered " + status + ecid + ": " + t);
        }
    }
}
