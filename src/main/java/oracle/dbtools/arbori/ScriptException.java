package oracle.dbtools.arbori;

/**
 * A failure while running an Arbori program; offset is the character position in the program
 * text of the part that failed (a JavaScript block, a callback's rule).
 */
public class ScriptException extends Exception {
    public int offset;

    public ScriptException(String message, int offset, Throwable cause) {
        super(message, cause);
        this.offset = offset;
    }
}
