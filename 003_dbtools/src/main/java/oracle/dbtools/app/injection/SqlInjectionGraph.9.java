package oracle.dbtools.app.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.ParseNode;

public class SqlInjectionGraph {
    private final Earley parser;

    ArrayList<String> warnings = new ArrayList<String>();

    private final FlowGraph globalFlow;

    enum ParameterMode {
        INOUT, IN, OUT;

        static ParameterMode parse(String mode) {
            switch(mode) {
            case "IN":
                return IN;
            case "OUT":
                return OUT;
            case "IN/OUT":
            case "INOUT":
                return INOUT;
            default:
                return ParameterMode.valueOf(mode);
            }
        }

        boolean isIn() {
            return this == IN || this == INOUT;
        }

        boolean isOut() {
            return this == OUT || this == INOUT;
        }
    }

    @Reduction(rules = {
            "object_d: decl_id object_d_rhs"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "decl_id"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "object_d_rhs")
    })
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode.IdentifierNodeDeclaration parse_object_d(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        ValueNode.DottedNode dotted = (childValues.get(0)).asDottedNode();
        PlsqlType type = childValues.get(1).asTypeNode().getType();
        return new ValueNode.IdentifierNodeDeclaration(pp.cur, dotted.getDotted(), type, null);
    }

    @Reduction(rules = {
            "prm_spec: decl_id 'ELLIPSIS'",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY'",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' charset_spec_opt",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' charset_spec_opt default_expr_opt",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' default_expr_opt",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' prm_spec_unconstrained_type",
            "prm_spec: decl_id 'IN' 'OUT' 'NOCOPY' prm_spec_unconstrained_type default_expr_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY'",
            "prm_spec: decl_id 'OUT' 'NOCOPY' charset_spec_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY' charset_spec_opt default_expr_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY' default_expr_opt",
            "prm_spec: decl_id 'OUT' 'NOCOPY' prm_spec_unconstrained_type",
            "prm_spec: decl_id 'OUT' 'NOCOPY' prm_spec_unconstrained_type default_expr_opt",
            "prm_spec: decl_id mode prm_spec_unconstrained_type",
            "prm_spec: decl_id mode prm_spec_unconstrained_type default_expr_opt",
            "prm_spec: decl_id prm_spec_unconstrained_type",
            "prm_spec: decl_id prm_spec_unconstrained_type default_expr_opt"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "decl_id"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "charset_spec_opt"),
            @Token(type = ValueNode.ValueType.EXPRNODE, token = "default_expr_opt"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "prm_spec_unconstrained_type"),
            @Token(type = ValueNode.ValueType.MODENODE, token = "mode"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "prm_spec_unconstrained_type")
    })
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    @PickTokens(tokens = {"decl_id", "mode", "unconstrained_type", "prm_spec_unconstrained_type", "default_expr_opt"})
    private ValueNode.IdentifierNodeDeclaration parse_prm_spec(
            ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
        ValueNode.DottedNode decl_id = childValues.get(pickIdx[0]).asDottedNode();

        ValueNode.ModeNode mode = null;
        if (pickIdx[1] >= 0) {
            mode = childValues.get(pickIdx[1]).asModeNode();
        }

        ValueNode.TypeNode type = null;
        if (pickIdx[2] >= 0) {
            type = childValues.get(pickIdx[2]).asTypeNode();
            assert (pickIdx[3] < 0);
        } else if (pickIdx[3] >= 0) {
            type = childValues.get(pickIdx[3]).asTypeNode();
        }

        ValueNode.ExprNode default_expr_opt = null;
        if(pickIdx[4] >= 0) {
            default_expr_opt = childValues.get(pickIdx[4]).asExprNode(pp.symbols);
        }

        switch (rulenum) {
        case 0: // ELLIPSIS
            type = new ValueNode.TypeNode(pp.cur, new PlsqlType.Ellipsis());
            break;
        case 1: // IN OUT NOCOPY
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            mode = new ValueNode.ModeNode(pp.cur, ParameterMode.INOUT, true);
            break;
        case 7: // OUT NOCOPY
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            mode = new ValueNode.ModeNode(pp.cur, ParameterMode.OUT, true);
            break;
        default:
            break;
        }

        ValueNode.IdentifierNodeDeclaration id =new  ValueNode.IdentifierNodeDeclaration(pp.cur,
                decl_id.getDotted(), type.getType(), mode);


        return id;
    }

    @Reduction(rules = {
            "prm_spec_unconstrained_type: unconstrained_type_wo_national",
            "prm_spec_unconstrained_type: unconstrained_type_wo_national charset_spec_opt",

    })
    @Token(type = ValueNode.ValueType.TYPENODE, token = "unconstrained_type")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode parse_prm_spec_unconstrained_type(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        return childValues.get(0).asTypeNode();
    }

    @Reduction(rules = {
            "return_stmt: 'RETURN' ';'",
            "return_stmt: 'RETURN' pls_expr ';'"})
    @Token(type = ValueNode.ValueType.EXPRNODE, token = "pls_expr")
    @Returns(type = ValueNode.ValueType.NULLNODE)
    private ValueNode parse_return(ParseParm pp, int rulenum, List<ValueNode> childValues) {

        // Is there a returned expression with parent functional scope (and its implicit symbol for return?)
        if (childValues.size() > 1) {
            ValueNode.ExprNode expr = childValues.get(1).asExprNode(pp.symbols);
            SymbolTable scope = pp.symbols;
            while (scope.getScopeType() != SymbolTable.ScopeType.FUNCTION) {
                scope = scope.getEnclosingScope();
            }
            Symbol ret = scope.getLocalDeclaration("");
            Usage retU = new Usage(ret, pp.loc(), this.globalFlow.getNodeLabel());
            for (Usage u : expr.getUsages()) {
                retU.from(u);
            }

            ret.getAssigned().from(retU);

            pp.symbols.retrn(expr);
        }

        return null;
    }

    @Reduction(rules = {
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier is_or_as basic_decl_item_list 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier '.' identifier package_properties_opt is_or_as basic_decl_item_list 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier is_or_as basic_decl_item_list 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as 'END'",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as 'END' identifier",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as basic_decl_item_list 'END'",
            "pkg_spec: 'PACKAGE' identifier package_properties_opt is_or_as basic_decl_item_list 'END' identifier"
    })
    @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier")
    @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
    private ValueNode parse_pkg_spec(ParseParm pp, int ruleid, List<ValueNode> children) {
        throw new IllegalStateException();
    }

    @Reduction(rules = {
            "procedure_call: name",
            "procedure_call: name_wo_function_call '@' dblink",
            "procedure_call: name_wo_function_call '@' dblink empty_parens_opt",
            "procedure_call: name_wo_function_call '@' dblink paren_expr_list"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.LHSNODE, token = "name"),
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "name_wo_function_call")
    })
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode.ExprNode parse_procedure_call(ParseParm pp, int ruleid, List<ValueNode> children) {
        ValueNode vNode = children.get(0);
        if (vNode == null) {
            return null;
        }

        ValueNode.ExprNode expr = vNode.asExprNode(pp.symbols);
        if (expr.getType() instanceof PlsqlType.Function) {
            // convert no-argument function calls
            expr = parse_function_call_helper(pp, (PlsqlType.Function) expr.getType(),
                    new ValueNode.MultiArgNode(pp.cur), "no-arg function");
        }
        return expr;
    }

    @Reduction(rules = {
            "query_table_expression: '(' query_table_expression ')'",
            "query_table_expression: '(' subquery ')'",
            "query_table_expression: '(' subquery subquery_restriction_clause ')'",
            "query_table_expression: 'LATERAL' '(' subquery ')'",
            "query_table_expression: 'LATERAL' '(' subquery subquery_restriction_clause ')'",
            "query_table_expression: identifier",
            "query_table_expression: identifier '.' query_table_expression[11,58)",
            "query_table_expression: identifier '.' query_table_expression[11,58) sample_clause",
            "query_table_expression: query_table_expression[11,58)",
            "query_table_expression: query_table_expression[11,58) sample_clause",
            "query_table_expression: table_collection_expression",
            "query_table_expression: xmltable"
    })
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode parse_query_table_expression(ParseParm pp, int token, List<ValueNode> childValues) {
        throw new IllegalStateException("Unimplemented dispatch method");
    }

    @Reduction(rules = {
            "type_constructor_expression: 'NEW' identifier '.' type_name paren_expr_list",
            "type_constructor_expression: 'NEW' type_name paren_expr_list",
            "type_constructor_expression: identifier '.' type_name paren_expr_list",
            "type_constructor_expression: type_name paren_expr_list"
    })
    @Tokens({
            @Token(type = ValueNode.ValueType.DOTTEDNODE, token = "identifier"),
            @Token(type = ValueNode.ValueType.TYPENODE, token = "type_name"),
            @Token(type = ValueNode.ValueType.MULTIARGNODE, token = "paren_expr_list")
    })
    @Returns(type = ValueNode.ValueType.EXPRNODE)
    private ValueNode parse_type_constructor_expression(ParseParm pp, int token, List<ValueNode> childValues) {
        throw new IllegalStateException("Unimplemented dispatch method");
    }

    @Reduction(rules = {
            "type_name: identifier",
            "type_name: 'BINARY_DOUBLE'",
            "type_name: 'BINARY_FLOAT'",
            "type_name: 'DATE'",
            "type_name: 'INTERVAL' 'DAY' 'TO' 'SECOND'",
            "type_name: 'INTERVAL' 'YEAR' 'TO' 'MONTH'",
            "type_name: 'NUMBER'",
            "type_name: 'TIMESTAMP'",
            "type_name: 'TIMESTAMP' 'WITH' 'LOCAL' 'TIME' 'ZONE'",
            "type_name: 'TIMESTAMP' 'WITH' 'TIME' 'ZONE'"
    })
    @Token(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION, token = "identifier")
    @Returns(type = ValueNode.ValueType.TYPENODE)
    private ValueNode.TypeNode parse_type_name(ParseParm pp, int rulenum, List<ValueNode> childValues) {
        if (rulenum < 1) {
            ValueNode.IdentifierNode idn = childValues.get(0).asIdentifierNode();
            return new ValueNode.TypeNode(idn.pos, idn.getType());
        }
        String typeString = "";
        String sep = "";
        for (ValueNode tokenNode : childValues) {
            typeString += sep + tokenNode.asTokenNode().getName();
            sep = " ";
        }
        PlsqlType.ScalarType type = PlsqlType.ScalarType.fromString(typeString);
        if (type == null) {
            warn(pp.cur, "unconstrained_type_name unrecognized type " + typeString);
            type = PlsqlType.ScalarType.VARCHAR2;
        }
        return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(type));
    }

    static class DispatchInfo {
        Reduction annotation;
        NodeParser parser;

        public DispatchInfo(Reduction annotation, NodeParser parser) {
            this.annotation = annotation;
            this.parser = parser;
        }

        @Override
        public String toString() {
            return "DispatchInfo [annotation=" + this.annotation + ", parser=" + this.parser + "]";
        }
    }

    private void warn(ParseNode pos, String msg) {
        this.warnings.add(msg + " line " + linenum(pos) + " " + correspondingSource(pos));
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList(this.warnings);
    }

    @FunctionalInterface
    private interface NodeParser {
        ValueNode parse(ParseParm pp, int ruleid, List<ValueNode> children);
    }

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

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Reduction {
        String[] rules();

        boolean beforeChildren() default false;

        ValueNode.ValueType[] genericChildren() default {};
    }
}
