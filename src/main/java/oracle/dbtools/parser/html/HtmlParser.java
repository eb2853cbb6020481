/*
 * Parses nested tag markup by recursive descent over a queue of tokens. parse copies the token
 * list into the queue, and nodes and node then read sibling elements, each made of an open tag,
 * optional nested content and a close tag whose name must match. The small matchers Identifier,
 * Keyword, Sequence and Optional consume tokens from the queue head when they match, and a failing
 * Sequence pushes its consumed tokens back. Symbol names get indexes on demand in the inherited
 * symbol tables so that parse nodes can carry them.
 */
package oracle.dbtools.parser.html;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.Token;

public class HtmlParser extends Parser {

  public boolean debug = false;
  List<LexerToken> src;
  /**
   * Tokens not yet consumed, in order; the matchers remove tokens from the front, so the head
   * stands for the token at the position being matched.
   */
  LinkedList<LexerToken> processed;

  @Override
  public ParseNode parse(List<LexerToken> src) {
    this.src = src;
    processed = new LinkedList<LexerToken>(); 
    for (LexerToken t : src)
      processed.add(t); 
    return nodes(0, processed.size());
  }
  
  /**
   * Reads one node; if it stops short of to, the result is a nodes node holding it and the nodes
   * parsed after it, so three siblings give node1 plus nodes(node2, node3). If the node already
   * reaches to, or nothing parses after it, the node itself is returned with the nodes symbol
   * added.
   */
  private ParseNode nodes(int from, int to) {
    ParseNode node = node(from, to);
    if (node == null)
      return null;
    if (node.to == to) {
      node.addContent(processGrammarSymbol("nodes"));
      return node;
    }
    ParseNode ret = new ParseNode(from, to, processGrammarSymbol("nodes"), this);
    
    ret.addTopLevel(node);
    ParseNode nodes = nodes(node.to, to);
    if (nodes != null) {
      ret.addTopLevel(nodes);
      ret.to = nodes.to;
      return ret;
    }
    node.addContent(processGrammarSymbol("nodes"));
    return node;
  }

  private ParseNode node(int from, int to) {
    ParseNode ret = new ParseNode(from, to, processGrammarSymbol("node"), this);
    ParseNode openTag = openTag(from, to);
    if (openTag == null)
      return null;
    ret.addTopLevel(openTag);
    ParseNode tag = null;
    // The tag name is the first child labelled dashedId; it is kept so the close tag can be
    // checked against it.
    for (ParseNode child: openTag.children()) {
      if (child.contains("dashedId")) {
        tag = child;
        break;
      }
    }
    from = openTag.to;
    // Nested content is optional; when none parses, the close tag is looked for right after the
    // open tag.
    ParseNode nodes = nodes(from, to);
    if (nodes != null) {
      ret.addTopLevel(nodes);
      from = nodes.to;
    }
    ParseNode closeTag = closeTag(from, to, tag.content(src));
    if (closeTag == null)
      return null;
    ret.addTopLevel(closeTag);
    ret.to = closeTag.to;
    return ret;
  }

  private ParseNode openTag(int from, int to) {
    Sequence sequence = new Sequence("openTag", true);
    sequence.addForward(new Keyword("<"));
    sequence.addForward(dashedId());
    sequence.addForward(new Optional(equalities()));
    sequence.addForward(new Optional(new Identifier()));
    sequence.addForward(new Keyword(">"));
    return sequence.apply(from, to);
  }

  private ParseNode closeTag(int from, int to, String match) {
    Sequence sequence = new Sequence("closeTag", true);
    sequence.addForward(new Keyword("<"));
    sequence.addForward(new Keyword("/"));
    sequence.addForward(dashedId());
    sequence.addForward(new Keyword(">"));
    ParseNode ret = sequence.apply(from, to);
    if (ret == null)
      return null;
    ParseNode tag = null;
    for (ParseNode child: ret.children()) {
      if (child.contains("dashedId")) {
        tag = child;
        break;
      }
    }
    // A close tag whose name differs from the open tag's throws an error instead of returning null
    // as a failed match.
    if (!match.equals(tag.content(src)))
       throw new AssertionError("openTag:" + match+"!= closedTag:" + tag.content(src));
    return ret;
  }

  private Sequence equalities() {
    Sequence sequence = new Sequence("equalities", false);
    // One equality plus ten more slots, so at most eleven attributes are matched, and the sequence
    // stops at the first one that fails.
    int repeat = 10; //may have a limit?
    sequence.addForward(equality());
    for (int i = 0; i < repeat; i++){
        sequence.addForward(equality());
    }
    return sequence;
  }
  
 

  private Sequence equality() {
    Sequence sequence = new Sequence("equality", true);
    sequence.addForward(dashedId());
    sequence.addForward(new Keyword("="));
    sequence.addForward(new Identifier());
    return sequence;
  }

