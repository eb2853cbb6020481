/*
 * Builds a tree of outline entries, each with a name, a range and a numeric kind, and writes the
 * tree as nested JSON by calling toJson on each child.
 */
package oracle.dbtools.lsp.features;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

/** An entry of the document outline, with the entries below it. */
public class DocumentSymbol implements Jsonable {
    /**
     * The constructor takes a plain int kind, so getValue is the way to turn one of these
     * constants into that int.
     */
    public enum SymbolKind {
        Module(2), Namespace(3), Property(7), Function(12), Variable(13);

        private final int value;

        SymbolKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    final String name;
    final Range range;
    final int kind;
    /**
     * Starts empty; addChildren appends, and each call adds to what earlier calls added.
     */
    final List<DocumentSymbol> children = new LinkedList<DocumentSymbol>();

    public DocumentSymbol(String name, Range range, int kind) {
        this.name = name;
        this.range = range;
        this.kind = kind;
    }

    public void addChildren(List<DocumentSymbol> add) {
        children.addAll(add);
    }

    public String toJson() {
        // The same range is written as both range and selectionRange.
        StringBuilder b = new StringBuilder("{\"name\":\"" + Util.sugarcoatText(name) + "\",\"kind\":" + kind
                + ",\"range\":" + range.toJson() + ",\"selectionRange\":" + range.toJson() + ",\"children\":[");
        // A comma goes before every child except the first.
        for (int i = 0; i < children.size(); i++)
            b.append(0 < i ? "," : "").append(children.get(i).toJson());
        return b.append("]}").toString();
    }
}
