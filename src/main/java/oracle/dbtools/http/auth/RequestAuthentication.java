package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.oauth.OAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates a request that the server and the URL mapping left without a principal: the first registered
 * {@link Authenticator} that knows its credentials gives the principal, else an {@code Authorization: Bearer} token
 * gives the principal it was issued to. Runs in the mapped scope, whose connection they use; a request mapped to no
 * database goes on as it is.
 */
@Provides
@Priority(value = Integer.MAX_VALUE - 101, ring = 0)
public class RequestAuthentication extends HttpFilter {
    private static final String BEARER = "Bearer ";

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        final Services scope = requestScope(request);
        RoleBasedPrincipal principal = null;
        if (request.getUserPrincipal() == null && scope.select(NamedConnections.NAMED_DEFAULT_CONSTRAINT).iterator().hasNext()) {
            for (Authenticator authenticator : scope.select(Authenticator.class)) {
                principal = authenticator.authenticate(request).principal();
                if (principal != null) {
                    break;
                }
            }
            final String authorization = request.getHeader("Authorization");
            if (principal == null && authorization != null && authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
                principal = scope.acquire(OAuthProvider.class).accessGranted(authorization.substring(BEARER.length()).trim());
            }
        }
        chain.doFilter(HttpRequests.getInstance().modify(request).principal(principal).build(), response);
    }
}
