/*
 * Plain mutable holder of a registered client's columns, filled by the provider and read by the
 * endpoints: authFlow gates the client credentials grant, and responseType chooses the query or
 * fragment for redirected errors.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.Set;

import oracle.dbtools.oauth.OAuthProviderImpl.AuthFlow;
import oracle.dbtools.oauth.OAuthProviderImpl.ResponseType;

/**
 * A registered OAuth client, as read from {@code user_ords_clients}.
 */
public class OAuthClient {
    public String name;
    public String redirectUri;
    public BigDecimal dbId;
    public String clientId;
    public String secret;
    public AuthFlow authFlow;
    public ResponseType responseType;
    public Set<Scope> scopes;
    public String supportUri;
    public String email;
    public boolean hasLogo;
}
