/*
 * Holds a grammar by number: the symbol names, the map from name to number, and the rules whose
 * indexes other code stores in place of rules. Tuple is an inner class so that it can print its
 * symbols by name from the parser that owns it.
 */
package oracle.dbtools.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parser over numbered grammar symbols.
 */
public abstract class Parser {
    /**
     * Indexed by symbol number; symbolIndexes maps each name back to its number.
     */
    public String[] allSymbols = new String[0];
    public Map<String, Integer> symbolIndexes = new HashMap<String, Integer>();
    /**
     * Indexed by rule number, which Matrix items pack together with the dot and the origin.
     */
    public Tuple[] rules = new Tuple[0];

    public Parser() {
    }

    public abstract ParseNode parse(List<LexerToken> src);

    /**
     * A rule by symbol numbers, ordered by head, then right side length, then right side symbols.
     */
    public class Tuple implements Comparable<Tuple> {
        public int head;
        public int[] rhs;

        public Tuple(int head, int[] rhs) {
            this.head = head;
            this.rhs = rhs;
        }

        /**
         * A shorter right side sorts first when the heads are equal, so "a: b" comes before "a: b
         * c".
         */
        public int compareTo(Tuple o) {
            if (head != o.head)
                return Integer.compare(head, o.head);
            if (rhs.length != o.rhs.length)
                return Integer.compare(rhs.length, o.rhs.length);
            for (int i = 0; i < rhs.length; i++)
                if (rhs[i] != o.rhs[i])
                    return Integer.compare(rhs[i], o.rhs[i]);
            return 0;
        }

        @Override
        public String toString() {
            // Prints "head: s1 s2;" by looking up each number in allSymbols.
            StringBuilder b = new StringBuilder(allSymbols[head] + ":");
            for (int s : rhs)
                b.append(' ').append(allSymbols[s]);
            return b.append(';').toString();
        }
    }
}
