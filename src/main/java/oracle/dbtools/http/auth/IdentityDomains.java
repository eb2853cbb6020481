/*
 * Keeps one shared instance that stores an identity domain on a request attribute keyed by the
 * IdentityDomain class name.
 */
package oracle.dbtools.http.auth;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * Carries the mapped identity domain on the request, as an attribute.
 */
public class IdentityDomains {
    public static final String IDENTITY_DOMAIN_ATTRIBUTE = IdentityDomain.class.getName();
    private static final IdentityDomains INSTANCE = new IdentityDomains();

    public static IdentityDomains instance() {
        return INSTANCE;
    }

    public HttpServletRequest validateAndAddIdentityDomain(ServletRequest request, IdentityDomain identityDomain) {
        // A null domain, or one reporting no identity domain, leaves the request untouched.
        // Callers must still pass an HttpServletRequest, since it is cast on return.
        if (identityDomain != null && identityDomain.hasIdentityDomain()) {
            request.setAttribute(IDENTITY_DOMAIN_ATTRIBUTE, identityDomain);
        }
        return (HttpServletRequest) request;
    }
}
