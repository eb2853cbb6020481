/*
 * Builds the TenantMappingIdentifier that tenant lookup uses. A HostRequest keeps only its host
 * and leaves URL and path null. A servlet request gives its server name, full request URI and path
 * info.
 */
package oracle.dbtools.url.mapping.tenant;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.HostRequest;

@Provides
public class TenantMappingIdentifiers {
    public TenantMappingIdentifier from(HostRequest request) {
        return new TenantMappingIdentifier(request.host(), null, null);
    }

    public TenantMappingIdentifier from(HttpServletRequest request) {
        final UriRequest uri = UriRequest.uriRequest(request);
        return new TenantMappingIdentifier(request.getServerName(), uri.getURI().toString(), uri.getPathInfo());
    }
}
