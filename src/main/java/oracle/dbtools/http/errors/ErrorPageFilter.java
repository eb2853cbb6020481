/*
 * Servlet filter that wraps the rest of the chain and turns its outcome into the final response.
 * It runs the chain, then renders a body through ResponseRenderer when the response state says one
 * is still required, and otherwise flushes the buffered response. Any Throwable from the chain is
 * logged with the request's tracing context, may be rewritten into a permanent redirect when a
 * trailing slash is missing, and is rendered as an error response. Output format, the external
 * error folder and whether trace output is shown come from injected settings; a response header
 * can override the tracing setting per request.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Priority(value = Integer.MAX_VALUE - 1, ring = 0)
@Provides
public class ErrorPageFilter extends HttpFilter {

    public static final JDKLogFormatter LOG_FORMATTER =
            JDKLogFormatter.builder()
                    .hideAll()
                    .show(JDKLogFormatter.Field.HTTP, JDKLogFormatter.Field.TIMING)
                    .build();

    private final ErrorLogger errorLogger;
    private final Clock clock;
    private final ErrorResponseFormat responseFormat;
    private final TracingStatus tracingStatus;
    private final Path externalErrorPath;
    private final TrailingSlashes trailingSlashes;

    @Inject
    ErrorPageFilter(final LogPipe log,
                    final Clock clock,
                    @Named("debug.printDebugToScreen") final boolean printDebugToScreen,
                    @Named("error.responseFormat") final ErrorResponseFormat responseFormat,
                    @Optional @Named("error.externalPath") final String externalErrorPath,
                    @Optional SystemState system,
                    final TrailingSlashes trailingSlashes) {
        this.errorLogger = new ErrorLogger(log);
        this.clock = clock;
        this.responseFormat = responseFormat;
        this.tracingStatus = TracingStatus.of(printDebugToScreen);
        // Left null unless both a configured path and SystemState are present; the path is
        // resolved through the SystemState file system.
        this.externalErrorPath = externalErrorPath != null && system != null ? system.fileSystem().getPath(externalErrorPath) : null;
        this.trailingSlashes = trailingSlashes;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        final Services services = requestScope(request);
        // Taken before chain.doFilter runs, so the trailing-slash check on failure gets a copy
        // made at this filter's point in the chain. The cast requires the container to pass a
        // FilterChainImpl, or a ClassCastException is thrown before anything is dispatched.
        final FilterChain beforeDispatch = ((FilterChainImpl) chain).duplicate();
        final RequestLogSink requestLog = services.acquire(RequestLogSink.class);
        final Log log = services.acquire(Log.class);
        final ResponseFlusher flusher = new ResponseFlusher(log, request);

        final RequestTracingContext tracingContext = services.acquire(RequestTracingContext.class);
        final ECID ecid = tracingContext.ecid();
        // Captured before dispatch, so the rendered response carries the time the request reached
        // this filter rather than the time an error occurred.
        final Instant now = clock.instant();

        try {
            chain.doFilter(request, response);
            final String trace = RequestLogSink.trace(requestLog);
            // Responses not wrapped as ServletResponseState, or that need no body, are only
            // flushed.
            if (response instanceof ServletResponseState && ((ServletResponseState) response).requiresResponseBody()) {
                final HasServletResponse renderer = ResponseRenderer.builder(errorLogger.log(), now, ecid)
                        .trace(trace)
                        .format(responseFormat)
                        .tracing(tracingStatus(response))
                        .externalErrorsFolder(externalErrorPath)
                        .build();
                renderer.service(request, response);
            } else {
                flusher.flushBuffer(response);
            }
        } catch (Throwable t) {
            // A ServletResponseException may be replaced here by a MovedPermanentlyException, and
            // the replacement is what gets logged and rendered.
            final Throwable t1 = checkForMissingTrailingSlash(request, beforeDispatch, t);
            final String trace = RequestLogSink.trace(requestLog);
            errorLogger.log(tracingContext, t1);
            final HasServletResponse renderer = ResponseRenderer.builder(errorLogger.log(), now, ecid)
                    .trace(trace)
                    .format(responseFormat)
                    .tracing(tracingStatus(response))
                    .externalErrorsFolder(externalErrorPath)
                    .error(t1)
                    .build();
            renderer.service(request, response);
        }

    }

    /**
     * Only ServletResponseException is considered: its status code and the pre-dispatch chain go
     * to TrailingSlashes, and a non-null location turns the error into a permanent redirect to
     * that location. Every other throwable is returned unchanged.
     */
    private Throwable checkForMissingTrailingSlash(final HttpServletRequest request, final FilterChain chain, final Throwable t) {
        Throwable error = t;
        if (t instanceof ServletResponseException) {
            int status = ((ServletResponseException) t).statusCode();
            String location = trailingSlashes.checkForMissingTrailingSlash(request, chain, status);
            if (location != null) {
                error = new MovedPermanentlyException(location);
            }
        }
        return error;
    }

    /**
     * An X-ORDS_DEBUG header already set on the response overrides the configured setting for this
     * request; through Boolean.parseBoolean, "TRUE" enables tracing and any other text, such as
     * "yes", disables it.
     */
    private TracingStatus tracingStatus(HttpServletResponse response) {
        final String debugHeader = response.getHeader("X-ORDS_DEBUG");
        if (debugHeader == null) {
            return tracingStatus;
        } else {
            return TracingStatus.of(Boolean.parseBoolean(debugHeader));
        }
    }
}
