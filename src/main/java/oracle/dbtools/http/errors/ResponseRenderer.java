/*
 * Builds an error response. The Builder gathers the log, time, ECID and the optional settings,
 * build freezes them, and service writes the page. service first works out the status and refuses
 * a committed response, then resets the body, sets the auth-challenge and Location headers and
 * picks JSON or HTML. It then sends either a matching external file or a generated page. Stack
 * traces and the request trace appear only when tracing is enabled.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Writes the error page of a response: from the error when there is one, else from the status the
 * response already has. A page in the external errors folder named after the status
 * ({@code 404.html}, {@code 404.json}) is sent in place of the built-in one.
 */
public class ResponseRenderer implements HasServletResponse {
    private final Log log;
    private final Instant instant;
    private final ECID ecid;
    /**
     * The request trace text, added to a generated page only when tracing is enabled.
     */
    private final String trace;
    private final ErrorResponseFormat format;
    private final TracingStatus tracing;
    /**
     * Null means no external pages are looked up.
     */
    private final Path externalErrorsFolder;
    private final Throwable error;

    private ResponseRenderer(Builder b) {
        this.log = b.log;
        this.instant = b.instant;
        this.ecid = b.ecid;
        this.trace = b.trace;
        // Unset options default to AUTO format and disabled tracing, so generated pages leave out
        // stack and trace unless tracing was set.
        this.format = b.format == null ? ErrorResponseFormat.AUTO : b.format;
        this.tracing = b.tracing == null ? TracingStatus.DISABLED : b.tracing;
        this.externalErrorsFolder = b.externalErrorsFolder;
        this.error = b.error;
    }

    public static Builder builder(Log log, Instant instant, ECID ecid) {
        return new Builder(log, instant, ecid);
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The status is worked out before the committed check so that the log line can name it.
        final int status = status(response);
        if (response.isCommitted()) {
            log.fine("Response already committed, cannot render the " + status + " page");
            return;
        }
        // Drops any partly written body but keeps headers already set.
        response.resetBuffer();
        response.setStatus(status);
        // Each challenge gets its own WWW-Authenticate header.
        if (error instanceof UnauthorizedException) {
            for (Object challenge : ((UnauthorizedException) error).challenges()) {
                response.addHeader("WWW-Authenticate", String.valueOf(challenge));
            }
        }
        if (error instanceof MovedPermanentlyException) {
            response.setHeader("Location", ((MovedPermanentlyException) error).location());
        }
        final boolean json = json(request);
        final String body = external(status, json);
        response.setContentType(json ? "application/json" : "text/html");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        final PrintWriter out = response.getWriter();
        // An external file is sent as it is, in place of the generated page. The status and
        // headers set above still apply to it.
        out.write(body != null ? body : json ? json(status, message(response)) : html(status, message(response)));
        out.flush();
    }

    /**
     * Uses the exception's own code, 500 for any other error, and with no error the status the
     * response already carries, for example one set by sendError.
     */
    private int status(HttpServletResponse response) {
        if (error instanceof ServletResponseException) {
            return ((ServletResponseException) error).statusCode();
        }
        return error != null ? 500 : response.getStatus();
    }

    /**
     * The exception's message comes first. Without an error, the message recorded by a
     * ServletResponseState response is used. Otherwise the result is null, and the reason phrase
     * stands in.
     */
    private String message(HttpServletResponse response) {
        if (error instanceof ServletResponseException && error.getMessage() != null) {
            return error.getMessage();
        }
        if (error == null && response instanceof ServletResponseState) {
            return ((ServletResponseState) response).errorMessage();
        }
        return null;
    }

    private boolean json(HttpServletRequest request) {
        switch (format) {
            case JSON:
                return true;
            case HTML:
                return false;
            default:
                final String accept = request.getHeader("Accept");
                if (accept == null) {
                    return false;
                }
                final int jsonAt = accept.indexOf("json");
                final int htmlAt = accept.indexOf("text/html");
                return jsonAt >= 0 && (htmlAt < 0 || jsonAt < htmlAt);
        }
    }

