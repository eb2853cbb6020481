package oracle.dbtools.oauth;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The page that a native client's user is sent to ({@link OAuthProviderImpl#redirectUri(OAuthClient)}), for the user
 * to hand its content to the client: it shows the parameters of the query (the code or the error) and of the fragment
 * (a token).
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth2/native", methods = "GET"))
public class OAuthNativeEndpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Inject
    OAuthNativeEndpoint() {
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final StringBuilder parameters = new StringBuilder();
        for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
            for (String value : parameter.getValue()) {
                parameters.append("<dt>").append(Text.escapeHtml(parameter.getKey())).append("</dt><dd>")
                        .append(Text.escapeHtml(value)).append("</dd>");
            }
        }
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write("<!DOCTYPE html><html><body><dl id=\"parameters\">" + parameters + "</dl><script>"
                + "for (const [name, value] of new URLSearchParams(location.hash.substring(1))) {"
                + " for (const [tag, text] of [['dt', name], ['dd', value]]) {"
                + " const item = document.createElement(tag); item.textContent = text;"
                + " document.getElementById('parameters').appendChild(item); } }</script></body></html>");
    }
}
