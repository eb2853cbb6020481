package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.entrypoint.PipelineServer;
import oracle.dbtools.oauth.OAuthProviderImpl.ResponseType;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.jdbc.OracleCallableStatement;

/**
 * The OAuth provider and client authenticator as the container makes them, over the schema install-cli made on the
 * emulator. The
 * {@code ORDS_METADATA.OAUTH} functions only the real server has are answered by the test: each
 * call returns the value the test set for the function it names, and its binds are recorded.
 */
class OAuthProviderImplTest {
    private static final String CONTAINER = "OAUTHTEST";
    private static final ClassLoader LOADER = OAuthProviderImplTest.class.getClassLoader();
    private static Connection derby;
    private static final Map<String, Object> results = new HashMap<>();
    private static final Map<Integer, Object> binds = new HashMap<>();
    @TempDir
    static Path conf;

    @BeforeAll
    static void start() throws Exception {
        PipelineServer.install(conf, CONTAINER);
        PipelineServer.sql(CONTAINER, List.of("insert into ords_metadata.user_ords_clients (id, client_id, name, redirect_uri,"
                + " response_type, auth_flow, client_secret, support_uri, support_email) values (7, 'odd', 'Odd client',"
                + " 'https://client/cb', 'FOO', 'AUTH_CODE', 's', 'https://client', 'a@client')",
                "insert into ords_metadata.user_ords_roles values (1, 'Client Role')"));
        derby = DriverManager.getConnection("jdbc:emulator:" + CONTAINER, "ORDS_PUBLIC_USER", "pw");
    }

    @AfterAll
    static void stop() throws Exception {
        derby.close();
    }

