/*
 * Holds the values produced while walking a parse tree for SQL injection analysis. Each value is
 * tied to the ParseNode it came from. ValueNode is the base class. Its nested subclasses stand for
 * types, expressions with their usages, assignment targets, call arguments, literals, names,
 * declarations, parameter modes, raw tokens and lists of these. Each subclass reports a ValueType,
 * and ValueType.inferCompatibleType merges the kinds of several values into one kind, or
 * CONFLICTED. The asXxx methods mostly cast. The asExprNode overrides resolve names through a
 * SymbolTable to build expressions from symbol usages.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

class ValueNode {
    /**
     * Parse position of this value; posToString reads its from and to as a half-open range.
     */
    ParseNode pos;
    
    /**
     * Debug switches. The constructor ignores its first boolean and leaves debug false, so the
     * dump in asExprNode runs only once debug is true; parms holds the dump argument.
     */
    static enum Debug {
        DUMP_NOTFOUND(true, true);
        
        boolean debug = false;
        Object[] parms;
        
        Debug(boolean b, Object ... parms) {
            this.parms = parms;
        }
    }
    
    /**
     * Kinds of ValueNode. The group number says which kinds may be combined by
     * inferCompatibleType: 1 for expression-like kinds, 2 for declarations and tokens, 3 for
     * names, and -1 for kinds that combine with nothing. The multi flag marks list kinds.
     */
    public static enum ValueType {
        MULTIEXPRNODE(1,true),
        TYPENODE(1),EXPRNODE(1), LHSNODE(1), LITERALNODE(1),
        MULTIIDENTIFIERNODEDECLARATION(2,true), IDENTIFIERNODEDECLARATION(2), FUNCTIONNODEDECLARATION(2),
        DOTTEDNODE(3), IDENTIFIERNODE(3),
        MULTIARGNODE(-1,true), ARGNODE(1),
        MODENODE(),
        TOKENNODE(2), NULLNODE(), CONFLICTED(), BOGUS_SYMBOL();
        
        final int group;
        final boolean multi;
        ValueType(int group, boolean multi) {
            this.group=group;
            this.multi=multi;
        }
        ValueType(int group) {
            this(group, false);
        }
        /**
         * Kinds built with no arguments get group -1 and no multi flag, so inferCompatibleType can
         * merge them only with a repeat of themselves under multiRule.
         */
        ValueType() {
            this(-1,false);
        }
        /**
         * True for all six group-1 kinds, including MULTIEXPRNODE and ARGNODE, not only EXPRNODE.
         */
        boolean isExpression() {
            return group == 1;
        }
        boolean isMulti() {
            return multi;
        }
        /**
         * List kind that can hold values of this kind. For example, EXPRNODE or LITERALNODE gives
         * MULTIEXPRNODE, and TOKENNODE gives MULTIIDENTIFIERNODEDECLARATION because it is in group
         * 2. TYPENODE, group-3 names and group -1 give CONFLICTED.
         */
        ValueType asMulti() {
            if (group == 1 && this != TYPENODE) {
                return MULTIEXPRNODE;
            } else if (group == 2) {
                return MULTIIDENTIFIERNODEDECLARATION;
            } else {
                return CONFLICTED;
            }
        }
        /**
         * Merges the kinds of several values, skipping nulls; it returns null if every entry is
         * null. BOGUS_SYMBOL, and then TOKENNODE, give way to the next kind seen. Otherwise a kind
         * from another group, or a group -1 kind, yields CONFLICTED. Under multiRule, the lowest
         * ordinal wins; for example, (true, LITERALNODE, EXPRNODE) gives EXPRNODE. Without
         * multiRule, every later non-null entry turns the result into its list kind: (false,
         * EXPRNODE, EXPRNODE) gives MULTIEXPRNODE, and (false, EXPRNODE, DOTTEDNODE) gives
         * CONFLICTED. A single entry comes back unchanged.
         */
        static ValueType inferCompatibleType(boolean multiRule, ValueType... type) throws IllegalArgumentException {
            //BOGUS_SYMBOL ok if all nodes are BOGUS_SYMBOL
            ValueType ret;
            
            int i; //first non null
            for (i = 0; i < type.length && type[i]==null;i++ );
            if (i >= type.length)
                return null;

            ret = type[i];
            int group = type[i].group;
            i++;
            
            // A TOKENNODE entry that meets a result other than BOGUS_SYMBOL or TOKENNODE skips the
            // group checks and only reaches the ordinal or asMulti step below.
            for (;i < type.length;i++) {
                ValueType typei = type[i];
                if (typei == null) {
                    continue;
                }
                if (ret == BOGUS_SYMBOL) {
                    ret = typei;
                    group = type[i].group;
                } else if (ret == TOKENNODE && typei != BOGUS_SYMBOL) {
                    ret = typei;
                    group = type[i].group;
                } else if (typei != TOKENNODE) {
                    if (typei == ret) {
                        // repeats are compatible under multiRule or for multi types
                        if (multiRule || typei.isMulti()) {
                            continue;
                        }
                    }
                    
                    if (group == -1 || typei.group == -1) {
                        return CONFLICTED;
                    }
                    if (group != typei.group ) {
                        return CONFLICTED;
                    }
                }
                //finds the lowest type based on ordinal
                if (multiRule) {
                    if (typei.ordinal() < ret.ordinal()) {
                        ret = typei;
                    }
                } else {
                    ret = ret.asMulti();
                }
            }
            return ret;
        }
    }

    private ValueNode(ParseNode pos) {
        this.pos = pos;
    }

    ParseNode getPos() {
        return pos;
    }
    void setPos(ParseNode pos) {
        this.pos = pos;
    }
    
    /**
     * Every concrete subclass overrides this, directly or through a parent, so reaching it means a
     * bare ValueNode was used as a value.
     */
    ValueType getValueType() {
        throw new IllegalStateException("Raw ValueNode");
    }

    /**
     * Turns this value into an expression. An ExprNode returns itself. A DottedNode, including an
     * IdentifierNode, is resolved to its symbol, whose assigned usage is passed through
     * symbols.read. A null result optionally dumps the table and then fails the analysis. Any
     * other kind hits the final cast and throws ClassCastException. LHSNode and MultiArgNode
     * override this.
     */
    ExprNode asExprNode(SymbolTable symbols) {
        if (this instanceof ExprNode) {
            return (ExprNode)this;
        } else if (this instanceof DottedNode) {
            // create an exprnode from the symbol
            DottedNode name = (DottedNode)this;
            Symbol sym = symbols.resolveDotted(name.getDotted()).symbol;
            Usage u = sym.getAssigned();
            u = symbols.read(u);
            if (u == null) {
                if (Debug.DUMP_NOTFOUND.debug) {
                    symbols.dump((Boolean)Debug.DUMP_NOTFOUND.parms[0]);
                }
                throw new SqlInjectionAnalysisFailure("No usage for symbol "+name.getName());
            }
            // singletonList is fixed-size, so calling addUsage or merge on the returned ExprNode
            // throws UnsupportedOperationException.
            List<Usage> usages = Collections.singletonList(u);
            return new ExprNode(pos, u.getType(), usages);
        } else {
            return (ExprNode)this;
        }
    }
    
    /**
     * The asXxx narrowing methods below cast without checks and throw ClassCastException on any
     * other subclass, unless a subclass overrides them.
     */
    LHSNode asLHSNode() {
       return (LHSNode)this;
    }

    FunctionNodeDeclaration asFunctionNodeDeclaration() {
       return (FunctionNodeDeclaration)this;
    }
    
    IdentifierNode asIdentifierNode() {
        return (IdentifierNode)this;
    } 
    
    /**
     * The symbol table is ignored here; DottedNode overrides this to look up the identifier's
     * type.
     */
    IdentifierNode asIdentifierNode(SymbolTable symbols) {
        return (IdentifierNode)this;
    } 
    
    IdentifierNodeDeclaration asIdentiferNodeDeclared() {
        return (IdentifierNodeDeclaration)this;
    } 

    ArgNode asArgNode() {
        return (ArgNode)this;
    }
    
    DottedNode asDottedNode() {
        return (DottedNode)this;    }
    
    public ModeNode asModeNode() {
        return (ModeNode)this;
    }
    
    public MultiExprNode asMultiExprNode() {
        return (MultiExprNode)this;
    }
    
    public MultiArgNode asMultiArgNode() {
        return (MultiArgNode)this;
    }
    
    public MultiIdentifierNodeDeclaration asMultiIdentifierNodeDeclaration() {
        return (MultiIdentifierNodeDeclaration)this;
    }
    
    TokenNode asTokenNode() {
        return (TokenNode)this;
    }
    
    TypeNode asTypeNode() {
        return (TypeNode)this;
    }
 
    public String posToString() {
        return "["+pos.from+","+pos.to+")";
    }

    public String valueNodeToString() {
        return "["+pos.toString()+"]";
    }

    @Override
    public String toString() {
        return valueNodeToString();
    }
    
    /*
     * TypeNodes
     */
    
    static class TypeNode extends ValueNode {
        /**
         * Null when built from an LHSNode that names a target, and set later through
         * ExprNode.setType.
         */
        PlsqlType type=null;
        TypeNode(ParseNode pos, PlsqlType type) {
            super(pos);
            this.type=type;
        }
        PlsqlType getType() {
            return type;
        }
        
        ValueType getValueType() {
            return ValueType.TYPENODE;
        }

        @Override
        public String toString() {
            return "[type "+type+"]";
        }
    }
    
    /*
     * ExprNodes
     */
    static class ExprNode extends TypeNode {
        /**
         * Usages feeding this expression. The list may be fixed-size (singleton, or empty for
         * literals) or shared with the caller or another node, because constructors keep the given
         * list by reference.
         */
        protected List<Usage> usages;
        
        ExprNode(ParseNode pos, PlsqlType type, Usage usage) {
            this(pos, type, Collections.singletonList(usage));
        }
        
        ExprNode(ParseNode pos, PlsqlType type) {
            this(pos, type, new ArrayList<Usage>(2));
        }
        
        /**
         * A null list is replaced by a fresh mutable one. A non-null list is stored as given, not
         * copied.
         */
        ExprNode(ParseNode pos, PlsqlType type, List<Usage> usages) {
           super(pos, type);
           if (usages != null) {
               this.usages = usages;
           } else {
               this.usages = new ArrayList<>(2);
           }
        }

        PlsqlType getType() {
            return type;
        }
        
        void setType(PlsqlType type) {
            this.type = type;
        }
        
        void addUsage(Usage u) {
            usages.add(u);
        }
        
        /** The callee should not change the contents of the returned list */
        List<Usage> getUsages() {
            return usages;
        }
        
        void setUsages(List<Usage> newUsages) {
            usages = newUsages;
        }

        /**
         * Appends the other expression's usages, which needs a mutable list, and adopts its type
         * if this one has none. It then returns the PL/SQL exceptions that TypeConversion reports
         * for combining the two types. When the type was adopted, both arguments are the same
         * type.
         */
        EnumSet<PlsqlException> merge(ExprNode en) {
            usages.addAll(en.usages);
            if (type == null) {
                type = en.getType();
            }
            return TypeConversion.exceptionsFromMerge(type, en.getType());
        }
        
        @Override
        ValueType getValueType() {
            return ValueType.EXPRNODE;
        }
        
        @Override
        public String toString() {
            // Produces, for example, "[expr [3,7) T <- u1 u2]"; the arrow appears only when there
            // are usages.
            StringBuffer sb=new StringBuffer("[expr "+posToString()+" "+type);
            if (usages.size() > 0) {
                sb.append(" <-");
            }
            for (Usage u:usages) {
                sb.append(" "+u);
            }
            sb.append("]");
            return sb.toString();
        }
    }
    
    /**
     * Assignment target holding either a named target (dotted) or an expression. Each constructor
     * sets exactly one of the two. It inherits getValueType from TypeNode, so it reports TYPENODE.
     */
    static class LHSNode extends TypeNode {
        ExprNode expr;
        Dotted dotted;
        
        LHSNode(ParseNode pos, Dotted dotted) {
            super(pos, null);
            this.dotted=dotted;
            this.expr = null;
        }
        
        LHSNode(ParseNode pos, ExprNode expr) {
            // The expression must be non-null, since its type is read here.
            super(pos, expr.getType());
            this.dotted = null;
            this.expr = expr;
        }
        
        ExprNode getExprNode() {
            return expr;
        }
        
        Dotted getDotted() {
            return dotted;
        }
        
        @Override
        ExprNode asExprNode(SymbolTable symbols) {
            if (expr != null)
                return expr;
            if (dotted != null) {
                Symbol sym = symbols.resolveDotted(dotted).symbol;
                return new ExprNode(pos, sym.getType(), sym.getAssigned());
            } else {
                throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR,"Empty LHSNode");
            }
        }

        @Override
        DottedNode asDottedNode() {
            // Builds a new DottedNode on each call; it returns null for an expression target.
            if (dotted != null)
                return new DottedNode(pos, dotted);            
            
            return null;
        }

        @Override
        public String toString() {
            StringBuffer sb=new StringBuffer("[LHS "+posToString()+" "+type);
            if (dotted != null) {
                sb.append(" "+dotted.toString());
            }
            if (expr != null) {
                List<Usage> usages = expr.getUsages();
                if (usages.size() > 0) {
                    sb.append(" <-");
                }
                for (Usage u:usages) {
                    sb.append(" "+u);
                }
            }
            sb.append("]");
            return sb.toString();
        }
    }
    
    /**
     * Call argument. namedArg is filled later by setNamedArg for named notation, and literal keeps
     * the text when the argument came from a LiteralNode.
     */
    static class ArgNode extends ExprNode {
        DottedNode namedArg;
        String literal;

        ArgNode(ParseNode pos, PlsqlType type, List<Usage> usages) {
            super(pos, type, usages);
            namedArg=null;
            literal=null;
         }
        
        @SuppressWarnings("LeakingThisInConstructor")
        ArgNode(ExprNode expr) {
            // Shares the source expression's usages list; for a LiteralNode that is the fixed
            // empty list. The ArgNode itself is not a LiteralNode, so getValueType gives ARGNODE.
            super(expr.pos, expr.type, expr.usages);
            namedArg=null;
            if (expr instanceof LiteralNode) {
                literal = ((LiteralNode)expr).val;
            }
        }

        public DottedNode getNamedArg() {
            return namedArg;
        }

        public void setNamedArg(DottedNode namedArg) {
            this.namedArg = namedArg;
        }
        
        @Override
        ValueType getValueType() {
            return ValueType.ARGNODE;
        }
        
        @Override
        public String toString() {
            String exprString=super.toString();
            // Drops the closing bracket of the ExprNode text and appends the name and quoted
            // literal before closing again. For example, "[expr [0,3) T]" with name p and literal
            // x becomes "[expr [0,3) T=>p \"x\"]".
            return exprString.substring(0,exprString.length()-1)
                +(namedArg==null?"":"=>"+namedArg.getName())
                +(literal==null?"":" \""+literal+"\"")+"]";
        }
    }

    static class LiteralNode extends ExprNode {
        String val;
        
        LiteralNode(ParseNode pos, PlsqlType type, String val) {
            // Literals start with the fixed empty usages list, so addUsage or merge on one throws
            // UnsupportedOperationException.
            super(pos, type, Collections.<Usage>emptyList());
            this.val = val;
        }
        String getVal() {
            return val;
        }
        
        @Override
        ValueType getValueType() {
            return ValueType.LITERALNODE;
        }
        
        @Override
        public String toString() {
            return "[literal "+posToString()+"="+val+"]";
        }
    }

    /*
     * NameNodes
     */
    
    static class DottedNode extends ValueNode {
        final Dotted dotted;
        
        /**
         * Wraps a single declared name string in a Dotted.
         */
        DottedNode(ParseNode pos, String decl_id) {
            super(pos);
            dotted = new Dotted(decl_id);
        }
        DottedNode(ParseNode pos, Dotted dotted) {
            super(pos);
            this.dotted = dotted;
        }
        Dotted getDotted() {
            return dotted;
        }

        @Override
        IdentifierNode asIdentifierNode(SymbolTable symbols) {
            Symbol sym = symbols.resolveDotted(getDotted()).symbol;
            return new IdentifierNode(pos, getDotted(), sym.getType());
        }

        String getName() {
            return dotted.toString();
        }

        ValueType getValueType() {
            return ValueType.DOTTEDNODE;
        }
        
        @Override
        public String toString() {
            return "[dotted "+getName()+"]";
        }
    }

    static class IdentifierNode extends DottedNode {
        /**
         * The symbol is set only by the Symbol constructor; the other constructors leave it null.
         */
        private PlsqlType type;
        private Symbol symbol;
        
        IdentifierNode(ParseNode pos, String simpleName, PlsqlType type) {
            this(pos, new Dotted(simpleName), type);
        }
        
        IdentifierNode(ParseNode pos, Symbol symbol) {
            // The delegated constructor stores null for the symbol, so it is assigned afterwards.
            this(pos, symbol.name, symbol.getType());
            this.symbol = symbol;
        }
        
        
        IdentifierNode(ParseNode pos, Dotted dotted, PlsqlType type) {
            super(pos, dotted);
            this.type = type;
            this.symbol = null;
        }

        @Override
        String getName() {
            return super.getName();
        }

        PlsqlType getType() {
            return type;
        }
        
        Symbol getSymbol() {
            return symbol;
        }

        @Override
        ValueType getValueType() {
            // type may or may not be present
            return ValueType.IDENTIFIERNODE;
        }

        @Override
        public String toString() {
            return "[identifier "+super.getName()+"/"+type+"]";
        }

    }
    
    /*
     * MultiNodes
     */
    static abstract class MultiNode<T> extends ValueNode {
        /**
         * Values in insertion order. Nulls are allowed, and valToString prints them as "null".
         */
        private ArrayList<T> values = new ArrayList<>();
        
        private MultiNode(ParseNode pos) {
            super(pos);
        }
        
        /** add one value */
        void add(T value) {
            values.add(value);
        }
        
        /** add many values */
        void addAll(List<T> values) {
            this.values.addAll(values);
        }
        
        /** the callee should not change list or objects in list without good reason */
        List<T> getValues() {
            // Returns the live list, so changes made by callers affect this node.
            return values;
        }
        
        abstract ValueType getValueType() ;
        
        public String valToString() {
            // Joins the values with "+", for example "{a+null+b}".
            StringBuffer sb=new StringBuffer("{");
            String sep="";
            for (T value : values) {
                sb.append(sep+((value==null)?"null":value.toString()));
                sep="+";
            }
            sb.append("}");
            return sb.toString();
        }
        
        @Override
        public String toString() {
            return "[multi "+valToString()+"]";
        }
    }
    
    /**
     * Parameter mode and NOCOPY flag, which the ModeNode constructor of IdentifierNodeDeclaration
     * copies into the declaration.
     */
    static class ModeNode extends ValueNode {
        SqlInjectionGraph.ParameterMode mode;
        boolean noCopy;
        
        ModeNode(ParseNode pos, SqlInjectionGraph.ParameterMode mode, boolean noCopy) {
            super(pos);
            this.mode = mode;
            this.noCopy = noCopy;
        }
        
        @Override
        ValueType getValueType() {
           return ValueType.MODENODE;
        }
        
        @Override
        public String toString() {
            return "[mode "+mode+(noCopy?" NOCOPY":"")+"]";
        }
    }
    
    static class MultiArgNode extends MultiNode<ArgNode> {
        MultiArgNode(ParseNode pos) {
            super(pos);
        }

        @Override
        ValueType getValueType() {
            return ValueType.MULTIARGNODE;
        }

        /**
         * Folds all arguments into one expression. The type starts as the first argument's type,
         * and it moves to a later argument's type whenever the current type isConvertibleFrom it
         * or is still null. Usages are concatenated in argument order. With no arguments, the
         * result has a null type and an empty mutable list.
         */
        @Override
        ExprNode asExprNode(SymbolTable symbols) {
            PlsqlType type = null;
            ArrayList<Usage> usages = new ArrayList<>();
            for (ExprNode expr : getValues()) {
                if (type == null || type.isConvertibleFrom(expr.getType())) {
                    type = expr.getType();
                }
                usages.addAll(expr.usages);
            }
            return new ExprNode(pos, type, usages);
        }
        
        @Override
        public String toString() {
            return "[multiarg "+valToString()+"]";
        }
    }

    static class MultiExprNode extends MultiNode<ExprNode> {

        MultiExprNode(ParseNode pos) {
            super(pos);
        }

        @Override
        ValueType getValueType() {
            return ValueType.MULTIEXPRNODE;
        }
        
        @Override
        public String toString() {
            return "[multiexpr "+valToString()+"]";
        }
    }
    
    /**
     * No toString override, so it prints through MultiNode as "[multi {...}]".
     */
    static class MultiIdentifierNodeDeclaration extends MultiNode<IdentifierNodeDeclaration> {

        MultiIdentifierNodeDeclaration(ParseNode pos) {
            super(pos);
        }

        @Override
        ValueType getValueType() {
            return ValueType.MULTIIDENTIFIERNODEDECLARATION;
        }
    }
    
    /**
     * Declared name with its type and parameter mode. Neither constructor sets symtab or
     * declaration. defaulted is set to false only by the first constructor and otherwise keeps the
     * field default.
     */
    static class IdentifierNodeDeclaration extends IdentifierNode  {
        SymbolTable symtab;
        Usage declaration;
        SqlInjectionGraph.ParameterMode mode;
        boolean noCopy;
        boolean defaulted;
        
        IdentifierNodeDeclaration(ParseNode pos, Dotted name, PlsqlType type, SqlInjectionGraph.ParameterMode mode, boolean noCopy) {
            super(pos, name, type);
            this.mode = mode;
            this.noCopy = noCopy;
            defaulted= false;
        }
        
        /**
         * A null ModeNode leaves mode null and noCopy false.
         */
        IdentifierNodeDeclaration(ParseNode pos, Dotted name, PlsqlType type, ModeNode mode) {
            super(pos, name, type);
            if (mode != null) {
                this.mode = mode.mode;
                this.noCopy = mode.noCopy;
            }
        }
        
        SqlInjectionGraph.ParameterMode getMode() {
            return mode;
        }
        
        @Override
        ValueType getValueType() {
            return ValueType.IDENTIFIERNODEDECLARATION;
        }

        @Override
        public MultiIdentifierNodeDeclaration asMultiIdentifierNodeDeclaration() {
            MultiIdentifierNodeDeclaration multi = new MultiIdentifierNodeDeclaration(pos);
            multi.add(this);
            return multi;
        }

        @Override
        public String toString() {
            // Nests the IdentifierNode text, for example "[identifierdeclared [identifier x/T] IN
            // NOCOPY]".
            return "[identifierdeclared "+super.toString()+" "+mode+(noCopy?" NOCOPY":"")+"]";
        }
    }
    
    static class FunctionNodeDeclaration extends IdentifierNodeDeclaration {
        Symbol.FunctionSym func;
        FuncFormal formal;
        
        /**
         * Takes its type from the function symbol and passes no ModeNode, so mode stays null and
         * noCopy false; getValueType is inherited and gives IDENTIFIERNODEDECLARATION.
         */
        FunctionNodeDeclaration(ParseNode pos, Dotted dotted, Symbol.FunctionSym func, FuncFormal formal) {
            super(pos, dotted, func.getType(), null);
            this.func = func;
            this.formal = formal;
        }
    }
    
    static class TokenNode extends ValueNode {
        Token lextype;
        private String name;

        /**
         * Copies the lexer token's type and content text; the token itself is not kept.
         */
        TokenNode(ParseNode pos, LexerToken lextok) {
            super(pos);
            this.lextype = lextok.type;
            this.name = lextok.content;
        }

        public Token getLextype() {
            return lextype;
        }
        
        String getName() {
            return name;
        }
        
        @Override
        ValueType getValueType() {
            return ValueType.TOKENNODE;
        }

        @Override
        public String toString() {
            return "[token "+posToString()+" "+name+" <"+lextype+">]";
        }
    }
}
