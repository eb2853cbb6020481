package oracle.dbtools.app.injection;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SqlInjectionGraph {

    private final FlowGraph globalFlow;

    enum ParameterMode {
        INOUT,
        IN,
        OUT;

        static ParameterMode parse(String mode) {
            switch (mode) {
            case "IN":
                return IN;
            case "OUT":
                return OUT;
            case "IN/OUT":
            case "INOUT":
                return INOUT;

            default:
                return valueOf(mode);
            }
        }

        boolean isIn() {
            return this == IN || this == INOUT;
        }

        boolean isOut() {
            return this == OUT || this == INOUT;
        }
    }

    // Expected value types of the named child tokens of a reduction method.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Tokens {
        Token[] value();
    }

    @Repeatable(Tokens.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Token {
        String[] token();

        ValueNode.ValueType type();
    }

    // Child tokens whose positions are passed to the reduction method in pickIdx.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PickTokens {
        String[] tokens();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Returns {
        ValueNode.ValueType type();
    }

    // Grammar rules handled by the annotated reduction method.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Reduction {
        String[] rules();

        boolean beforeChildren() default false;

        ValueNode.ValueType[] genericChildren() default {};
    }

    @Reduction(rules = {"field_list: field", "field_list: field_list ',' field"})
    @Tokens({@Token(type = ValueNode.ValueType.ARGNODE, token = "call_arg"),
            @Token(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION, token = "call_arg_list")})
    @PickTokens(tokens = {"field_list", "field"})
    @Returns(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION)
    private ValueNode.MultiIdentifierNodeDeclaration parse_field_list(ParseParm pp, int rulenum,
            List<ValueNode> childValues, int[] pickIdx) {
        ValueNode.MultiIdentifierNodeDeclaration marg;
        if (pickIdx[0] >= 0) {
            marg = childValues.get(pickIdx[0]).asMultiIdentifierNodeDeclaration();
        } else {
            marg = new ValueNode.MultiIdentifierNodeDeclaration(pp.cur);
        }
        marg.add(childValues.get(pickIdx[1]).asIdentiferNodeDeclared());
        return marg;
    }

    @Reduction(rules = "rec_ty_def")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_rec_ty_def(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        ValueNode.MultiIdentifierNodeDeclaration decls = childValues.get(2).asMultiIdentifierNodeDeclaration();
        LinkedHashMap<String, PlsqlType> parms = new LinkedHashMap<>();
        for (ValueNode.IdentifierNodeDeclaration idDecl : decls.getValues()) {
            parms.put(idDecl.getName(), idDecl.getType());
        }
        PlsqlType.Record rec = new PlsqlType.Record(parms);
        return new ValueNode.TypeNode(pp.cur, rec);
    }

    @Reduction(rules = {"full_ty_d: 'TYPE' identifier 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier 'FORCE' 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier package_properties_opt 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier 'FORCE' package_properties_opt 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier 'FORCE' 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier package_properties_opt 'IS' nty_def",
            "full_ty_d: 'TYPE' identifier '.' identifier 'FORCE' package_properties_opt 'IS' nty_def"})
    @Tokens({@Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "nty_def")})
    @PickTokens(tokens = {"identifier", "nty_def"})
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode parse_full_ty_d(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
        Dotted name = childValues.get(pickIdx[0]).asDottedNode().getDotted();
        PlsqlType type = childValues.get(pickIdx[1]).asTypeNode().getType();
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, name, type, null);
    }

    @Reduction(rules = "full_cursor_body: cursor_d 'IS' select ';'")
    @Tokens({@Token(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION, token = "cursor_d"),
            @Token(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION, token = "select")})
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_full_cursor_body(ParseParm pp, int ruleid,
            List<ValueNode> childValues) {
        ValueNode.IdentifierNodeDeclaration cursor_d = childValues.get(0).asIdentiferNodeDeclared();
        Dotted dotted = cursor_d.getDotted();
        ValueNode.MultiIdentifierNodeDeclaration decls = childValues.get(2).asMultiIdentifierNodeDeclaration();
        // the cursor's type is a record of the selected columns
        LinkedHashMap<String, PlsqlType> parms = new LinkedHashMap<>();
        for (ValueNode.IdentifierNodeDeclaration idDecl : decls.getValues()) {
            parms.put(idDecl.getName(), idDecl.getType());
        }
        PlsqlType type = new PlsqlType.Record(parms);
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, dotted, type, cursor_d.getMode(), false);
    }

    @Reduction(rules = "pragma")
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_pragma(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, new Dotted(), PlsqlType.safeType(), null);
    }

    @Reduction(rules = {"arith_expr", "aggregate_function", "analytic_function", "case_expr", "conversion_function",
            "default_expr_opt", "expr", "pls_expr", "sim_expr", "single_row_function", "user_defined_function"}, genericChildren = {ValueNode.ValueType.EXPRNODE,
            ValueNode.ValueType.MULTIEXPRNODE, ValueNode.ValueType.DOTTEDNODE,
            ValueNode.ValueType.IDENTIFIERNODEDECLARATION, ValueNode.ValueType.IDENTIFIERNODE,
            ValueNode.ValueType.NULLNODE, ValueNode.ValueType.TOKENNODE})
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode parseMergeExpressions(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        ValueNode.ExprNode expr = new ValueNode.ExprNode(pp.cur, null);
        // merge all non-token children into one expression
        for (ValueNode child : childValues) {
            if (child == null || child.getValueType() == ValueNode.ValueType.TOKENNODE) {
                continue;
            }
            if (expr == null) {
                if (child instanceof ValueNode.ExprNode) {
                    expr = (ValueNode.ExprNode) child;
                    child.setPos(pp.cur);
                    continue;
                }
                expr = new ValueNode.ExprNode(pp.cur, null);
            }
            switch (child.getValueType()) {
            case MULTIEXPRNODE: {
                ValueNode.MultiExprNode multi = (ValueNode.MultiExprNode) child;
                for (ValueNode.ExprNode childExpr : multi.getValues()) {
                    expr.merge(childExpr);
                }
                continue;
            }
            case EXPRNODE:
            case LITERALNODE: {
                ValueNode.ExprNode childExpr = (ValueNode.ExprNode) child;
                expr.merge(childExpr);
                continue;
            }
            case IDENTIFIERNODEDECLARATION:
            case IDENTIFIERNODE: {
                ValueNode.ExprNode childExpr = child.asExprNode(pp.symbols);
                expr.merge(childExpr);
                continue;
            }
            default:
                throw new IllegalStateException("Can't convert " + child.getClass() + " to ExprNode");
            }
        }
        if (expr != null && expr.getType() != null) {
            return expr;
        }
        throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_TYPE,
                "" + expr);
    }

    @Reduction(rules = {"arg: assoc_arg", "arg: pls_expr"})
    @Tokens({@Token(type = ValueNode.ValueType.ARGNODE, token = "assoc_arg"),
            @Token(type = ValueNode.ValueType.EXPRNODE, token = "pls_expr")})
    @Returns(type = ValueNode.ValueType.ARGNODE)
    private ValueNode.ArgNode parse_arg(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        switch (ruleid) {
        case 0:
            return childValues.get(0).asArgNode();
        default: {
            ValueNode.ExprNode expr = childValues.get(0).asExprNode(pp.symbols);
            return new ValueNode.ArgNode(expr);
        }
        }
    }

    @Reduction(rules = {"array_ty_initial_def: 'TABLE' 'OF' constrained_type",
            "array_ty_initial_def: 'TABLE' 'OF' '(' constrained_type ')'",
            "array_ty_initial_def: 'TABLE' 'OF' '(' constrained_type ')' NOT_opt_PERSISTABLE",
            "array_ty_initial_def: 'TABLE' 'OF' constrained_type 'INDEX' 'BY' constrained_type",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' constrained_type",
            "array_ty_initial_def: 'SPARSE' 'TABLE' 'OF' constrained_type 'INDEX' 'BY' constrained_type",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' constrained_type fixed_varying_opt",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type ')'",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type ')' NOT_opt_PERSISTABLE",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type fixed_varying_opt ')'",
            "array_ty_initial_def: array_ '(' sim_expr ')' 'OF' '(' constrained_type fixed_varying_opt ')' NOT_opt_PERSISTABLE"})
    @Token(type = ValueNode.ValueType.TYPENODE, token = "constrained_type")
    @PickTokens(tokens = "constrained_type")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_array_ty_initial_def(ParseParm pp, int rulenum, List<ValueNode> childValues,
            int[] pickIdx) {
        ValueNode.TypeNode typeNode = childValues.get(pickIdx[0]).asTypeNode();
        PlsqlType collType = new PlsqlType.Collection(typeNode.getType());
        return new ValueNode.TypeNode(pp.cur, collType);
    }

    @Reduction(rules = {"attribute: 'SQL' '%' attribute_designator", "attribute: name '%' attribute_designator"})
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "name")
    @Returns(type = ValueNode.ValueType.DOTTEDNODE)
    private ValueNode parse_attribute(ParseParm pp, int token, List<ValueNode> childValues) {
        throw new IllegalStateException("Unimplemented dispatch method");
    }

    @Reduction(rules = {"bind_var: ':' digits", "bind_var: ':' identifier", "bind_var: ':' identifier '.' identifier",
            "bind_var: '?'"})
    @Tokens({@Token(type = ValueNode.ValueType.TOKENNODE, token = "digits"),
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier")})
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode.ExprNode parse_bind_var(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        return PlsqlType.safeExprNode(pp.cur);
    }

    @Reduction(rules = "call_arg: pls_expr json_format")
    @Token(type = ValueNode.ValueType.EXPRNODE, token = "pls_expr")
    @Returns(type = ValueNode.ValueType.ARGNODE)
    private ValueNode.ArgNode parse_call_arg(ParseParm pp, int ruleid, List<ValueNode> childValues) {
        return new ValueNode.ArgNode(childValues.get(0).asExprNode(pp.symbols));
    }

    @Reduction(rules = {"call_arg_list: ',' call_arg", "call_arg_list: call_arg_list ',' call_arg"})
    @Tokens({@Token(type = ValueNode.ValueType.ARGNODE, token = "call_arg"),
            @Token(type = ValueNode.ValueType.MULTIARGNODE, token = "call_arg_list")})
    @PickTokens(tokens = {"call_arg_list", "call_arg"})
    @Returns(type = ValueNode.ValueType.MULTIARGNODE)
    private ValueNode.MultiArgNode parse_call_arg_list(ParseParm pp, int rulenum, List<ValueNode> childValues,
            int[] pickIdx) {
        ValueNode.MultiArgNode marg;
        if (pickIdx[0] >= 0) {
            marg = childValues.get(pickIdx[0]).asMultiArgNode();
        } else {
            marg = new ValueNode.MultiArgNode(pp.cur);
        }
        marg.add(childValues.get(pickIdx[1]).asArgNode());
        return marg;
    }

    @Reduction(rules = {"charset_csname: bind_var", "charset_csname: identifier",
            "charset_csname: link_expanded_n '%' 'CHARSET'"})
    @Tokens({@Token(type = ValueNode.ValueType.EXPRNODE, token = "bind_var"),
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "link_expanded_n")})
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode parse_charset_csname(ParseParm pp, int token, List<ValueNode> childValues) {
        return new ValueNode.TypeNode(pp.cur, PlsqlType.safeType());
    }

    @Reduction(rules = {"column: column[4,12) identifier", "column: identifier"})
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = {"identifier", "column[4,12)"})
    @Returns(type = ValueNode.ValueType.DOTTEDNODE)
    private ValueNode.DottedNode parse_column(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        ValueNode.DottedNode dotted = (ValueNode.DottedNode) childValues.get(0);
        if (childValues.size() > 1) {
            dotted.dotted.addAll(((ValueNode.DottedNode) childValues.get(1)).getDotted());
        }
        return dotted;
    }

    @Reduction(rules = {"constrained_datetime_type: datetime_link_expanded_n",
            "constrained_datetime_type: datetime_link_expanded_n 'WITH' 'LOCAL' 'TIME' 'ZONE'",
            "constrained_datetime_type: datetime_link_expanded_n 'WITH' 'TIME' 'ZONE'",
            "constrained_datetime_type: datetime_link_expanded_n constraint",
            "constrained_datetime_type: datetime_link_expanded_n constraint 'WITH' 'LOCAL' 'TIME' 'ZONE'",
            "constrained_datetime_type: datetime_link_expanded_n constraint 'WITH' 'TIME' 'ZONE'"})
    @Token(type = ValueNode.ValueType.NULLNODE, token = "datetime_link_expanded_n")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_constrained_datetime_type(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        return childValues.get(0).asTypeNode();
    }

    @Reduction(rules = {"constrained_type: 'NATIONAL' constraint",
            "constrained_type: constrained_datetime_interval_type",
            "constrained_type: constrained_datetime_interval_type NOT_NULL_opt",
            "constrained_type: constrained_datetime_interval_type charset_spec_opt",
            "constrained_type: constrained_datetime_interval_type charset_spec_opt NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national charset_spec_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national charset_spec_opt NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint NOT_NULL_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint charset_spec_opt",
            "constrained_type: unconstrained_type_wo_datetime_wo_national constraint charset_spec_opt NOT_NULL_opt"})
    @Token(type = ValueNode.ValueType.TYPENODE, token = "constrained_datetime_interval_type")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_constrained_type(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        // rule 0 is 'NATIONAL' constraint
        if (rulenum < 1) {
            return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(PlsqlType.ScalarType.NCHAR, 32));
        }
        return childValues.get(0).asTypeNode();
    }

    @Reduction(rules = {"constraint: '(' sim_expr 'BYTE' ')'", "constraint: '(' sim_expr 'CHAR' ')'",
            "constraint: 'RANGE' range", "constraint: id_or_qualid", "constraint: identifier '.' identifier '@' dblink",
            "constraint: inline_constraint", "constraint: inline_ref_constraint", "constraint: out_of_line_constraint",
            "constraint: out_of_line_ref_constraint", "constraint: paren_expr_list"})
    @Returns(type = ValueNode.ValueType.NULLNODE)
    private ValueNode parse_constraint(ParseParm pp, int token, List<ValueNode> childValues) {
        return null;
    }

    @Reduction(rules = {"cursor_d: 'CURSOR' identifier", "cursor_d: 'CURSOR' identifier fml_part",
            "cursor_d: 'CURSOR' identifier fml_part return_type_opt", "cursor_d: 'CURSOR' identifier return_type_opt"})
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier")
    @PickTokens(tokens = {"fml_part", "return_type_opt"})
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_cursor_d(ParseParm pp, int UNUSED, List<ValueNode> childValues,
            int[] pickIdx) {
        Dotted dotted = childValues.get(0).asExprNode(pp.symbols).asDottedNode().getDotted();
        ValueNode.MultiIdentifierNodeDeclaration fml_part = null;
        if (pickIdx[0] >= 0) {
            fml_part = parse(pp.createChildParm(pickIdx[0])).asMultiIdentifierNodeDeclaration();
        }
        ValueNode.TypeNode returnType = null;
        if (pickIdx[1] >= 0) {
            returnType = parse(pp.createChildParm(pickIdx[1])).asTypeNode();
        }
        ArrayList<ParmSpec> parms = new ArrayList<>();
        if (fml_part != null) {
            for (int i = 0; i < fml_part.getValues().size(); i++) {
                ValueNode.IdentifierNodeDeclaration idDecl = fml_part.getValues().get(i);
                parms.add(new ParmSpec(i + 1, idDecl.getName(), idDecl.getType(), idDecl.mode, idDecl.noCopy,
                        idDecl.defaulted));
            }
        }
        // the return type is recorded as parameter 0
        if (returnType != null) {
            parms.add(new ParmSpec(0, null, returnType.getType(), ParameterMode.OUT));
        }
        Symbol.FunctionSym rec = new Symbol.FunctionSym(pp.symbols, dotted.getFinal(), parms, pp.loc(),
                globalFlow.getNodeLabel());
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, dotted, rec.getType(), null);
    }
}
