/*
 * Cuts SQL text into tokens in two passes. tokenize makes one token for every character run, so
 * consecutive tokens touch, and it hands words that start with a digit to number. merge then joins
 * literals split by doubled quotes, N'..' literals and names containing '#', and it drops white
 * space and comments unless asked to keep them. The parse overloads differ only in the flags, the
 * extra operator characters and whether white space is kept.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The forward lexer: SQL text into tokens.
 * It splits like {@link NekotRexel} (which reads backwards) so that both give the same tokens.
 */
public class Lexer {
    /** flag: block comments */
    public static final int Comments = 32;
    /**
     * Each of these characters is a one-character OPERATION token and ends a word.
     */
    static final String operation = "(){}[]^-|!*+.><='\",;:%@?/\\#~";
    static final String ws = " \n\r\t";

    public static List<LexerToken> parse(String input) {
        return parse(input, false);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
        // By default both quoted strings and block comments are recognised.
        return parse(input, keepWSandCOMMENTS, NekotRexel.QuotedStrings | Comments);
    }

    public static List<LexerToken> parse(String input, String extraOper) {
        // With extra operators, white space and comments are always dropped.
        return merge(tokenize(input, NekotRexel.QuotedStrings | Comments, extraOper), false);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
        return merge(tokenize(input, flags, ""), keepWSandCOMMENTS);
    }

    private static List<LexerToken> tokenize(String input, int flags, String extraOper) {
        String oper = operation + extraOper;
        List<LexerToken> ret = new ArrayList<LexerToken>();
        int n = input.length();
        int i = 0;
        // Every branch sets end past i, so the loop always advances and covers each character
        // exactly once.
        while (i < n) {
            char c = input.charAt(i);
            char next = i + 1 < n ? input.charAt(i + 1) : 0;
            int end;
            // Line comments are recognised whatever the flags are; the newline is left out, so it
            // becomes its own WS token.
            if (c == '-' && next == '-') {
                end = i;
                while (end < n && input.charAt(end) != '\n' && input.charAt(end) != '\r')
                    end++;
                ret.add(new LexerToken(input.substring(i, end), i, end, Token.LINE_COMMENT));
            } else if ((flags & Comments) == Comments && c == '/' && next == '*') {
                // An unterminated block comment runs to the end of the input.
                end = input.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                ret.add(new LexerToken(input.substring(i, end), i, end, Token.COMMENT));
            } else if ((flags & NekotRexel.QuotedStrings) == NekotRexel.QuotedStrings && c == '\'') {
                LexerToken last = ret.isEmpty() ? null : ret.get(ret.size() - 1);
                int begin = i;
                end = -1;
                // The q'..' form applies only when q or nq is the token directly before the quote.
                // For q'[a]' the closing "]'" is searched from i+2; if it is found, the q token is
                // removed and one token "q'[a]'" is added from q's begin. If it is not found, the
                // quote is read as an ordinary literal.
                if (last != null && last.type == Token.IDENTIFIER && last.end == i && i + 1 < n
                        && ("q".equalsIgnoreCase(last.content) || "nq".equalsIgnoreCase(last.content))) {
                    end = input.indexOf(LexerToken.closing(next) + "'", i + 2);
                    if (0 <= end) {
                        ret.remove(ret.size() - 1);
                        begin = last.begin;
                        end += 2;
                    }
                }
                if (end < 0) {
                    // An ordinary literal ends at the next quote, so 'it''s' comes out as 'it' and
                    // 's' until merge joins them. An unterminated literal runs to the end.
                    end = input.indexOf('\'', i + 1);
                    end = end < 0 ? n : end + 1;
                }
                ret.add(new LexerToken(input.substring(begin, end), begin, end, Token.QUOTED_STRING));
            } else if ((flags & NekotRexel.QuotedStrings) == NekotRexel.QuotedStrings && c == '"'
                    || c == '`' && 0 <= oper.indexOf('`')) {
                end = input.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                ret.add(new LexerToken(input.substring(i, end), i, end, c == '"' ? Token.DQUOTED_STRING : Token.BQUOTED_STRING));
            } else if (0 <= ws.indexOf(c)) {
                end = i + 1;
                ret.add(new LexerToken(input.substring(i, end), i, end, Token.WS));
            } else if (0 <= oper.indexOf(c)) {
                end = i + 1;
                ret.add(new LexerToken(input.substring(i, end), i, end, Token.OPERATION));
            } else {
                // A word runs until an operator or white space character. The current character is
                // neither, so the word is never empty.
                end = i;
                while (end < n && oper.indexOf(input.charAt(end)) < 0 && ws.indexOf(input.charAt(end)) < 0)
                    end++;
                String word = input.substring(i, end);
                if ('0' <= c && c <= '9')
                    number(word, i, ret);
                else
                    ret.add(new LexerToken(word, i, end, Token.IDENTIFIER));
            }
            i = end;
        }
        return ret;
    }

