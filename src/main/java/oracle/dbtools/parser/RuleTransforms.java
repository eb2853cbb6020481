package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rewrites of rule sets.
 */
public class RuleTransforms {

    /**
     * Removes the empty rules: every rule with symbols that may derive nothing gets the variants
     * without them (so "a: b X_opt c" gives "a: b c" too), and the empty rules go.
     */
    public static void eliminateEmptyProductions(Set<RuleTuple> rules) {
        Set<String> nullable = new HashSet<String>();
        for (boolean changed = true; changed;) {
            changed = false;
            for (RuleTuple r : rules) {
                boolean all = true;
                for (String s : r.rhs)
                    all &= nullable.contains(s);
                if (all)
                    changed |= nullable.add(r.head);
            }
        }
        List<RuleTuple> added = new ArrayList<RuleTuple>();
        for (RuleTuple r : rules) {
            List<List<String>> variants = new ArrayList<List<String>>();
            variants.add(new ArrayList<String>());
            for (String s : r.rhs) {
                List<List<String>> next = new ArrayList<List<String>>();
                for (List<String> v : variants) {
                    if (nullable.contains(s))
                        next.add(new ArrayList<String>(v));
                    v.add(s);
                    next.add(v);
                }
                variants = next;
            }
            for (List<String> v : variants)
                if (!v.isEmpty() && !(v.size() == 1 && v.get(0).equals(r.head)))
                    added.add(new RuleTuple(r.head, v.toArray(new String[0])));
        }
        rules.clear();
        rules.addAll(added);
    }
}