  private Sequence dashedId() {
    Sequence sequence = new Sequence("dashedId", false);
    // Matches an identifier followed by up to five dash-identifier pairs; data-item-id, for
    // example, matches the identifier and two pairs.
    int repeat = 5; //may have a limit? 
    sequence.addForward(new Identifier());
    for (int i = 0; i < repeat; i++){
      sequence.addForward(new Keyword("-"));
      sequence.addForward(new Identifier());
    }
    return sequence;
  }
  
  public int processGrammarSymbol(String symbol) {
    // Returns the existing index, or else appends the symbol to allSymbols; with three symbols
    // known, a new one gets index 3 and the array grows to four.
    Integer index = symbolIndexes.get(symbol);
    if (index == null) {
      index = allSymbols.length;
      allSymbols = Arrays.copyOf(allSymbols, allSymbols.length+1);
      symbolIndexes.put(symbol, index);
      allSymbols[index] = symbol;
    }
    return index;
  }
  
  abstract class ParsedGrammarSymbol {
    String symbol;
    public ParsedGrammarSymbol(String symbol) {
      this.symbol = symbol;
    }
    abstract ParseNode apply(int from, int to);

    @Override
    public String toString() {
      return "symbol=" +symbol;
    }
  }
  
  class Identifier extends ParsedGrammarSymbol{
    public Identifier() {
      super("identifier");
    }
  
    ParseNode apply(int from, int to) {
      // Reads the queue head rather than position from, so it relies on the head being the token
      // at from; the to argument is ignored and the node spans one token.
      LexerToken id = processed.peekFirst();
      if (id == null || id.type != Token.IDENTIFIER && id.type != Token.DQUOTED_STRING) {
        return null;
      }
      to = from+1;
      processed.removeFirst();
      return new ParseNode(from, to, processGrammarSymbol("identifier"), HtmlParser.this);
    }
    
  }
  
  class Keyword extends ParsedGrammarSymbol{
    public Keyword(String operation) {
      super(operation);
    }
  
    ParseNode apply(int from, int to) {
      LexerToken op = processed.peekFirst();
      if (op == null || op.type != Token.OPERATION) {
        return null;
      }
      if (!op.content.equals(symbol)) {
        return null;
      }
      to = from+1;
      processed.removeFirst();
      return new ParseNode(from, to, processGrammarSymbol("'"+symbol+"'"), HtmlParser.this);
    }
    
  }
  
  class Sequence extends ParsedGrammarSymbol {
    boolean knownLength;
    public Sequence(String symbol, boolean knownLength) {
      super(symbol);
      this.knownLength = knownLength;
    }
    
    List<ParsedGrammarSymbol> forward = new LinkedList<>();
    public void addForward(ParsedGrammarSymbol o) {
      forward.add(o);
    }
    
    public ParseNode apply(int from, int to) {
      if ("equality".equals(symbol)) {
        System.out.println();
      }
      ParseNode ret = new ParseNode(from, to, processGrammarSymbol(symbol), HtmlParser.this);
      ParseNode prior = null;
      int pos = from; // could have been children.end but just in case have a length 0 sequence.
      for (ParsedGrammarSymbol o : forward) {
        ParseNode p = o.apply(pos, to);
        if (p != null) {
          ret.addTopLevel(p);
          pos = p.to;
          prior = p;
          continue;
        } 
        
        // a missing optional element is skipped
        if (o instanceof Optional) {
          continue;
        } 
        
        // With knownLength, a failed required element undoes the whole sequence; otherwise
        // matching stops at it and keeps what came before.
        if (knownLength) {
          restoreProcessed(from);
            return null;
        }
        
        break;
      }
  
      // Nothing matched, so the queue is put back as it was at from.
      if (prior == null) {
        restoreProcessed(from);
        return null;
      }
      
      // The node ends where its last matched child ends, not at the given bound.
      ret.to = prior.to;
      if (debug) {
        System.out.println("ret="+ret.toString());
      }
      return ret;
    }
  
    private void restoreProcessed(int from) {
      // Finds the queue head in src by identity, then pushes src back from just before it down to
      // from. With from 2 and src[5] at the head, it pushes src[4], src[3] and src[2], so the
      // queue again starts at src[2].
      LexerToken first = processed.peekFirst();
      int index;
      for (index = 0; index < src.size(); index++) {
        if (first == src.get(index)) {
          break;
        }
      }
      // puts the consumed tokens from 'from' on back onto the queue
      for (int i = index-1; from <= i; i--) {
        processed.addFirst(src.get(i));
      }
    }
  
    @Override
      public String toString() {
        return super.toString() +  (knownLength?" known length":"");
      }
  }
  class Optional extends ParsedGrammarSymbol {
    ParsedGrammarSymbol payload;
  
    public Optional(ParsedGrammarSymbol payload) {
      // Takes its payload's symbol name; Sequence recognises it by type when deciding that a miss
      // can be skipped.
      super(payload.symbol);
      this.payload = payload;
    }
  
    ParseNode apply(int from, int to) {
      return payload.apply(from, to);
    }
  
  }
}
