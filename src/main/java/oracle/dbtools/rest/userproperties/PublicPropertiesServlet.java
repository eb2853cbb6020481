/*
 * Returns the public user properties for the pool this request is mapped to, as a JSON collection.
 * The constructor keeps the injected connection, schema override service and JSON mapper, and
 * reduces the mapping target to a string pool identifier. On GET, SchemaOverride looks up that
 * pool's properties through the connection. The list is then streamed as an object with "items",
 * "count" and "hasMore".
 */
package oracle.dbtools.rest.userproperties;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.config.db.UserOrdsProperty;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides(value = HttpServlet.class)
@Dispatches(value = @PathTemplate("/_/public-properties/"))
public class PublicPropertiesServlet extends HttpServletBase {

    private final Connection conn;
	private final ObjectMapper jsonMapper;
	private final String poolIdentifier;
	private final SchemaOverride schemaOverride;



	@Inject
    PublicPropertiesServlet(
    		@Named("ords") Connection conn,
    		SchemaOverride schemaOverride,
    		ObjectMapper jsonMapper,
    		URLMappingTargetIdentifier targetIdentifier) {
	    this.conn = conn;
		this.schemaOverride = schemaOverride;
		this.jsonMapper = jsonMapper;
		// The identifier string is computed once here and keys every later lookup.
		this.poolIdentifier = targetIdentifier.toString();

	}

	private static final long serialVersionUID = -6978918525206263140L;
	
	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The content type is set before the writer is fetched and anything is written, so the
		// header goes out ahead of the body.
		resp.setContentType(ContentTypes.JSON.mediaType());

        List<UserOrdsProperty> publicProperties = schemaOverride.publicProperties(poolIdentifier, conn);
        // Closing the generator at the end of the block flushes the buffered JSON, even when a
        // write fails partway.
        try(JsonGenerator json = jsonMapper.getFactory().createGenerator(resp.getWriter())) {
			json.writeStartObject();
			json.writeArrayFieldStart("items");
			for (UserOrdsProperty property : publicProperties) {
				// Each property is serialized by the mapper into the shared generator, so it
				// becomes one element of the open "items" array.
				jsonMapper.writeValue(json, property);
			}
			json.writeEndArray();
			// The whole list goes out in one response, so "count" is its size and "hasMore" is
			// always false. For example, three properties yield three items, a count of 3 and
			// hasMore false. An empty list yields {"items":[],"count":0,"hasMore":false}.
			json.writeNumberField("count", publicProperties.size());
			json.writeBooleanField("hasMore", false);
			json.writeEndObject();
		}


    }

    
}
