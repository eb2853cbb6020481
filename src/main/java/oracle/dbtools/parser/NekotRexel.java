/*
 * Splits SQL text into LexerToken objects in two passes. tokenize cuts the input at operator and
 * whitespace characters and walks the pieces from the end back to the start, prepending each
 * token, so each piece is judged against the token on its right; comments, quoted strings and
 * number suffixes grow leftwards this way. parse then walks the list forwards, joining adjacent
 * literals, N prefixes and # suffixes, and drops whitespace and comments unless told to keep them.
 * lex compares the result with Lexer.parse.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import oracle.dbtools.util.Array;
import oracle.dbtools.util.Service;

public class NekotRexel {
    /**
     * Bit flags for tokenize; the parse overloads without a flags argument pass all three.
     */
    public static final int QuotedStrings=1;
    public static final int SqlPlusComments=2;
    public static final int PlSqlMacros=4;
    
    /**
     * A non-null interrupted is thrown once the current thread is found interrupted, and
     * Thread.interrupted clears that flag; with null the thread is never checked.
     */
    private static LinkedList<LexerToken> tokenize(String sourceExpr, int flags, String extraOper, InterruptedException interrupted) throws InterruptedException {
        LinkedList<LexerToken> ret = new LinkedList<LexerToken>();
        // The built-in list has no backquote, so backquoted strings exist only when extraOper
        // supplies one.
        String operation = "(){}[]^-|!*+.><='\",;:%@?/\\#~" + extraOper;
        String ws=" \n\r\t";
        String delimStr = operation+ws;
        int[] delims = null;
        for (int i=0; i<delimStr.length(); i++ )
            delims = Array.insert(delims, delimStr.charAt(i));
        // pos is lowered by each piece's length, giving each piece's start offset while scanning
        // from the end.
        int pos = sourceExpr.length();
        // Tokens swallowed by the latest line comment, rightmost first, so a quote found to their
        // left can restore them; reset at each newline piece.
        LinkedList<LexerToken> commentedTokens = new LinkedList<LexerToken>();
        ArrayList<String> tokens = LexerToken.split(sourceExpr, operation+ws, true);
        for (int i=tokens.size()-1; 0 <= i; i-- ) {
            if (interrupted != null && Thread.interrupted())
                throw interrupted;
            String token = tokens.get(i);
            pos -= token.length();
            LexerToken last=null;
            if (ret.size() > 0 )
                last=ret.getFirst();
            if ( 0 < commentedTokens.size() && token.equals("\n") ) 
                commentedTokens = new LinkedList<LexerToken>();
            // Two dashes, the second already in ret: tokens are swallowed up to the first one
            // holding a line break, which ends the comment, so "a -- x\n" yields the comment "--
            // x".
            if ( "-".equals(token) && last != null && last.content.startsWith("-") && last.type != Token.COMMENT ) {
                int eol = pos;
                while ( 0 < ret.size() ) {
                    LexerToken first=ret.getFirst();
                    eol=first.end;
                    int nlPos = Integer.max(first.content.indexOf('\n'),first.content.indexOf('\r'));
                    if ( nlPos >= 0 ) {
                        eol=first.begin+nlPos;
                        break;
                    } else {
                        LexerToken rem=ret.removeFirst();
                        // Only tokens adjacent to the last saved one are remembered.
                        if ( commentedTokens.size() != 0 && commentedTokens.getFirst().end != rem.begin )
                            continue;
                        commentedTokens.addFirst(rem);
                    }
                }
                ret.addFirst(new LexerToken(sourceExpr.substring(pos, eol),pos,eol,Token.LINE_COMMENT));
            } else if ( last != null && last.type == Token.COMMENT && (!last.content.startsWith("/*") || last.content.equals("/*/") )) {
                if ( "*".equals(token) || "/".equals(token) )
                    last.content = token+last.content;
                else
                    last.content=" ... */";
                last.begin=pos;
                if ( last != null && last.type == Token.COMMENT && last.content.endsWith("*/") && !last.content.equals("/*/") ) {
                    last.content=sourceExpr.substring(last.begin, last.end);
                }
            } else if ( last != null && last.type == Token.QUOTED_STRING && (!last.isStandardLiteral() && !last.isAltLiteral()) ) {
                // A single-quoted string that is not yet a standard or alternative literal takes
                // in the piece on its left; begin is recomputed from end and length.
                last.content=token+last.content;
                last.begin=last.end-last.content.length();
            } else if ( last != null && last.type == Token.DQUOTED_STRING && !"\"".equals(token) && (!last.content.startsWith("\"") || last.content.length() <= 1) ) {
                last.begin=pos;
                last.content=sourceExpr.substring(last.begin, last.end);
            } else if ( last != null && last.type == Token.DQUOTED_STRING && "\"".equals(token) ) {
                // A quote piece is absorbed even when the token already starts with a quote, so
                // runs of adjacent double quotes join one token.
                last.begin=pos;
                last.content=sourceExpr.substring(last.begin, last.end);
            } else if ( last != null && last.type == Token.BQUOTED_STRING && !"`".equals(token) && !(last.content.startsWith("`") && last.content.length() > 1 ) ) {
                // inside a backquoted string: the opening backquote recomputes the content
            } else if ( last != null && last.type == Token.BQUOTED_STRING && "`".equals(token) ) {
                last.begin=pos;
                last.content=sourceExpr.substring(last.begin, last.end);
            } else if ( ( flags & Lexer.Comments ) == Lexer.Comments && "*".equals(token) && last != null && "/".equals(last.content) ) {
                last.content=token+last.content;
                last.begin=last.end-last.content.length();
                last.type=Token.COMMENT;
            } else if ( ((flags & SqlPlusComments) == SqlPlusComments) && ("rem".equalsIgnoreCase(token) || "rema".equalsIgnoreCase(token)|| "remar".equalsIgnoreCase(token) || "remark".equalsIgnoreCase(token)
                    ||  "pro".equalsIgnoreCase(token) || "prom".equalsIgnoreCase(token) || "promp".equalsIgnoreCase(token) || "prompt".equalsIgnoreCase(token) ) 
                    && (last==null || "\n".equals(last.content) || "\r".equals(last.content))) {
                // With SqlPlusComments set, a REM or PROMPT word or abbreviation whose right
                // neighbour is a line break, or that is the final piece, aborts with an
                // AssertionError.
                throw new AssertionError("sqlplus comment");
            } else if ( ((flags & PlSqlMacros)==PlSqlMacros) && ("$IF".equalsIgnoreCase(token) || "$ELSIF".equalsIgnoreCase(token) || "$ELSE".equalsIgnoreCase(token) || "$END".equalsIgnoreCase(token) || "$ERROR".equalsIgnoreCase(token))) {
                // $ is not a delimiter, so these directives arrive as whole pieces.
                throw new AssertionError("last.type == Token.MACRO_SKIP");
            } else {
                String lastUpper = "N/A";
                if ( last != null )
                    lastUpper = last.content.toUpperCase();
                if ( last != null && last.type == Token.IDENTIFIER && last.begin == -11 && last.content.startsWith("@") && !"\n".equals(token) && !"\r".equals(token) ) {
                    // just going to match till end of line or next beginning as it is a sqlplus hack that we can not trust
                    last.content=token+last.content;
                } else if ( last != null && last.type == Token.IDENTIFIER && last.begin == -11 && last.content.startsWith("@") && ("\n".equals(token) || "\r".equals(token)) ) {
                    // just going to match till end of line or next beginning as it is a sqlplus hack that we can not trust
                    last.begin = pos;
                    // The break becomes a whitespace token; parse later sets the @ token's end
                    // from its begin plus its text length.
                    ret.addFirst(new LexerToken(token,pos,pos+1,Token.WS));
                } else if ( ((flags & QuotedStrings)==QuotedStrings) && "'".equals(token) ) {
                    // A quote just left of a line comment holding exactly one quote undoes the
                    // comment: saved tokens return in left-to-right order and the leftmost is
                    // stretched back to start at this quote; any other quote count throws
                    // AssertionError.
                    if ( last != null && last.type == Token.LINE_COMMENT ) {
                        // if it can be removed 
                        int fst = last.content.indexOf('\'');
                        int lst = last.content.lastIndexOf('\'');
                        if (fst != -1 && fst == lst ) {
                            ret.removeFirst();
                            for (LexerToken t : commentedTokens )
                                ret.addFirst(t);
                            LexerToken f = ret.getFirst();
                            f.begin = pos;
                            f.content=sourceExpr.substring(f.begin,f.end);
                        } else
                            throw new AssertionError("fst == -1 || fst != lst");
                    } else  
                        ret.addFirst(new LexerToken(token, -11, pos+1, Token.QUOTED_STRING));
                }  else if ( ((flags & QuotedStrings)==QuotedStrings) && "\"".equals(token) ) {
                    // Scanning backwards, the first quote seen is a string's closing one, so the
                    // token starts as that quote ending at pos+1; its begin of -11 is replaced
                    // once pieces to its left are absorbed.
                    ret.addFirst(new LexerToken(token, -11, pos+1, Token.DQUOTED_STRING));
                } else if ( "`".equals(token) && 0<=operation.indexOf('`') ) {
                    ret.addFirst(new LexerToken(token, -11, pos+1, Token.BQUOTED_STRING));
                } else if (operation.contains(token))
                    ret.addFirst(new LexerToken(token, pos, pos+1, Token.OPERATION));
                else if (ws.contains(token)) 
                    ret.addFirst(new LexerToken(token, pos, pos+1, Token.WS));
                else if ('0' <= token.charAt(0) && token.charAt(0) <= '9' ) {
                    // A lowercase e, f or d sends the piece to fixedExponent; otherwise a trailing
                    // K, M, G, T, P or E in either case is split off, so "10E" splits here and
                    // "10e" there.
                    if ( !fixedExponent(token,ret,pos) ) {
                        // could be DIGITS{nB|n}
                        if ( token.charAt(token.length()-1)=='K' || token.charAt(token.length()-1)=='k' || 
                             token.charAt(token.length()-1)=='M' || token.charAt(token.length()-1)=='m' ||
                             token.charAt(token.length()-1)=='G' || token.charAt(token.length()-1)=='g' ||
                             token.charAt(token.length()-1)=='T' || token.charAt(token.length()-1)=='t' ||
                             token.charAt(token.length()-1)=='P' || token.charAt(token.length()-1)=='p' ||
                             token.charAt(token.length()-1)=='E' || token.charAt(token.length()-1)=='e')
                            {
                            // Suffix first, so the number lands left of it: "10K" at 5 gives "10"
                            // at 5..7 and "K" at 7..8.
                            ret.addFirst(new LexerToken(token.substring(token.length()-1), pos+token.length()-1, pos+token.length(), Token.DIGITS));
                            ret.addFirst(new LexerToken(token.substring(0, token.length()-1), pos, pos+token.length()-1, Token.DIGITS));
                        } else
                            ret.addFirst(new LexerToken(token, pos, pos+token.length(), Token.DIGITS));
                    }
                } else if ("WRAPPED".equalsIgnoreCase(token) && last != null) {
                    throw new AssertionError("is wrapped");
                } else {
                    ret.addFirst(new LexerToken(token, pos, pos+token.length(), Token.IDENTIFIER));
                }        
            }
            
        }
        return ret;
    }
    /**
     * Cuts at each lowercase e, f or d, keeping the letters; digit-led parts become DIGITS, others
     * IDENTIFIER, inserted at indexes 0, 1, ... ahead of the tokens to their right. "13e2f" at 0
     * gives 13 at 0..2, e at 2..3, 2 at 3..4, f at 4..5. Returns false, adding nothing, when no
     * such letter occurs.
     */
    private static boolean fixedExponent(String input, LinkedList<LexerToken> ret,int pos) {
        // could be DIGITSefd as in 13e2f or DIGITSeIDENTIFIER as in 12elhs
        if (input.contains("e") || input.contains("f") || input.contains("d")) {
            StringTokenizer st = new StringTokenizer(input,"efd",true);
            int k = 0;
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                pos+=token.length();
                if ( '0' <= token.charAt(0) && token.charAt(0) <= '9' )
                    ret.add(k++, new LexerToken(token, pos-token.length(), pos, Token.DIGITS));
                else
                    ret.add(k++, new LexerToken(token, pos-token.length(), pos, Token.IDENTIFIER));
            }
            return true;
        }
         return false;
    }
    public static List<LexerToken> parse(String input) {
        return parse(input, false);
    }
    public static List<LexerToken> parse(String input, String extraOper) {
        List<LexerToken> ret = new ArrayList<LexerToken>();
        // interrupted is null, so no InterruptedException can arise and the catch only converts an
        // impossible case.
        try { 
            parse(input, false, QuotedStrings|SqlPlusComments|PlSqlMacros, extraOper, ret, null);
            return ret;
        } catch (InterruptedException e) {
            throw new AssertionError("parse(...,interrupted==false) has thrown InterruptedException");
        }
    }
    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
        return parse(input,keepWSandCOMMENTS,NekotRexel.QuotedStrings|SqlPlusComments|PlSqlMacros);
    }
    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
        try { 
            return parse(input,keepWSandCOMMENTS,flags, null);
        } catch (InterruptedException e) {
            throw new AssertionError("parse(...,interrupted==false) has thrown InterruptedException");
        }
    }
    /**
     * The only public overload that forwards an interrupted exception.
     */
    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags, InterruptedException interrupted) throws InterruptedException {
        List<LexerToken> ret = new ArrayList<LexerToken>();
        parse(input,keepWSandCOMMENTS,flags, "", ret, interrupted);
        return ret;
    }
    /**
     * last is the previous token of the stream, dropped ones included, so only directly adjacent
     * tokens merge; merges mutate tokens already in ret.
     */
    static void parse(String input, boolean keepWSandCOMMENTS, int flags, String extraOper, List<LexerToken> ret, InterruptedException interrupted) throws InterruptedException {
        LexerToken last = null;
        for (LexerToken token: tokenize(input, flags, extraOper, interrupted)) {
            if ( token.type == Token.QUOTED_STRING) {
                // Content is concatenated and end taken from the second; last stays the joined
                // token, so a third adjacent literal joins too.
                if ( last != null && last.type == Token.QUOTED_STRING) {
                    // merge last & token
                    last.content=last.content+token.content;
                    last.end=token.end;
                    continue;
                } else if ( last != null && last.type == Token.IDENTIFIER && ("n".equalsIgnoreCase(last.content)) && last.end == token.begin ) {
                    // move begin back one and change type
                    last.begin=token.begin-1;
                    last.end=token.end;
                    last.type=token.type;
                    last.content=last.content+token.content;
                    continue;
                }
            }
            if ( token.content.startsWith("@") ) {
                // the begin of an @ token is not trustworthy, so its end follows its content
                token.end=token.begin+token.content.length();
            } 
            // begin#length; if last.content.endsWith('#')
            if ( "#".equals(token.content) && last != null && last.type == Token.IDENTIFIER) {
                // a, #, 1 become a# and then a#1, end growing by each added length.
                last.end=last.end+1;
                last.content=last.content+"#";
                continue;
            } else if ( (token.type == Token.IDENTIFIER || token.type == Token.DIGITS) && last != null && last.content.endsWith("#") && last.type == Token.IDENTIFIER) {
                last.end=last.end+token.content.length();
                last.content=last.content+token.content;
                continue;
            }
            
            if ( !keepWSandCOMMENTS && (token.type == Token.WS || token.type == Token.COMMENT || token.type == Token.LINE_COMMENT || token.type == Token.MACRO_SKIP || token.type == Token.SQLPLUSLINECONTINUE_SKIP) )
                ;
            else
                ret.add(token);
            last=token;
        }
    }
    /**
     * Runs both lexers on the input with whitespace and comments kept, printing millisecond and
     * nanosecond timings when asked, and compares the lists with LexerRegressionTest.match; a
     * mismatch prints to stderr and exits with status 0.
     */
    private static void lex (String input, boolean timing) {
        long t1 = System.currentTimeMillis();
        long h1 = System.nanoTime();
        List<LexerToken> out = parse(input,true);
        long h2 = System.nanoTime();
        long t2 = System.currentTimeMillis();
        if(timing) {
            System.out.println("Lexer time = " + (t2 - t1));
            System.out.println("Nano time = " + (h2 - h1));
        }
    
        List<LexerToken> out1 = Lexer.parse(input,true);
        long h3 = System.nanoTime();
        long t3 = System.currentTimeMillis();
        if(timing) {
            System.out.println("--------------------- ");
            System.out.println("Lexer time = " + (t3 - t2));
            System.out.println("Nano time = " + (h3 - h2));
        }
        if (LexerRegressionTest.match(out,out1))
            System.out.println("*** matches ***");
        else {
            System.err.println("*** mismatch! ***");
            System.exit(0);
        }
    }
    public static void main(String[] args) throws Exception {
        String input = Service.readFile(Earley.class, "test.sql");
        lex(input, true);
    }
}
