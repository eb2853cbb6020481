package oracle.dbtools.app.injection;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

import oracle.dbtools.app.injection.Loc.LocType;
import oracle.dbtools.app.injection.SymbolTable.ScopeType;
import oracle.dbtools.app.injection.ValueNode.ExprNode;
import oracle.dbtools.app.injection.ValueNode.MultiNode;
import oracle.dbtools.app.injection.ValueNode.TokenNode;
import oracle.dbtools.app.injection.ValueNode.ValueType;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.util.Service;

public class SqlInjectionGraph {

    private final Earley parser;
    private final List<LexerToken> src;
    private final Parsed target;
    private final FlowGraph globalFlow;

    @Retention (RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Tokens {
        Token[] value();
    }

    @Repeatable(Tokens.class)
    @Retention (RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Token {
        String[] token();
        ValueType type();
    }

    @Retention (RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PickTokens {
        String[] tokens();
    }

    @Retention (RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Returns {
        ValueType type();
    }

    @Retention (RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Reduction {
        String[] rules();
        boolean beforeChildren() default false;
        ValueType[] genericChildren() default {};
    }

    @Reduction( rules = {
        "basic_decl_item: full_cursor_body",
        "basic_decl_item: basic_d ';'",
        "basic_decl_item: pragma ';'",
    })
    @Tokens({
        @Token(type=ValueType.IDENTIFIERNODEDECLARATION, token="full_cursor_body"),
        @Token(type=ValueType.IDENTIFIERNODEDECLARATION, token="basic_d"),
        @Token(type=ValueType.IDENTIFIERNODEDECLARATION, token="pragma"),
    })
    @Returns(type=ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_decl_item(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        ValueNode.IdentifierNodeDeclaration id = childValues.get(0).asIdentiferNodeDeclared();
        PlsqlType type = id.getType();
        switch (type.getTypeClass()) {
        case FUNCTION:
            new Symbol.FunctionSym(pp.symbols, id.getName(), (PlsqlType.Function)id.getType(), 
                pp.loc(), globalFlow.getNodeLabel());
            break;
        case COLLECTION:
            Symbol.createSymbolForType(pp.symbols, id.getName(), type, pp.loc(), globalFlow.getNodeLabel());
            // fallthru case on collection
        case EXCEPTION:
        case RECORD:
        case SCALAR:
            Symbol.createSymbolForType(pp.symbols, id.getName(), type, pp.loc(), globalFlow.getNodeLabel());
            break;
        case ELLIPSIS: case SCOPE: case UNRESOLVED: assert false;
        }
        return id;
    }

    @Reduction( rules = {
        "json_common_expr_flag: 'DEFAULT' pls_expr 'ON' 'CONVERSION' 'ERROR' ',' sim_expr ',' sim_expr",
        "json_common_expr_flag",
        "json_common_flag",
        "json_datetime_returning_flag"
    })
    @Token(type=ValueType.EXPRNODE, token={"pls_expr", "sim_expr"})
    @PickTokens(tokens={"pls_expr", "sim_expr"})
    @Returns(type=ValueType.MULTIEXPRNODE)
    private ValueNode parse_json_flags(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
        List<ValueNode> args = new ArrayList<ValueNode>();
        for (int i=0; i<2; i++) {
            if (pickIdx[i] >= 0) {
                args.add(childValues.get(pickIdx[i]).asMultiArgNode());
            }
        }
        if (args.size() > 0) {
            return parseMergeValueNodes(pp, -1, args);
        } else {
            return PlsqlType.safeExprNode(pp.cur);
        }
    }

    @Reduction( rules = {})
    @Returns(type=ValueType.EXPRNODE)
    private ExprNode parseMergeExprNode(ParseParm pp, int rulenum, List<? extends ValueNode> childValues) throws SqlInjectionAnalysisFailure {
        ExprNode expr = null;
        for (ValueNode node : childValues) {
            if (node instanceof ExprNode) {
                if (expr != null) {
                    throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR, 
                        "Found > 1 ExprNode: " + expr + " : " +  node);
                }
                expr = (ExprNode)node;
            }
        }
        if (expr == null) {
            expr = new ValueNode.ExprNode(pp.cur, PlsqlType.safeType());
        }
        return expr;
    }

    private ValueNode parseMergeValueNodes(ParseParm pp, int UNUSED, List<? extends ValueNode> childValues) {
        ValueNode single = null;
        ValueType type = null;
        MultiNode multi = null;
        for (int i=0; i< childValues.size(); i++) {
            ValueNode childvalue = childValues.get(i);
            if (null == childvalue) {
                continue;
            }
            if (childvalue instanceof TokenNode) {
                continue;
            }
            if (single == null) { 
                single = childvalue;
                type = single.getValueType().asMulti();
                if (single instanceof MultiNode) {
                    multi = (MultiNode)single;
                }
            } else {
                if (multi == null) {
                    switch (type) {
                    case MULTIARGNODE:
                        multi = new ValueNode.MultiArgNode(pp.cur);
                        break;
                    case MULTIEXPRNODE:
                        multi = new ValueNode.MultiExprNode(pp.cur);
                        break;
                    case MULTIIDENTIFIERNODEDECLARATION:
                        multi = new ValueNode.MultiIdentifierNodeDeclaration(pp.cur);
                        break;
                    default:
                        throw new IllegalStateException("Not a known multi type: " + type 
                            + " (from " + single.getClass() + ")" + System.lineSeparator() + pp.reduces);
                    }
                    multi.add(single);
                }
                if (childvalue instanceof MultiNode) {
                    MultiNode<ValueNode> multichild = ((MultiNode)childvalue);
                    multi.getValues().addAll(multichild.getValues());
                } else {
                    multi.add(childvalue);
                }
            }
        }
        if (multi != null) {
            return multi;
        } else {
            return single;
        }
    }

    @Reduction( rules = {
        "ext_tbl_string_literal[4,24)",
        "count[41,46)",
        "datetime_expression[13,58)",
        "datetime_expression[32,57)",
        "labeled_nonblock_stmt",
        "sim_stmt",
        "stmt_list_opt",
    })
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parseAsNull(ParseParm pp, int UNUSED, List<ValueNode> childValues) {
        return null;
    }

    private void print(ParseParm pp, NodeReduction rule) {
        if (Debug.PARSE_SOURCE.debug) {
            System.out.println(printableLine(pp.cur, rule, pp.depth));
        }
    }

    private String printableLine(ParseNode node, NodeReduction rule, int depth) {
        StringBuffer sb = new StringBuffer(linePrefix(node, depth));
        sb.append(rule);
        sb.append(" ## ");
        sb.append(correspondingSource(node));
        return sb.toString();
    }

    static String tupleToString(Parser.Tuple rule, Parser parser) {
        if (rule == null) {
            return "[null Tuple]";
        }
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(rule.head >= 0 && rule.head <= parser.allSymbols.length ? 
                parser.allSymbols[rule.head] : (rule + "(!)range"));
            sb.append(rule.rhs.length == 0 ? " TERM" : ":");
            for (int childTok : rule.rhs) {
                sb.append(" " + (childTok >= 0 && childTok < parser.allSymbols.length ? 
                    parser.allSymbols[childTok] : childTok + "(!)range"));
            }
            return sb.toString();
        } catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {
            sb.append(ex.getClass().toString());
            sb.append(" " + rule.head);
            if (rule.rhs == null) {
                return sb + " null RHS";
            }
            for (int childTok : rule.rhs) {
                sb.append(" " + childTok);
            }
            return sb.toString();
        } 
    }

    String tupleToString(Parser.Tuple rule) {
        return SqlInjectionGraph.tupleToString(rule, parser);
    }

    private String correspondingSource(ParseNode node) {
        StringBuffer sb = new StringBuffer();
        String space = "";
        for (int i=node.from; i<node.to; i++) {
            String s = space + src.get(i).content;
            space = " ";
            if (sb.length() + s.length() > 80 && (i-node.from > 3)) {
                sb.append("...");
                break;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private String linePrefix(ParseNode node, int depth) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<depth; i++) {
            sb.append("| ");
        }
        String line = "" + linenum(node);
        String linePos = line + " $" + node.from;
        String lineRange = line + " $" + node.from + (node.to > node.from + 1 ? "-" + node.to : "");
        int space = sb.length()-2;
        String prefix = "";
        if (space > lineRange.length()) {
            prefix = lineRange;
        } else if (space > linePos.length()) {
            prefix = linePos;
        } else if (space > line.length()) {
            prefix = line;
        } else {
            prefix = "";
        }
        sb.replace(0, prefix.length(), prefix);
        return sb.toString();
    }

    private String getText(List<ParseNode> children, int childIdx, String token) {
        ParseNode child = children.get(childIdx);
        if (token != null) {
            if (! child.content(0).equals(token)) {
                throw new IllegalArgumentException("Expected token '" + token + "' but got '" + child.content(0) + "'");
            }
        }
        LexerToken t = src.get(child.from);
        return t.content;
    }

    int linenum(Loc loc) {
        if (loc == null) {
            return 0;
        } 
        if (loc.getLocType() == LocType.PARSENODE) {
            return linenum(loc.getParseNode());
        } else {
            return 0;
        }
    }

    int linenum(ParseNode pos) {
        if (pos == null) {
            return 0;
        } 
        try {
            int linenum = Service.charPos2LineNo(target.getInput(), ((LexerToken) target.getSrc().get(pos.from)).begin);
            if (pos.to == Integer.MIN_VALUE) {
                linenum = -linenum;
            }
            return linenum;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    static ParseNode fakeParseNode(int token) {
        return new ParseNode(token, Integer.MIN_VALUE, -1, -1, null);
    }

    static boolean isFake(ParseNode node) {
        return node.to == Integer.MIN_VALUE;
    }

    static boolean isFake(Loc loc) {
        return loc == null || loc.isSynthetic();
    }

    @Reduction( rules = {
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts 'END' 'IF' identifier ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts else_clause_opt 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts else_clause_opt 'END' 'IF' identifier ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt 'END' 'IF' identifier ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt else_clause_opt 'END' 'IF' ';'",
        "if_stmt: 'IF' pls_expr 'THEN' seq_of_stmts elsif_clause_opt else_clause_opt 'END' 'IF' identifier ';'",
    }, beforeChildren=true)
    @Tokens({
        @Token(type=ValueType.EXPRNODE, token = "pls_expr"),
        @Token(type=ValueType.NULLNODE, token = "if_stmt"),
        @Token(type=ValueType.NULLNODE, token = "seq_of_stmts"),
        @Token(type=ValueType.NULLNODE, token = "else_clause_opt"),
        @Token(type=ValueType.NULLNODE, token = "elsif_clause_opt"),
    })
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parse_if_stmt(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        pp = pp.createNestedScope(ScopeType.BLOCK);
        SymbolTable scope = pp.symbols;
        assert scope.getSymbols().size() == 0;
        scope.pushMetadata();
        HashMap<Symbol, Usage> forkList = new HashMap<Symbol, Usage>();
        ArrayList<HashMap<Symbol, Usage>> forkWritesList = new ArrayList<HashMap<Symbol, Usage>>();
        // var -> its value before the conditional
        HashMap<Symbol, Usage> allUnmodReads = new HashMap<Symbol, Usage>();

        pp.symbols.setReadHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            Usage forkU1 = forkList.get(sym1);
            Debug.IF_ENDIF.outln("Read forkWrite: " + forkU1);
            if (forkU1 == null) {
                forkU1 = u1;
                Debug.IF_ENDIF.outln("Unmod value read: " + u1);
                allUnmodReads.put(sym1, u1);
                forkList.put(sym1, u1);
            }
            return forkU1;
        });
        pp.symbols.setWriteHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            if (forkList.put(sym1, u1) == null) {
                Usage originalUsage = sym1.getAssigned();
                allUnmodReads.put(sym1, originalUsage);
                Debug.IF_ENDIF.outln("Unmod value before write: " + originalUsage);
            }
            return null;
        });

        parse(pp.createChildParm(1)).asExprNode(pp.symbols);
        parse(pp.createChildParm(3));
        forkWritesList.add(new HashMap<>(forkList));
        forkList.clear();

        if (ruleid >= 2) {
            parse(pp.createChildParm(4));
        }
        forkWritesList.add(new HashMap<>(forkList));
        forkList.clear();

        if (ruleid >= 6) {
            parse(pp.createChildParm(5));
        }
        forkWritesList.add(new HashMap<>(forkList));
        forkList.clear();
        pp.symbols.popMetadata();

        // Any variable that is modified on any fork of the If/Else-if/Else
        // is a candidate for modification at the join point
        HashMap<Symbol, Usage> allForkWrites = new HashMap<Symbol, Usage>();
        for (HashMap<Symbol, Usage> oneForkWrite : forkWritesList) {
            for (Entry<Symbol, Usage> e : oneForkWrite.entrySet()) {
                Symbol sym = e.getKey();
                Usage forkU = e.getValue();
                Usage fakeU = allForkWrites.get(sym);
                if (fakeU == null) {
                    Loc loc = new Loc(fakeParseNode(pp.cur.to-1), "END IF");
                    fakeU = new Usage(sym, loc, globalFlow.getNodeLabel());
                    allForkWrites.put(sym, fakeU);
                    pp.symbols.getEnclosingScope().write(fakeU);
                }
                fakeU.from(forkU);
                scope.write(fakeU);
                Debug.IF_ENDIF.outln(forkU + " -> " + fakeU);
            }
        }

        // What did any fork miss? For those we set usage to pre-if value
        ArrayList<Symbol> missed = new ArrayList<Symbol>();
        switch (ruleid) {
        case 0: case 1: case 4: case 5:
            Debug.IF_ENDIF.outln("Null branch, all " + allForkWrites.size() + " vars miss");
            missed.addAll(allForkWrites.keySet());
            break;
        default:
            symloop: for (Symbol sym: allForkWrites.keySet()) {
                for (Map<Symbol, Usage> fork : forkWritesList) {
                    if (fork.get(sym) == null) {
                        missed.add(sym);
                        Debug.IF_ENDIF.outln(sym + " misses a branch");
                        continue symloop;
                    }
                }
                Debug.IF_ENDIF.outln(sym + " doesn't miss any branch");
            }
        }

        // Fix up all vars that were missed in a branch of the conditional
        for (Symbol sym : missed) {
            Usage u = allForkWrites.get(sym);
            u.from(allUnmodReads.get(sym));
        }

        return null;
    }
    
    @Reduction( rules = {
        "iterator",
    }, beforeChildren=true)
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parse_iterator(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        return null;
    }

    @Reduction( rules = {
        "loop_stmt: 'LOOP' seq_of_stmts 'END' 'LOOP' ';'",
        "loop_stmt: 'LOOP' seq_of_stmts 'END' 'LOOP' identifier ';'",
        "loop_stmt: iteration_scheme 'LOOP' seq_of_stmts 'END' 'LOOP' ';'",
        "loop_stmt: iteration_scheme 'LOOP' seq_of_stmts 'END' 'LOOP' identifier ';'",
    }, beforeChildren=true)
    @Tokens({
        @Token(type=ValueType.EXPRNODE, token = {"pls_expr"}),
        @Token(type=ValueType.NULLNODE, token = "loop_stmt"),
        @Token(type=ValueType.NULLNODE, token = "iteration_scheme"),
    })
    @Returns(type=ValueType.NULLNODE)
    private ValueNode parse_loop_stmt(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        pp = pp.createNestedScope(ScopeType.BLOCK);
        SymbolTable scope = pp.symbols;
        assert scope.getSymbols().size() == 0;
        scope.pushMetadata();
        
        Loc fakeContPos = new Loc(fakeParseNode(pp.cur.from), "CONTINUE");
        Loc fakeExitPos = new Loc(fakeParseNode(pp.cur.to-1), "EXIT");

        HashMap<Symbol, Usage> loopTop = new HashMap<Symbol, Usage>();
        HashMap<Symbol, Usage> loopBottom = new HashMap<Symbol, Usage>();
        HashMap<Symbol, Usage> varsAssigned = new HashMap<Symbol, Usage>();
        int exitCount[] = { 0 };
        Function<Usage, Usage> oldWrite = pp.symbols.getWriteHook();

        pp.symbols.setWriteHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            if (varsAssigned.put(sym1, u1) == null) {
                Usage botU = loopBottom.get(sym1);
                if (botU == null) {
                    botU = new Usage(sym1, fakeExitPos, globalFlow.getNodeLabel());
                    loopBottom.put(sym1, botU);
                }
                // First write since after loop top -- tie to top of loop
                if (loopTop.get(sym1) == null) {
                    Usage topU = new Usage(sym1, fakeContPos, globalFlow.getNodeLabel()); 
                    loopTop.put(sym1, topU);
                    if (exitCount[0] > 0) {
                        botU.from(topU);
                    }
                }
            }
            oldWrite.apply(u1);
            return null;    // Hide write
        });
        pp.symbols.getReadHook();
        pp.symbols.setReadHook(u1 -> {
            Symbol sym1 = u1.getSymbol();
            // If we read before write -- tie loop top to this read
            if (loopTop.get(sym1) == null) {
                Usage topU = new Usage(sym1, fakeContPos, globalFlow.getNodeLabel());
                topU.from(u1);
                loopTop.put(sym1, topU);
            }
            Usage ourVal = varsAssigned.get(sym1);
            if (ourVal != null) {
                return ourVal;
            } else {
                return u1;
            }
        });
        pp.symbols.hookContinue(contScope -> {
            // Whatever we assigned -> assign to loop top
            for (Entry<Symbol, Usage> e1 : varsAssigned.entrySet()) {
                Symbol sym1 = e1.getKey();
                Usage uAssigned1 = e1.getValue();
                Usage uTop1 = loopTop.get(sym1);
                assert uTop1 != null;
                uTop1.from(uAssigned1);
            }
        });
        pp.symbols.hookExit(exitScope -> {
            exitCount[0]++;
            // Whatever we assigned -> assign to loop exit
            for (Entry<Symbol, Usage> e1 : varsAssigned.entrySet()) {
                Symbol sym1 = e1.getKey();
                Usage u1 = e1.getValue();
                Usage uBot = loopBottom.get(sym1);
                uBot.from(u1);
            }
        });

        if (ruleid < 2) {
            parse(pp.createChildParm(1));
        } else {
            parse(pp.createChildParm(0));
            parse(pp.createChildParm(2));
        }

        for (Entry<Symbol, Usage> e : varsAssigned.entrySet()) {
            Symbol sym = e.getKey();
            Usage uAssigned = e.getValue();
            Usage uTop = loopTop.get(sym);
            if (uTop != null) {
                uTop.from(uAssigned);
            }
        }

        pp.symbols.popMetadata();
        if (exitCount[0] > 0) {
            for (Entry<Symbol, Usage> e : loopBottom.entrySet()) {
                Symbol sym = e.getKey();
                Usage u = e.getValue();
                scope.write(u);
            }
        }
        return null;
    }

}
