/*
 * Runs the browser side of the code and implicit grants as a servlet whose flow always ends in a
 * page or a redirect. doGet and doPost check the request with the provider, and the provider's
 * setBearerTokenAndRedirect finishes by throwing RedirectException. service catches that
 * exception, and any OAuthException given a location, and turns it into sendRedirect. The approval
 * page sends the pending id and state as hidden fields, and doPost uses them to find the same
 * pending approval.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.math.BigDecimal;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.oauth.OAuthProviderImpl.ResponseType;
import oracle.dbtools.oauth.OAuthProviderImpl.Status;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The authorization endpoint of the code and implicit grants (RFC 6749 sections 4.1 and 4.2), for a logged-on
 * user. A GET from the client ({@code response_type}, {@code client_id}, {@code state}) sends the user back to the
 * client with a code or token when they approved it before, else shows the approval of the client's scopes; the
 * approval posted back is recorded and sends the user to the client with a code or token, or with access_denied.
 * Redirects relative to the schema, such as the native client's, are made absolute.
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth2/authorize", methods = {"GET", "POST"},
        requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.Authenticated"))
public class OAuthAuthorizationEndpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient OAuthProvider provider;

    @Inject
    OAuthAuthorizationEndpoint(OAuthProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            super.service(req, resp);
        } catch (RedirectException | OAuthException e) {
            // Both exception types carry a location, but they share no type that declares it, so
            // each is cast separately.
            final String location = e instanceof RedirectException ? ((RedirectException) e).location() : ((OAuthException) e).location();
            // An OAuthException never given a redirect has no location, so it is rethrown and ends
            // the request with its own status.
            if (location == null) {
                throw e;
            }
            // resolveLocation resolves the location against this request before the 302 is sent.
            resp.sendRedirect(UriRequest.uriRequest(req).resolveLocation(location));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final RoleBasedPrincipal user = HttpServletRequestPrincipal.principal(req);
        final OAuthClient client = provider.verifyAndGetClient(req.getParameter("response_type"), req.getParameter("client_id"));
        final String state = req.getParameter("state");
        // A null client means verifyAndGetClient rejected the response_type or client_id; that
        // case is reported first, so a request missing both names client_id.
        if (client == null || state == null) {
            throw OAuthException.invalidRequest(client == null ? "client_id" : "state");
        }
        final OAuthApproval approval = provider.checkForExistingApproval(user.getName(), client);
        if (approval.getStatus() == Status.APPROVED) {
            // When approval was given before, this throws a RedirectException to the client, so
            // the page below is never rendered.
            provider.setBearerTokenAndRedirect(req, approval, client, user);
        }
        // A reload with the same state and user reuses the pending id instead of creating another
        // pending entry.
        BigDecimal pendingId = provider.checkForExistingPendingApproval(state, user.getName());
        if (pendingId == null) {
            // A null approval id means no approval row exists for this user and client, so one is
            // created as PENDING; otherwise a pending entry is attached to the existing row.
            pendingId = approval.getId() == null ? provider.createApproval(state, user.getName(), client, Status.PENDING).getPendingId()
                    : provider.createPendingApproval(state, user.getName(), approval.getId());
        }
        final StringBuilder scopes = new StringBuilder();
        for (Scope scope : client.scopes) {
            // A scope's label is shown when it has one, else its name, HTML-escaped.
            scopes.append("<li>").append(Text.escapeHtml(scope.label() == null ? scope.name() : scope.label())).append("</li>");
        }
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write("<!DOCTYPE html><html><body><form method=\"post\"><p>" + Text.escapeHtml(client.name)
                + " asks for access:</p><ul>" + scopes + "</ul><input type=\"hidden\" name=\"pending_id\" value=\"" + pendingId
                + "\"><input type=\"hidden\" name=\"state\" value=\"" + Text.escapeHtml(state)
                + "\"><button name=\"approve\">Approve</button> <button name=\"deny\">Deny</button></form></body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        final RoleBasedPrincipal user = HttpServletRequestPrincipal.principal(req);
        final BigDecimal pendingId;
        try {
            // new BigDecimal throws NullPointerException when pending_id is absent and
            // NumberFormatException when it is not numeric; both become invalid_request naming
            // pending_id.
            pendingId = new BigDecimal(req.getParameter("pending_id"));
        } catch (NullPointerException | NumberFormatException e) {
            throw OAuthException.invalidRequest("pending_id");
        }
        final OAuthClient client = provider.getClientFromPending(pendingId, user.getName());
        // Only the presence of the approve button counts as approval; Deny, or a post with neither
        // button, is a denial.
        final boolean approved = req.getParameter("approve") != null;
        // PENDING is passed as the expected current status, so the change applies to an approval
        // that is still pending.
        final OAuthApproval approval = provider.updatePendingApproval(client, pendingId, user.getName(),
                approved ? Status.APPROVED : Status.DENIED, Status.PENDING);
        if (approved) {
            // Throws a RedirectException carrying the code or token, so the access_denied line
            // below runs only on denial.
            provider.setBearerTokenAndRedirect(req, approval, client, user);
        }
        // A TOKEN client gets the error in the fragment, matching where an implicit grant puts its
        // token; others get it in the query.
        throw OAuthException.accessDenied().redirect(client.responseType == ResponseType.TOKEN,
                OAuthProviderImpl.redirectUri(client), req.getParameter("state"));
    }
}
