package oracle.dbtools.plugin.api.security;

/**
 * A way a client is asked to authenticate when it does not meet an {@link AuthorizationConstraint}.
 */
public interface AuthenticationChallenge {
}
