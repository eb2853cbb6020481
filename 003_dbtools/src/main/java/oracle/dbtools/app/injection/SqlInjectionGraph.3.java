package oracle.dbtools.app.injection;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parser;

/**
 * A graph that approximates the interprocedural path of variables. It can help
 * with static analysis of SQL injection possibilities.
 */
public class SqlInjectionGraph {
    /** The top level symbol table. */
    private SymbolTable topLevelSymbolsDebug;

	/** The dispatch information for each rule, indexed by rule index */
	private final DispatchInfo[] dispatch;

	/** The parser to use */
	private final Earley parser;

	/**
	 * All the rules in a parseable form whose nonterminals are presented with
	 * integers
	 */
	private final Parser.Tuple[] sortedRules;

	/** All the tokens in the source */
	private final List<LexerToken> src;

    private final FlowGraph globalFlow;

	List<SqlInjectionAnalysisFailure> parsingErrors = new ArrayList<>();

	static class DispatchInfo {
        Reduction annotation;
		NodeParser parser;

		public DispatchInfo(final Reduction annotation, final NodeParser parser) {
			super();
			this.annotation = annotation;
			this.parser = parser;
		}

		@Override
		public String toString() {
			return "DispatchInfo [annotation=" + annotation + ", parser=" + parser + "]";
		}
	}

	@SuppressWarnings("javadoc")
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Tokens {
		Token[] value();
	}


	@SuppressWarnings("javadoc")
	@Repeatable(Tokens.class)
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Token {
		String[] token();
		ValueNode.ValueType type();
	}

	@SuppressWarnings("javadoc")
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface PickTokens {
		String[] tokens();
	}

	@SuppressWarnings("javadoc")
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Returns {
		ValueNode.ValueType type();
	}

	@SuppressWarnings("javadoc")
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Reduction {
		/** The rules which this dispatch function deals with */
		String[] rules();

		/** Whether {@link SqlInjectionGraph#parse(ParseParm)} should call this
		 * function's {@link NodeParser} before the children are parsed.
		 *
		 * @return true if this function is called without the children
		 * having been parsed first
		 */
		boolean beforeChildren() default false;

		ValueNode.ValueType[] genericChildren() default {};
	}

	/**
	 * The chain of rule indices reducing a parse node: the first rule matches
	 * the node's children, each later one is a unit rule whose body is the
	 * head of the rule before it.
	 */
	private class NodeReduction {
		ArrayList<Integer> rules = new ArrayList<>();

		void add(int ruleIdx) {
			rules.add(ruleIdx);
		}

		List<Integer> getIdxs() {
			return rules;
		}

		Parser.Tuple getRule(int i) {
			int idx = rules.get(i);
			return sortedRules[idx];
		}

		int getHead(int i) {
			int idx = rules.get(i);
			return sortedRules[idx].head;
		};

		int getIdx(int i) {
			return rules.get(i);
		}

		Parser.Tuple getLastRule() {
			return getRule(rules.size() - 1);
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			String sep = "";
			boolean problem = false;
			for (int i = rules.size() - 1; i >= 0; --i) {
				sb.append(sep);
				sep = "<=";
				final int ruleIdx = rules.get(i);
				if (ruleIdx < 0 || ruleIdx >= sortedRules.length) {
					sb.append("[NOT 0<=" + ruleIdx + "<" + sortedRules.length + "]");
					problem = true;
				} else {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					sb.append(parser.allSymbols[rule.head]);
					if (i == 0) {
						String childSep = ": ";
						for (int child : rule.rhs) {
							sb.append(childSep + parser.allSymbols[child]);
							childSep = " ";
						}
					} else
						assert rule.rhs.length == 1;
				}
			}
			if (!problem) {
				int prevHead = -1;
				for (int i = 0; i < rules.size(); ++i) {
					if (i > 0)
						assert getRule(i).rhs[0] == prevHead;
					prevHead = getHead(i);
				}
			}
			return (problem ? "PROBLEM: " : "") + sb.toString();
		}
	}

