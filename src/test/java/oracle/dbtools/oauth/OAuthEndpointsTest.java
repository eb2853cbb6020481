/*
 * Runs the server's OAuth endpoints end to end over HTTP against one server started for the whole
 * class on a database seeded with a protected HR module and four clients, one for each grant
 * tested. start seeds the rows, starts the server and only then appends the approving users to the
 * credentials file; stop closes the server after every test. Each test drives token, authorize,
 * revoke and the protected resource through get and post, which build connections with a JSON
 * Accept header and an optional Authorization header. answer folds the status code and the error
 * message into one string so an expected outcome fits in one assertEquals.
 */
package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.PipelineServer;

/**
 * The OAuth flows of schema HR through {@code serve}, on the database that install-cli made: the privilege hr.emp of
 * the role HR Reader protects the module emp, and each client may ask for it. The client of the client credentials
 * grant holds the role itself; the users who approve the others hold it in the credentials file.
 */
class OAuthEndpointsTest {
    /**
     * Column order here must match the value tuples of the client insert in start: id, client_id,
     * name, secret, auth_flow, response_type, redirect_uri and then the support fields.
     */
    private static final String CLIENT = "insert into ords_metadata.user_ords_clients (id, client_id, name, client_secret, auth_flow,"
            + " response_type, redirect_uri, support_uri, support_email) values ";
    /**
     * The approval page carries its pending request as a numeric hidden field; posting that number
     * back with approve or deny settles the request.
     */
    private static final Pattern PENDING = Pattern.compile("name=\"pending_id\" value=\"(\\d+)\"");
    /**
     * Static so JUnit creates the directory once, before start, and all tests share the same
     * configuration.
     */
    @TempDir
    static Path conf;
    /**
     * Shared by every test, so issued tokens, consumed codes and the privilege that one test
     * deletes outlive that test; that deletion touches only client 14, which no other test uses.
     */
    private static PipelineServer server;

