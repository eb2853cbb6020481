package oracle.dbtools.cmdline;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The command that starts the program, as the help shows it.
 */
public class ShellCommand extends CharSequenceMixin {
	private static final long serialVersionUID = 1L;

	private ShellCommand(String text) {
		super(text);
	}

	public static ShellCommand from(SystemState system) {
		return new ShellCommand(system.shell());
	}
}
