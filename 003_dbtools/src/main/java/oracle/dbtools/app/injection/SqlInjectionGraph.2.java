package oracle.dbtools.app.injection;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parser;

public class SqlInjectionGraph {
    private final DispatchInfo[] dispatch;
    private final HashMap<String, Integer> tokenInt;
    private final Earley parser;
    private final Parser.Tuple[] sortedRules;

    static class DispatchInfo {
        Reduction annotation;
        NodeParser parser;

        public DispatchInfo(Reduction annotation, NodeParser parser) {
            super();
            this.annotation = annotation;
            this.parser = parser;
        }

        @Override
        public String toString() {
            return "DispatchInfo [annotation=" + annotation + ", parser=" + parser + "]";
        }
    }


    /*------------------------------------------------------------------------
     * Annotations here control the Java reflection bindings
     * from the parser into the reduction methods.
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Tokens {
        Token[] value();
    }


    /**
     * Declares the value type of the named tokens; checked against the
     * inferred types when the rule type system is being debugged.
     */
    @Repeatable(Tokens.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Token {
        String[] token();

        ValueNode.ValueType type();


    }

    /**
     * Right-hand side tokens whose positions in the rule are passed to the
     * handler method as an index array (-1 where the token is absent).
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PickTokens {
        String[] tokens();
    }

    /**
     * Indicate what type of value this method returns for the SqlInjection Value Node tree.
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Returns {
        ValueNode.ValueType type();
    }



    /**
     * Grammar rules handled by the method. Each string is either
     * "head: rhs rhs ...", naming one rule, or just "head", matching
     * all of the rules of that non-terminal.
     * genericChildren lists the value types allowed for the children of
     * rules given without a colon.
     */

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Reduction {
        String[] rules();
        boolean beforeChildren() default false;
        ValueNode.ValueType[] genericChildren() default { };
    }

    /**
     * Fills the dispatch table from the methods annotated with {@link Reduction}
     * and, when the rule type system is being debugged, verifies the declared
     * value types.
     */
    private void initializeDispatch() {
        // This code depends on the actual parser used, especially the Tuple class.
        HashMap<Integer, ValueNode.ValueType> tokenTypesDeclared = new HashMap<>();
        if (Debug.DUMP_GRAMMAR.debug) {
            System.out.println("Dumping grammar to " + Debug.DUMP_GRAMMAR.parms[0]);
            try (FileWriter writer = new FileWriter((String) (Debug.DUMP_GRAMMAR.parms[0]))) {

                for (String sym: parser.allSymbols) {
                    writer.write(sym + System.lineSeparator());
                }
                writer.write("----------------------------------------------------" + System.lineSeparator());
                for (Parser.Tuple rule: sortedRules) {
                    writer.write(tupleToString(rule) + System.lineSeparator());
                }
            } catch (IOException e) {
                throw new InternalError(e);
            }
            throw new InternalError("DUMP_GRAMMAR(true), exiting");
        }
        // Seed the value types of these non-terminals.
        Debug.RULE_TYPE_SYSTEM.outln("Filling dispatch table: ");
        for (Object[] tokType : new Object[][] {
                    { "function", ValueNode.ValueType.EXPRNODE },
                    { "identifier", ValueNode.ValueType.DOTTEDNODE },
                    { "expr", ValueNode.ValueType.EXPRNODE }
                    }) {
            Integer tokInt = tokenInt.get(tokType[0]);
            if (tokInt == null) {
                throw new IllegalStateException("'" + tokType[0] + "' not a recognized non-terminal");
            }
            tokenTypesDeclared.put(tokInt, (ValueNode.ValueType) tokType[1]);
        }
        for (Method method : SqlInjectionGraph.class.getDeclaredMethods()) {
            int ruleNum = -1;
            try {
                if (method.isAnnotationPresent(Reduction.class)) {
                    Reduction anno = method.getDeclaredAnnotation(Reduction.class);

                    if (Debug.PARSE_DISPATCH.debug) {
                        if (anno.beforeChildren()) {
                            System.out
                                    .println("beforeChildren = true: " + anno.rules()[0] + " &etc");
                        }
                    }
                    Returns annoRet = method.getDeclaredAnnotation(Returns.class);
                    if (annoRet == null) {
                        throw new IllegalArgumentException("Missing @Returns annotation");
                    }
                    ValueNode.ValueType headType = annoRet.type();
                    PickTokens picks = method.getDeclaredAnnotation(PickTokens.class);

                    for (ruleNum = 0; ruleNum < anno.rules().length; ruleNum++) {
                        int[] pickIdx; // the corresponding entry in the node array
                        if (picks == null) {
                            pickIdx = null;
                        } else {
                            pickIdx = new int[picks.tokens().length];
                            Arrays.fill(pickIdx, -1);
                        }
                        String ruleStr = anno.rules()[ruleNum];
                        String[] ruleColonSplit = ruleStr.split(":", 2);

                        //  Split rule specifier in to lhs & rhs.

                        Integer head = tokenInt.get(ruleColonSplit[0]);
                        if (head == null) {
                            throw new IllegalStateException ("Internal Error: Token "
                                    + ruleColonSplit[0] + " not in parser.allSymbols list");
                        }

                        ArrayList<Integer> ruleIdxList = new ArrayList<>();
                        boolean noColon = ruleColonSplit.length == 1;
                        if (noColon) {
                            // No colon in rule.  Find all rule matches.
                            int ruleIdx = Arrays.binarySearch(sortedRules, parser.new Tuple(head, new int[0]));

                            // use insertion value (first rule with this lhs)
                            for (ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1);
                                    ruleIdx < sortedRules.length &&
                                    sortedRules[ruleIdx].head == head; ruleIdx++) {
                                ruleIdxList.add(ruleIdx);
                            }
                            if (ruleIdxList.size() == 0) {
                                throw new IllegalStateException(ruleStr +" has no rules");
                            }
                        } else {
                            String[] ruleStrSplit = (" " + ruleColonSplit[1]).split(" +");
                            //  Split rule RHS in to token components.
                            int[] rhs;
                            if (ruleStrSplit.length == 0) {
                                rhs = new int[0];
                            } else {
                                rhs = new int[ruleStrSplit.length-1];
                                // iterate over tokens in RHS specification
                                for (int j = 1; j < ruleStrSplit.length; j++) {
                                    String token = ruleStrSplit[j];
                                    Integer tok = tokenInt.get(token);
                                    if (tok == null) {
                                        System.out.flush();
                                        throw new IllegalStateException(
                                                "'" + ruleStrSplit[j] + "' not a token");
                                    }
                                    rhs[j-1] = tok;
                                    if (pickIdx != null) {
                                        for (int k = 0; k < picks.tokens().length; k++) {
                                            if (picks.tokens()[k].equals(token)) {
                                                pickIdx[k] = j-1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            Parser.Tuple rule = parser.new Tuple(head, rhs);
                            int ruleIdx = Arrays.binarySearch(sortedRules, rule);
                            if (ruleIdx < 0) {
                                throw new IllegalStateException("Internal error: "+tupleToString(rule)
                                + " is not a grammar rule");
                            }
                            ruleIdxList.add(ruleIdx);
                        }
                        int ruleNumF = ruleNum;
                        for (int ruleIdx : ruleIdxList) {
                            if (dispatch[ruleIdx] != null) {
                                if (noColon) {
                                    continue;
                                }
                                throw new IllegalStateException("Rule with multiple dispatches: "
                                        + tupleToString(sortedRules[ruleIdx]));
                            }
                            String dispatchString;
                            if (Debug.SAF_PRINT_STACK_TRACE.debug) {
                                dispatchString = tupleToString(sortedRules[ruleIdx])
                                            + " beforeChildren=" + anno.beforeChildren();
                            } else {
                                dispatchString = "";
                            }
                            if (pickIdx == null) {
                                dispatch[ruleIdx] = new DispatchInfo(anno, (pp, unused, childValues) -> {
                                        try {
                                                return (ValueNode) method.invoke(this, pp, ruleNumF, childValues);
                                            } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e2) {
                                                if (e2.getCause() instanceof SqlInjectionAnalysisFailure) {
                                                    SqlInjectionAnalysisFailure saf =
                                                            (SqlInjectionAnalysisFailure) e2.getCause();
                                                    if (saf.getWhileParsingSource() == null) {
                                                        saf.setWhileParsingSource(linenum(pp.cur) + ":" +
                                                                correspondingSource(pp.cur));
                                                    }
                                                    throw saf;
                                                }
                                                Debug.SAF_PRINT_STACK_TRACE.outln("Exception while invoking: " + dispatchString);
                                                Debug.SAF_PRINT_STACK_TRACE.outln(SqlInjectionAnalysisFailure.stackTrace(e2));
                                                SqlInjectionAnalysisFailure saf = new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE,
                                                        method.getName() + "(rule " + tupleToString(sortedRules[ruleIdx]) + ")" ,
                                                        e2);
                                                throw saf;
                                            }
                                        });
                            } else {
                                dispatch[ruleIdx] = new DispatchInfo(anno, (pp, unused, childValues) -> {
                                        try {
                                                return (ValueNode) method.invoke(this, pp, ruleNumF, childValues, pickIdx);
                                            } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e2) {
                                                if (e2.getCause() instanceof SqlInjectionAnalysisFailure) {
                                                    SqlInjectionAnalysisFailure saf =
                                                            (SqlInjectionAnalysisFailure) e2.getCause();
                                                    if (saf.getWhileParsingSource() == null) {
                                                        saf.setWhileParsingSource(linenum(pp.cur) + ":" +
                                                                correspondingSource(pp.cur));
                                                    }
                                                    throw saf;
                                                }
                                                Debug.SAF_PRINT_STACK_TRACE.outln("Exception while invoking: " + dispatchString);
                                                Debug.SAF_PRINT_STACK_TRACE.outln(SqlInjectionAnalysisFailure.stackTrace(e2));
                                                SqlInjectionAnalysisFailure saf = new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE,
                                                        method.getName() + "(rule " + tupleToString(sortedRules[ruleIdx]) + ")",
                                                        e2.getCause() == null ? e2 : e2.getCause());
                                                throw saf;
                                            }
                                        });
                            }
                            Parser.Tuple rule = sortedRules[ruleIdx];
                            ValueNode.ValueType oldType = tokenTypesDeclared.put(rule.head, headType);
                            if (oldType != null && !oldType.equals(headType)) {
                                throw new IllegalStateException(rule + " LHS="
                                        + headType +" != " + oldType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (Debug.RULE_TYPE_SYSTEM.debug) {
                    throw new IllegalStateException("While scanning " + method.getName() +
                            (ruleNum < 0 ? "" : " rule " + ruleNum) +
                            System.lineSeparator() + e.toString() +
                            System.lineSeparator() + e.getStackTrace()[0], e);
                }
            }
        }

        VerifyValueNodeTypes typeVerifier = null;
        if (Debug.RULE_TYPE_SYSTEM.debug) {
            List<String> allIllegalStateMessages = new ArrayList<>();
            typeVerifier  = new VerifyValueNodeTypes (parser, tokenInt,
                    sortedRules, dispatch, tokenTypesDeclared);
            tokenTypesDeclared = typeVerifier.inferTypes();

            // Check the @Token and @Reduction declarations against the inferred types
            for (Method method : SqlInjectionGraph.class.getDeclaredMethods()) {
                try {
                    Tokens annoTs = method.getDeclaredAnnotation(Tokens.class);
                    if (annoTs != null) {
                            for (Token annoT : annoTs.value()) {
                            ValueNode.ValueType reqdType = annoT.type();
                            for (String tok : annoT.token()) {
                                Integer tokInt = tokenInt.get(tok);
                                if (tokInt == null) {
                                    throw new IllegalStateException("'" + tok + "' not a recognized non-terminal");
                                }
                                ValueNode.ValueType actualType = tokenTypesDeclared.get(tokInt);
                                if (actualType == ValueNode.ValueType.CONFLICTED) {
                                    String err = method.getName() + " @Token("
                                            + tok + " = " + reqdType + ") but is actually "
                                            + actualType;
                                    System.out.println(err);
                                } else if (actualType != reqdType) {
                                    typeVerifier.printInferenceTree(tokInt, 1);
                                    String msg = "@Token for '" + tok + "' says " + reqdType + " but is actually " + actualType;
                                    throw new IllegalStateException(msg);
                                }
                            }
                        }
                    }
                    Reduction annoR = method.getDeclaredAnnotation(Reduction.class);
                    if (annoR != null && annoR.genericChildren().length > 0) {
                        List<ValueNode.ValueType> allowedTypes = Arrays.asList(annoR.genericChildren());
                        for (String generic : annoR.rules()) {
                            if (!generic.contains(":")) {
                                Integer tokInt = tokenInt.get(generic);
                                if (tokInt == null) {
                                    throw new IllegalStateException("'" + generic + "' not a recognized non-terminal");
                                }
                                int ruleIdx = Arrays.binarySearch(sortedRules, parser.new Tuple(tokInt, new int[0]));
                                for (ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1);
                                        ruleIdx < sortedRules.length; ruleIdx++) {
                                    Parser.Tuple rule = sortedRules[ruleIdx];
                                    if (rule.head != tokInt) {
                                        break;
                                    }
                                    for (int i = 0; i < rule.rhs.length; i++) {
                                        int rhsTok = rule.rhs[i];
                                        ValueNode.ValueType actualType = tokenTypesDeclared.get(rhsTok);
                                        if (actualType != ValueNode.ValueType.BOGUS_SYMBOL &&
                                                actualType != ValueNode.ValueType.CONFLICTED) { // Ignore pre-inferred bad parse rules
                                            boolean compatible = false;
                                            for (ValueNode.ValueType allowed : allowedTypes) {
                                                if (ValueNode.ValueType.inferCompatibleType(true, allowed, actualType) == allowed) {
                                                    compatible = true;
                                                    break;
                                                }
                                            }
                                            if (!compatible) {
                                                throw new IllegalStateException("'" + generic +
                                                        ":..." + parser.allSymbols[rhsTok] +
                                                        "' type " + actualType + " not in @VerifyChildren list");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    String msg = "Error while checking method " + method.getName();
                    if (Debug.GROUP_TYPE_SYSTEM_ERRORS.debug) {
                        allIllegalStateMessages.add(msg + ": " + e);
                    } else {
                        throw new IllegalStateException(msg, e);
                    }
                }
            }
            if (Debug.GROUP_TYPE_SYSTEM_ERRORS.debug) {
                if (allIllegalStateMessages.size() > 0) {
                    System.out.flush();
                    for (String msg : allIllegalStateMessages) {
                        System.err.println(msg);
                    }
                    throw new IllegalStateException("Type system inconsitencies detected");
                }
            }
            for (int ruleIdx = 0; ruleIdx < sortedRules.length; ruleIdx++) {
                Parser.Tuple rule = sortedRules[ruleIdx];
                for (int tok : rule.rhs) {
                    if (tokenTypesDeclared.get(tok) == ValueNode.ValueType.CONFLICTED) {
                        // Replace with a failing handler, keeping the existing annotation if any
                        dispatch[ruleIdx] = conflictedDispatch(dispatch[ruleIdx],
                                parser.allSymbols[tok] + " CONFLICTED in " + rule);
                    }
                }
            }
        }
    }



    /**
     * @param existingDispatch current handler for the rule, may be null
     * @param msg error message
     * @return handler that always fails for a conflicted rule
     */
    static DispatchInfo conflictedDispatch(DispatchInfo existingDispatch, String msg) {
        Reduction anno = null;
        if (existingDispatch != null) {
            anno = existingDispatch.annotation;
        }
        return new DispatchInfo(anno, (pp, unused, childValues) -> {
            throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR, "CONFLICTED "
                    + (msg.length() > 0 ? " " : "") + msg);
            });
    }


    ValueNode.ValueType[] foodle = new ValueNode.ValueType[0];

    /**
     * How to use the database object arguments.
     */
    enum ParameterMode {
        /** Both IN and OUT. */
        INOUT,
        /** Only IN. */
        IN,
        /** Only OUT. */
        OUT;

        /**
         * Parses the parameter mode.
         *
         * @param mode mode format <code>IN/OUT|INOUT|IN|OUT</code>
         * @return parsed representation
         */
        static ParameterMode parse(String mode) {
            switch (mode) {
            case "IN":
                return IN;
            case "OUT":
                return OUT;
            case "IN/OUT":
                /* DBTools syntax */
            case "INOUT":
                /* an alias */
                return INOUT;
            default:
                return valueOf(mode);
            }
        }

        /** Is this an IN parameter? */
        boolean isIn() {
            return this == IN || this == INOUT;
        }

        /** Is this an OUT parameter? */
        boolean isOut() {
            return this == OUT || this == INOUT;
        }
    }

    /**
     * Hook for tracing parse steps; does nothing.
     *
     * @param cur
     *            current parse point during execution
     * @param curtok
     *            the token under consideration for parsing
     * @param depth
     *            depth of the parse point
     */
    private void dumpParse(ParseNode cur, int curtok, int depth) {
    }

    /**
     * Dump the children nodes for a given node to standard out,
     * used for diagnosis of parse tree.
     *
     * @param function the constructor or function that the children belong to
     * @param children the children values
     */
    private void dumpChildren(String function, List<ValueNode> children) {
        System.out.print(function + "(");
        for (ValueNode child : children) {
            System.out.println(child +", ");
        }
        System.out.println(")");
    }

}
