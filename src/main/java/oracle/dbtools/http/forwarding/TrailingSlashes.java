package oracle.dbtools.http.forwarding;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds whether a request that was not found would be served with a trailing slash added. The
 * chain is run again in probe mode: the dispatcher records a match instead of calling the servlet.
 */
@Provides
public class TrailingSlashes {
    /**
     * Set on a probe request; the dispatcher sets it to Boolean.TRUE when a servlet matches.
     */
    public static final String PROBE_ATTRIBUTE = TrailingSlashes.class.getName() + ".probe";

    @Inject
    public TrailingSlashes() {
    }

    /**
     * The location with the slash added, or null when the status is not 404, the path already ends
     * in a slash, or nothing would serve it.
     */
    public String checkForMissingTrailingSlash(HttpServletRequest request, FilterChain chain, int status) {
        final String uri = request.getRequestURI();
        if (status != HttpServletResponse.SC_NOT_FOUND || uri.endsWith("/") || request.getAttribute(PROBE_ATTRIBUTE) != null) {
            return null;
        }
        final HttpServletRequest probe = new HttpServletRequestWrapper(request) {
            @Override
            public String getRequestURI() {
                return uri + "/";
            }

            @Override
            public StringBuffer getRequestURL() {
                return super.getRequestURL().append('/');
            }

            @Override
            public String getPathInfo() {
                final String pathInfo = super.getPathInfo();
                return pathInfo == null ? "/" : pathInfo + "/";
            }
        };
        probe.setAttribute(PROBE_ATTRIBUTE, Boolean.FALSE);
        boolean served = false;
        try {
            chain.doFilter(probe, DISCARDING);
            served = Boolean.TRUE.equals(probe.getAttribute(PROBE_ATTRIBUTE));
        } catch (IOException | ServletException | RuntimeException e) {
            // not served with the slash either
        } finally {
            request.removeAttribute(PROBE_ATTRIBUTE);
        }
        if (served) {
            final String query = request.getQueryString();
            final String path = uri.substring(uri.lastIndexOf('/') + 1) + "/";
            return query == null ? path : path + "?" + query;
        }
        return null;
    }

    /**
     * A response that drops everything: each method returns its type's default.
     */
    private static final HttpServletResponse DISCARDING = (HttpServletResponse) Proxy.newProxyInstance(
            TrailingSlashes.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (proxy, method, args) -> {
                final Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                if (type == int.class) {
                    return 0;
                }
                if (type == long.class) {
                    return 0L;
                }
                return null;
            });
}
