package oracle.dbtools.app;

/**
 * The SQL formatter's option values (the formatter itself is the language server's).
 */
public class Format {
    /** keyword and identifier case */
    public enum Case { UPPER, lower, InitCap, NoCaseChange }

    public enum InlineComments { CommentsUnchanged, SingleLine, MultiLine }

    /** line breaks around commas and operators */
    public enum Breaks { Before, After, None }

    /** whether a break doubles (an empty line) */
    public enum BreaksX2 { X1, X2, Keep }

    public enum Space { Default, Around, None }

    public enum FlowControl { IndentedActions, TerseActions }
}
