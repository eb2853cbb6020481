package oracle.dbtools.standalone;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Hands the {@link DataSourceMap} to the web application as the context attribute named by its class.
 */
public class DataSourceMapInitializer implements ServletContextListener {

	@Override
	public void contextInitialized(final ServletContextEvent event) {
		event.getServletContext().setAttribute(DataSourceMap.class.getName(), DataSourceMap.getInstance());
	}

	@Override
	public void contextDestroyed(final ServletContextEvent event) {
		event.getServletContext().removeAttribute(DataSourceMap.class.getName());
	}
}
