package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base of servlets the dispatcher creates per request; the dispatcher initialises each one with
 * the request's servlet context before it serves.
 */
public abstract class HttpServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;
}
