package oracle.dbtools.entrypoint;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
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
import oracle.dbtools.common.di.ProvidedTypes;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The program's start: reads the global options, then hands the first word of the command line to the
 * {@link Command} of that name, created through the dependency-injection container over the {@code @Provides}
 * classes. No word, {@code --help} or an unknown word prints the generated help.
 */
public class Main {
    /** The level the start logs from. */
    static final Level LEVEL = Level.INFO;

    private final SystemState system;
    private final LogPipe log;
    private final Map<Command, Supplier<CommandProvider>> commands = new LinkedHashMap<>();
    private TypeReflections types = TypeReflections.of(Collections.emptyList());
    private Path config;
    private Services services;

    Main(SystemState system, LogPipe log) {
        this.system = system;
        this.log = log;
    }

    /** Takes the types of the container, registering those that are {@code @Command} providers. */
    Main providers(TypeReflections types) {
        this.types = types;
        for (TypeReflection<? extends CommandProvider> type : types.selectType(
                TypeQualifier.provides(CommandProvider.class))) {
            Command command = type.type().getAnnotation(Command.class);
            if (command != null) {
                command(command, () -> type.instantiator().load(services()));
            }
        }
        return this;
    }

    /** Registers a command, created when its name is the first word of the command line. */
    Main command(Command command, Supplier<CommandProvider> provider) {
        commands.put(command, provider);
        return this;
    }

    public static void main(String[] args) {
        SystemState system = SystemState.start(args);
        System.exit(new Main(system, stderr()).providers(ProvidedTypes.scan(Main.class.getClassLoader()))
                .run(system.args()));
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
        config = request.option(CommandLine.CONFIG_OPTION).as(Path.class);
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

    /** The application scope: built on first use, over the configuration folder that {@code --config} names. */
    private Services services() {
        if (services == null) {
            ConfigurationContext conf = ConfigurationContext.builder().using(config).log(log).build();
            Services.Builder scope = Services.builder(types).set(Log.class, log).set(LogPipe.class, log)
                    .set(LogSink.class, log.sink()).set(Level.class, LEVEL).set(SystemState.class, system)
                    .set(ConfigurationContext.class, conf).set(Clock.class, Clocks.defaultClock());
            if (conf.folder() != null) {
                scope.set(TypeQualifier.named(Path.class, "conf-folder"), conf.folder());
            }
            new ConfigurationSettings(conf.globalSettings()).inject(scope);
            services = scope.build();
        }
        return services;
    }

    /** A log that writes messages from {@link Level#INFO} up to standard error. */
    static LogPipe stderr() {
        return new LogPipe(LogSinks.stderr(), Clocks.defaultClock());
    }
}