    /**
     * Digits with an exponent or a suffix letter (13e2f, 12d, 10K) are split as the backward lexer splits them.
     */
    private static void number(String word, int pos, List<LexerToken> ret) {
        // The test is case-sensitive, and the letters stay as IDENTIFIER tokens: "13e2f" gives 13,
        // e, 2 and f, while "1E5" stays a single DIGITS token.
        if (word.contains("e") || word.contains("f") || word.contains("d")) {
            StringTokenizer st = new StringTokenizer(word, "efd", true);
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                boolean digits = '0' <= t.charAt(0) && t.charAt(0) <= '9';
                ret.add(new LexerToken(t, pos, pos + t.length(), digits ? Token.DIGITS : Token.IDENTIFIER));
                pos += t.length();
            }
        } else if (1 < word.length() && "KkMmGgTtPpEe".indexOf(word.charAt(word.length() - 1)) >= 0) {
            int last = pos + word.length() - 1;
            ret.add(new LexerToken(word.substring(0, word.length() - 1), pos, last, Token.DIGITS));
            ret.add(new LexerToken(word.substring(word.length() - 1), last, last + 1, Token.DIGITS));
        } else
            ret.add(new LexerToken(word, pos, pos + word.length(), Token.DIGITS));
    }

    /**
     * Joins doubled-quote literals, N'..' literals and names with '#', drops white space and comments unless kept.
     */
    private static List<LexerToken> merge(List<LexerToken> tokens, boolean keepWSandCOMMENTS) {
        List<LexerToken> ret = new ArrayList<LexerToken>();
        LexerToken last = null;
        for (LexerToken token : tokens) {
            // last is the very object already in ret, so changing it changes the result. Since
            // white space and comments still become last, literals join only when nothing stands
            // between them.
            if (token.type == Token.QUOTED_STRING && last != null) {
                if (last.type == Token.QUOTED_STRING) {
                    last.content = last.content + token.content;
                    last.end = token.end;
                    continue;
                } else if (last.type == Token.IDENTIFIER && "n".equalsIgnoreCase(last.content) && last.end == token.begin) {
                    last.end = token.end;
                    last.type = token.type;
                    last.content = last.content + token.content;
                    continue;
                }
            }
            // Consecutive tokens touch, so adding one to end is exact. "a#b" first becomes "a#",
            // and then "b", an identifier or digits, is appended.
            if ("#".equals(token.content) && last != null && last.type == Token.IDENTIFIER) {
                last.end = last.end + 1;
                last.content = last.content + "#";
                continue;
            } else if ((token.type == Token.IDENTIFIER || token.type == Token.DIGITS) && last != null
                    && last.content.endsWith("#") && last.type == Token.IDENTIFIER) {
                last.end = last.end + token.content.length();
                last.content = last.content + token.content;
                continue;
            }
            // Dropped tokens still become last below, which stops joins across white space.
            if (keepWSandCOMMENTS || (token.type != Token.WS && token.type != Token.COMMENT && token.type != Token.LINE_COMMENT))
                ret.add(token);
            last = token;
        }
        return ret;
    }
}
