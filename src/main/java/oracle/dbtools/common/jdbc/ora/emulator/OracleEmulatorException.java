/*
 * Builds SQLExceptions that look like database errors: the message reads "ORA-" plus a five-digit
 * code, with an optional text, and the code is also the exception's vendor error code. Instances
 * come either from a URL's error code, with no text, or from factories with fixed codes and texts.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Emulates an OracleException.
 *
 */
public class OracleEmulatorException extends SQLException
{
    private static final long serialVersionUID = -926575465966256338L;

    
    private OracleEmulatorException(int errorCode, String message, Throwable cause)
    {
        // The SQLState is left null, so callers read the code from getErrorCode().
        super(msg(errorCode, message), null, errorCode, cause  );
    }
    
    /**
     * Creates exception from <em>url</em>
     * 
     * @param url The URL.
     */
    public OracleEmulatorException(final OracleEmulatorUrl url)
    {
        // No text is passed, so the message is only the code, such as "ORA-01017".
        this(url.errorCode(), null, null);
    }
    
    private static String msg(int errorCode, String message)
    {
        // %05d zero-pads, so 1017 with a text gives "ORA-01017: invalid username/password; logon
        // denied".
        return message == null ? String.format("ORA-%05d", errorCode) : String.format("ORA-%05d: %s", errorCode, message);
    }
    
    /**
     * Returns container does not exist exception.
     * 
     * @param containerName The container name.
     * @return exception.
     */
    public static OracleEmulatorException containerDoesNotExist(final String containerName)
    {
        return new OracleEmulatorException(65011, MessageFormat.format("Pluggable database {0} does not exist.", containerName), null);
    }
    
    public static OracleEmulatorException invalidUserEnvParameter()
    {
        return new OracleEmulatorException(2003, "invalid USERENV parameter", null);
    }
    
    public static OracleEmulatorException invalidCredentials()
    {
        return new OracleEmulatorException(1017, "invalid username/password; logon denied", null);
    }
}
