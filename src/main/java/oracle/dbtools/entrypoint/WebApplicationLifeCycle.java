package oracle.dbtools.entrypoint;

import javax.servlet.ServletContext;

/**
 * Told when the web application starts and stops.
 */
public interface WebApplicationLifeCycle {
    void startup(ServletContext servletContext);

    void shutdown(ServletContext servletContext);
}
