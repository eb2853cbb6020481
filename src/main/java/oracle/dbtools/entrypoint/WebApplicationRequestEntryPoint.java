package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * Receives every request of the web application: gives it a request scope made from the application scope that
 * {@link WebApplicationEntryPoint} built, with one log and one tracing identity for the request, then runs the
 * root filter chain, every {@link HttpFilter} in priority order (the error pages, the URL mapping, the
 * dispatcher). A request that no filter answers is not found.
 */
public class WebApplicationRequestEntryPoint extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final Services application = (Services) getServletContext()
                .getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
        final Services scope = application.modify().set(HttpServletRequest.class, request)
                .set(HttpServletResponse.class, response).set(RequestLogSink.class, new RequestLogSink(request))
                .set(RequestTracingContext.class, new RequestTracingContext()).build();
        ServletRequests.getInstance().services(request, scope);
        final Iterable<HttpFilter> filters = scope.select(HttpFilter.class);
        FilterChainImpl.chain(filters, (req, resp) -> ((HttpServletResponse) resp)
                .sendError(HttpServletResponse.SC_NOT_FOUND)).doFilter(request, response);
    }
}
