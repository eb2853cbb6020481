/*
 * Extends the program's root command tree with a pool command and a nested set command, then runs
 * it against an in-memory SystemState. The pool handler passes each request on to its subcommand,
 * and the set handler stores the Request it receives in an AtomicReference for the assertions. The
 * tests check option, argument and subcommand parsing, path conversion of a root option, and how
 * each kind of command-line mistake is reported.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.logging.Log;

class CommandLineInterfaceTest {
    /**
     * Receives everything the SystemState prints.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * No arguments, empty standard input and the default file system, so nothing is read from the
     * real console.
     */
    private final SystemState system = new SystemState(Collections.emptyList(), new ByteArrayInputStream(new byte[0]),
            new PrintStream(out, true), FileSystems.getDefault());
    /**
     * Reports every level as not loggable and drops every message, so the commands log nothing
     * during the tests.
     */
    private final Log log = new Log() {
        public boolean isLoggable(Level level) {
            return false;
        }

        public void log(Level level, Object message, Throwable thrown) {
        }
    };

    /** The tree the commands build: root options, then a command with its options, argument and subcommand. */
    private CommandLineInterface.Instance cli(AtomicReference<Request> seen) {
        // pool gets a string option name and a flag i, and set gets one argument key; each
        // endCommand closes one level, so two are needed before build.
        CommandLineInterface tree = CommandLine.cli().modify()
                .startCommand("pool", Translatables.notTranslatable("Manage pools"))
                .option("name", Translatables.notTranslatable("The pool name"), Option.Type.STRING)
                .option("i", Translatables.notTranslatable("Interactive"))
                .startCommand("set", Translatables.notTranslatable("Set a setting"))
                .argument("key", Translatables.notTranslatable("The setting"))
                .endCommand().endCommand().build();
        // pool prints its usage when help is requested and otherwise hands the request to the
        // matched subcommand through next; set records its request and reports success.
        return tree.shell(ShellCommand.from(system)).onInvoke("pool").call(r -> r.isHelpOptionPresent() ? r.usage() : r.next())
                .onInvoke("pool", "set").call(request -> {
                    seen.set(request);
                    return request.ok();
                });
    }

    @Test
    void parsesOptionsArgumentsAndSubcommand() {
        AtomicReference<Request> seen = new AtomicReference<>();
        // pool's options come before the subcommand name, and a single dash works for the
        // one-letter option i.
        ExitStatus status = cli(seen).command("pool").execute(log, system, "--name", "p1", "-i", "set", "db.port");
        assertTrue(status.isOk(), status::toString);
        assertEquals("db.port", seen.get().argument("key").as(String.class));

        Path config = FileSystems.getDefault().getPath("conf");
        // config is a root option, not one of pool's, and as(Path.class) converts its text to the
        // same Path the default file system gives.
        assertEquals(config, cli(seen).command().execute(log, system, "--config", "conf").request().option("config")
                .as(Path.class));
    }

    @Test
    void reportsCommandLineErrors() {
        CommandLineInterface.Instance cli = cli(new AtomicReference<>());
        // These three mistakes are thrown out of execute rather than returned as a status.
        assertThrows(CommandLineInterface.UnknownOptionException.class,
                () -> cli.command("pool").execute(log, system, "--nosuch"));
        assertThrows(CommandLineInterface.MissingOptionArgumentException.class,
                () -> cli.command("pool").execute(log, system, "--name"));
        // A single dash followed by more than one letter is rejected as an invalid short option,
        // not read as the long option name.
        assertThrows(CommandLineInterface.InvalidShortOptionException.class,
                () -> cli.command("pool").execute(log, system, "-name"));
        // An unknown subcommand is handled differently: execute returns an error status that
        // carries the exception.
        ExitStatus unknown = cli.command("pool").execute(log, system, "drop");
        assertEquals(ExitStatus.ERROR_STATUS, unknown.status());
        assertInstanceOf(CommandLineInterface.UnknownCommandException.class, unknown.error().get());
    }
}
