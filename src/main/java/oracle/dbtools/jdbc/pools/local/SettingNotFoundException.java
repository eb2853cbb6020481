package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * Exception thrown when attempting to apply a REMOVE action in the {@code pool.xml} and
 * the setting cannot be located in the file.
 * 
 */
public class SettingNotFoundException extends TranslatableExceptionBase {
	private static final long serialVersionUID = -6988436706144126114L;
	
	/**
	 * Same message arguments as the missing pool.xml case; poolFolder must not be null because its
	 * string form goes into the message.
	 */
	SettingNotFoundException(final String subCommand, final String settingName, final String dbPool, final Path poolFolder) {
		super(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_SETTING_NOT_FOUND", subCommand, settingName, dbPool, poolFolder.toString()));
	}

}
