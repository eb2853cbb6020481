package oracle.dbtools.app.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import oracle.dbtools.app.injection.PlsqlType.ScalarType;
import oracle.dbtools.app.injection.SqlInjectionAnalysisFailure.SqlInjectionFailureTypes;
import oracle.dbtools.app.injection.ValueNode.ValueType;
import oracle.dbtools.parser.LexerToken;

public class SqlInjectionGraph {
	
	private final List<LexerToken> src;

	enum ParameterMode {
		INOUT, IN, OUT;
		
		static ParameterMode parse(String mode) {
			switch (mode) {
			case "IN": return IN;
			case "OUT": return OUT;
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

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface Tokens {
		Token[] value();
	}

	@Repeatable(Tokens.class)
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface Token {
		String[] token();

		ValueNode.ValueType type();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface PickTokens {
		String[] tokens();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface Returns {
		ValueNode.ValueType type();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface Reduction {
		String[] rules();
		boolean beforeChildren() default false;
		ValueNode.ValueType [] genericChildren() default {};
	}
	
	@Reduction(rules = { "function_expression: function",
			"function_expression: function_call",
			"function_expression: function_expression '.' function_call",
			"function_expression: function_expression '.' identifier" })
	@Token(type = ValueType.EXPRNODE, token = { "function", "function_call", "function_expression"})
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_function_expression(ParseParm pp, int ruleid, List<ValueNode> children) {
		switch(ruleid) {
		case 0:
		case 1:
			return children.get(0).asExprNode(pp.symbols);
		case 2:
		case 3:
			// This will be a package.function(foo) call
			throw new NullPointerException();
		default:
			throw new NullPointerException();
		}
	}
	
	@Reduction(rules = { "gen_call: '(' pls_expr 'AS' unconstrained_type ')' '.' procedure_call" })
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_gen_call(ParseParm pp, int token, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules = { "paren_aggr", "paren_expr_list", "arg_list" })
	@Tokens(value = {
			@Token(type = ValueType.ARGNODE, token = "arg"),
			@Token(type = ValueType.MULTIARGNODE, token = "arg_list"),
			@Token(type = ValueType.ARGNODE, token = "assoc_arg"),
			@Token(type = ValueType.EXPRNODE, token = "pls_expr")	})
	@Returns(type = ValueType.MULTIARGNODE)
	private ValueNode parse_paren_expr(ParseParm pp, int token, List<ValueNode> childValues) {
		ValueNode.MultiArgNode multi = new ValueNode.MultiArgNode(pp.cur);
		for (ValueNode child : childValues) {
			if (child == null)
				continue;
			if (child instanceof ValueNode.ArgNode) {
				multi.add((ValueNode.ArgNode) child);
				continue;
			}
			if (child instanceof ValueNode.MultiArgNode) {
				ValueNode.MultiArgNode man = (ValueNode.MultiArgNode) child;
				multi.addAll(man.getValues());
				continue;
			}
			if (child instanceof ValueNode.ExprNode) {
				multi.add(new ValueNode.ArgNode((ValueNode.ExprNode) child));
				continue;
			}
			if (child instanceof ValueNode.MultiExprNode) {
				for (ValueNode.ExprNode expr : ((ValueNode.MultiExprNode) child).getValues()) {
					multi.add(new ValueNode.ArgNode(expr));
				}
			}
		}

		return multi;
	}

	@Reduction(rules = { "simple_expression: 'CONNECT_BY_ISCYCLE'",
			"simple_expression: 'CONNECT_BY_ISLEAF'",
			"simple_expression: 'CONNECT_BY_ROOT' expr", "simple_expression: 'NULL'",
			"simple_expression: 'ROWID'", "simple_expression: 'ROWNUM'",
			"simple_expression: col_oj", "simple_expression: column",
			"simple_expression: identifier '.' simple_expression[59,78)",
			"simple_expression: literal",
			"simple_expression[59,78): 'CURRVAL'",
			"simple_expression[59,78): 'NEXTVAL'" })
	@Token(type = ValueType.EXPRNODE, token = { "col_oj", "column", "identifier",
			"simple_expression[59,78)", "literal", })
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_simple_expression(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules = { "alternatively_quoted_nonnative_string_literal",
			"alternatively_quoted_string_literal", "COMMENT_literal_opt",
			"datetime_literal", "ext_tbl_string_literal", "interval_literal",
			"interval_literal_qualifier", "level_member_literal", "literal",
			"literal_list", "nonnative_string_literal",
			"static_or_string_literal", "string_literal" })
	@Returns(type = ValueType.LITERALNODE)
	private ValueNode parse_string_literals(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		assert(childValues.size() == 1);
		assert(childValues.get(0).getClass() == ValueNode.TokenNode.class);
		assert(pp.cur.to == (pp.cur.from + 1));
		int size = src.get(pp.cur.from).content.length();
		PlsqlType type = new PlsqlType.Scalar(ScalarType.CHAR, size);
		return new ValueNode.LiteralNode(pp.cur, type, src.get(pp.cur.from).content);
	}
	
	@Reduction(rules = { "subquery_restriction_clause: 'WITH' subquery_restriction_clause[11,32)",
			"subquery_restriction_clause: 'WITH' subquery_restriction_clause[11,32) 'CONSTRAINT' constraint",
			"subquery_restriction_clause[11,32): 'CHECK' 'OPTION'",
			"subquery_restriction_clause[11,32): 'READ' 'ONLY'"
		} )
	@Returns(type = ValueType.MULTIARGNODE)
	private ValueNode parse_subquery_restriction_clause(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}
	
	@Reduction(rules = { "subty_d: 'SUBTYPE' identifier 'IS' constrained_type" } )
	@Tokens(value = {
			@Token(type = ValueType.DOTTEDNODE, token = "identifier"),
			@Token(type = ValueType.TYPENODE, token = "constrained_type") } )
	@Returns(type = ValueType.IDENTIFIERNODEDECLARATION)
	private ValueNode.IdentifierNodeDeclaration parse_subty_d(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		return new ValueNode.IdentifierNodeDeclaration(pp.cur, childValues.get(1).asDottedNode().getDotted(), childValues.get(3).asTypeNode().getType(), null);
	}
	
	
	@Reduction(rules = { "link_expanded_n: dotted_name",
			"link_expanded_n: dotted_name '@' dblink"} )
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_link_expanded_n(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		SymbolTable.ResolvedSymbol rs = pp.symbols.resolveDotted(childValues.get(0).asDottedNode().getDotted());
		Symbol sym = rs.symbol;
		PlsqlType type = sym.getType();
		
		switch(type.getTypeClass()) {
		case FUNCTION:
		case COLLECTION:
		case EXCEPTION:
		case RECORD:
		case SCALAR:
			return new ValueNode.TypeNode(pp.cur, type);
		default:
			assert(false);
		}
		return null;
	}

	@Reduction(rules = { "mode: 'IN'",
						 "mode: 'IN' 'OUT'",
						 "mode: 'OUT'"} )
	@Returns(type = ValueType.MODENODE)
	private ValueNode parse_mode(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		switch(rulenum) {
		case 0: return new ValueNode.ModeNode(pp.cur, ParameterMode.IN, false);
		case 1: return new ValueNode.ModeNode(pp.cur, ParameterMode.INOUT, false);
		case 2: return new ValueNode.ModeNode(pp.cur, ParameterMode.OUT, false);
		}
		throw new SqlInjectionAnalysisFailure(SqlInjectionFailureTypes.SAF_BAD_PARSE, "Unable to parse mode: " + pp.cur);
	}

	@Reduction(rules= { "number_literal", "numeric_literal"})
	@Returns(type = ValueType.LITERALNODE)
	private ValueNode parse_numeric_literals(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		assert(childValues.size() == 1);
		assert(childValues.get(0) instanceof ValueNode.TokenNode);
		assert(pp.cur.to == (pp.cur.from + 1));
		int size = src.get(pp.cur.from).content.length();
		PlsqlType type = new PlsqlType.Scalar(ScalarType.NUMBER, size);
		return new ValueNode.LiteralNode(pp.cur, type, src.get(pp.cur.from).content);
	}

	@Reduction(rules= "assoc_arg")
	@Returns(type = ValueType.ARGNODE)
	private ValueNode parse_assoc_arg(ParseParm pp, int token, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules= {
			"pri: '(' pls_expr 'AS' unconstrained_type ')'",
			"pri: 'NEW' procedure_call",
			"pri: 'NULL'",
			"pri: alternatively_quoted_nonnative_string_literal",
			"pri: alternatively_quoted_string_literal",
			"pri: case_expr",
			"pri: conversion_function",
			"pri: datetime_literal",
			"pri: gen_call",
			"pri: nonnative_string_literal",
			"pri: numeric_literal",
			"pri: paren_aggr",
			"pri: procedure_call",
			"pri: string_literal"})
	@Tokens(value = {
			@Token(type = ValueType.EXPRNODE, token = { "case_expr", "conversion_function", "gen_call", "pls_expr" }),
			@Token(type = ValueType.LHSNODE, token = { "procedure_call" }),
			@Token(type = ValueType.TYPENODE, token = { "unconstrained_type" }),
			@Token(type = ValueType.LITERALNODE, token = { "alternatively_quoted_nonnative_string_literal", "alternatively_quoted_string_literal", "datetime_literal", "nonnative_string_literal", "numeric_literal", "string_literal" }),
			@Token(type = ValueType.MULTIARGNODE, token = { "paren_aggr" })})
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_pri(ParseParm pp, int token, List<ValueNode> childValues) {
		ValueNode.ExprNode ret;
		if (childValues.size() > 2) {
			// ( expr AS type )
			ret = childValues.get(1).asExprNode(pp.symbols);
			ret.setType(childValues.get(3).asExprNode(pp.symbols).getType());
		} else if (childValues.size() == 2) {
			// NEW procedure_call
			ret = childValues.get(1).asExprNode(pp.symbols);
		} else {
			assert (childValues.size() == 1);
			ValueNode child = childValues.get(0);
			ret = child.asExprNode(pp.symbols);
		}
		return ret;
	}

	@Reduction(rules = { "unconstrained_type_wo_national: alldatetime_d", "unconstrained_type_wo_national: unconstrained_type_wo_datetime_wo_national" })
	@Tokens(value = {
			@Token(type = ValueType.TYPENODE, token = "pls_number_datatypes"),
			@Token(type = ValueType.DOTTEDNODE, token = "datetime_link_expanded_n" ),
			@Token(type = ValueType.NULLNODE, token = "link_expanded_n"),
			@Token(type = ValueType.TYPENODE, token = "attribute_designator")
	})
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_unconstrained_type_wo_national(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		switch(rulenum) {
			case 0: return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(ScalarType.DATE));
			default: return childValues.get(0).asTypeNode();
		}
	}

	@Reduction(rules = { "unconstrained_type_wo_datetime_wo_national: datetime_link_expanded_n '%' attribute_designator",
			"unconstrained_type_wo_datetime_wo_national: link_expanded_n",
			"unconstrained_type_wo_datetime_wo_national: link_expanded_n '%' attribute_designator",
			"unconstrained_type_wo_datetime_wo_national: pls_number_datatypes",
			"unconstrained_type_wo_datetime_wo_national: 'REF' link_expanded_n",
			"unconstrained_type_wo_datetime_wo_national: 'BFILE'",
			"unconstrained_type_wo_datetime_wo_national: 'BINARY'",
			"unconstrained_type_wo_datetime_wo_national: 'BINARY' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'BLOB'",
			"unconstrained_type_wo_datetime_wo_national: 'CHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'CHAR' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'CHAR' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'CHARACTER'",
			"unconstrained_type_wo_datetime_wo_national: 'CHARACTER' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'CHARACTER' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'CLOB'",
			"unconstrained_type_wo_datetime_wo_national: 'COLUMNS'",
			"unconstrained_type_wo_datetime_wo_national: 'COLUMNS' 'WITH' 'TYPE'",
			"unconstrained_type_wo_datetime_wo_national: 'DOUBLE' 'PRECISION'",
			"unconstrained_type_wo_datetime_wo_national: 'LONG'",
			"unconstrained_type_wo_datetime_wo_national: 'LONG' 'RAW'",
			"unconstrained_type_wo_datetime_wo_national: 'MLSLABEL'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHAR' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHARACTER'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHARACTER' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'NATIONAL' 'CHARACTER' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'NCHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'NCHAR' 'LARGE' 'OBJECT'",
			"unconstrained_type_wo_datetime_wo_national: 'NCHAR' 'VARYING'",
			"unconstrained_type_wo_datetime_wo_national: 'NCLOB'",
			"unconstrained_type_wo_datetime_wo_national: 'NVARCHAR2'",
			"unconstrained_type_wo_datetime_wo_national: 'RAW'",
			"unconstrained_type_wo_datetime_wo_national: 'REF' 'XMLTYPE'",
			"unconstrained_type_wo_datetime_wo_national: 'ROWID'",
			"unconstrained_type_wo_datetime_wo_national: 'STRING'",
			"unconstrained_type_wo_datetime_wo_national: 'SYS_REFCURSOR'",
			"unconstrained_type_wo_datetime_wo_national: 'TABLE'",
			"unconstrained_type_wo_datetime_wo_national: 'UROWID'",
			"unconstrained_type_wo_datetime_wo_national: 'VARCHAR'",
			"unconstrained_type_wo_datetime_wo_national: 'VARCHAR2'",
			"unconstrained_type_wo_datetime_wo_national: 'XMLTYPE'"
			 })
	@Tokens(value = {
			@Token(type = ValueType.TYPENODE, token = "pls_number_datatypes"),
			@Token(type = ValueType.DOTTEDNODE, token = "datetime_link_expanded_n" ),
			@Token(type = ValueType.TYPENODE, token = "link_expanded_n"),
			@Token(type = ValueType.TYPENODE, token = "attribute_designator")
	})
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_unconstrained_type_wo_datetime(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		switch(rulenum) {
		case 0:
		case 2:
			return childValues.get(0).asTypeNode();
		case 1:  {
			return childValues.get(0).asTypeNode();
		}
		case 3: {
			return childValues.get(0).asTypeNode();
		}
		case 4: {
			// REF case
			return childValues.get(1).asTypeNode();
			}
		default: {
			String typeString = "";
			String sep = "";
			for (ValueNode tokenNode : childValues) {
				typeString = typeString + sep + tokenNode.asTokenNode().getName();
				sep = " ";
			}
			
			ScalarType type = ScalarType.fromString(typeString);
			if (type == null) {
				warn(pp.cur, "unconstrained_type_wo_datetime unrecognized type " + typeString);
				type = ScalarType.VARCHAR2; // This should probably be the Unknown type.
			}
			return new ValueNode.TypeNode(pp.cur, new PlsqlType.Scalar(type));
		} 
		}
	}
	
	@Reduction(rules = { "pls_number_datatypes" } )
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_pls_number_datatypes(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		String typeString = "";
		String sep = "";
		for (ValueNode tokenNode : childValues) {
			typeString = typeString + sep + tokenNode.asTokenNode().getName();
			sep = " ";
		}
		ScalarType type = ScalarType.fromString(typeString);
		if (type == null) {
			warn(pp.cur, "pls_number_datatypes unrecognized type " + typeString);
			type = ScalarType.VARCHAR2; // This should probably be the Unknown type.
		}
		return new ValueNode.TypeNode(pp.cur,  new PlsqlType.Scalar(type));
	}

	@Reduction(rules = { "attribute_designator: 'TYPE'", "attribute_designator: identifier" } )
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_attribute_designator(ParseParm pp, int rulenum, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}
	
	@Reduction(rules = {  "object_d_rhs: constrained_type",
			"object_d_rhs: tbl_ty_def",
			"object_d_rhs: 'CONSTANT' constrained_type",
			"object_d_rhs: constrained_type default_expr_opt",
			"object_d_rhs: 'CONSTANT' constrained_type default_expr_opt" })
	
	@Tokens(value = {
			@Token(type = ValueType.TYPENODE, token = "constrained_type"),
			@Token(type = ValueType.EXPRNODE, token = "default_expr_opt"),
			@Token(type = ValueType.IDENTIFIERNODEDECLARATION, token = "tbl_ty_def") })
	@PickTokens(tokens = { "constrained_type", "default_expr_opt", "tbl_ty_def" })
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_object_d_rhs(ParseParm pp, int rulenum, List<ValueNode> childValues, int [] pickIdx) {
		if (pickIdx[0] >= 0) {
			return childValues.get(pickIdx[0]).asTypeNode();
		} else {
			assert(pickIdx[2] >= 0);
			PlsqlType type = childValues.get(pickIdx[2]).asIdentiferNodeDeclared().getType();
			return new ValueNode.TypeNode(pp.cur, type);
		}
	}
}
