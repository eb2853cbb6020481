/*
 * Carries an identity domain name and its service, or neither. A null domain always collapses to
 * the shared NONE instance, so hasIdentityDomain depends only on the domain, and equality compares
 * both fields.
 */
package oracle.dbtools.auth.domain;

import java.util.Objects;

/**
 * The identity domain (and its identity service) a schema's users come from; none for database
 * users.
 */
public final class IdentityDomain {
    private static final IdentityDomain NONE = new IdentityDomain(null, null);

    private final String domain;
    private final String service;

    private IdentityDomain(String domain, String service) {
        this.domain = domain;
        this.service = service;
    }

    public static IdentityDomain none() {
        return NONE;
    }

    public static IdentityDomain identityDomain(String domain, String service) {
        // A service given without a domain is dropped, and the shared NONE comes back.
        return domain == null ? NONE : new IdentityDomain(domain, service);
    }

    public boolean hasIdentityDomain() {
        return domain != null;
    }

    public String domain() {
        return domain;
    }

    public String service() {
        return service;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IdentityDomain && Objects.equals(domain, ((IdentityDomain) obj).domain)
                && Objects.equals(service, ((IdentityDomain) obj).service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, service);
    }

    @Override
    public String toString() {
        // For example identityDomain("d", "s") prints "d@s", and a null service prints "d@null".
        return domain == null ? "none" : domain + "@" + service;
    }
}