    @BeforeAll
    static void start() throws Exception {
        // Copying into a new list lets the additions below extend the base HR rows without
        // changing PipelineServer.HR itself.
        final List<String> rows = new ArrayList<>(PipelineServer.HR);
        rows.addAll(List.of("create table hr.emp (empno int primary key, ename varchar(20))",
                "insert into hr.emp values (7, 'KING')",
                "insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status) values (1, 'emp', '/emp/', 'PUBLISHED')",
                "insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (11, 1, '.')",
                "insert into ords_metadata.user_ords_handlers (id, template_id, source_type, method, source) values"
                        + " (11, 11, 'json/query', 'GET', 'select ename from emp')",
                "insert into ords_metadata.user_ords_roles values (31, 'HR Reader')",
                "insert into ords_metadata.user_ords_privileges values (21, 'hr.emp', 'Employees', null)",
                "insert into ords_metadata.user_ords_privilege_roles values (21, 31, 'HR Reader')",
                "insert into ords_metadata.user_ords_privilege_mappings values (21, '/emp/*')",
                CLIENT + "(11, 'report_job', 'Report job', 'rj', 'CLIENT_CRED', 'TOKEN', null, 'https://c/', 'h@c'),"
                        + " (12, 'printer', 'Printer', 'pr', 'AUTH_CODE', 'CODE', 'https://c/cb?x=1', 'https://c/', 'h@c'),"
                        + " (13, 'viewer', 'Viewer', 'vw', 'IMPLICIT', 'TOKEN', 'urn:ietf:wg:oauth:2.0:oob', 'https://c/', 'h@c'),"
                        + " (14, 'auditor', 'Auditor', 'au', 'CLIENT_CRED', 'TOKEN', null, 'https://c/', 'h@c')",
                "insert into ords_metadata.user_ords_client_privileges values (11, 21, 'hr.emp', 'Employees', null),"
                        + " (12, 21, 'hr.emp', 'Employees', null), (13, 21, 'hr.emp', 'Employees', null), (14, 21, 'hr.emp', 'Employees', null)",
                "insert into ords_metadata.user_ords_client_roles values (11, 31), (14, 31)"));
        // The database name OAUTHSERVE is reused when a test runs SQL against the same database.
        server = PipelineServer.start(conf, "OAUTHSERVE", rows);
        // Must follow start, since it appends to a credentials file under conf; alice and bob both
        // hold HR Reader, so either one may approve the privilege.
        Files.writeString(conf.resolve("global/credentials"), "alice: alicepw,HR Reader\nbob: bobpw,HR Reader\n", StandardOpenOption.APPEND);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void clientCredentialsGiveATokenInTheClientsRoles() throws IOException {
        // Without a header the module is refused; a bearer token from the client credentials grant
        // opens it, and the body starts with KING's row.
        assertEquals("401 Unauthorized", answer(get("/hr/emp/", null)));
        final String emp = answer(get("/hr/emp/", "Bearer " + token("report_job:rj")));
        assertTrue(emp.startsWith("200 {\"items\":[{\"ename\":\"KING\""), emp);

        // Refusals in order: a wrong secret is rejected as 401, an unsupported grant names the bad
        // parameter, printer may not use a grant other than its own AUTH_CODE flow, and a bearer
        // value that was never issued gives invalid_client.
        assertEquals("401 Unauthorized", answer(post("/hr/oauth2/token", basic("report_job:wrong"), "grant_type=client_credentials")));
        assertEquals("400 invalid_request: grant_type", answer(post("/hr/oauth2/token", basic("report_job:rj"), "grant_type=password")));
        assertEquals("400 unauthorized_client", answer(post("/hr/oauth2/token", basic("printer:pr"), "grant_type=client_credentials")));
        assertEquals("401 invalid_client", answer(get("/hr/emp/", "Bearer 2YotnFZFEjr1zCsicMWpAA")));
    }

    @Test
    void authorizationCodeIsExchangedOnceForAToken() throws IOException {
        // alice's GET returns the approval form listing the privilege by its label; the state s+1
        // comes back in the redirect as s+1, after the client's own x=1 parameter.
        final String form = body(get("/hr/oauth2/authorize?response_type=code&client_id=printer&state=s+1", basic("alice:alicepw")));
        assertTrue(form.contains("<li>Employees</li>"), form);
        final HttpURLConnection approved = post("/hr/oauth2/authorize", basic("alice:alicepw"), "pending_id=" + pending(form) + "&state=s+1&approve=");
        assertEquals(302, approved.getResponseCode());
        // The code is 22 characters of letters, digits, underscore or hyphen, placed between the
        // redirect's own query and the state.
        final Matcher code = Pattern.compile("https://c/cb\\?x=1&code=([\\w-]{22})&state=s\\+1").matcher(approved.getHeaderField("Location"));
        assertTrue(code.matches(), approved.getHeaderField("Location"));
        // A code is bound to the client it was issued for: report_job cannot redeem printer's
        // code.
        assertEquals("400 invalid_grant", answer(post("/hr/oauth2/token", basic("report_job:rj"), "grant_type=authorization_code&code=" + code.group(1))));
        final HttpURLConnection token = post("/hr/oauth2/token", basic("printer:pr"), "grant_type=authorization_code&code=" + code.group(1));
        assertEquals(200, get("/hr/emp/", "Bearer " + access(body(token))).getResponseCode());

        // Redeeming the same code a second time is refused, so each code buys exactly one token.
        assertEquals("403 access_denied", answer(post("/hr/oauth2/token", basic("printer:pr"), "grant_type=authorization_code&code=" + code.group(1))));
        assertEquals("400 invalid_request: code", answer(post("/hr/oauth2/token", basic("printer:pr"), "grant_type=authorization_code")));
        assertEquals("400 invalid_request: response_type", answer(get("/hr/oauth2/authorize?response_type=password&client_id=printer&state=s", basic("alice:alicepw"))));
        // bob denying his own pending request redirects with error=access_denied and the state,
        // and carries no code.
        final String denied = body(get("/hr/oauth2/authorize?response_type=code&client_id=printer&state=s2", basic("bob:bobpw")));
        assertEquals("https://c/cb?x=1&error=access_denied&state=s2",
                post("/hr/oauth2/authorize", basic("bob:bobpw"), "pending_id=" + pending(denied) + "&state=s2&deny=").getHeaderField("Location"));
        // alice's pending id was already settled by her approval, so posting it again is rejected
        // as a bad pending_id.
        assertEquals("400 invalid_request: pending_id", answer(post("/hr/oauth2/authorize", basic("bob:bobpw"), "pending_id=" + pending(form) + "&approve=")));
    }

    @Test
    void implicitGrantSendsTheNativeClientsTokenToItsPage() throws IOException {
        // viewer's redirect is out of band, so after approval the server sends the token in the
        // fragment of its own /hr/oauth2/native page, with a lifetime of 3600 seconds and the
        // state.
        final String form = body(get("/hr/oauth2/authorize?response_type=token&client_id=viewer&state=v", basic("alice:alicepw")));
        final String location = post("/hr/oauth2/authorize", basic("alice:alicepw"), "pending_id=" + pending(form) + "&state=v&approve=")
                .getHeaderField("Location");
        final Matcher token = Pattern.compile(Pattern.quote(server.base + "/hr/oauth2/native#token_type=bearer&access_token=")
                + "([\\w-]{22})&expires_in=3600&state=v").matcher(location);
        assertTrue(token.matches(), location);
        assertEquals(200, get("/hr/emp/", "Bearer " + token.group(1)).getResponseCode());
        // Opened without credentials, the native page renders an error parameter from the query as
        // a definition-list entry.
        assertTrue(body(get("/hr/oauth2/native?error=access_denied", null)).contains("<dt>error</dt><dd>access_denied</dd>"));
    }

    @Test
    void revokedTokenNoLongerOpensTheResource() throws IOException {
        // Revocation only acts on the caller's own tokens: printer's call still answers 200 but
        // leaves report_job's token working. Only report_job's own call ends the token, and a call
        // without a token parameter is rejected.
        final String token = token("report_job:rj");
        assertEquals(200, post("/hr/oauth2/revoke", basic("printer:pr"), "token=" + token).getResponseCode());
        assertEquals(200, get("/hr/emp/", "Bearer " + token).getResponseCode(), "only the client's own tokens are revoked");
        assertEquals(200, post("/hr/oauth2/revoke", basic("report_job:rj"), "token=" + token).getResponseCode());
        assertEquals("401 invalid_client", answer(get("/hr/emp/", "Bearer " + token)));
        assertEquals("400 invalid_request: token", answer(post("/hr/oauth2/revoke", basic("report_job:rj"), "token_type_hint=access_token")));
    }

    @Test
    void approvalEndsWhenTheClientLosesThePrivilege() throws Exception {
        // Removing the client's privilege row through SQL, with no API call, is enough both to
        // void a token already issued and to refuse a new grant.
        final String token = token("auditor:au");
        PipelineServer.sql("OAUTHSERVE", List.of("delete from ords_metadata.user_ords_client_privileges where client_priv_client_id = 14"));
        assertEquals("401 invalid_client", answer(get("/hr/emp/", "Bearer " + token)));
        assertEquals("400 invalid_grant", answer(post("/hr/oauth2/token", basic("auditor:au"), "grant_type=client_credentials")));
    }

    /** A client credentials token of the client. */
    private static String token(String client) throws IOException {
        return access(body(post("/hr/oauth2/token", basic(client), "grant_type=client_credentials")));
    }

    /**
     * The dots do not match line breaks, so the JSON must be on one line; without an access_token
     * field, replaceAll finds no match and the whole input is returned unchanged.
     */
    private static String access(String json) {
        return json.replaceAll(".*\"access_token\":\"([^\"]*)\".*", "$1");
    }

    /**
     * Fails the calling test, showing the page, when the form has no pending_id field.
     */
    private static String pending(String form) {
        final Matcher pending = PENDING.matcher(form);
        assertTrue(pending.find(), form);
        return pending.group(1);
    }

    /**
     * Builds an HTTP Basic header from "id:secret", for example "report_job:rj" Base64-encoded as
     * UTF-8 bytes.
     */
    private static String basic(String user) {
        return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpURLConnection get(String path, String authorization) throws IOException {
        return server.open(path, "GET", headers(authorization));
    }

    /**
     * The form content type is set before the connection is opened. Closing the stream ends the
     * request body, and the response is read later through getResponseCode or body.
     */
    private static HttpURLConnection post(String path, String authorization, String form) throws IOException {
        final Map<String, String> headers = headers(authorization);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        final HttpURLConnection c = server.open(path, "POST", headers);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static Map<String, String> headers(String authorization) {
        // A mutable copy is needed because Map.of cannot take the Authorization entry added next.
        final Map<String, String> headers = new HashMap<>(Map.of("Accept", "application/json"));
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        return headers;
    }

    private static String body(HttpURLConnection c) throws IOException {
        return PipelineServer.body(c);
    }

    /** The status and the error's message, or the body. */
    private static String answer(HttpURLConnection c) throws IOException {
        // With no message field the whole body is kept after the status, as in "200
        // {"items":...}"; like access, the match does not cross line breaks.
        return c.getResponseCode() + " " + body(c).replaceAll(".*\"message\":\"([^\"]*)\".*", "$1");
    }
}
