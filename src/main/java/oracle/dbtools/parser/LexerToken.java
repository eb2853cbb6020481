package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A token: its text, its character interval [begin,end) in the source and its kind.
 */
public class LexerToken {
    public String content;
    public int begin;
    public int end;
    public Token type;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    /**
     * A complete 'text' literal (quotes doubled inside are separate literals until merged).
     */
    public boolean isStandardLiteral() {
        return 2 <= content.length() && content.charAt(0) == '\'' && content.charAt(content.length() - 1) == '\'';
    }

    /**
     * A complete alternatively quoted literal: q'[text]', Nq'{text}' and the like.
     */
    public boolean isAltLiteral() {
        String s = content.toUpperCase();
        int q = s.startsWith("NQ'") ? 2 : s.startsWith("Q'") ? 1 : -1;
        return 0 < q && q + 4 <= s.length() && s.endsWith("'") && s.charAt(s.length() - 2) == closing(s.charAt(q + 1));
    }

    static char closing(char open) {
        switch (open) {
            case '[': return ']';
            case '{': return '}';
            case '(': return ')';
            case '<': return '>';
            default: return open;
        }
    }

    /**
     * Splits the text at any of the delimiter characters, each delimiter kept as a token of its own if asked.
     */
    public static ArrayList<String> split(String str, String delims, boolean keepDelims) {
        ArrayList<String> ret = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (delims.indexOf(str.charAt(i)) < 0)
                continue;
            if (start < i)
                ret.add(str.substring(start, i));
            if (keepDelims)
                ret.add(str.substring(i, i + 1));
            start = i + 1;
        }
        if (start < str.length())
            ret.add(str.substring(start));
        return ret;
    }

    public static List<LexerToken> parse(String input) {
        return Lexer.parse(input);
    }

    /** extraOper: characters that also are tokens; a '`' in it quotes `...` as one token. */
    public static List<LexerToken> parse(String input, String extraOper) {
        return Lexer.parse(input, extraOper);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
        return Lexer.parse(input, keepWSandCOMMENTS);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
        return Lexer.parse(input, keepWSandCOMMENTS, flags);
    }

    /**
     * The index of the token holding (or, between tokens, following) the character position.
     */
    public static int char2lex(List<LexerToken> src, int charPos) {
        for (int i = 0; i < src.size(); i++)
            if (charPos < src.get(i).end)
                return i;
        return src.size() - 1;
    }

    public static LexerToken getTokenAtCharOffset(List<LexerToken> src, int offset) {
        for (LexerToken t : src)
            if (t.begin <= offset && offset < t.end)
                return t;
        return null;
    }

    @Override
    public String toString() {
        return "[" + begin + "," + end + ") " + content + "   <" + type + ">";
    }
}
