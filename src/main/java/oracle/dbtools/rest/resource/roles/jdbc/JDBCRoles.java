/*
 * Serves the current schema's role names as a JSON collection. The constructor builds the
 * generator metadata once, around a fixed SQL query. Each GET hands that metadata, along with the
 * request and response, to the "json/query" generator, which runs the query and writes the result.
 */
package oracle.dbtools.rest.resource.roles.jdbc;

import java.io.IOException;
import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

@Provides()
@Dispatches(value = { @PathTemplate("/oauth2/roles/") })
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class JDBCRoles extends HttpServlet {

	private final ResourceGeneratorMetadata collectionMetadata;
	private final ResourceGenerators generators;

	@Inject
	JDBCRoles(ResourceGenerators generators, @Named("ords") Connection conn) {
		// The query text never changes, so every request shares this one metadata object. Ordering
		// by name keeps the listing in a stable order across calls.
		this.collectionMetadata = generators.builder().content("select name from ords_metadata.user_ords_roles order by name").build();
		this.generators = generators;
	}

	private static final long serialVersionUID = -6099826945505234870L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The generator writes the whole response body itself, so nothing else is written here.
		generators.generate("json/query", collectionMetadata, request, response);

	}
}
