package oracle.dbtools.entrypoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The program's start: reads the global options, then hands the first word of the command line to the
 * {@link Command} of that name. No word, {@code --help} or an unknown word prints the generated help.
 */
public class Main {
    private final SystemState system;
    private final Log log;
    private final Map<Command, Supplier<CommandProvider>> commands = new LinkedHashMap<>();

    Main(SystemState system, Log log) {
        this.system = system;
        this.log = log;
    }

    /** Registers a command, created when its name is the first word of the command line. */
    Main command(Command command, Supplier<CommandProvider> provider) {
        commands.put(command, provider);
        return this;
    }

    public static void main(String[] args) {
        SystemState system = SystemState.start(args);
        System.exit(new Main(system, stderr()).run(system.args()));
    }

    /** Runs the command line and gives the exit status. */
    int run(Iterable<String> args) {
        Definition root = CommandLine.cli().modify();
        for (Command command : commands.keySet()) {
            root.startCommand(command.name(), new TranslatableMessage(command.description().type(),
                    command.description().id(), "")).helpOption(false).endCommand();
        }
        CommandLineInterface.Instance cli = root.build().shell(ShellCommand.from(system)).onInvoke()
                .call(this::dispatch);
        try {
            ExitStatus status = cli.execute(log, system, args);
            if (status.error().isPresent()) {
                Exception error = status.error().get();
                log.severe(error.getLocalizedMessage());
                log.fine(error);
                if (error instanceof CommandLineInterface.CommandLineException) {
                    status.request().usage();
                }
            }
            return status.status();
        } catch (CommandLineInterface.CommandLineException e) {
            log.severe(e.getLocalizedMessage());
            system.console().print(cli.toString());
            return ExitStatus.ERROR_STATUS;
        }
    }

    private ExitStatus dispatch(Request request) {
        List<String> words = new ArrayList<>(request.args());
        if (request.isHelpOptionPresent() || words.isEmpty()) {
            return request.usage();
        }
        String name = words.remove(0);
        for (Map.Entry<Command, Supplier<CommandProvider>> command : commands.entrySet()) {
            if (command.getKey().name().equals(name)) {
                try {
                    return ExitStatus.of(request, command.getValue().get().execute(words));
                } catch (Exception e) {
                    return request.error(e);
                }
            }
        }
        return request.error(request.unknown(name));
    }

    /** A log that writes messages from {@link Level#INFO} up to standard error. */
    static Log stderr() {
        return new Log() {
            @Override
            public boolean isLoggable(Level level) {
                return level.intValue() >= Level.INFO.intValue();
            }

            @Override
            public void log(Level level, Object message, Throwable thrown) {
                if (isLoggable(level)) {
                    System.err.println(level == Level.INFO ? String.valueOf(message) : level + ": " + message);
                }
            }
        };
    }
}
