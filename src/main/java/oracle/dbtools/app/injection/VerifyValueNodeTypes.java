/*
 * Computes a value type for each grammar symbol by fixed-point iteration and can print the result
 * as a tree. Starting from the declared types, rules with an empty right side give their head
 * TOKENNODE, then each pass merges the child types of every rule without a dispatch entry and, for
 * each head, merges those per-rule results again. A head's type changes only when that merge is
 * non-null, differs from the current one and no rule of that head has a dispatch entry. Passes
 * repeat until one changes nothing.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Parser;

/**
 * Infers the value type of every grammar symbol (debugging the rule type system): a rule with a
 * reduction method gives its declared type, any other passes on the type its children merge to.
 */
class VerifyValueNodeTypes {
    private final Earley parser;
    private final Parser.Tuple[] sortedRules;
    /**
     * Parallel to sortedRules: a non-null entry at i keeps rule i out of inference and pins its
     * head's type.
     */
    private final SqlInjectionGraph.DispatchInfo[] dispatch;
    private final HashMap<Integer, ValueNode.ValueType> types;

    VerifyValueNodeTypes(Earley parser, HashMap<String, Integer> tokenInt, Parser.Tuple[] sortedRules,
            SqlInjectionGraph.DispatchInfo[] dispatch, HashMap<Integer, ValueNode.ValueType> declared) {
        this.parser = parser;
        this.sortedRules = sortedRules;
        this.dispatch = dispatch;
        // Copied, so the caller's declared map is left as it was.
        this.types = new HashMap<>(declared);
    }

    HashMap<Integer, ValueNode.ValueType> inferTypes() {
        for (Parser.Tuple rule : sortedRules) {
            if (rule.rhs.length == 0) {
                // putIfAbsent keeps any declared type for the head.
                types.putIfAbsent(rule.head, ValueNode.ValueType.TOKENNODE);
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            // Rebuilt each pass, so every head's candidates reflect the types updated in the pass
            // before.
            HashMap<Integer, List<ValueNode.ValueType>> ruleTypes = new HashMap<>();
            for (int i = 0; i < sortedRules.length; i++) {
                Parser.Tuple rule = sortedRules[i];
                if (dispatch[i] != null || rule.rhs.length == 0) {
                    continue;
                }
                ValueNode.ValueType[] children = new ValueNode.ValueType[rule.rhs.length];
                for (int j = 0; j < children.length; j++) {
                    // A child with no type yet contributes null to the merge.
                    children[j] = types.get(rule.rhs[j]);
                }
                ruleTypes.computeIfAbsent(rule.head, h -> new ArrayList<>())
                        .add(ValueNode.ValueType.inferCompatibleType(false, children));
            }
            for (Integer head : ruleTypes.keySet()) {
                ValueNode.ValueType type = ValueNode.ValueType.inferCompatibleType(true,
                        ruleTypes.get(head).toArray(new ValueNode.ValueType[0]));
                // A null merge leaves the type as it is, and a dispatched head keeps its declared
                // type.
                if (type != null && type != types.get(head) && !isDispatched(head)) {
                    types.put(head, type);
                    changed = true;
                }
            }
        }
        return types;
    }

    private boolean isDispatched(int head) {
        // Linear scan over all rules, repeated for each head whose type would change.
        for (int i = 0; i < sortedRules.length; i++) {
            if (sortedRules[i].head == head && dispatch[i] != null) {
                return true;
            }
        }
        return false;
    }

    /** Prints the symbol's type and, to the given depth, the types of its rules' children. */
    void printInferenceTree(int tok, int depth) {
        printInferenceTree(tok, depth, "");
    }

    private void printInferenceTree(int tok, int depth, String indent) {
        System.out.println(indent + parser.allSymbols[tok] + " : " + types.get(tok));
        // Depth 0 prints only the symbol; each further level lists the children of every rule of
        // tok, so a recursive rule is printed again until the depth runs out.
        if (depth <= 0) {
            return;
        }
        for (Parser.Tuple rule : sortedRules) {
            if (rule.head == tok) {
                for (int child : rule.rhs) {
                    printInferenceTree(child, depth - 1, indent + "  ");
                }
            }
        }
    }
}
