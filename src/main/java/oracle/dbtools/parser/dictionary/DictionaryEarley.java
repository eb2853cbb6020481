/*
 * Builds an Earley parser for the dictionary grammar once and caches it in a static field, and
 * provides a main method that times lexing, parsing and tree building over a sample file. The
 * grammar text is lexed, parsed into a tree and turned into rules, and empty productions are
 * removed before the parser is made. The parser's identifier test is overridden so that dictionary
 * keywords are kept out of identifier slots.
 */
package oracle.dbtools.parser.dictionary;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

public class DictionaryEarley {
  /**
   * Set on the first getInstance call; every later call returns this same object.
   */
  static Earley instance = null;

  public static Earley getInstance() throws IOException {
    if (instance != null)
      return instance;
    Set<RuleTuple> rules = new TreeSet<RuleTuple>();

    // Get grammar file and parse
    String input = Service.readFile(DictionaryEarley.class, "dictionary.grammar");
    List<LexerToken> src = LexerToken.parse(input, true, 49);
    ParseNode root = Grammar.parseGrammarFile(src, input);

    // Build rules from the grammar parse tree
    Grammar.grammar(root, src, rules);

    // Empty productions are removed from the rule set before the Earley parser is built from it.
    RuleTransforms.eliminateEmptyProductions(rules);

    instance = new Earley(rules, false) {
      // dictionary keywords are not viewed as identifiers
      protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
        LexerToken token = src.get(y);

        // Each check returns false when the symbol being tried is one of the listed keywords, so a
        // word like TABLES is matched as that keyword and not as a name.
        if (symbolIndexes.get("'TABLES'") == suspect)
          return false;

        if (symbolIndexes.get("'VIEWS'") == suspect)
          return false;

        if (symbolIndexes.get("'PACKAGES'") == suspect)
          return false;

        if (symbolIndexes.get("'PROCEDURES'") == suspect)
          return false;

        if (symbolIndexes.get("'FUNCTIONS'") == suspect)
          return false;

        if (symbolIndexes.get("'TRIGGERS'") == suspect)
          return false;
        
        if (symbolIndexes.get("'INDEXES'") == suspect)
            return false;

        if (symbolIndexes.get("'MATERIALIZED'") == suspect)
            return false;

        if (symbolIndexes.get("'OPERATORS'") == suspect)
            return false;

        if (symbolIndexes.get("'TYPES'") == suspect)
            return false;

        if (symbolIndexes.get("'QUEUES'") == suspect)
            return false;

        if (symbolIndexes.get("'QUEUE'") == suspect)
            return false;

        if (symbolIndexes.get("'SEQUENCES'") == suspect)
            return false;

        if (symbolIndexes.get("'SYNONYMS'") == suspect)
            return false;

        if (symbolIndexes.get("'PUBLIC'") == suspect)
            return false;

        if (symbolIndexes.get("'DATABASE'") == suspect)
            return false;

        if (symbolIndexes.get("'DIRECTORIES'") == suspect)
            return false;

        if (symbolIndexes.get("'EDITIONS'") == suspect)
            return false;

        // OTHER is refused as an identifier only when USERS or DATATYPES follows it, compared in
        // upper case; OTHER followed by anything else falls through to the general rule. The y + 1
        // check keeps the lookahead inside the token list when OTHER is the last token.
        if (symbolIndexes.get("'OTHER'") == suspect) {
          if (y + 1 < src.size() && src.get(y + 1).content.toUpperCase().equals("USERS"))
            return false;

          if (y + 1 < src.size() && src.get(y + 1).content.toUpperCase().equals("DATATYPES"))
            return false;
        }

        // Otherwise a token counts as an identifier only when the symbol is the identifier symbol
        // and the token is a plain identifier or a double-quoted string.
        return symbol == identifier && token.type == Token.IDENTIFIER
            || symbol == identifier && token.type == Token.DQUOTED_STRING;
      }
    };
    // Set on the shared instance before it is first returned.
    instance.isCaseSensitive = false;
    return instance;
  }

  public static void main(String[] args) throws IOException {
    String input = Service.readFile("src/test/resources/oracle/dbtools/parser/dictionary/hr.dict");
    long t1 = System.nanoTime();
    List<LexerToken> src = LexerToken.parse(input);
    long t2 = System.nanoTime();
    System.out.println("Lex time = " + (t2 - t1) / 1000000);
    Earley earley = getInstance();
    Visual visual = new Visual(src, earley);
    // Build matrix
    Matrix matrix = new Matrix(earley);
    t1 = System.nanoTime();
    earley.parse(src, matrix);
    // Drawing runs before t2 is read, so the reported parse time includes it.
    visual.draw(matrix);
    t2 = System.nanoTime();
    System.out.println("parse time = " + (t2 - t1) / 1000000);
    // Create parse tree
    t1 = System.nanoTime();
    ParseNode root = earley.forest(src, matrix, true);
    // The tree is printed only for inputs of fewer than 1000 tokens.
    if (src.size() < 1000)
      root.printTree();
    t2 = System.nanoTime();
    System.out.println("Reduction time = " + (t2 - t1) / 1000000);
  }
}
