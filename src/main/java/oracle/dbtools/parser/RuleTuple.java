/*
 * Holds one grammar rule as a head symbol name and the names on its right side, compared, hashed
 * and printed by value so rules can sit in sorted or hashed sets.
 */
package oracle.dbtools.parser;

import java.util.Arrays;

/**
 * A grammar rule by symbol names: head and right side.
 */
@SuppressWarnings("rawtypes")
public class RuleTuple implements Comparable {
    public String head;
    public String[] rhs;

    public RuleTuple(String head, String[] rhs) {
        this.head = head;
        this.rhs = rhs;
    }

    public int compareTo(Object obj) {
        RuleTuple src = (RuleTuple) obj;
        int cmp = head.compareTo(src.head);
        if (cmp != 0)
            return cmp;
        // Compares right sides name by name up to the shorter length; when one side is a prefix of
        // the other, the shorter sorts first, e.g. [a] before [a, b] because 1 - 2 = -1.
        for (int i = 0; i < rhs.length && i < src.rhs.length; i++) {
            cmp = rhs[i].compareTo(src.rhs[i]);
            if (cmp != 0)
                return cmp;
        }
        return rhs.length - src.rhs.length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RuleTuple && ((RuleTuple) obj).head.equals(head) && Arrays.equals(((RuleTuple) obj).rhs, rhs);
    }

    @Override
    public int hashCode() {
        return head.hashCode() ^ Arrays.hashCode(rhs);
    }

    @Override
    public String toString() {
        return head + ": " + String.join(" ", rhs) + ";";
    }
}