    /**
     * Looks for a file named after the status and format, for example 404.json. A missing file
     * gives null; a read failure is logged as a warning and also gives null, so the generated page
     * is used.
     */
    private String external(int status, boolean json) {
        if (externalErrorsFolder == null) {
            return null;
        }
        final Path page = externalErrorsFolder.resolve(status + (json ? ".json" : ".html"));
        try {
            return Files.isRegularFile(page) ? new String(Files.readAllBytes(page), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            log.warning(e);
            return null;
        }
    }

    /**
     * Needs both tracing enabled and an error; otherwise no stack appears.
     */
    private String stackTrace() {
        if (!tracing.isEnabled() || error == null) {
            return null;
        }
        final StringWriter w = new StringWriter();
        error.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /**
     * For 404 with no message this gives {"code":"NotFound","message":"Not Found","ecid":"…"},
     * with cause and trace added only under tracing.
     */
    private String json(int status, String message) {
        final StringBuilder b = new StringBuilder("{");
        b.append("\"code\":").append(quote(reasonCode(status))).append(',');
        b.append("\"message\":").append(quote(message != null ? message : reason(status))).append(',');
        b.append("\"ecid\":").append(quote(String.valueOf(ecid)));
        final String stack = stackTrace();
        if (stack != null) {
            b.append(",\"cause\":").append(quote(stack));
        }
        if (tracing.isEnabled() && trace != null) {
            b.append(",\"trace\":").append(quote(trace));
        }
        return b.append('}').toString();
    }

    /**
     * Every inserted text is escaped, including the instant's ISO-8601 form from Instant.toString.
     */
    private String html(int status, String message) {
        final StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
        b.append(status).append(' ').append(escape(reason(status))).append("</title></head><body>\n");
        b.append("<h1>").append(status).append(' ').append(escape(reason(status))).append("</h1>\n");
        if (message != null) {
            b.append("<p>").append(escape(message)).append("</p>\n");
        }
        b.append("<p>").append(escape(instant.toString())).append("</p>\n");
        b.append("<p>ECID: ").append(escape(String.valueOf(ecid))).append("</p>\n");
        final String stack = stackTrace();
        if (stack != null) {
            b.append("<pre>").append(escape(stack)).append("</pre>\n");
        }
        if (tracing.isEnabled() && trace != null) {
            b.append("<pre>").append(escape(trace)).append("</pre>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    /**
     * Unlisted codes fall back by class: 418 gives "Error" and 502 gives "Server Error".
     */
    static String reason(int status) {
        switch (status) {
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 409: return "Conflict";
            case 412: return "Precondition Failed";
            case 415: return "Unsupported Media Type";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return status >= 500 ? "Server Error" : "Error";
        }
    }

    /**
     * For example, "Method Not Allowed" becomes "MethodNotAllowed".
     */
    private static String reasonCode(int status) {
        return reason(status).replace(" ", "");
    }

    private static String escape(String s) {
        // The & is replaced first so that the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String quote(String s) {
        // Escapes the text with Util.sugarcoatText and wraps it in double quotes.
        return '"' + Util.sugarcoatText(s) + '"';
    }

    /**
     * The log, instant and ECID are required when it is constructed; every other setting may stay
     * null and then takes the default chosen in the renderer's constructor.
     */
    public static class Builder {
        private final Log log;
        private final Instant instant;
        private final ECID ecid;
        private String trace;
        private ErrorResponseFormat format;
        private TracingStatus tracing;
        private Path externalErrorsFolder;
        private Throwable error;

        Builder(Log log, Instant instant, ECID ecid) {
            this.log = log;
            this.instant = instant;
            this.ecid = ecid;
        }

        public Builder trace(String trace) {
            this.trace = trace;
            return this;
        }

        public Builder format(ErrorResponseFormat format) {
            this.format = format;
            return this;
        }

        public Builder tracing(TracingStatus tracing) {
            this.tracing = tracing;
            return this;
        }

        public Builder externalErrorsFolder(Path folder) {
            this.externalErrorsFolder = folder;
            return this;
        }

        public Builder error(Throwable error) {
            this.error = error;
            return this;
        }

        public ResponseRenderer build() {
            return new ResponseRenderer(this);
        }
    }
}
