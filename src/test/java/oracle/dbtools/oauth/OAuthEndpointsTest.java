package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.PipelineServer;

/**
 * The OAuth endpoints of schema HR as {@code serve} runs them, on clients, a scope and a pending approval in the
 * emulator. The provider's PL/SQL (client verification, approvals, sessions, revocation) only the real server has:
 * a call of it is server_error here, or unauthorized_client for revocation. So a user of the credentials file named
 * as a client stands in for the client's own authentication.
 */
class OAuthEndpointsTest {
    private static final String CONTAINER = "OAUTHSERVE";
    private static final String CLIENT = "insert into ords_metadata.user_ords_clients (id, client_id, name, client_secret, auth_flow,"
            + " response_type, redirect_uri, support_uri, support_email) values ";
    @TempDir
    static Path conf;
    private static PipelineServer server;

    @BeforeAll
    static void start() throws Exception {
        final List<String> rows = new ArrayList<>(PipelineServer.HR);
        rows.add(CLIENT + "(11, 'report_job', 'Report job', 'rj', 'CLIENT_CRED', 'TOKEN', null, 'https://c/', 'h@c')");
        rows.add(CLIENT + "(12, 'printer', 'Printer', 'pr', 'AUTH_CODE', 'CODE', 'https://c/cb', 'https://c/', 'h@c')");
        rows.add("insert into ords_metadata.user_ords_roles values (31, 'HR Reader')");
        rows.add("insert into ords_metadata.user_ords_privilege_roles values (21, 31, 'HR Reader')");
        rows.add("insert into ords_metadata.user_ords_client_privileges values (12, 21, 'hr.employees', 'Employees', null)");
        rows.add("insert into ords_metadata.user_ords_pending_approvals values (41, 'st', 'admin', 'admin', 12, 'Printer', 'https://c/cb', 'CODE')");
        server = PipelineServer.start(conf, CONTAINER, rows);
        Files.writeString(conf.resolve("global/credentials"), "printer: pr\nreport_job: rj\n", StandardOpenOption.APPEND);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void clientCredentialsTokenForAClientOfThatFlow() throws IOException {
        assertEquals("500 server_error", post("/hr/oauth2/token", "report_job:rj", "grant_type=client_credentials"));
        assertEquals("500 server_error", post("/hr/oauth2/token", null, "grant_type=client_credentials&client_id=report_job&client_secret=rj"));
        assertEquals("401 Unauthorized", post("/hr/oauth2/token", null, "grant_type=client_credentials"));
        assertEquals("400 invalid_request: grant_type", post("/hr/oauth2/token", "admin:adminpw", "grant_type=password"));
        assertEquals("400 invalid_request: code", post("/hr/oauth2/token", "printer:pr", "grant_type=authorization_code"));
        assertEquals("400 invalid_request: client_id", post("/hr/oauth2/token", "admin:adminpw", "grant_type=client_credentials"));
        assertEquals("400 unauthorized_client", post("/hr/oauth2/token", "printer:pr", "grant_type=client_credentials"));
        assertEquals("500 Internal Server Error", post("/hr/oauth2/token", "printer:pr", "grant_type=authorization_code&code=c"));
    }

    @Test
    void authorizationOfAClientByTheLoggedOnUser() throws IOException {
        assertEquals("500 server_error", get("/hr/oauth2/authorize?response_type=code&client_id=printer&state=s", "admin:adminpw"));
        assertEquals("401 Unauthorized", get("/hr/oauth2/authorize?response_type=code&client_id=printer&state=s", null));
        assertEquals("400 invalid_request: response_type", get("/hr/oauth2/authorize?response_type=password&client_id=printer&state=s", "admin:adminpw"));
        assertEquals("400 invalid_request: client_id", get("/hr/oauth2/authorize?response_type=token&client_id=printer&state=s", "admin:adminpw"));
        assertEquals("400 invalid_request: state", get("/hr/oauth2/authorize?response_type=code&client_id=printer", "admin:adminpw"));

        assertEquals("500 server_error", post("/hr/oauth2/authorize", "admin:adminpw", "pending_id=41&state=st&approve="));
        assertEquals("400 invalid_request: pending_id", post("/hr/oauth2/authorize", "printer:pr", "pending_id=41&state=st&approve="));
        assertEquals("400 invalid_request: pending_id", post("/hr/oauth2/authorize", "admin:adminpw", "pending_id=x&approve="));
    }

    @Test
    void revocationOfATokenByTheClient() throws IOException {
        assertEquals("400 unauthorized_client", post("/hr/oauth2/revoke", "printer:pr", "token=t&token_type_hint=refresh_token"));
        assertEquals("401 Unauthorized", post("/hr/oauth2/revoke", null, "token=t"));
        assertEquals("400 invalid_request: token", post("/hr/oauth2/revoke", "printer:pr", "token_type_hint=access_token"));
        assertEquals("400 invalid_request: token_type_hint", post("/hr/oauth2/revoke", "printer:pr", "token=t&token_type_hint=id"));
        assertEquals("400 invalid_request: client_id", post("/hr/oauth2/revoke", "admin:adminpw", "token=t"));
    }

    private static String get(String path, String user) throws IOException {
        return answer(server.open(path, "GET", headers(user)));
    }

    private static String post(String path, String user, String form) throws IOException {
        final Map<String, String> headers = headers(user);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        final HttpURLConnection c = server.open(path, "POST", headers);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    private static Map<String, String> headers(String user) {
        final Map<String, String> headers = new HashMap<>(Map.of("Accept", "application/json"));
        if (user != null) {
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return headers;
    }

    /** The status and the error's message. */
    private static String answer(HttpURLConnection c) throws IOException {
        return c.getResponseCode() + " " + PipelineServer.body(c).replaceAll(".*\"message\":\"([^\"]*)\".*", "$1");
    }
}
