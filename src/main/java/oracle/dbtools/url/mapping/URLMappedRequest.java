package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.url.mapping.db.PoolInjector;

/**
 * The request in a mapping's scope: while open, the request's scope is the one built from the
 * given builder.
 */
public final class URLMappedRequest extends HttpServletRequestWrapper implements AutoCloseable {
    private final Services previous;
    private final Services scope;

    private URLMappedRequest(HttpServletRequest request, Services previous, Services scope) {
        super(request);
        this.previous = previous;
        this.scope = scope;
    }

    public static URLMappedRequest from(ServletRequest request, Services.Builder services) {
        final ServletRequests requests = ServletRequests.getInstance();
        final Services previous = requests.services(request);
        final Services scope = services.build();
        requests.services(request, scope);
        return new URLMappedRequest((HttpServletRequest) request, previous, scope);
    }

    public Services scope() {
        return scope;
    }

    /**
     * Closes the connections the mapping opened for the request and restores the previous scope.
     */
    @Override
    public void close() {
        final PoolInjector connections = scope.acquire(PoolInjector.class);
        if (connections != null && (previous == null || previous.acquire(PoolInjector.class) != connections)) {
            connections.close();
        }
        ServletRequests.getInstance().services(getRequest(), previous);
    }
}