	/**
	 * @param cur
	 *            the parse node to reduce
	 * @param childList
	 *            the children of cur
	 * @param token
	 *            the symbol expected for cur, or a negative number to try
	 *            every symbol of cur
	 * @return the rule matching the children, followed by the unit rules
	 *         leading up to token
	 * @throws SqlInjectionAnalysisFailure if no rule matches
	 */
	NodeReduction computeNodeReduction(final ParseNode cur, final List<ParseNode> childList, final int token)
			throws SqlInjectionAnalysisFailure {
		final int[] parses = cur.content();
		final Map<Integer, Integer> reverse121 = new HashMap<>();

		if (Debug.PARSE_COMPUTERULE.debug) {
			System.out.print("computeNodeReduction (");
			for (int tok : parses) {
				System.out.print(" " + parser.allSymbols[tok]);
			}
			System.out.println(
					", [" + childList.size() + "], " + (token < 0 ? "-1" : parser.allSymbols[token]) + ")");
		}

		final ArrayDeque<Integer> possibleTokens = new ArrayDeque<>();

		if (token < 0) {
			for (int i = 0; i < parses.length; ++i) {
				possibleTokens.addLast(parses[i]);
			}
		} else {
			possibleTokens.addLast(token);
		}

		final NodeReduction ret = new NodeReduction();
		int matchingRulesCount = 0;
		if (childList.size() == 0) {
			assert !possibleTokens.isEmpty();

			int tok = -1;
			int lastTerminalIdx = -1;
			while (!possibleTokens.isEmpty()) {
				tok = possibleTokens.removeFirst();
				int parsesIdx = 0;
				int ruleIdx = Arrays.binarySearch(sortedRules, this.parser.new Tuple(tok, new int[] {}));
				for (ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1); ruleIdx < sortedRules.length; ++ruleIdx) {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					if (rule.head != tok)
						break;
					else if (rule.rhs.length < 1) {
						lastTerminalIdx = ruleIdx;
						continue;
					} else if (rule.rhs.length > 1)
						break;

					for (/* use parsesIdx */; parsesIdx < parses.length && parses[parsesIdx] < rule.rhs[0]; ++parsesIdx) {
						;
					}

					if (parsesIdx < parses.length && parses[parsesIdx] == rule.rhs[0]) {
						possibleTokens.add(rule.rhs[0]);
						reverse121.put(rule.rhs[0], ruleIdx);
					}
				}
			}
			ret.add(lastTerminalIdx);
		} else {
			matchRules:
			while (!possibleTokens.isEmpty()) {
				final int tok = possibleTokens.removeFirst();
				int parsesIdx = 0;
				int ruleIdx = Arrays.binarySearch(sortedRules, this.parser.new Tuple(tok, new int[] {}));
				ruleIdx = ruleIdx >= 0 ? ruleIdx : -(ruleIdx + 1);
				assert ruleIdx >= 0;
				assert ruleIdx < sortedRules.length;
				assert ruleIdx == 0 || sortedRules[ruleIdx - 1].head < tok;
				for (; ruleIdx < sortedRules.length; ++ruleIdx) {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					if (rule.head != tok || rule.rhs.length > childList.size())
						break;

					if (rule.rhs.length == 1) {
						for (/* use parsesIdx */; parsesIdx < parses.length
								&& parses[parsesIdx] < rule.rhs[0]; ++parsesIdx) {
							;
						}

						if (parsesIdx < parses.length && parses[parsesIdx] == rule.rhs[0]) {
							possibleTokens.add(rule.rhs[0]);
							reverse121.put(rule.rhs[0], ruleIdx);
						}
					}

					if (rule.rhs.length == childList.size()) {
						{
							boolean childrenMatch = true;
							for (int childIdx = 0; childIdx < rule.rhs.length; ++childIdx) {
								final ParseNode child = childList.get(childIdx);
								boolean childHasMatchingToken = false;
								for (int childTok : child.content()) {
									if (childTok == rule.rhs[childIdx]) {
										childHasMatchingToken = true;
										break;
									}
								}

								if (!childHasMatchingToken) {
									childrenMatch = false;
									break;
								}
							}
							if (childrenMatch) {
								++matchingRulesCount;
								ret.add(ruleIdx);
								break matchRules;
							}
						}
					}
				}
			}
		}

