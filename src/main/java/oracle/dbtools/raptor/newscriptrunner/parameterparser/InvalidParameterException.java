package oracle.dbtools.raptor.newscriptrunner.parameterparser;

/**
 * A command's options that do not parse: an unknown command or option, or a value its validator refuses.
 */
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
        super("");
    }

    public InvalidParameterException(String message) {
        super(message);
    }
}
