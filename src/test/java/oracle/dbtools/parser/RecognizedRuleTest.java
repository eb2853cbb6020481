/*
 * Checks that RecognizedRule sorts by head, then by right side, then by position, and that merge
 * adds the weights of equal rules while keeping rules that differ.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class RecognizedRuleTest {

    @Test
    void orderedByHeadThenRightSideThenPosition() {
        // The position argument places the >!< marker before that symbol of the right side.
        String[] rhs = { "'SELECT'", "select_list", "'FROM'", "table_list" };
        TreeSet<RecognizedRule> rules = new TreeSet<RecognizedRule>();
        // From the merge test, the last argument is the weight; the two query_block rules differ
        // only in position.
        rules.add(new RecognizedRule("query_block", rhs, 1, 0, 1, 2));
        rules.add(new RecognizedRule("another", rhs, 1, 0, 1, 2));
        rules.add(new RecognizedRule("query_block", rhs, 0, 0, 1, 2));
        List<String> texts = new ArrayList<String>();
        for (RecognizedRule r : rules)
            texts.add(r.toString());
        // another sorts before query_block by head, and position 0 sorts before position 1.
        assertEquals(List.of("another: 'SELECT' >!< select_list ...", "query_block: >!< 'SELECT' ...",
                "query_block: 'SELECT' >!< select_list ..."), texts);
    }

    @Test
    void mergeAddsWeightsOfEqualRules() {
        String[] rhs = { "'SELECT'", "select_list" };
        List<RecognizedRule> rules = new ArrayList<RecognizedRule>(List.of(new RecognizedRule("q", rhs, 1, 0, 1, 2)));
        // The two q rules are equal apart from weight, so 2 + 3 gives 5; r differs in head and is
        // added, giving 2 rules.
        RecognizedRule.merge(rules, List.of(new RecognizedRule("q", rhs, 1, 0, 1, 3), new RecognizedRule("r", rhs, 1, 0, 1, 1)));
        assertEquals(2, rules.size());
        assertEquals(5, rules.get(0).weight);
    }
}
