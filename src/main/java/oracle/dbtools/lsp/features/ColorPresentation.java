/*
 * Wraps a colour's label and writes it as JSON, passing the text through Util.sugarcoatText inside
 * the quotes.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class ColorPresentation implements Jsonable {
    final String label;

    public ColorPresentation(String label) {
        this.label = label;
    }

    public String toJson() {
        return "{\"label\":\"" + Util.sugarcoatText(label) + "\"}";
    }
}
