/*
 * Rule tuple with a dot at index pos, used to rank next-token suggestions by a long weight. Each
 * constructor keeps the right-hand side only up to the symbol at pos and marks a cut with a final
 * "...". The first builds from a raw rule; the others derive a rule from an existing one by
 * substituting symbols, halving its weight and adding harvested frequencies from HarvestDoc where
 * available. merge sums weights of equal rules, while isRedundant and isPresentable are filters
 * over such a list.
 */
package oracle.dbtools.parser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.doc.DocURL;
import oracle.dbtools.parser.plsql.doc.HarvestDoc;
import oracle.dbtools.util.Service;

/**
 * RecognizedRule(s) are yielding suggestions for the next token
 */
public class RecognizedRule extends RuleTuple {
    /**
     * X and Y are copied unchanged into derived rules and act as tie-breakers in compareTo.
     */
    public int X = -1;
    public int Y = -1;
    public long weight = 0;
    public int pos;

    /**
     * For rhs a b c d and pos 1 the stored rhs is a b ...; when pos is the last index or beyond,
     * the given array is kept as it is. weight is factor plus factor times the harvested frequency
     * of the pair (symbol at pos, head); any Throwable there, a symbol missing from symbolIndexes
     * included, leaves it at factor.
     */
    public RecognizedRule(final String head, final String[] rhs, final int pos, final int x, final int y, final int factor) {
        super(head, (String[]) null);
        this.pos = pos;
        int len = rhs.length;
        if (pos+2 <= len) {
            len=pos+2;
            this.rhs = new String[len];
            for (int i=0; i<pos+1; i++) {
                this.rhs[i]=rhs[i];
            }
            this.rhs[pos+1]="...";
        } else 
            this.rhs = rhs;
        this.X = x;
        this.Y = y;
        this.weight = 1*factor;
        try {
            final int h = SqlEarley.getInstance().symbolIndexes.get(head).intValue();
            final int s = SqlEarley.getInstance().symbolIndexes.get(rhs[pos]).intValue();
            final Integer w = HarvestDoc.getFrequencies().get(Service.lPair(s, h));
            if (w != null)
                this.weight += (w.intValue()*factor);
        } catch (Throwable t) {
            // in case harvest has not run
        }
    }

    public RecognizedRule(final RecognizedRule src, final int at, final int[] replacement) {
        this(src, at, replacement, -1);
    }

    /**
     * Replaces the symbol at index at with the grammar symbols numbered in replacement, shifting
     * pos when at lies before it. For a b c, pos 0, at 0 and replacement x y, len is capped at 2
     * and the result is x ...: y is written, then overwritten by the marker. weight is half the
     * source's plus the unscaled frequency of (replacement[0], parent) when parent is positive;
     * the shorter constructor passes -1, which skips it.
     */
    public RecognizedRule(final RecognizedRule src, final int at, final int[] replacement, final int parent) {
        super(src.head, (String[]) null);
        if (at < src.pos)
            this.pos = src.pos + replacement.length - 1;
        else
            this.pos = src.pos;
        int len = src.rhs.length+replacement.length-1;
        if (pos+2 <= len) {
            len=pos+2;
        }
        this.rhs = new String[len];
        for (int i=0; i<at; i++) {
            this.rhs[i]=src.rhs[i];
        }
        for (int i=0; i<replacement.length && at+i<len; i++) {
            this.rhs[at+i]=SqlEarley.getInstance().allSymbols[replacement[i]];
        }
        for (int i=at+1; i<src.rhs.length && i+replacement.length-1<len; i++) {
            this.rhs[i+replacement.length-1]=src.rhs[i];
        }
        if (len == pos+2)
            this.rhs[len-1]="...";
        this.X = src.X;
        this.Y = src.Y;
        this.weight = src.weight/2;
        try {
            if (0 < parent) {
                final Integer w = HarvestDoc.getFrequencies().get(Service.lPair(replacement[0], parent));
                if (w != null)
                    this.weight += w.intValue();
            }
        } catch (Throwable t) {
            // in case harvest has not run
        }

    }

    public RecognizedRule(final RecognizedRule src, final String[] replacement) {
        this(src, replacement, null);
    }

    /**
     * Puts replacement in front of the source's symbols from its pos on, so pos becomes
     * replacement.length and points at the source's dotted symbol. For a b c, pos 1 and
     * replacement p q the result is p q b .... The new rule keeps src.head; head only selects the
     * frequency added to half the source weight, and null adds none.
     */
    public RecognizedRule(final RecognizedRule src, final String[] replacement, final String head) {
        super(src.head, (String[]) null);
        int len = src.rhs.length - src.pos + replacement.length;
        this.pos = replacement.length;
        if (pos+2 <= len) {
            len=pos+2;
        }
        this.rhs = new String[len];
        for (int i=0; i<pos; i++) {
            this.rhs[i]=replacement[i];
        }
        for (int i=pos; i<rhs.length; i++) {
            this.rhs[i]=src.rhs[i-pos+src.pos];
        }
        if (len == pos+2) 
            this.rhs[len-1]="...";
        this.X = src.X;
        this.Y = src.Y;
        this.weight = src.weight/2;
        try {
            if (head!=null) {
                final int h = SqlEarley.getInstance().symbolIndexes.get(head).intValue();
                final int s = SqlEarley.getInstance().symbolIndexes.get(rhs[pos]).intValue();
                final Integer w = HarvestDoc.getFrequencies().get(Service.lPair(s, h));
                if (w != null)
                    this.weight += w.intValue();
            }
        } catch (Throwable t) {
            // in case harvest has not run
        }

    }

