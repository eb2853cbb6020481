package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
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

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.oauth.OAuthProviderImpl.ResponseType;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.jdbc.OracleCallableStatement;

/**
 * The OAuth provider and client authenticator as the container makes them, over the emulator. The
 * {@code ORDS_METADATA.OAUTH} functions only the real server has are answered by the test: each
 * call returns the value the test set for the function it names, and its binds are recorded.
 */
class OAuthProviderImplTest {
    private static final String CONTAINER = "OAUTHTEST";
    private static final ClassLoader LOADER = OAuthProviderImplTest.class.getClassLoader();
    private static OracleEmulator emulator;
    private static Connection derby;
    private static final Map<String, Object> results = new HashMap<>();
    private static final Map<Integer, Object> binds = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        emulator = new OracleEmulator();
        DriverManager.registerDriver(emulator);
        emulator.createContainer(CONTAINER);
        emulator.createSchema(CONTAINER, "ORDS_METADATA");
        derby = DriverManager.getConnection(OracleEmulator.url(CONTAINER), "ORDS_METADATA", "x");
        try (Statement stmt = derby.createStatement()) {
            stmt.executeUpdate("create table ords_metadata.user_ords_clients (id decimal(20), client_id varchar(64), name varchar(64),"
                    + " redirect_uri varchar(256), response_type varchar(20), auth_flow varchar(20), client_secret varchar(64),"
                    + " support_uri varchar(256), support_email varchar(64), logo_content_type varchar(64))");
            stmt.executeUpdate("insert into ords_metadata.user_ords_clients values (7, 'odd', 'Odd client', 'https://client/cb',"
                    + " 'FOO', 'AUTH_CODE', 's', 'https://client', 'a@client', null)");
            stmt.executeUpdate("create table ords_metadata.user_ords_pending_approvals (pending_id decimal(20), approval_user varchar(64),"
                    + " client_name varchar(64), redirect_uri varchar(256), response_type varchar(20), client_id decimal(20))");
            stmt.executeUpdate("create table ords_metadata.roles (name varchar(64))");
            stmt.executeUpdate("insert into ords_metadata.roles values ('Client Role')");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        derby.close();
        DriverManager.deregisterDriver(emulator);
        emulator.close();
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
        try (Statement stmt = derby.createStatement(); ResultSet roles = stmt.executeQuery("select name from ords_metadata.roles")) {
            results.put("VERIFY_CLIENT", roles);
            final AuthenticationResult result = authenticator.authenticate(
                    request(Map.of("getParameter:client_id", "odd", "getParameter:client_secret", "s")));
            assertEquals("odd", result.principal().getName());
            assertTrue(result.principal().isUserInRole("Client Role"));
            assertEquals(Set.of("odd", "s"), Set.of(binds.get(2), binds.get(3)));
        }
    }
}
