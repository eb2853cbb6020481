/*
 * Runs the serve command. It builds a one-command CLI whose invocation calls serve, which checks
 * for help and a configuration folder, then starts the standalone server with the global settings
 * and blocks until it stops. Failures become an error status, which execute rethrows as the
 * exception itself.
 */
package oracle.dbtools.standalone;

import java.util.Properties;
import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * {@code serve}: starts the standalone server with the settings of the configuration folder, through
 * {@link StandaloneStart}, and serves until it is stopped.
 */
@Provides
@Command(name = "serve", description = @TranslatableText(type = StandaloneMessages.class, id = "SERVE_DESCRIPTION"), processArgs = true)
public class ServeCommandLine implements CommandProvider {
	/**
	 * This name is used to declare the command, bind its handler and look it up again, so all
	 * three uses must agree.
	 */
	private static final String SERVE_COMMAND = "serve";

	private final Log log;
	private final LogSink sink;
	private final Level level;
	private final SystemState system;
	private final ConfigurationContext conf;
	private final TypeReflections types;

	@Inject
	ServeCommandLine(Log log, LogSink sink, Level level, SystemState system, ConfigurationContext conf,
			TypeReflections types) {
		this.log = log;
		this.sink = sink;
		this.level = level;
		this.system = system;
		this.conf = conf;
		this.types = types;
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {
		// The shell comes from the system state, and onInvoke attaches serve as the handler of the
		// command declared just above.
		CommandLineInterface.Instance cli = CommandLine.cli().modify()
				.startCommand(SERVE_COMMAND, new TranslatableMessage(StandaloneMessages.class, "SERVE_DESCRIPTION"))
				.endCommand().build().shell(ShellCommand.from(system)).onInvoke(SERVE_COMMAND).call(this::serve);
		ExitStatus status = cli.command(SERVE_COMMAND).execute(log, system, args);
		// An error status is turned back into its exception instead of an exit code.
		if (status.error().isPresent()) {
			throw status.error().get();
		}
		return status.status();
	}

	private ExitStatus serve(Request request) {
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		// Without a configuration folder the command fails with ERR_NO_CONFIG_FOLDER before any
		// server is built.
		if (conf.folder() == null) {
			return request.error(new StandaloneException("ERR_NO_CONFIG_FOLDER", null));
		}
		try {
			StandaloneStart start = StandaloneStart.builder(log).types(types).build();
			// setup with empty options yields the global settings, plus the default HTTP port when
			// none is set. start joins the server, so ok is returned only after the server has
			// stopped.
			start.start(sink, level, system, conf, start.setup(conf.globalSettings(), new Properties()));
			return request.ok();
		} catch (Exception e) {
			return request.error(e);
		}
	}
}
