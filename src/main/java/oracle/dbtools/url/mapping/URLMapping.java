package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Comparator;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Maps requests under a base path (or host) to the services that serve them.
 */
public interface URLMapping extends Comparable<URLMapping> {
    /**
     * The mapping with the longer base path comes first.
     */
    Comparator<URLMapping> COMPARATOR = Comparator.comparing((URLMapping m) -> m.mapper().basePath().length()).reversed()
            .thenComparing(m -> m.mapper().basePath());

    /**
     * Runs the chain with the request in this mapping's scope.
     */
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    RequestMapper mapper();

    Builder modify();

    boolean isStale();

    URLMapping refresh();

    /**
     * The most specific mapping for the request, narrowing this one.
     */
    URLMapping resolve(ServletRequest request) throws TargetNotAvailableException;

    interface Builder {
        Builder mapper(RequestMapper mapper);

        URLMapping build();
    }
}
