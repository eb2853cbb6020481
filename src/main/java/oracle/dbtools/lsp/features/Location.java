/*
 * Pairs a document URI with a range and writes both as JSON, passing the URI through
 * Util.sugarcoatText.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Location implements Jsonable {
    final String uri;
    final Range range;

    public Location(String uri, Range range) {
        this.uri = uri;
        this.range = range;
    }

    public String toJson() {
        return "{\"uri\":\"" + Util.sugarcoatText(uri) + "\",\"range\":" + range.toJson() + "}";
    }
}