		if (ret.rules.size() == 0) {
			System.out.flush();
			throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE,
					"No rule for " + token + " " + ((token >= 0 && this.parser != null && this.parser.allSymbols != null
							&& token < this.parser.allSymbols.length) ? this.parser.allSymbols[token] : ""));
		}
		assert ret.rules.size() == 1;

		for (int tok = ret.getHead(0); tok != token; tok = ret.getLastRule().head) {
			final Integer prevRule = reverse121.get(tok);
			if (prevRule == null)
				break;
			assert prevRule >= 0;
			ret.add(prevRule);
		}

		if (Debug.PARSE_COMPUTERULE.debug) {
			System.out.println("computeRule: " + ret);
		}
		return ret;
	}

	final Parser.Tuple rule(int i) {
		return this.sortedRules[i];
	}

	public List<List<DependencyLink>> getInjections() {
		return globalFlow.getInjections(e ->
				new DependencyLink.LocationTuple("", linenum(e.getLoc())),
				topLevelSymbolsDebug,
				true);
	}

	public List<SqlInjectionAnalysisFailure> getParsingErrors() {
		return Collections.unmodifiableList(parsingErrors);
	}

	public static String getEditorWarningText(final List<DependencyLink> injection, boolean skipFinal) {
		final StringBuffer sb = new StringBuffer("SQL injection " + SqlInjectionGraph.getEditorWarningOneLink(injection, 0));
		for (int i = 1; i < injection.size() - (skipFinal ? 1 : 0); ++i)
			if (!injection.get(i).getLoc().isSynthetic()) // synthetic links are not shown
				sb.append(" -> " + SqlInjectionGraph.getEditorWarningOneLink(injection, i));
		return sb.toString();
	}

	public static String getEditorWarningText(List<DependencyLink> injection) {
		return getEditorWarningText(injection, true);
	}

	private static String getEditorWarningOneLink(final List<DependencyLink> injection, final int i) {
		String name = "";
		name = injection.get(i).getVar() + " ";
		if (name.length() > 0 && name.startsWith("("))
			name = "(EXCEPTION) ";
		return name + "line " + injection.get(i).getLoc();
	}

	/**
	 * Holds information about the rule and token which corresponds to a part
	 * of the parse tree {@link ParseNode} in {@link SqlInjectionGraph#parse(ParseParm)}.
	 * This allows {@link SqlInjectionGraph#parse(ParseParm)} to recurse
	 * using only this class, a little collection which captures state.
	 *
	 */
	class ParseParm {
		/** The parser node for this item */
		final ParseNode cur;
		/** The token used to decide the rule for this parse node */
		final int curTok;

		/** The value parsed for this node */
		ValueNode value;
		/** The children of this node in the parse tree */
		final List<ParseNode> childList;
		final NodeReduction reduces;

		/** The scope of this node. */
		final SymbolTable symbols;
		final LoadDbRefs loadDbRefs;

		/** The lazily created location of this element */
		Loc locLazy;

		/**
		 * How deep in the parse tree this node is
		 */
		final int depth;

		ParseParm(final ParseNode cur, final int curTok, final SymbolTable symbols, final int depth,
				final LoadDbRefs loadDbRefs) {
			this.cur = cur;
			this.curTok = curTok;
			this.value = null;
			this.childList = cur.childList();
			this.reduces = computeNodeReduction(cur, this.childList, curTok);
			this.symbols = symbols;
			this.depth = depth;
			this.loadDbRefs = loadDbRefs;
		}

		/**
		 * Creates a duplicate of this parse node arguments with a {@link ParseNode}
		 * for the given child, using the child's symbol in the first rule as its token
		 * @param childIdx the index into the childList
		 * @return the {@link ParseParm} that refers to the child given
		 */
		ParseParm createChildParm(int childIdx) {
			return new ParseParm(this.childList.get(childIdx), this.reduces.getRule(0).rhs[childIdx],
					this.symbols, this.depth + 1, this.loadDbRefs);
		}

		/**
		 * Creates a new ParseParm for the same parse node, but with a new scope
		 * nested in the current one.
		 *
		 * @param scopeType the type of the new scope
		 * @return the {@link ParseParm} using the new scope
		 */
		ParseParm createNestedScope(SymbolTable.ScopeType scopeType) {
			final SymbolTable scope = new SymbolTable("", this.symbols, scopeType, loc());
			return new ParseParm(this.cur, this.curTok, scope, this.depth, this.loadDbRefs);
		}

		ParseParm createReplaceScope(SymbolTable scope) {
			return new ParseParm(this.cur, this.curTok, scope, this.depth, this.loadDbRefs);
		}

		SymbolTable scope() {
			return symbols;
		}

		Loc loc() {
			if (locLazy == null) {
				locLazy = new Loc(cur);
				locLazy.setLinenum(line(cur));
			}
			return locLazy;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer("<");
			String sep = "";
			for (int tok : cur.content()) {
				sb.append(sep + parser.allSymbols[tok]);
				sep = "|";
			}
			sb.append("> " + reduces);
			sb.append(" depth " + depth);
			return sb.toString();
		}
	}

	/**
	 * Parses a {@link ParseNode} of the parse tree into a {@link ValueNode} starting
	 * with the given {@link ParseParm}. This method also takes care of error handling for parsing.
	 *
	 * @param pp The {@link ParseParm} for the parse tree to be examined
	 * @return the {@link ValueNode} corresponding to the parse tree.
	 * @throws SqlInjectionAnalysisFailure if there was a problem in the parse tree which prevented
	 *   the nodes from being successfully parsed into {@link ValueNode}s
	 */
	private ValueNode parse(final ParseParm pp) throws SqlInjectionAnalysisFailure {
		if (Debug.PARSE_SOURCE.debug) {
			System.out.print(printableLine(pp.cur, pp.reduces, pp.depth));
			System.out.flush();
			if (pp.reduces.getRule(0).rhs.length == 0)
				System.out.print(" [" + src.get(pp.cur.from) + "]");
			System.out.println();
		}
		try {
			List<ValueNode> childValues = null;

			boolean isRule0 = true;
			final Iterator<Integer> ruleIterator = pp.reduces.getIdxs().iterator();
			while(ruleIterator.hasNext()) {
				int ruleIdx = ruleIterator.next();
				final DispatchInfo di = dispatch[ruleIdx];

				if (Debug.PARSE_DISPATCH.debug)
					System.out.println("Dispatching: " + tupleToString(sortedRules[ruleIdx]) + System.lineSeparator() + di);

				// The children are parsed first unless the handler asks to be called before them
				if ((di == null || di.annotation == null || !di.annotation.beforeChildren())
						&& childValues == null) {
					if(pp.childList.isEmpty()) {
						// This node is a token, not a non-terminal symbol
						assert sortedRules[ruleIdx].rhs.length == 0;

						childValues = Arrays.asList(new ValueNode.TokenNode(pp.cur, src.get(pp.cur.from)));

					} else {
						childValues = new ArrayList<>(pp.childList.size());
						for(int childIdx = 0; childIdx < pp.childList.size(); childIdx++) {
							childValues.add(this.parse(pp.createChildParm(childIdx)));
						}
					}
				}

				if (Debug.PARSE_DISPATCH.debug) {
					final Parser.Tuple rule = sortedRules[ruleIdx];
					if (isRule0)
						if (rule.rhs.length == 0)
							System.out.print("=" + (childValues.get(0) == null ? "[TOKEN]"
									: "[" + childValues.get(0) + "]"));
						else
							System.out.print(
									"{dispatching " + tupleToString(rule) + " ## " + correspondingSource(pp.cur) + "}");
				}

				boolean didReduction = false;
				if (di == null) {
					if (childValues.size() > 1) {
						childValues = Arrays.asList(parseMergeValueNodes(pp, -1, childValues));
						didReduction = true;
					}
				} else {
					childValues = Arrays.asList(di.parser.parse(pp, -1, childValues));
					didReduction = true;
				}

				if (Debug.PARSE_REDUCTION.debug) {
					if (didReduction) {
						Debug.PARSE_REDUCTION
								.outln("R:" + tupleToString(sortedRules[ruleIdx]) + "=" + childValues.get(0));
					}
				}

				isRule0 = false;
			}

			if (Debug.PARSE_DISPATCH.debug)
				System.out.println();

			return childValues.get(0);
		} catch (final SqlInjectionAnalysisFailure e) {
			if (e.getWhileParsingSource() == null)
				e.setWhileParsingSource(linenum(pp.cur) + ":" + correspondingSource(pp.cur));
			throw e;
		} catch (final Exception e) {
			final SqlInjectionAnalysisFailure saf = new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR, "While parsing", e);
			saf.setWhileParsingSource(linenum(pp.cur) + ":" + correspondingSource(pp.cur));
			Debug.SAF_PRINT_STACK_TRACE.outln(SqlInjectionAnalysisFailure.stackTrace(e));
			throw saf;
		}
	}

	/**
	 * An identifier token as a {@link ValueNode.DottedNode}.
	 */
	@Reduction(rules = "identifier")
	@Returns(type = ValueNode.ValueType.DOTTEDNODE)
	private ValueNode parse_identifier(final ParseParm pp, final int ruleNum, final List<ValueNode> ignored) {
		return new ValueNode.DottedNode(pp.cur, src.get(pp.cur.from).content);
	}

	/**
	 * Parameter specifications; not handled yet.
	 */
	@Reduction(rules = {"interface_prm_spec: decl_id interface_constrained_type",
			"interface_prm_spec: decl_id interface_constrained_type interface_indicator_opt"
			})
	@Tokens(value = {
			@Token(type = ValueNode.ValueType.DOTTEDNODE, token = "decl_id"),
			@Token(type = ValueNode.ValueType.EXPRNODE, token = "interface_constrained_type")
			})
	@Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
	private ValueNode parse_interface_prm_spec(final ParseParm pp, final int ruleNum, final List<ValueNode> ignored) {
		throw new IllegalStateException("Unimplemented dispatch method");
	}

	/**
	 * A type with its kind of type and modifiers as an {@link ValueNode.ExprNode}.
	 * Some of this information is dropped (like NOT_NULL)
	 */
	@Reduction(rules = {"interface_constrained_type: unconstrained_type",
			"interface_constrained_type: unconstrained_type NOT_NULL_opt",
			"interface_constrained_type: unconstrained_type paren_expr_list",
			"interface_constrained_type: unconstrained_type paren_expr_list NOT_NULL_opt"
			})
	@Tokens(value = {
			@Token(type = ValueNode.ValueType.MULTIARGNODE, token = "paren_expr_list"),
			@Token(type = ValueNode.ValueType.TYPENODE, token = "unconstrained_type")
			})
	@Returns(type = ValueNode.ValueType.EXPRNODE)
	private ValueNode parse_interface_constrained_type(final ParseParm pp, final int rulenum, final List<ValueNode> childValues) {
		final ValueNode.TypeNode tnode = childValues.get(0).asTypeNode();
		final List<Usage> uses = new ArrayList<>();
		if (childValues.size() >= 2) {
			for (final ValueNode.ArgNode expr : childValues.get(1).asMultiArgNode().getValues())
				uses.addAll(expr.getUsages());
		}
		return new ValueNode.ExprNode(pp.cur, tnode.getType());
	}

	/**
	 * The json_object constructors: the value merges the picked arguments, or is
	 * a VARCHAR2 when there are none.
	 */
	@Reduction(rules = {
			"json_object",
			"function_call: json_object '(' ')'",
			"function_call: json_object '(' json_flag_list ')'",
			"function_call: json_object '(' json_object_arg ')'",
			"function_call: json_object '(' json_object_arg json_flag_list ')'",
			"function_call: json_object '(' json_object_arg json_object_arg_list ')'",
			"function_call: json_object '(' json_object_arg json_object_arg_list json_flag_list ')'"})
	@Token(type = ValueNode.ValueType.MULTIEXPRNODE, token = {"json_object_arg", "json_object_arg_list"})
	@PickTokens(tokens = {"json_object_arg", "json_object_arg_list"})
	@Returns(type = ValueNode.ValueType.EXPRNODE)
	private ValueNode parse_json_constructors(final ParseParm pp, final int rulenum, final List<ValueNode> childValues, final int[] pickIdx) {
		final List<ValueNode> args = new ArrayList<>();
		for(int i = 0; i < 2; ++i) {
			if(pickIdx[i] >= 0) {
				args.addAll(childValues.get(pickIdx[i]).asMultiArgNode().getValues());
			}
		}

		if(args.size() > 0) {
			return parseMergeValueNodes(pp, -1, args).asExprNode(pp.symbols);
		} else {
			return new ValueNode.ExprNode(pp.cur, new PlsqlType.Scalar(PlsqlType.ScalarType.VARCHAR2));
		}
	}

	/**
	 * A list of declaration identifiers
	 */
	@Reduction(rules = {"basic_decl_item_list: basic_decl_item",
			"basic_decl_item_list: basic_decl_item_list basic_decl_item"})
	@Tokens(value = {
			@Token(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION, token = "basic_decl_item"),
			@Token(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION, token = "later_decl_item_list")
			})
	@Returns(type = ValueNode.ValueType.MULTIIDENTIFIERNODEDECLARATION)
	private ValueNode.MultiIdentifierNodeDeclaration parse_basic_decl_item_list(final ParseParm pp, final int rulenum,
			final List<ValueNode> childValues) {
		final ValueNode.MultiIdentifierNodeDeclaration ret = new ValueNode.MultiIdentifierNodeDeclaration(pp.cur);
		if(childValues.size() > 1) {
			// Add the items of the earlier part of the list
			ret.addAll(childValues.get(0).asMultiIdentifierNodeDeclaration().getValues());
		}
		ret.add(childValues.get(childValues.size() - 1).asIdentiferNodeDeclared());
		return ret;
	}

}
