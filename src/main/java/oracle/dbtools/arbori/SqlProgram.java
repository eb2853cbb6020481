/*
 * Compiles an Arbori program once, against the SQL Earley grammar, and then runs it over SQL text.
 * Each run overload fills in defaults and delegates down to the five-argument form. That form
 * lexes the input if no tokens were given, parses it into a Parsed target and returns the
 * evaluated predicates, keyed by name.
 */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.scripting.GlobalMap;
import oracle.dbtools.util.Service;

public class SqlProgram extends Program {

  public SqlProgram(Class<?> dir, String file)
      throws IOException {
    this(dir, file, null);
  }

  public SqlProgram(Class<?> dir, String file, Object struct)
      throws IOException {
    this(Service.readFile(dir, file), struct);
  }

  public SqlProgram(String programText)
      throws IOException {
    this(programText, null);
  }

  public SqlProgram(String programText, Object struct)
      throws IOException {
    super(SqlEarley.getInstance(), struct);
    try {
      // Compilation happens once per instance, so each later run call reuses the compiled program.
      compile(programText, struct);
    } catch (javax.script.ScriptException e) {
      // A ScriptException thrown while compiling is rethrown as an unchecked AssertionError, which
      // is why the constructors declare only IOException.
      throw new AssertionError(e);
    }
  }

  public SqlProgram(String programText, Object struct, ScriptEngine engine, GlobalMap globals,
      boolean allowJS)
          throws IOException {
    // Same as the two-argument form, but passes a caller-supplied script engine, globals and
    // allowJS flag to Program.
    super(SqlEarley.getInstance(), struct, engine, globals, allowJS);
    try {
      compile(programText, struct);
    } catch (javax.script.ScriptException e) {
      throw new AssertionError(e);
    }
  }

  public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src, Object callback)
      throws IOException, ScriptException {
    return run(input, src, null, callback);
  }

  public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src,
      String[] rootSyntax, Object callback)
          throws IOException, ScriptException {
    // With no parser given, the input is parsed with the shared SqlEarley instance, the same
    // grammar the program was compiled against.
    return run(input, src, rootSyntax, callback, SqlEarley.getInstance());
  }

  public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src,
      String[] rootSyntax, Object callback, Earley parser)
          throws IOException, ScriptException {
    if (src == null) {
      // A null token list means the caller passed only text, so the input is lexed here; tokens
      // that are supplied are used as given.
      src = Lexer.parse(input);
    }
    Parsed target = new Parsed(input, src, parser, rootSyntax);
    return eval(target, callback);
  }

  public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src)
      throws IOException, ScriptException {
    // Resolves to the three-argument overload whose third parameter is the callback, so this runs
    // with no callback.
    return run(input, src, null);
  }

  public Map<String, MaterializedPredicate> run(String input, Object callback)
      throws IOException, ScriptException {
    // Passing null tokens makes the five-argument run lex the input itself.
    return run(input, null, callback);
  }

  public Map<String, MaterializedPredicate> run(String input)
      throws IOException, ScriptException {
    return run(input, null, null);
  }

  /**
   * Debug entry point that parses a sample Arbori file with the Arbori grammar, prints the ordered
   * rules for "predicate", and prints the parse tree.
   */
  public static void main(String[] args)
      throws IOException {
    String input =
        Service.readFile("src/test/resources/oracle/dbtools/arbori/example.arbori");
    Earley arboriParser = getArboriParser();
    boolean T = true;
    boolean F = false;
    arboriParser.printOrderedRules("predicate", true, true);
    Parsed prg = new Parsed(input, arboriParser, "program");
    prg.debug = true;
    prg.getRoot().printTree();
  }

}
