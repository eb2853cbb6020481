package oracle.dbtools.url.mapping.db;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Which connection a path needs beyond the mapped schema's. No servlet of this program asks for
 * an administrator's connection, so every path gets the default (null).
 */
@Provides
public class ConnectionSchemaTypePatterns {
	public ConnectionSchemaType connectionSchemaType(HttpServletRequest request) {
		return null;
	}
}
