/*
 * Holds the option names the migrate command accepts and two fixed sets built from them: one with
 * only the interactive switches, and one with every parameter name. The builder only creates an
 * empty instance, because all the data lives in static constants.
 */
package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;

public class MigrateOptions {
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		Builder() {
		}

		public MigrateOptions build() {
			return new MigrateOptions();
		}
	}
	
	private MigrateOptions() {}
	
	public static final String COMMAND_OPTION     = "command";
	public static final String FILE_NAME_OPTION   = "file-name";
	public static final String INTERACTIVE_OPTION = "interactive";
	public static final String GLOBAL_INTERACTIVE_OPTION= "i";
	public static final String OUTPUT_FILE_OPTION   = "output-file";
	
	/**
	 * The short form i and the long form interactive are both included, so a lookup in this set
	 * matches either spelling.
	 */
	public static final Set<String> MIGRATE_CONFIG_OPTIONS = Immutables.sets().<String>builder()
			.add(Iterables.iterable(GLOBAL_INTERACTIVE_OPTION, INTERACTIVE_OPTION))
			.build();
	public static final Set<String> MIGRATE_PARAMETERS_OPTIONS = Immutables.sets().<String>builder()
			.add(Iterables.iterable(COMMAND_OPTION, FILE_NAME_OPTION, GLOBAL_INTERACTIVE_OPTION, INTERACTIVE_OPTION, OUTPUT_FILE_OPTION))
			.build();
}
