package oracle.dbtools.app.injection;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.app.injection.PlsqlType.ScalarType;
import oracle.dbtools.app.injection.ValueNode.ArgNode;
import oracle.dbtools.app.injection.ValueNode.MultiArgNode;
import oracle.dbtools.app.injection.ValueNode.ValueType;

@SuppressWarnings("UnstableApiUsage")
public class SqlInjectionGraph {

	private final FlowGraph globalFlow;

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Tokens {
		Token[] value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	@Repeatable(Tokens.class)
	public static @interface Token {
		String[] token();

		ValueType type();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface PickTokens {
		String[] tokens();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Returns {
		ValueType type();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Reduction {
		String[] rules();
		boolean beforeChildren() default false;
		ValueType[] genericChildren() default {};
	}

	@Reduction(rules = "datetime_expression: expr 'AT' datetime_expression[13,58)")
	@Token(token = "expr", type = ValueType.EXPRNODE)
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode.ExprNode parse_datetime_expression(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		return childValues.get(0).asExprNode(pp.symbols);
	}

	@Reduction(rules = { "datetime_link_expanded_n: datetime_expanded_n",
			"datetime_link_expanded_n: datetime_expanded_n '@' dblink" })
	@Token(token = "datetime_expanded_n", type = ValueType.TYPENODE)
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode parse_datetime_link_expanded_n(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		return childValues.get(0).asTypeNode();
	}

	@Reduction(rules = { "decl_id: identifier", "decl_id: identifier '.' identifier",
			"decl_id: 'CURRENT'", "decl_id: 'DELETE'", "decl_id: 'EXISTS'", "decl_id: 'PRIOR'" })
	@Token(token = "identifier", type = ValueType.DOTTEDNODE)
	@Returns(type = ValueType.DOTTEDNODE)
	private ValueNode.DottedNode parse_decl_id(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		if (ruleid > 1) {
			return new ValueNode.DottedNode(pp.cur, new Dotted());
		} else {
			Dotted dotted = childValues.get(0).asDottedNode().dotted;
			if (ruleid == 1) {
				dotted.addAll(childValues.get(1).asDottedNode().dotted);
			}
			return new ValueNode.DottedNode(pp.cur, dotted);
		}
	}

	@Reduction(rules = { "designator: decl_id", "designator: string_literal" })
	@Tokens({ //
			@Token(token = "decl_id", type = ValueType.DOTTEDNODE), //
			@Token(token = "string_literal", type = ValueType.LITERALNODE) //
	})
	@Returns(type = ValueType.DOTTEDNODE)
	private ValueNode.DottedNode parse_designator(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		switch (ruleid) {
			case 0:
				return (ValueNode.DottedNode) childValues.get(0);
			case 1:
				return new ValueNode.DottedNode(pp.cur, ((ValueNode.LiteralNode) childValues.get(0)).getVal());
			default:
				throw new IllegalStateException("Unexpected ruleid=" + ruleid);
		}

	}

	@Reduction(rules = { //
			"dblink_alts: '!'", //
			"dblink_alts: '@' identifier", //
			"dblink_alts: dotted_name", //
			"dblink_alts: dotted_name '@' identifier", //
	})
	@Token(token = { "identifier", "dotted_name" }, type = ValueType.DOTTEDNODE)
	@Returns(type = ValueType.DOTTEDNODE)
	private ValueNode parse_dblink_alts(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	@Reduction(rules = {"dotted_expr: 'STANDARD' '.' decl_id", "dotted_expr: name '.' decl_id" })
	@Tokens({ //
			@Token(token = "name", type = ValueType.LHSNODE), //
			@Token(token = "decl_id", type = ValueType.DOTTEDNODE) //
	})
	@Returns(type = ValueType.LHSNODE)
	private ValueNode.LHSNode parse_dotted_expr(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		Dotted decl_id_node = childValues.get(2).asDottedNode().getDotted();
		assert decl_id_node.size() == 1;
		String decl_id = decl_id_node.get(0);
		if (ruleid == 0) { // 'STANDARD' '.' decl_id
			Dotted newDotted = new Dotted("STANDARD", decl_id);
			return new ValueNode.LHSNode(pp.cur, newDotted);
		}
		// otherwise...
		ValueNode v0 = childValues.get(0); // name
		if (v0 instanceof ValueNode.LHSNode) { // name is Dotted
			ValueNode.LHSNode lhs = (ValueNode.LHSNode) v0;
			Dotted dotted = lhs.getDotted();
			if (dotted != null) { // name is a simple DottedString
				Dotted newDotted = new Dotted(dotted, decl_id);
				return new ValueNode.LHSNode(pp.cur, newDotted);
			}
		}
		// otherwise, name.
		ValueNode.ExprNode name = v0.asExprNode(pp.symbols); // FUTURE: may not be true expr
		List<Usage> usages = name.getUsages();
		assert usages.size() == 1;
		Symbol LHSsym = usages.get(0).getSymbol();
		SymbolTable record = (SymbolTable) LHSsym; // FUTURE: not safe?
		Symbol sym = record.getLocalDeclaration(decl_id);
		ValueNode.ExprNode expr = new ValueNode.ExprNode(pp.cur, sym.getType(), new Usage(sym, pp.loc(), globalFlow.getNodeLabel()));
		return new ValueNode.LHSNode(pp.cur, expr);
	}

	@Reduction(rules = {"name: function_call", "name: name_wo_function_call" })
	@Tokens({ //
			@Token(token = "function_call", type = ValueType.EXPRNODE), //
			@Token(token = "name_wo_function_call", type = ValueType.DOTTEDNODE) //
	})
	@Returns(type = ValueType.LHSNODE)
	private ValueNode.LHSNode parse_name(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		if (childValues.get(0) == null) {
			return null;
		}
		if (ruleid == 0) { // function_call
			ValueNode.ExprNode fcall = childValues.get(0).asExprNode(pp.symbols);
			return new ValueNode.LHSNode(pp.cur, fcall);
		} else { // name_wo_function_call
			if (childValues.get(0) instanceof ValueNode.DottedNode) {
				Dotted dotted = childValues.get(0).asDottedNode().getDotted();
				return new ValueNode.LHSNode(pp.cur, dotted);
			}
			return childValues.get(0).asLHSNode();
		}
	}

	@Reduction(rules = { //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr using_clause_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list using_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt using_clause_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr into_list using_clause_opt returning_clause_opt", //
			"exec_immediate_statement: 'EXECUTE' 'IMMEDIATE' pls_expr BULK_COLLECT_opt into_list using_clause_opt returning_clause_opt" })
	@Token(token = "pls_expr", type = ValueType.EXPRNODE)
	@Returns(type = ValueType.NULLNODE)
	private ValueNode parse_exec_immediate_statement(ParseParm pp, int ruleid, List<ValueNode> childValues) {
		ValueNode.ExprNode expr = childValues.get(2).asExprNode(pp.symbols);
		for (Usage u : expr.getUsages()) {
			Usage exec = new Usage(u, pp.loc(), globalFlow.getNodeLabel());
			exec.from(u);
			globalFlow.addSink(exec);
		}
		return null;
	}

	@Reduction(rules = { //
			"func_return_prm_spec_unconstrained_type: prm_spec_unconstrained_type", //
			"func_return_prm_spec_unconstrained_type: prm_spec_unconstrained_type 'SQL_MACRO'", //
			"func_return_prm_spec_unconstrained_type: 'SELF' 'AS' 'RESULT'", //
			"func_return_prm_spec_unconstrained_type: prm_spec_unconstrained_type 'SQL_MACRO' '(' identifier ')'" //
	})
	@Token(token = "prm_spec_unconstrained_type", type = ValueType.TYPENODE)
	@PickTokens(tokens = { "prm_spec_unconstrained_type" })
	@Returns(type = ValueType.TYPENODE)
	private ValueNode.TypeNode func_return_prm_spec_unconstrained_type(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
		if (pickIdx[0] >= 0) {
			// TODO: postpone this processing to be where SQL_MACRO is valid
			// plsql_declarations: function_declaration
			return childValues.get(pickIdx[0]).asTypeNode();
		} else {
			// struct { SELF AS Result }
			return new ValueNode.TypeNode(pp.cur, new PlsqlType.Record());
		}
	}

	@Reduction(beforeChildren = true, rules = {//
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as block_opt 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier is_or_as decl_list block_opt 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as block_opt 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list 'END' identifier ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list block_opt 'END' ';'", //
			"pkg_body: 'PACKAGE' 'BODY' identifier '.' identifier is_or_as decl_list block_opt 'END' identifier ';'", //
	})
	@Tokens({
			@Token(token = "identifier", type = ValueType.DOTTEDNODE),
			@Token(token = "decl_list", type = ValueType.MULTIIDENTIFIERNODEDECLARATION)
	})
	@PickTokens(tokens = { "decl_list" })
	@Returns(type = ValueType.NULLNODE)
	private ValueNode parse_pkg_body(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
		// TODO: need valuetype for package
		BitSet parsed = new BitSet(pp.childList.size());
		ValueNode.DottedNode id1 = parse(pp.createChildParm(2)).asDottedNode();
		parsed.set(2); // already parsed
		ValueNode.DottedNode id2 = null;
		switch (rulenum) {
			case  4: case  8: case  9: case 10:
			case 12: case 13: case 14: case 15:
				id2 = parse(pp.createChildParm(4)).asDottedNode();
				parsed.set(4);
				break;
			default:
				break;
		}
		Dotted dotted = new Dotted(id1.getDotted(), 0);
		if (id2 != null) {
			dotted.addAll(id2.getDotted());
		} else {
			// qualify by user
			dotted = new Dotted(pp.symbols.getCurrentUser(), dotted);
		}
		SymbolTable scope = pp.symbols.getMakeSchemaPackage(dotted.get(0), dotted.get(1));
		pp = pp.createReplaceScope(scope);
		// parse the remaining children within the package scope
		for (int i = parsed.nextClearBit(0); i >= 0 && i < pp.childList.size(); i = parsed.nextClearBit(i + 1)) {
			parse(pp.createChildParm(i));
		}
		return null;
	}

	@Reduction(rules = { //
			"function_call: 'MOD' paren_expr_list",
			"function_call: name '(' ')'", //
			"function_call: name '(' '+' ')'", //
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type ')'", //
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error ')'",
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error cast_nls_params ')'",
			"function_call: name '(' cast_expression_arg 'AS' unconstrained_type cast_nls_params ')'", //
			"function_call: name '(' datetime_field 'FROM' sim_expr ')'", //
			"function_call: name '(' datetime_string_field 'FROM' sim_expr ')'", //
			"function_call: name '(' pls_expr 'USING' charset_csname ')'", //
			"function_call: name '(' trim_options_sim_expr 'FROM' sim_expr ')'", //
			"function_call: name paren_expr_list", //
			"function_call: name '(' call_arg json_flag_list ')'", //
			"function_call: name '(' call_arg call_arg_list json_flag_list ')'"
	})
	@Tokens({ //
			@Token(token = "name", type = ValueType.LHSNODE), //
			@Token(token = { "paren_expr_list", "call_arg_list" }, type = ValueType.MULTIARGNODE), //
			@Token(token = "call_arg", type = ValueType.ARGNODE), //
			@Token(token = "cast_expression_arg", type = ValueType.BOGUS_SYMBOL) //
	})
	@Returns(type = ValueType.EXPRNODE)
	private ValueNode parse_function_call(ParseParm pp, int ruleid, List<ValueNode> children) {
		if (Debug.PARSE_CHILDREN.debug) {
			dumpChildren("parse_function_call", children);
		}
		switch (ruleid) {
			case 0: // MOD ( paren_expr_list )
				return parse_function_call_helper(pp, new ValueNode.DottedNode(pp.cur, "MOD"), children.get(1).asMultiArgNode());
			case 1: // name '(' ')'
			case 2: // name '(' '+' ')'
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), new ValueNode.MultiArgNode(pp.cur));
			case 7: // name '(' datetime_field 'FROM' sim_expr ')'
			{
				return parse_function_call_helper(pp, children.get(0).asDottedNode(),
						new ValueNode.ExprNode(pp.cur, new PlsqlType.Scalar(ScalarType.PLS_INTEGER), Collections.emptyList()).asMultiArgNode());
			}
			case 8: // name '(' datetime_string_field 'FROM' sim_expr ')'
			{
				return parse_function_call_helper(pp, children.get(0).asDottedNode(),
						new ValueNode.ExprNode(pp.cur, new PlsqlType.Scalar(ScalarType.VARCHAR2), Collections.emptyList()).asMultiArgNode());
			}
			case 11: // name paren_expr_list
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), children.get(1).asMultiArgNode());
			case 12: { // name '(' call_arg json_flag_list ')'
				ValueNode.MultiArgNode parms = new ValueNode.MultiArgNode(pp.cur);
				parms.add(children.get(2).asArgNode());
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), parms);
			}
			case 13: { // name '(' call_arg call_arg_list json_flag_list ')'
				ValueNode.MultiArgNode parms = new ValueNode.MultiArgNode(pp.cur);
				parms.add(children.get(2).asArgNode());
				parms.addAll(children.get(3).asMultiArgNode().getValues());
				return parse_function_call_helper(pp, children.get(0).asDottedNode(), parms);
			}
			case 3: // name '(' cast_expression_arg 'AS' unconstrained_type ')'
			case 4: // name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error ')'
			case 5: // name '(' cast_expression_arg 'AS' unconstrained_type cast_conversion_error cast_nls_params ')'
			case 6: // name '(' cast_expression_arg 'AS' unconstrained_type cast_nls_params ')'
			case 9: // name '(' pls_expr 'USING' charset_csname ')'
			case 10: // name '(' trim_options_sim_expr 'FROM' sim_expr ')'
			default:
				throw new NullPointerException();
		}
	}

	private ValueNode.ExprNode parse_function_call_helper(ParseParm pp, ValueNode.DottedNode name, MultiArgNode argNode) {
		pp.symbols.resolveDotted(name.getDotted());
		Symbol sym = pp.symbols.resolveDotted(name.getDotted()).symbol; // TODO: resolution expansion
		if (sym instanceof Symbol.FunctionSym) {
			Symbol.FunctionSym func = (Symbol.FunctionSym) sym;
			if (Debug.FUNCRESOLVE.debug) {
				System.out.println("Function: " + func);
			}
			return parse_function_call_helper(pp, func.getType(), argNode, name.getDotted().toString());
		} else {
			// resolution problem -- probably array index rather than function call
			// TODO: support different collection kinds
			PlsqlType type = sym.getType();
			if (type instanceof PlsqlType.Collection) {
				PlsqlType.Collection coll = (PlsqlType.Collection) type;
				Usage usage = new Usage(Symbol.createSymbolForType(null, name + "()", coll.collectionOf(), pp.loc(), globalFlow.getNodeLabel()), pp.loc(), globalFlow.getNodeLabel());
				for (ValueNode.ArgNode arg : argNode.getValues()) {
					usage.from(arg.getUsages()); // may be collection primary index
				}
				return new ValueNode.ExprNode(pp.cur, coll, usage);
			} else {
				throw new InternalError(name + "/" + sym.getType() + " not function nor collection");
			}
		}
	}

	private ValueNode.ExprNode parse_function_call_helper(ParseParm pp, PlsqlType.Function func, MultiArgNode argNode, String name) {
		List<ArgNode> args = argNode.getValues();
		if (Debug.DUMP_USAGES.has(obj->"parse_function_call_helper".equals(obj))) {
			Usage.dumpSaveAll(null, "parse_function_call_helper START " + name);
		}
		PlsqlType.Function.FuncFormalResolved resolved = func.resolveArguments(argNode.getValues());
		int[] argsToParms = resolved.argsToParms;
		List<ArgNode> argsIPO; {
			ArgNode[] argsInParmOrder = new ArgNode[resolved.formal.getParms().size()];
			for (int argIdx = 0; argIdx < args.size(); ++argIdx) {
				argsInParmOrder[argsToParms[argIdx]] = args.get(argIdx);
			}
			argsIPO = Arrays.asList(argsInParmOrder);
		}
		Usage result = resolved.formal.doCallLink(argsIPO, pp.loc(), globalFlow.getNodeLabel());
		ParmSpec resultSpec = resolved.getResultParm();
		assert (result == null) == (resultSpec == null);
		if (resultSpec == null) {
			return null; // TODO: kludge
		}
		ValueNode.ExprNode funcResult = new ValueNode.ExprNode(pp.cur, resultSpec.getType(), Collections.singletonList(result));
		if (Debug.DUMP_USAGES.has(obj->"parse_function_call_helper".equals(obj))) {
			Usage.dumpSaveAll(null, "parse_function_call_helper END " + name);
		}
		return funcResult;
	}

}
