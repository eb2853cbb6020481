package oracle.dbtools.plugin.api.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

class JSONStreamsTest {

    @Test
    void writesObjectsAndArraysThatReadBack() {
        final StringWriter text = new StringWriter();
        final JSONWriter json = new JSONStreams().jsonWriter(text);
        json.startObject();
        json.property("name", "a \"quoted\"\nname");
        json.property("missing", null);
        json.propertyName("roles");
        json.startArray();
        json.value("r1");
        json.value(true);
        json.startObject().endObject();
        json.endArray();
        json.endObject();
        // nothing is held back for a flush
        assertEquals("{\"name\":\"a \\\"quoted\\\"\\nname\",\"missing\":null,\"roles\":[\"r1\",true,{}]}", text.toString());

        final JSONObject read = new JSONObjects().read(new StringReader(text.toString()));
        assertEquals("a \"quoted\"\nname", read.get("name"));
        final JSONArray roles = (JSONArray) read.get("roles");
        assertEquals(3, roles.size());
        assertEquals("r1", roles.values().iterator().next());
    }

    @Test
    void builderRendersPropertiesInOrder() {
        final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        json.p("user", "SCOTT").p("db-major-version", Integer.valueOf(19)).p("db-is-cdb", Boolean.TRUE).p("url", null);
        final StringWriter text = new StringWriter();
        JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
        assertEquals("{\"user\":\"SCOTT\",\"db-major-version\":19,\"db-is-cdb\":true,\"url\":null}", text.toString());
    }
}
