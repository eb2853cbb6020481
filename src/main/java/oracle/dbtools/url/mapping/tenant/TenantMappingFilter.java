/*
 * For each request the filter builds an identifier and asks the tenant mappings for a match. It
 * then either passes the request straight down the chain or hands request and chain to the matched
 * mapping. Unresolved mappings are first narrowed against the request; resolved ones are used as
 * found.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * Maps each request to its tenant's pool and schema, and runs the rest of the chain in that
 * mapping's scope. A request no tenant claims goes on unmapped; a database that cannot be
 * reached gives 503.
 */
@Provides
@Priority(value = Integer.MAX_VALUE - 100, ring = 0)
public class TenantMappingFilter extends HttpFilter {
    private final Log log;
    private final TenantMappings mappings;
    private final TenantMappingIdentifiers identifiers;

    @Inject
    TenantMappingFilter(Log log, TenantMappings mappings, TenantMappingIdentifiers identifiers) {
        this.log = log;
        this.mappings = mappings;
        this.identifiers = identifiers;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        final Optional<TenantMapping> tenant = mappings.find(identifiers.from(request));
        URLMapping mapping = tenant.map(TenantMapping::mapping).orElse(null);
        // A non-null mapping means the optional held a tenant, so get() cannot fail here; only
        // unresolved tenants are narrowed.
        if (mapping != null && !tenant.get().isResolved()) {
            try {
                mapping = mapping.resolve(request);
            } catch (TargetNotAvailableException e) {
                log.warning(e);
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                // Returning ends the filter here, so nothing further down the chain runs for this
                // request.
                return;
            }
        }
        // If resolve returns null, the request goes on unmapped, the same as one that no tenant
        // claims.
        if (mapping == null) {
            chain.doFilter(request, response);
        } else {
            log.finest("Mapped " + request.getRequestURI() + " to " + mapping);
            // The mapping runs the rest of the chain itself, inside its own scope.
            mapping.doFilter(request, response, chain);
        }
    }
}
