package oracle.dbtools.standalone;

import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The data sources that the server configuration ({@code jetty.xml} and {@code etc/*.xml}, where it is known as
 * {@code jdbcDataSources}) registers by name for the web application.
 */
public final class DataSourceMap extends ConcurrentHashMap<String, DataSource> {
	private static final long serialVersionUID = 1L;
	private static final DataSourceMap INSTANCE = new DataSourceMap();

	private DataSourceMap() {
	}

	public static DataSourceMap getInstance() {
		return INSTANCE;
	}
}
