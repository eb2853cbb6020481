/*
 * Spans two positions and writes them as a JSON start/end object; its value equality and hash let
 * WorkspaceEdit use ranges as map keys.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class Range implements Jsonable {
    public final Position start;
    public final Position end;

    public Range(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    public String toJson() {
        return "{\"start\":" + start.toJson() + ",\"end\":" + end.toJson() + "}";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Range && ((Range) obj).start.equals(start) && ((Range) obj).end.equals(end);
    }

    @Override
    public int hashCode() {
        // Combines the two position hashes, so ranges that are equal also hash alike.
        return start.hashCode() * 31 + end.hashCode();
    }
}
