package oracle.dbtools.common.install;

import java.io.IOException;

/**
 * A failure of an installation step, reported to the user with its message.
 */
public class InstallerException extends IOException {
    private static final long serialVersionUID = 1L;

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(Throwable cause) {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }
}
