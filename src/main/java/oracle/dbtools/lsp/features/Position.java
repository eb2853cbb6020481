/*
 * Writes a line and character pair as JSON and gives positions equality by value.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/** A place in a document: line and character, both from 0. */
public class Position implements Jsonable {
    public final int line;
    public final int character;

    public Position(int line, int character) {
        this.line = line;
        this.character = character;
    }

    public String toJson() {
        return "{\"line\":" + line + ",\"character\":" + character + "}";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Position && ((Position) obj).line == line && ((Position) obj).character == character;
    }

    @Override
    public int hashCode() {
        return line * 31 + character;
    }
}
