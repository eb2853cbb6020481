/*
 * Pairs a document range with a colour and writes both as one JSON object.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class ColorInformation implements Jsonable {
    final Range range;
    final Color color;

    public ColorInformation(Range range, Color color) {
        this.range = range;
        this.color = color;
    }

    public String toJson() {
        return "{\"range\":" + range.toJson() + ",\"color\":" + color.toJson() + "}";
    }

    @Override
    public boolean equals(Object obj) {
        // The colour is compared with ==, so two entries are equal only when they hold the same
        // Color instance, such as one of the two constants.
        return obj instanceof ColorInformation && ((ColorInformation) obj).range.equals(range) && ((ColorInformation) obj).color == color;
    }

    @Override
    public int hashCode() {
        // Hashing the range alone agrees with equals, because equal entries have equal ranges.
        return range.hashCode();
    }
}
