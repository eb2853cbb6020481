package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Handles the requests that no context served: a request for the server root is redirected to the static
 * resources context when there is one, else to the web application's context; anything else is not found.
 */
class JettyDefaultHandler extends AbstractHandler {
	private final String contextPath;
	private final String staticContextPath;

	JettyDefaultHandler(final String contextPath, final String staticContextPath) {
		this.contextPath = contextPath;
		this.staticContextPath = staticContextPath;
	}

	@Override
	public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {

		if (response.isCommitted() || baseRequest.isHandled()) {
			return;
		}

		baseRequest.setHandled(true);

		final String home = staticContextPath == null ? contextPath : staticContextPath;

		if ("/".equals(target) && home != null && !"/".equals(home)
				&& ("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()))) {
			response.sendRedirect(home.endsWith("/") ? home : home + "/");
		}
		else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
