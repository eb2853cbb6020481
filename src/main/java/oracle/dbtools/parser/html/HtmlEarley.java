/*
 * Builds an Earley parser from the html grammar once, parsing that grammar with the BNF grammar
 * parser, and caches it in a static field. Its identifier test accepts a token only when the
 * identifier symbol is being tried and the token is a plain identifier or a double-quoted string.
 */
package oracle.dbtools.parser.html;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

public class HtmlEarley {
  private static Earley instance = null;

  public static Earley getInstance() throws IOException {
    if (instance != null)
      return instance;

    Parsed htmlGrammar = new Parsed(Service.readFile(HtmlEarley.class, "html.grammar"), Grammar.bnfParser(), "grammar");
    Set<RuleTuple> rules = new TreeSet<RuleTuple>();
    Grammar.grammar(htmlGrammar.getRoot(), htmlGrammar.getSrc(), rules);
    instance = new Earley(rules) {
      protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
        
        // Any symbol other than identifier is rejected before the token is looked at.
        if (symbol != identifier)
          return false;
        
        LexerToken token = src.get(y);
        
        if (token.type == Token.DQUOTED_STRING)
          return true;
        
        if (token.type == Token.IDENTIFIER)
          return true;
        
        return false;
      }
    };
    return instance;
  }

}
