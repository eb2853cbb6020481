package oracle.dbtools.parser.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON value with the name it has in its parent object. A scalar keeps its JSON text in atomic
 * (a string with its quotes and escapes); an object or array keeps its members in composite, an
 * object member under its quoted name.
 */
public class NamedValue {
    private static final ObjectMapper mapper = new ObjectMapper();

    public String name;
    public String atomic;
    public List<NamedValue> composite;
    private boolean object;

    NamedValue(String name, JsonNode node) {
        this.name = name;
        if (node.isObject()) {
            object = true;
            composite = new ArrayList<NamedValue>();
            for (Iterator<Map.Entry<String, JsonNode>> i = node.fields(); i.hasNext();) {
                Map.Entry<String, JsonNode> e = i.next();
                composite.add(new NamedValue('"' + Util.sugarcoatText(e.getKey()) + '"', e.getValue()));
            }
        } else if (node.isArray()) {
            composite = new ArrayList<NamedValue>();
            for (JsonNode el : node)
                composite.add(new NamedValue(null, el));
        } else
            atomic = node.toString();
    }

    public static NamedValue parse(String json) throws IOException {
        return new NamedValue(null, mapper.readTree(json));
    }

    /** The member of an object by its quoted name, or null. */
    public NamedValue child(String quotedKey) {
        if (composite != null)
            for (NamedValue v : composite)
                if (quotedKey.equals(v.name))
                    return v;
        return null;
    }

    public NamedValue firstChild() {
        return composite == null || composite.isEmpty() ? null : composite.get(0);
    }

    @Override
    public String toString() {
        if (atomic != null)
            return atomic;
        StringBuilder b = new StringBuilder();
        boolean isObject = object || !composite.isEmpty() && composite.get(0).name != null;
        b.append(isObject ? '{' : '[');
        for (int i = 0; i < composite.size(); i++) {
            if (0 < i)
                b.append(',');
            if (isObject)
                b.append(composite.get(i).name).append(':');
            b.append(composite.get(i));
        }
        return b.append(isObject ? '}' : ']').toString();
    }
}
