package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * Exception thrown when attempting to apply a SET/REMOVE action 
 * when the {@code pool.xml} does not exist in the pool folder.
 * 
 */
public class PoolFileNotExistException extends TranslatableExceptionBase {
	private static final long serialVersionUID = -5499226308290870430L;

	/**
	 * The message carries the sub-command, setting name, pool name and folder path; poolFolder
	 * must not be null.
	 */
	PoolFileNotExistException(final String subCommand, final String settingName, final String dbPool, final Path poolFolder) {
		super(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_FILE_NOT_FOUND", subCommand, settingName, dbPool, poolFolder.toString()));
	}

}
