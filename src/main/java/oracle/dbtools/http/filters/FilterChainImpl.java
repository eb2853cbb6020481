package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.servlet.ServletResponseState;

/**
 * Runs filters in order, then the last chain. The first call wraps the response in a
 * {@link ServletResponseState}, so outer filters can see whether an error body is still needed.
 */
public class FilterChainImpl implements FilterChain {
    private final List<Filter> filters;
    private final FilterChain last;
    private int position;

    private FilterChainImpl(List<Filter> filters, FilterChain last, int position) {
        this.filters = filters;
        this.last = last;
        this.position = position;
    }

    /**
     * A chain over the filters, in the order given, ending with {@code last}.
     */
    public static FilterChainImpl chain(Iterable<? extends Filter> filters, FilterChain last) {
        final List<Filter> list = new ArrayList<>();
        for (Filter filter : filters) {
            list.add(filter);
        }
        return new FilterChainImpl(list, last, 0);
    }

    /**
     * A copy that starts where this chain stands now.
     */
    public FilterChainImpl duplicate() {
        return new FilterChainImpl(filters, last, position);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (position == 0 && !(response instanceof ServletResponseState) && response instanceof HttpServletResponse) {
            response = new ServletResponseState((HttpServletResponse) response);
        }
        if (position < filters.size()) {
            final Filter filter = filters.get(position++);
            filter.doFilter(request, response, this);
        } else if (last != null) {
            last.doFilter(request, response);
        }
    }
}
