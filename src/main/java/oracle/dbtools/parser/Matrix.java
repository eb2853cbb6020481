package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.util.Service;

/**
 * The Earley chart: for every position between tokens, the items (rule, dot, origin) that reach it,
 * the items waiting for each symbol and the symbols completed there with their origins.
 */
public class Matrix {
    final Earley earley;
    final List<Column> columns = new ArrayList<Column>();

    public Matrix(Earley earley) {
        this.earley = earley;
    }

    static class Column {
        final ArrayList<Long> items = new ArrayList<Long>();
        final Set<Long> seen = new HashSet<Long>();
        final Map<Integer, List<Long>> waiting = new HashMap<Integer, List<Long>>();
        /** Service.lPair(symbol, origin) of the symbols completed here */
        final Set<Long> complete = new HashSet<Long>();
    }

    static long item(int rule, int dot, int origin) {
        return ((long) origin << 32) | ((long) rule << 10) | dot;
    }

    static int rule(long item) {
        return (int) (item & 0xffffffffL) >>> 10;
    }

    static int dot(long item) {
        return (int) (item & 0x3ff);
    }

    static int origin(long item) {
        return (int) (item >>> 32);
    }

    void reset(int size) {
        columns.clear();
        for (int i = 0; i <= size; i++)
            columns.add(new Column());
    }

    Column column(int pos) {
        return columns.get(pos);
    }

    void add(int pos, long item) {
        Column c = columns.get(pos);
        if (!c.seen.add(item))
            return;
        c.items.add(item);
        Parser.Tuple t = earley.rules[rule(item)];
        int dot = dot(item);
        if (dot < t.rhs.length)
            c.waiting.computeIfAbsent(t.rhs[dot], k -> new ArrayList<Long>()).add(item);
    }

    /** Whether the symbol derives the tokens [from,to) */
    public boolean contains(int symbol, int from, int to) {
        return to < columns.size() && columns.get(to).complete.contains(Service.lPair(symbol, from));
    }

    boolean hasItem(int pos, int rule, int dot, int origin) {
        return columns.get(pos).seen.contains(item(rule, dot, origin));
    }

    /** The last position that some item reaches: where the parse stopped. */
    public int lastPosition() {
        int ret = 0;
        for (int i = 0; i < columns.size(); i++)
            if (!columns.get(i).items.isEmpty())
                ret = i;
        return ret;
    }

    /** The symbols expected at the position: those some item there waits for. */
    public Set<Integer> expected(int pos) {
        return columns.get(pos).waiting.keySet();
    }

    /** The symbols completed over [from,to) */
    public List<Integer> symbols(int from, int to) {
        List<Integer> ret = new ArrayList<Integer>();
        for (long p : columns.get(to).complete)
            if (Service.lY(p) == from)
                ret.add(Service.lX(p));
        return ret;
    }

    public int size() {
        return columns.size();
    }
}
