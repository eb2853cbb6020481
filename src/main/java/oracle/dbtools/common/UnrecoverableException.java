package oracle.dbtools.common;

/**
 * A failure the program cannot carry on from.
 */
public class UnrecoverableException extends TranslatableExceptionBase {
    private static final long serialVersionUID = 1L;

    private UnrecoverableException(Throwable cause) {
        super(Translatables.notTranslatable(cause.toString()), cause);
    }

    /** {@code cause} itself if it is already unrecoverable, else an {@link UnrecoverableException} wrapping it. */
    public static UnrecoverableException unrecoverable(Throwable cause) {
        return cause instanceof UnrecoverableException ? (UnrecoverableException) cause
                : new UnrecoverableException(cause);
    }
}
