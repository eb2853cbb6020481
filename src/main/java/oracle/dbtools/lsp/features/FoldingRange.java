/*
 * Describes a foldable span by its start and end line and writes it as JSON; equality by value and
 * a matching hash let equal spans collapse in hash-based sets.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/** Lines (from 0) that the editor can fold. */
public class FoldingRange implements Jsonable {
    final int startLine;
    final int endLine;

    public FoldingRange(int startLine, int endLine) {
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public String toJson() {
        return "{\"startLine\":" + startLine + ",\"endLine\":" + endLine + "}";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FoldingRange && ((FoldingRange) obj).startLine == startLine && ((FoldingRange) obj).endLine == endLine;
    }

    @Override
    public int hashCode() {
        return startLine * 31 + endLine;
    }
}