    /**
     * True when the rhs ends in the "..." marker right after the symbol at pos.
     */
    public boolean isTruncated() {
        return pos == rhs.length-2 && "...".equals(rhs[rhs.length-1]);
    }

    /**
     * False once some symbol other than "..." has no railroad doc, is neither a quoted keyword nor
     * identifier, and heads some rule of the SqlEarley grammar.
     */
    public boolean isPresentable() {
        for (int i = 0; i < rhs.length; i++) {
            if (!"...".equals(rhs[i])) {
                final int code = SqlEarley.getInstance().symbolIndexes.get(rhs[i]).intValue();
                final Map<Integer, DocURL> railroads = HarvestDoc.getRailroads();
                final DocURL tdoc = railroads.get(code);
                if (tdoc == null && rhs[i].charAt(0) != '\'' && !"identifier".equals(rhs[i])) {
                    final Parser.Tuple[] tuples = SqlEarley.getInstance().rules;
                    for (int j = 0; j < tuples.length; j++) {
                        final Parser.Tuple candidate = tuples[j];
                        if (candidate.head == code)
                            return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Redundant if another truncated rule with the same pos equals this one plus a final "...", or
     * has the same rhs and at least this weight, so on equal weights both copies count as
     * redundant.
     */
    public boolean isRedundant(final List<RecognizedRule> rules) {
        boolean ret = false;
        for (final RecognizedRule candidate : rules) {
            if (this != candidate && pos == candidate.pos && candidate.isTruncated()) {
                if (rhs.length + 1 == candidate.rhs.length) {
                    ret = true;
                    for (int i = 0; i < rhs.length; i++) {
                        if (!rhs[i].equals(candidate.rhs[i])) {
                            ret = false;
                            break;
                        }
                    }
                    if (ret)
                        return ret;
                }
                if (rhs.length == candidate.rhs.length) {
                    ret = true;
                    for (int i = 0; i < rhs.length; i++) {
                        if (!rhs[i].equals(candidate.rhs[i])) {
                            ret = false;
                            break;
                        }
                    }
                    if (ret && this.weight <= candidate.weight)
                        return ret;
                }
            }
        }

        return false;
    }

    public boolean isKeyword() {
        final String s = rhs[pos];
        return s.charAt(0) == '\'';
    }

    /**
     * Each addendum rule adds its weight to the first equal rule in rules, or is added itself when
     * none equals it.
     */
    public static void merge(final Collection<RecognizedRule> rules, final Collection<RecognizedRule> addendum) {
        for (final RecognizedRule candidate : addendum) {
            boolean matches = false;
            for (final RecognizedRule cmp : rules) {
                if (cmp.equals(candidate)) {
                    matches = true;
                    cmp.weight += candidate.weight;
                    break;
                }
            }
            if (!matches)
                rules.add(candidate);
        }
    }

    /**
     * Orders by head, rhs symbols, rhs length, pos, X, Y and finally weight; obj must be a
     * RecognizedRule once the first checks tie.
     */
    public int compareTo(final Object obj) {
        final RuleTuple src = (RuleTuple) obj;
        int cmp = head.compareTo(src.head);
        if (cmp != 0)
            return cmp;
        for (int i = 0; i < rhs.length && i < src.rhs.length; i++) {
            if (rhs[i].compareTo(src.rhs[i]) != 0)
                return rhs[i].compareTo(src.rhs[i]);
        }
        cmp = rhs.length - src.rhs.length;
        if (cmp != 0)
            return cmp;
        final int posDelta = this.pos - ((RecognizedRule) obj).pos;
        if (posDelta != 0)
            return posDelta;
        final int xDelta = this.X - ((RecognizedRule) obj).X;
        if (xDelta != 0)
            return xDelta;
        final int yDelta = this.Y - ((RecognizedRule) obj).Y;
        if (yDelta != 0)
            return yDelta;
        return compareWeight(obj);
    }

    public int compareWeight(final Object obj) {
        final RecognizedRule o = (RecognizedRule) obj;
        return this.weight - o.weight > 0 ? 1 : this.weight - o.weight < 0 ? -1 : 0;
    }

    /**
     * Marks pos with >!< before its symbol: head stmt, rhs a b ..., pos 1 prints "stmt: a >!< b
     * ...".
     */
    public String toString() {
        final StringBuffer b = new StringBuffer();
        if (head != null)
            b.append(head + ":");
        int i = -1;
        for (final String t : rhs) {
            i++;
            if (i == pos)
                b.append(" >!<");
            b.append(" " + t);
        }

        return b.toString();
    }
}
