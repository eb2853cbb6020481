package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Knows which {@link AuthorizationConstraint} protects a request's path.
 */
public interface HasAuthorizationMappings {
    /**
     * @return The constraint protecting the request's path, null when none is known.
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
