package oracle.dbtools.arbori;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.ParseNode;

/**
 * A predicate evaluated over one parse tree: named attributes and the tuples of nodes that
 * satisfy it.
 */
public class MaterializedPredicate {
    final List<String> attributes;
    final List<Tuple> tuples;

    MaterializedPredicate(List<String> attributes, List<Tuple> tuples) {
        this.attributes = attributes;
        this.tuples = tuples;
    }

    /** The position of the attribute, null when the predicate has no such attribute. */
    public Integer getAttribute(String name) {
        int i = attributes.indexOf(name);
        return i < 0 ? null : i;
    }

    public String getAttribute(int i) {
        return attributes.get(i);
    }

    public ParseNode getAttribute(Tuple t, String name) {
        int i = attributes.indexOf(name);
        return i < 0 ? null : t.values[i];
    }

    public List<Tuple> getTuples() {
        return tuples;
    }

    public int arity() {
        return attributes.size();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(attributes.toString());
        for (Tuple t : tuples)
            b.append('\n').append(t);
        return b.toString();
    }

    static MaterializedPredicate unit() {
        List<Tuple> one = new ArrayList<Tuple>();
        one.add(new Tuple(new ParseNode[0]));
        return new MaterializedPredicate(new ArrayList<String>(), one);
    }
}
