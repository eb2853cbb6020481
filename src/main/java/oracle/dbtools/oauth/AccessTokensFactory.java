package oracle.dbtools.oauth;

import java.security.SecureRandom;
import java.util.Base64;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Generates the random tokens of a new user session.
 */
@Provides
@ApplicationScoped
public class AccessTokensFactory {
    private static final long ACCESS_DURATION = 3600;
    private static final long REFRESH_DURATION = 86400;
    private static final long AUTH_CODE_DURATION = 300;
    private final SecureRandom random = new SecureRandom();

    @Inject
    AccessTokensFactory() {
    }

    /** An access token handed straight to the client (implicit grant). */
    public AccessTokens accessTokenOnly() {
        return new AccessTokens(token(), ACCESS_DURATION, null, 0, null, 0, null, 0);
    }

    /** A code the client exchanges for an access token and a refresh token. */
    public AccessTokens authorizationCode() {
        return new AccessTokens(token(), ACCESS_DURATION, token(), REFRESH_DURATION, null, 0, token(), AUTH_CODE_DURATION);
    }

    private String token() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