    /** The emulator connection, with PL/SQL calls answered from {@link #results}. */
    private static Connection connection() {
        return (Connection) Proxy.newProxyInstance(LOADER, new Class<?>[] {Connection.class}, (p, m, a) -> {
            if (!m.getName().equals("prepareCall")) {
                return handOn(derby, m, a);
            }
            final String sql = (String) a[0];
            final Object result = results.entrySet().stream().filter(e -> sql.toUpperCase().contains("OAUTH." + e.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElseThrow(() -> new java.sql.SQLException("no " + sql));
            final InvocationHandler call = (cp, cm, ca) -> {
                if (cm.isDefault()) {
                    return InvocationHandler.invokeDefault(cp, cm, ca);
                }
                if (cm.getName().startsWith("set") && ca.length == 2) {
                    binds.put((Integer) ca[0], ca[1]);
                }
                return cm.getName().startsWith("get") && ca.length > 0 ? result
                        : cm.getReturnType() == boolean.class ? false : null;
            };
            return Proxy.newProxyInstance(LOADER, new Class<?>[] {OracleCallableStatement.class}, call);
        });
    }

    private static Object handOn(Object target, java.lang.reflect.Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Services services() {
        return Services.builder(TypeReflections.of(List.of(OAuthProviderImpl.class, OAuthClientAuthenticator.class,
                RoleBasedPrincipals.class, Scopes.class, AccessTokensFactory.class)))
                .set(TypeQualifier.named(Connection.class, "ords"), connection())
                .set(Log.class, FallbackLog.log()).build();
    }

    private static OAuthClient client(String redirectUri, ResponseType type) {
        final OAuthClient client = new OAuthClient();
        client.redirectUri = redirectUri;
        client.responseType = type;
        return client;
    }

    private static HttpServletRequest request(Map<String, String> values) {
        return (HttpServletRequest) Proxy.newProxyInstance(LOADER, new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().startsWith("get") && a != null && a.length == 1 ? values.get(m.getName() + ":" + a[0]) : null);
    }

    @Test
    void approvedCodeClientIsRedirectedWithItsCodeInTheQuery() {
        results.put("CREATE_SESSION", BigDecimal.TEN);
        final OAuthProvider provider = services().acquire(OAuthProvider.class);
        final RoleBasedPrincipal user = services().acquire(RoleBasedPrincipals.class).principal("scott", "Database User");
        final RedirectException redirect = assertThrows(RedirectException.class, () -> provider.setBearerTokenAndRedirect(
                request(Map.of("getParameter:state", "s 1")), new OAuthApproval(null, BigDecimal.ONE, "scott"),
                client("https://client/cb?x=1", ResponseType.CODE), user));
        assertEquals(302, redirect.status());
        assertTrue(redirect.location().matches("https://client/cb\\?x=1&code=[\\w-]{22}&state=s\\+1"), redirect.location());
        assertEquals("scott", binds.get(2));
        assertEquals(300L, binds.get(12));
    }

    @Test
    void tokenGoesInTheFragmentAndTheOutOfBandClientToTheNativePage() {
        results.put("CREATE_SESSION", BigDecimal.TEN);
        final OAuthProvider provider = services().acquire(OAuthProvider.class);
        final RedirectException redirect = assertThrows(RedirectException.class, () -> provider.setBearerTokenAndRedirect(
                request(Map.of()), new OAuthApproval(null, BigDecimal.ONE, "scott"),
                client("urn:ietf:wg:oauth:2.0:oob", ResponseType.TOKEN), services().acquire(RoleBasedPrincipals.class).principal("scott")));
        assertTrue(redirect.location().matches("oauth2/native#token_type=bearer&access_token=[\\w-]{22}&expires_in=3600"),
                redirect.location());
        assertNull(binds.get(6));
    }

    @Test
    void bearerTokenGivesThePrincipalOfItsSession() throws Exception {
        results.put("BEARER_APPROVAL_VALID", "true");
        results.put("STATE_FROM_BEARER", new SerialClob("scott\nDatabase User".toCharArray()));
        final RoleBasedPrincipal principal = services().acquire(OAuthProvider.class).accessGranted("token");
        assertEquals("scott", principal.getName());
        assertTrue(principal.isUserInRole("Database User"));
        assertNull(services().acquire(OAuthProvider.class).accessGranted(null));

        results.put("BEARER_APPROVAL_VALID", "false");
        final OAuthException revoked = assertThrows(OAuthException.class, () -> services().acquire(OAuthProvider.class).accessGranted("token"));
        assertEquals("invalid_client", revoked.error());
        assertEquals(401, revoked.statusCode());
    }

    @Test
    void clientsAreCheckedBeforeAndAfterTheQuery() {
        final OAuthProvider provider = services().acquire(OAuthProvider.class);
        assertEquals("invalid_request: response_type",
                assertThrows(OAuthException.class, () -> provider.verifyAndGetClient("password", "odd")).getMessage());
        assertNull(provider.verifyAndGetClient("code", "nobody"));
        assertEquals("invalid_request: client_id",
                assertThrows(OAuthException.class, () -> provider.getClientFromIdentifier("odd", null)).getMessage());
        assertEquals("invalid_request: client_id",
                assertThrows(OAuthException.class, () -> provider.getClientFromIdentifier("nobody", null)).getMessage());
        assertEquals("invalid_request: pending_id",
                assertThrows(OAuthException.class, () -> provider.getClientFromPending(BigDecimal.ONE, "scott")).getMessage());
        final OAuthException error = OAuthException.accessDenied().redirect(true, "https://client/cb", "xyz");
        assertEquals("https://client/cb#error=access_denied&state=xyz", error.location());
    }

    @Test
    void clientCredentialsGiveAPrincipalWithTheClientsRoles() throws Exception {
        final Authenticator authenticator = services().acquire(Authenticator.class);
        assertNull(authenticator.authenticate(request(Map.of())).principal());
        try (Statement stmt = derby.createStatement(); ResultSet roles = stmt.executeQuery("select name from ords_metadata.user_ords_roles")) {
            results.put("VERIFY_CLIENT", roles);
            final AuthenticationResult result = authenticator.authenticate(
                    request(Map.of("getParameter:client_id", "odd", "getParameter:client_secret", "s")));
            assertEquals("odd", result.principal().getName());
            assertTrue(result.principal().isUserInRole("Client Role"));
            assertEquals(Set.of("odd", "s"), Set.of(binds.get(2), binds.get(3)));
        }
    }
}
