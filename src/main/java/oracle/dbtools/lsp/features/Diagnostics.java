/*
 * One language-server diagnostic, a range plus a message and an optional severity, rendered by
 * toJson, which also drives hashing, equality and toString.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Diagnostics implements Jsonable {
    Range range;
    Integer severity = null;
    public static final int WARNING = 2;

    String message;

    public Diagnostics(Range range, String message) {
        this.range = range;
        this.message = message;
    }

    public Diagnostics( Range range, String message, Integer severity) {
        this.range = range;
        this.message = message;
        this.severity = severity;
    }

    public String toJson() {
        // A null severity leaves the key out, giving { "range": ..., "message": "..." }; the
        // message goes through Util.sugarcoatText before being quoted.
        return "{ \"range\": " + range.toJson() + ", \"message\": \"" + Util.sugarcoatText(message) + "\""+ 
        ( severity == null ? "" : ", \"severity\": " + severity + "" ) +  " }";
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        // Equal to any object whose toString yields the same JSON text.
        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return this.toJson();
    }
}
