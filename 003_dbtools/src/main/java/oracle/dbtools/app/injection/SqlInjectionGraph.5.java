package oracle.dbtools.app.injection;
import static oracle.dbtools.app.injection.ValueNode.ValueType.*;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import oracle.dbtools.parser.ParseNode;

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
  
  private enum SubprgBodyState { SEEKING_SUBPRG_SPEC, SEEKING_BEGIN, SEEKING_EXCEPTION_HANDLERS, SKIP_TO_END }

  @Reduction(rules = {
      "seq_of_stmts: stmt", 
      "seq_of_stmts: pragma_list_opt stmt", 
      "seq_of_stmts: stmt stmt_list_opt", 
      "seq_of_stmts: pragma_list_opt stmt stmt_list_opt"})
  @Token(token="stmt", type=NULLNODE)
  @Returns(type=NULLNODE)
  private ValueNode parse_seq_of_stmts(ParseParm pp, int ruleid, List<ValueNode> children) {
     return null;
  }
  
  @Reduction(rules = {
      "block_stmt",
      "lock_table",
      "bulk_loop_stmt",
      "case_stmt",
      "if_stmt",
      "loop_stmt",
      "unlabeled_nonblock_stmt: exec_immediate_statement ';'",
      "unlabeled_nonblock_stmt: sql_stmt ';'",
      "unlabeled_nonblock_stmt: static_ddl_stmt ';'",
      "unlabeled_nonblock_stmt: static_dml_stmt ';'",
  }, beforeChildren = true)
  @Token(token={"block_stmt", "lock_table", "assignment_stmt",
      "bulk_loop_stmt", "case_stmt", "if_stmt", "loop_stmt" }, type=NULLNODE)
  @Returns(type=NULLNODE)
  private ValueNode parse_stmt(ParseParm pp, int ruleid, List<ValueNode> children) {
    try {
      for (int i = 0; i < pp.childList.size(); i++) {
        parse(pp.createChildParm(i));
      }
    } catch (SqlInjectionAnalysisFailure saf) {
      if (saf.getWhileParsingSource() == null) {
        saf.setWhileParsingSource(linenum(pp.cur) + ":" + correspondingSource(pp.cur));
      }
      parsingFailed(saf, pp);
    }
    return null;
  }
  
  @Reduction(rules = {
      "subprg_body: ff_w_external ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts 'END' ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts 'END' designator ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts exception_handlers_opt 'END' ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts 'END' ';'",
     "subprg_body: subprg_spec is_or_as 'BEGIN' seq_of_stmts exception_handlers_opt 'END' designator ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts 'END' designator ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts exception_handlers_opt 'END' ';'",
     "subprg_body: subprg_spec is_or_as decl_list 'BEGIN' seq_of_stmts exception_handlers_opt 'END' designator ';'",
  }, beforeChildren = true)
  @Tokens({
    @Token(token="designator", type=DOTTEDNODE),
    @Token(token="subprg_spec", type=FUNCTIONNODEDECLARATION),
    @Token(token="decl_list", type=MULTIIDENTIFIERNODEDECLARATION),
    @Token(token="seq_of_stmts",type=NULLNODE),
    @Token(token="exception_handlers_opt", type=NULLNODE),
  })
  @PickTokens(tokens={"decl_list", "seq_of_stmts", "designator", "exception_handlers_opt"})
  @Returns(type=NULLNODE)
  private ValueNode parse_subprg_body(ParseParm pp, int ruleid, List<ValueNode> children, int[] pickIdx) {
      if (ruleid == 0) {
            return null;
      }
      if (Debug.DUMP_USAGES.has(obj -> "parse_subprg_body".equals(obj))) {
        Usage.dumpSaveAll(null, "parse_subprg_body START");
      }
      globalFlow.pushNodeLabel(new Object());
      ValueNode.FunctionNodeDeclaration spec = parse(pp.createChildParm(0)).asFunctionNodeDeclaration();
      Symbol.FunctionSym func = spec.func;
      FuncFormal formal = spec.formal;
      pp = pp.createNestedScope(SymbolTable.ScopeType.FUNCTION);
      // add the parameters
      for (Symbol parmSym: formal.getParmSymbols()) {
        assert parmSym.scope == null;
        parmSym.setScope(pp.scope());
        pp.symbols.define(parmSym, pp.loc());
        if (parmSym.getType().isInjectable()) {
            globalFlow.addSource(parmSym.getAssigned());
        }
      }

      // local declarations
      if (pickIdx[0] >= 0) {
          ValueNode.MultiIdentifierNodeDeclaration declList = parse(pp.createChildParm(pickIdx[0])).asMultiIdentifierNodeDeclaration();
          for (ValueNode.IdentifierNodeDeclaration IdDecl: declList.getValues()) {
              String name = IdDecl.getName();
              PlsqlType type = IdDecl.getType();
              new Symbol(pp.symbols, name, type, new Loc(IdDecl.pos), globalFlow.getNodeLabel());
          }
      }

      if (pickIdx[3] >= 0) {
          // exception handlers
          parse(pp.createChildParm(pickIdx[3]));
      }
      // do the statements
      parse(pp.createChildParm(pickIdx[1]));

      // Get the afterCall usages
      List<Usage> afterCall = formal.getAfterCall();
      
      // the afterCall usages take the final values of the parameters, so that they propagate further
      for (int i = 0; i < formal.getParmSymbols().size(); i++) {
          Symbol parmSym = formal.getParmSymbols().get(i);
          Usage u = afterCall.get(i);
          u.from(parmSym.getAssigned());
      }
      globalFlow.popNodeLabel();
      if (Debug.DUMP_USAGES.has(obj -> "parse_subprg_body".equals(obj))) {
        Usage.dumpSaveAll(null, "parse_subprg_body END "+func);
      }
      return null;
  }
  
  @Reduction(rules = {
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type", 
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type func_properties_opt", 
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties", 
      "subprg_spec: 'FUNCTION' designator 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties func_properties_opt", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type func_properties_opt", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties", 
      "subprg_spec: 'FUNCTION' designator fml_part 'RETURN' func_return_prm_spec_unconstrained_type subprg_properties func_properties_opt", 
      "subprg_spec: 'PROCEDURE' decl_id", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part proc_interface_opt", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part subprg_properties", 
      "subprg_spec: 'PROCEDURE' decl_id fml_part subprg_properties proc_interface_opt", 
      "subprg_spec: 'PROCEDURE' decl_id proc_interface_opt", 
      "subprg_spec: 'PROCEDURE' decl_id subprg_properties", 
      "subprg_spec: 'PROCEDURE' decl_id subprg_properties proc_interface_opt",
      }, beforeChildren = true)
  @Tokens({
    @Token(token={"decl_id","designator"}, type=DOTTEDNODE),
    @Token(token="fml_part", type=MULTIIDENTIFIERNODEDECLARATION),
    @Token(token="func_return_prm_spec_unconstrained_type",type=TYPENODE)
  })
  @PickTokens(tokens={"decl_id", "designator", "fml_part", "func_return_prm_spec_unconstrained_type"})
  @Returns(type=FUNCTIONNODEDECLARATION)
  private ValueNode parse_subprg_spec(ParseParm pp, int ruleid, List<ValueNode> children, int[] pickIdx) {
        globalFlow.pushNodeLabel(new Object());
        ValueNode.DottedNode dottedNode;
        if (pickIdx[0] >= 0) {
            dottedNode = parse(pp.createChildParm(pickIdx[0])).asDottedNode(); 
        } else {
            assert pickIdx[1]>=0;
            dottedNode = parse(pp.createChildParm(pickIdx[1])).asDottedNode(); 
        }
        ValueNode.MultiIdentifierNodeDeclaration fml_part = null;
        if (pickIdx[2] >= 0) {
            fml_part = parse(pp.createChildParm(pickIdx[2])).asMultiIdentifierNodeDeclaration();
        }
        ArrayList<ParmSpec> parms = new ArrayList<>();
        ValueNode.TypeNode returnType = null;
        if (pickIdx[3] >= 0) {
            returnType = parse(pp.createChildParm(pickIdx[3])).asTypeNode();  
        }
        if (returnType != null) {
          parms.add(new ParmSpec(0,null,returnType.getType(), ParameterMode.OUT));            
        }
               
        if (fml_part != null) {      
            for (int i = 0; i < fml_part.getValues().size(); i++) {
                ValueNode.IdentifierNodeDeclaration idDecl = fml_part.getValues().get(i);
                parms.add(new ParmSpec(i+1,idDecl.getName(), idDecl.getType(), idDecl.mode, idDecl.noCopy, idDecl.defaulted));
            }            
        }
        FuncFormal formal = new FuncFormal(parms, pp.loc(), globalFlow.getNodeLabel());
        if (Debug.PARSE_FUNCTION_DEFINE.debug) {
          System.out.println("Dotted: " + dottedNode);
          System.out.println("fml_part: "+ fml_part);
          System.out.println("returnType: "+ returnType);
        }
        
        // add this signature to an existing local function, or define a new one
        
        Symbol existingFunc = pp.symbols.getLocalDeclaration(dottedNode.getName());
        Symbol.FunctionSym func;
        if (existingFunc != null && existingFunc instanceof Symbol.FunctionSym) {
              func = (Symbol.FunctionSym) existingFunc;
              formal = func.addSignature(formal);
              Debug.PARSE_FUNCTION_DEFINE.outln("Add: " + func);
        } else {
            func = new Symbol.FunctionSym(pp.symbols, dottedNode.getName(), parms, pp.loc(), globalFlow.getNodeLabel());
            Debug.PARSE_FUNCTION_DEFINE.outln("New: " + func);
        }
        globalFlow.popNodeLabel();
        return new ValueNode.FunctionNodeDeclaration(pp.cur, dottedNode.getDotted(), func, formal);
  }
  
  private ValueNode preparse_BEGIN_END(SubprgBodyState subprgbodystate, ParseNode cur, List<ValueNode> children, SymbolTable symbols, int depth) {
    throw new IllegalStateException("Unimplemented dispatch method");
  }

  @Reduction (rules={"assignment_stmt: name ':' '=' pls_expr ';'"})
  @Tokens ({
    @Token (token="name", type=LHSNODE),
    @Token (token="pls_expr", type=EXPRNODE),
  })
  @Returns(type=NULLNODE)
  private ValueNode parse_assignment_stmt(ParseParm pp, int ruleid, List<ValueNode> childValues) {
    ValueNode.LHSNode lhs = childValues.get(0).asLHSNode();  //name
    SymbolTable.ResolvedSymbol rSym = pp.symbols.resolveDotted(lhs.getDotted());
    Symbol symbol = rSym.symbol;
    
    ValueNode.ExprNode expr = (ValueNode.ExprNode) childValues.get(3);
    
    List<Usage> propagatesFrom = expr.getUsages();
    
    EnumSet<PlsqlException> exceptions = 
        TypeConversion.conversionExceptions(expr.getType(), symbol.getType());
    if (! exceptions.isEmpty()) {
      pp.symbols.exceptions(exceptions, pp.cur); 
    }    
      Usage newUse = new Usage(symbol, pp.loc(), globalFlow.getNodeLabel()); 
      pp.symbols.write(newUse);
      if (symbol.getType().isInjectable()) {
        for (Usage use: propagatesFrom) {
            newUse.from(use);
        }
        Debug.ASSIGNMENT.out("Assignment: " + newUse + " [" + newUse.getType()+"] from: ");
        for (Usage use: propagatesFrom) {
          Debug.ASSIGNMENT.out(" " + use);
        }
        Debug.ASSIGNMENT.outln();
      } else {
        Debug.ASSIGNMENT.outln(symbol.name + " is safe: " + symbol.getType());
      }
      return null;
    }

  @Reduction(rules = {
      "excptn_d",
      "subprg_i",
      "ty_d"
  })
  @Returns (type=IDENTIFIERNODEDECLARATION)
  private ValueNode.IdentifierNodeDeclaration parse_VARIOUS_d(ParseParm pp, int ruleid, List<ValueNode> childValues) {
    ValueNode node = childValues.get(0);
    if (node instanceof ValueNode.IdentifierNodeDeclaration) {
      return node.asIdentiferNodeDeclared();
    }
   if (node instanceof ValueNode.IdentifierNode) {
      ValueNode.IdentifierNode idNode = node.asIdentifierNode();
      return new ValueNode.IdentifierNodeDeclaration(pp.cur, idNode.getDotted(), idNode.getType(), null);
    }
    if (node instanceof ValueNode.DottedNode) {
      return new ValueNode.IdentifierNodeDeclaration(pp.cur, node.asDottedNode().getDotted(), PlsqlType.safeType(), null);
    }
    if (node instanceof ValueNode.TypeNode) {
      ValueNode.TypeNode tNode = node.asTypeNode();
      return new ValueNode.IdentifierNodeDeclaration(pp.cur, new Dotted(), tNode.getType(), null);
    }
     return new ValueNode.IdentifierNodeDeclaration(pp.cur, new Dotted(), PlsqlType.safeType(), null);
  }
 
  @Reduction(rules = {
      "basic_d: cursor_d",
      "basic_d: excptn_d",
      "basic_d: object_d",
      "basic_d: subprg_i",
      "basic_d: subty_d",
      "basic_d: ty_d",
      }
  )
  @Token(token = {
      "cursor_d",
      "excptn_d",
      "object_d",
      "subprg_i",
      "subty_d",
      "ty_d",
  }, type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
  @Returns(type = ValueNode.ValueType.IDENTIFIERNODEDECLARATION)
  private ValueNode.IdentifierNodeDeclaration parse_basic_d(ParseParm pp, int ruleid, List<ValueNode> childValues) {
    ValueNode v0 = childValues.get(0);
    if (v0 == null) {
      return null;
    }
    ValueNode.IdentifierNodeDeclaration id = v0.asIdentiferNodeDeclared();
    return id;
  }
  
  @Reduction(rules =  { 
      "continue_stmt: 'CONTINUE' 'WHEN' pls_expr ';'",
      "continue_stmt: 'CONTINUE' dotted_name ';'",
      "continue_stmt: 'CONTINUE' dotted_name 'WHEN' pls_expr ';'"
  }
  )
  @Tokens ({
   @Token(token="dotted_name", type=DOTTEDNODE),
   @Token(token="pls_expr", type=EXPRNODE)
  })
  @PickTokens (tokens={"dotted_name"})
  @Returns(type=NULLNODE)
  private ValueNode parse_continue(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    ValueNode.DottedNode dotted = null;
    if (pickIdx[0] >= 0) {
      dotted = childValues.get(pickIdx[0]).asDottedNode();
    }
    // continue handled by pp.symbols
    pp.symbols.cont(); // what about labels?
    return null;
  }
  
  @Reduction(rules =  { 
      "exit_stmt: 'EXIT' ';'",
      "exit_stmt: 'EXIT' WHEN_cond_opt ';'",
      "exit_stmt: 'EXIT' dotted_name ';'",
      "exit_stmt: 'EXIT' dotted_name WHEN_cond_opt ';'"
  }
  )
  @Tokens ({
    @Token(token="dotted_name", type=DOTTEDNODE),
    @Token(token="WHEN_cond_opt", type=EXPRNODE)
  })
  @PickTokens (tokens={"dotted_name"})
  @Returns(type=NULLNODE)
  private ValueNode parse_exit_stmt(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    ValueNode.DottedNode dotted = null;
    if (pickIdx[0] >= 0) {
      dotted = childValues.get(pickIdx[0]).asDottedNode();
    }
    // exit handled by pp.symbols
    pp.symbols.exit(); // what about labels?
    return null;
  }

  @Reduction(rules =  { 
      "goto_stmt: 'GOTO' dotted_name ';'"
  })
  @Token(token="dotted_name", type=DOTTEDNODE)
  @Returns(type=NULLNODE)
  private ValueNode parse_goto_stmt(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    childValues.get(0).asDottedNode();

    return null;
  }

  @Reduction(rules =  { 
      "raise_stmt: 'RAISE' ';'",
      "raise_stmt: 'RAISE' dotted_name ';'"
  })
  @Token(token="dotted_name", type=DOTTEDNODE)
  @Returns(type=NULLNODE)
  private ValueNode parse_raise_stmt(ParseParm pp, int rulenum, List<ValueNode> childValues, int[] pickIdx) {
    childValues.get(0).asDottedNode();
    return null;
  }

  @Reduction(rules = {
      "field: decl_id constrained_type",
      "field: decl_id constrained_type default_expr_opt",
      "field: decl_id constrained_type external_atr_opt",
      "field: decl_id constrained_type external_atr_opt default_expr_opt"
  })
  @Tokens ({
      @Token(token = "decl_id", type = DOTTEDNODE),
      @Token(token = "constrained_type", type = TYPENODE),
      @Token(token = "default_expr_opt", type= EXPRNODE),
      @Token(token = "external_atr_opt", type = LITERALNODE)
  })
  @Returns (type=IDENTIFIERNODEDECLARATION)
  private ValueNode parse_field(ParseParm pp, int token, List<ValueNode> childValues) {
    Dotted name = childValues.get(0).asDottedNode().getDotted();
    PlsqlType type = childValues.get(1).asTypeNode().getType();
    return new ValueNode.IdentifierNodeDeclaration(pp.cur, name, type, null);
  }
}
