/*
 * Collects replacement texts keyed by range for one URI and writes them as the changes map of the
 * JSON, holding one list of text edits.
 */
package oracle.dbtools.lsp.features;

import java.util.Map;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

/** Text replacements in one document. */
public class WorkspaceEdit implements Jsonable {
    final String uri;
    final Map<Range, String> changes;

    public WorkspaceEdit(String uri, Map<Range, String> changes) {
        this.uri = uri;
        this.changes = changes;
    }

    public String toJson() {
        // The URI becomes the only key of the changes object.
        StringBuilder b = new StringBuilder("{\"changes\":{\"" + Util.sugarcoatText(uri) + "\":[");
        String sep = "";
        // Edits are written in the map's iteration order, and an empty map gives an empty list;
        // sep puts a comma before every entry after the first.
        for (Map.Entry<Range, String> e : changes.entrySet()) {
            b.append(sep).append("{\"range\":").append(e.getKey().toJson()).append(",\"newText\":\"")
                    .append(Util.sugarcoatText(e.getValue())).append("\"}");
            sep = ",";
        }
        return b.append("]}}").toString();
    }
}
