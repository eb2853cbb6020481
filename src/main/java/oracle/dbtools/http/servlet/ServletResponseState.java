package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Remembers whether a body was written; {@code sendError} only sets the status, leaving the body
 * to the error page.
 */
public class ServletResponseState extends HttpServletResponseWrapper {
    private boolean bodyStarted;
    private String errorMessage;

    public ServletResponseState(HttpServletResponse response) {
        super(response);
    }

    /**
     * True when the status is an error and nothing has been written yet.
     */
    public boolean requiresResponseBody() {
        return getStatus() >= 400 && !bodyStarted && !isCommitted();
    }

    /**
     * The message given to {@code sendError}, or null.
     */
    public String errorMessage() {
        return errorMessage;
    }

    @Override
    public void sendError(int sc) {
        sendError(sc, null);
    }

    @Override
    public void sendError(int sc, String msg) {
        resetBuffer();
        setStatus(sc);
        errorMessage = msg;
        bodyStarted = false;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        bodyStarted = true;
        return super.getOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        bodyStarted = true;
        return super.getWriter();
    }
}
