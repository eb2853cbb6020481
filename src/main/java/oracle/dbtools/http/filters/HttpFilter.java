/*
 * Adapts the servlet Filter contract to HTTP-typed requests and responses, so subclasses implement
 * only the typed doFilter. It also gives subclasses a way to reach the request's scope of
 * services.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * A filter of the root chain; the chain orders the filters by their {@code @Priority}, highest
 * first.
 */
public abstract class HttpFilter implements Filter {

    /**
     * Nothing to set up: subclasses that need configuration override this.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Any non-HTTP request or response fails here with ClassCastException before the subclass
        // runs.
        doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }

    protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

    /**
     * The request's scope of services.
     */
    protected Services requestScope(HttpServletRequest request) {
        // This is null when nothing has stored a scope on the request, because the scope is read
        // back from a request attribute.
        return ServletRequests.getInstance().services(request);
    }

    @Override
    public void destroy() {
    }
}
