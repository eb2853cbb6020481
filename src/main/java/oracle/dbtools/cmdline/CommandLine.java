package oracle.dbtools.cmdline;

import oracle.dbtools.cmdline.CommandLineInterface.Option;

/**
 * The program's root command line: the global options that every command accepts.
 */
public final class CommandLine {
	public static final String CONFIG_OPTION = "config";

	private CommandLine() {
	}

	public static CommandLineInterface cli() {
		return CommandLineInterface.rootCommand(CommandMessages.from("COMMAND_LINE_DESCRIPTION"))
				.option(CONFIG_OPTION, CommandMessages.from("CONFIG_OPTION"), Option.Type.PATH)
				.build();
	}
}
