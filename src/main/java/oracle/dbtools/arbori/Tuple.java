package oracle.dbtools.arbori;

import java.util.Arrays;

import oracle.dbtools.parser.ParseNode;

/**
 * One row of a predicate: a parse node per attribute, in the predicate's attribute order.
 */
public class Tuple {
    final ParseNode[] values;

    Tuple(ParseNode[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tuple && Arrays.equals(values, ((Tuple) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("<");
        for (ParseNode n : values)
            b.append(b.length() == 1 ? "" : ",").append(n == null ? "?" : n.interval());
        return b.append('>').toString();
    }
}
