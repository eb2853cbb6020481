/*
 * Defines command-line interfaces as trees of commands, each with options, positional arguments
 * and subcommands, then parses argument lists against them and runs bound callbacks. A Definition
 * builder collects options, arguments and child commands and builds immutable CommandLineInterface
 * nodes. shell() wraps a built tree in an Instance, and onInvoke(...).call(...) binds callbacks to
 * command paths. Running an Instance parses the tokens into a Request. Each bound callback
 * receives that Request and returns an ExitStatus, or calls next() to hand the remaining tokens to
 * a subcommand. Unbound commands print generated help instead.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.functions.Exceptions;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Declarative definition and parsing of command-line interfaces made of
 * options, arguments and nested commands, with generated help text.
 * 
 * @see #rootCommand(Translatable)
 */
public class CommandLineInterface extends Describable {
	/**
	 * Command callback producing an exit status code.
	 */
	@FunctionalInterface
	public static interface Callback extends Function<Request, ExitStatus> {
		/**
		 * Returns the raw process status; apply turns it into an ExitStatus, where 0 is OK and any
		 * other value is kept as given.
		 */
		int execute(Request request) throws Exception;

		/**
		 * Any Exception thrown by execute is not propagated but captured in an ExitStatus with
		 * ERROR_STATUS (1), so callers inspect or yield() it.
		 */
		@Override
		public default ExitStatus apply(Request commandLine) {
			try {
				int status = this.execute(commandLine);
				return ExitStatus.of(commandLine, status);
			} catch (Exception t) {
				return ExitStatus.of(commandLine, t);
			}
		}
	}

	/** Resolved command line arguments in a request. */
	public static class Request {
		/**
		 * Holds only the positional tokens; option names and their values are removed during
		 * parsing.
		 */
		private final List<String> args;
		private final Map<String, String> arguments;
		private final CommandPath baseCommand;
		private final CommandLineInterface command;
		private final Instance instance;
		private final Log log;
		private final Map<String, String> options;
		private final List<String> remainingArguments;
		private final SystemState system;

		/**
		 * Stores the values as given, with no null checks and no parsing; using() relies on this
		 * to copy an already parsed request.
		 */
		public Request(Log log, SystemState system, Instance instance, CommandLineInterface command,
				CommandPath baseCommand, List<String> args, Map<String, String> arguments,
				Map<String, String> options, List<String> remainingArguments) {
			this.log = log;
			this.system = system;
			this.instance = instance;
			this.command = command;
			this.baseCommand = baseCommand;
			this.args = args;
			this.arguments = arguments;
			this.options = options;
			this.remainingArguments = remainingArguments;
		}

		/**
		 * Splits args into options and positional values. Unknown or malformed options are thrown
		 * as unchecked CommandLineExceptions rather than returned as an ExitStatus.
		 */
		Request(Log log, SystemState system, Instance instance, CommandLineInterface command, CommandPath baseCommand,
				List<String> args) {
			Objects.requireNonNull(log);
			Objects.requireNonNull(system);
			Objects.requireNonNull(instance);
			Objects.requireNonNull(command);
			Objects.requireNonNull(baseCommand);
			Objects.requireNonNull(args);

			this.log = log;
			this.system = system;
			this.instance = instance;
			this.command = command;
			this.baseCommand = baseCommand;

			List<String> withoutOptions = new ArrayList<>();
			Map<String, String> options = new LinkedHashMap<>();
			Map<String, String> arguments = new LinkedHashMap<>();

			// Once the first token without a leading hyphen is seen, every later token is
			// positional, even ones like "--x", so options must precede arguments and subcommand
			// names.
			boolean finishedOptions = false;
			for (int i = 0; i < args.size(); i++) {
				String arg = args.get(i);
				if (finishedOptions || !(arg.startsWith(OPTION_DOUBLE_HYPHENS_PREFIX) || arg.startsWith("-"))) {
					finishedOptions = true;
					withoutOptions.add(arg);
				} else {
					String optionName;
					// "--port" yields "port". "-v" yields "v" only when it is a single ASCII
					// letter. Tokens such as "-ab" or "-1" are rejected.
					if (arg.startsWith(OPTION_DOUBLE_HYPHENS_PREFIX)) {
						optionName = arg.substring(OPTION_DOUBLE_HYPHENS_PREFIX.length());
					} else if (isShortCommandOption(arg)) {
						optionName = arg.substring(OPTION_HYPHEN_PREFIX.length());
					} else {
						throw new InvalidShortOptionException(baseCommand, arg);
					}
					// Short and long forms share one namespace: "-h" looks up an option literally
					// named "h", not "help".
					Option option = command.option(optionName);
					// Option is not recognized
					if (option == null) {
						throw new UnknownOptionException(baseCommand, optionName);
					}
					if (option.hasArgument()) {
						// An option that takes a value but is the last token has nothing to
						// consume, e.g. ["--port"].
						if (i >= (args.size() - 1)) {
							// No more elements
							throw new MissingOptionArgumentException(baseCommand, optionName);
						}
						// Consumes the following token as the value even if it starts with a
						// hyphen, so ["--name","-x"] stores name=-x.
						i++;
						String value = args.get(i);
						options.put(optionName, value);
					} else {
						// Options without an argument are recorded as set to true
						options.put(optionName, Boolean.TRUE.toString());
					}
				}
			}
			this.options = Collections.unmodifiableMap(options);

			// Now construct the arguments if any
			int argumentIndex = 0;
			// With --help present, no values are bound to declared arguments, so every positional
			// token stays in remainingArguments.
			if (!isHelpOptionPresent()) {
				for (; argumentIndex < command.arguments().size(); argumentIndex++) {
					Argument argument = command.arguments().get(argumentIndex);
					// Missing trailing arguments are simply left unbound; argument(name) then
					// reports them as not present.
					if (argumentIndex >= withoutOptions.size()) {
						// Fewer values supplied than arguments declared
						break;
					}
					// No validation of number of arguments yet
					String value = withoutOptions.get(argumentIndex);
					arguments.put(argument.name(), value);
				}
			}
			// Example: declared <db>, positional tokens [mydb, set, x] give arguments {db=mydb}
			// and remaining [set, x], where "set" is what next() treats as a subcommand.
			remainingArguments = withoutOptions.subList(argumentIndex, withoutOptions.size());
			this.arguments = arguments;
			this.args = Collections.unmodifiableList(withoutOptions);
		}

		public List<String> args() {
			return this.args;
		}

		/**
		 * An undeclared or unsupplied name yields a Value whose text is null, so isPresent() is
		 * false.
		 */
		public Request.Value argument(String name) {
			return new Value(arguments.get(name));
		}

		public Map<String, String> options() {
			return options;
		}

		public CommandLineInterface command() {
			return command;
		}

		public ExitStatus error(Exception e) {
			return ExitStatus.of(this, e);
		}

		/**
		 * True only when "--help" was actually parsed; a command without a help option would
		 * already have thrown UnknownOptionException for it.
		 */
		public boolean isHelpOptionPresent() {
			return option("help").isPresent();
		}

		public Log log() {
			return log;
		}

		/**
		 * The exception is thrown and caught here only to produce it; the result is an ExitStatus
		 * of ERROR_STATUS carrying it.
		 */
		public ExitStatus missingArgument(String name) {
			try {
				throw new MissingArgumentException(baseCommand, name);
			} catch (MissingArgumentException e) {
				return error(e);
			}
		}

		/**
		 * Dispatches to the subcommand named by the first remaining token, passing it the tokens
		 * after that name; with none left it returns OK without further work.
		 */
		public ExitStatus next() {
			if (remainingArguments.size() > 0) {
				String command = remainingArguments.get(0);
				CommandPath commandPath = baseCommand.child(command);
				if (this.command.commands().stream().noneMatch(c -> c.name().equals(command))) {
					return error(unknown(command));
				}

				// The first path element is the shell name held by the Instance, so it is dropped
				// to get a path relative to the root interface.
				Executable exec = instance.command(commandPath.elements.subList(1, commandPath.elements.size()));
				List<String> args = remainingArguments.subList(1, remainingArguments.size());
				return exec.execute(log, system, args);
			} else {
				return ExitStatus.ok(this);
			}
		}

		public ExitStatus ok() {
			return ExitStatus.ok(this);
		}

		public Value option(String name) {
			return new Value(options.get(name));
		}

		public PrintTrait out() {
			return system.console();
		}

		/**
		 * Write failures on the console are logged at fine level and otherwise ignored.
		 */
		public void print(String text) {
			try {
				out().print(text);
			} catch (IOException e) {
				log().fine(e);
			}
		}

		public String shell(String... commandPath) {
			return instance.shell(commandPath);
		}

		public SystemState system() {
			return system;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CommandLine [baseCommand=");
			builder.append(baseCommand);
			builder.append(", options=");
			builder.append(options);
			builder.append(", arguments=");
			builder.append(arguments);
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Only builds the exception for the child path; the caller decides whether to throw it or
		 * wrap it with error().
		 */
		public UnknownCommandException unknown(String command) {
			CommandPath unknown = baseCommand.child(command);
			return new UnknownCommandException(unknown);
		}

		/**
		 * Help uses the default locale and the bare shell name; help() itself appends this
		 * command's path.
		 */
		public ExitStatus usage() {
			String help = command.help(Locale.getDefault(), instance.shell());
			print(help);
			return ok();
		}

		/**
		 * Produces a copy sharing all parsed state, differing only in the log.
		 */
		Request using(Log log) {
			return new Request(log, system, instance, command, baseCommand, args, arguments, options,
					remainingArguments);
		}

		/**
		 * Accepts exactly two characters, a hyphen followed by one ASCII letter: "-v" passes,
		 * "-vv", "-" and "-é" do not.
		 */
		private boolean isShortCommandOption(String arg) {
			if ((arg != null) && (!arg.isEmpty())) {
				if ((arg.length() == 2) && (OPTION_HYPHEN_PREFIX.charAt(0) == arg.charAt(0))) {
					String shortOption = arg.substring(OPTION_HYPHEN_PREFIX.length());
					String regEx = "^[a-zA-Z]$";
					// option is only 1 char
					return shortOption.matches(regEx);
				}
			}
			return false;
		}

		/**
		 * Converts one option or argument text to a typed value; as an inner class it resolves
		 * paths through the enclosing request's file system.
		 */
		public class Value {
			private final String text;

			Value(String text) {
				this.text = text;
			}

			/**
			 * Absent text gives FALSE for Boolean and null for any other type. Path and URI are
			 * handled here; other types are left to PrimitiveTypes.valueOf.
			 */
			public <T> T as(Class<T> type) {
				if (text == null) {
					if (Boolean.class == type) {
						return (T) Boolean.FALSE;
					} else
						return null;
				} else if (Path.class == type) {
					// Uses the request's own file system rather than the default one, so paths
					// resolve against whatever SystemState supplies.
					return (T) system.fileSystem().getPath(text);
				} else if (URI.class == type) {
					return (T) URIs.create(text);
				}
				T value = PrimitiveTypes.valueOf(text, type);
				// A Boolean conversion never returns null: a value PrimitiveTypes could not map
				// becomes FALSE.
				if (Boolean.class == type) {
					if (value == null) {
						return (T) Boolean.FALSE;
					}
				}
				return value;
			}

			/**
			 * For Boolean this is never empty, because as() maps absence to FALSE.
			 */
			public <T> Optional<T> asOptional(Class<T> type) {
				return Optional.ofNullable(as(type));
			}

			public boolean isPresent() {
				return null != text;
			}

			/**
			 * Only absence is replaced; present but empty text is kept.
			 */
			public Value orElse(String defaultValue) {
				if (text == null) {
					return new Value(defaultValue);
				}
				return this;
			}

			/**
			 * Compares by identity with Boolean.TRUE, so a flag stored as "true" counts only if
			 * the conversion yields that exact instance.
			 */
			boolean enabled() {
				return isPresent() && Boolean.TRUE == as(Boolean.class);
			}
		}
	}

	/**
	 * Result of running a command: a status code, the request it came from, and an optional
	 * exception.
	 */
	public static class ExitStatus {
		private final Exception error;
		private final Request request;
		private final int status;

		public static final int ERROR_STATUS = 1;

		public static final int OK = 0;

		private ExitStatus(Request request, int status, Exception error) {
			Objects.requireNonNull(request);
			this.request = request;
			this.status = status;
			this.error = error;
		}

		public Optional<Exception> error() {
			return Optional.ofNullable(error);
		}

		public boolean isOk() {
			return status == OK;
		}

		public Request request() {
			return request;
		}

		public int status() {
			return status;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ExitStatus [status=");
			builder.append(status);
			if (error != null) {
				builder.append(", error=");
				builder.append(error);
			}
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Turns the result back into the plain-Java convention: the status when there is no error,
		 * otherwise the exception is thrown. Runtime exceptions are thrown as is, and checked ones
		 * are passed through Exceptions.asUncheckedException first.
		 */
		public int yield() throws RuntimeException {
			if (error == null) {
				return status;
			} else if (error instanceof RuntimeException) {
				// Simply rethrow these
				throw (RuntimeException) error;
			} else {
				throw Exceptions.asUncheckedException(error);
			}
		}

		public static ExitStatus of(Request request, Exception error) {
			return of(request, ERROR_STATUS, error);
		}

		public static ExitStatus of(Request request, int status) {
			return of(request, status, null);
		}

		/**
		 * A request is mandatory even for error results, so every status can be traced to the
		 * parsed command line.
		 */
		public static ExitStatus of(Request request, int status, Exception error) {
			Objects.requireNonNull(request);
			return new ExitStatus(request, status, error);
		}

		public static ExitStatus ok(Request request) {
			return of(request, OK);
		}
	}

	/**
	 * Sequence of command words whose character content is the words joined by single spaces.
	 */
	public static class CommandPath extends CharSequenceMixin {
		private final List<String> elements;
		private static final long serialVersionUID = -3051041120627559087L;

		/**
		 * Copies the list, so later changes to the caller's list do not affect the path. Example:
		 * [tool, config, set] reads as "tool config set".
		 */
		private CommandPath(List<String> commandPath) {
			super(String.join(" ", commandPath));
			this.elements = Collections.unmodifiableList(new ArrayList<>(commandPath));
		}

		/**
		 * Returns every prefix, shortest first and including this path itself. For [tool, config,
		 * set] that is [tool], [tool config], [tool config set]. An empty path gives no entries.
		 */
		public Iterable<CommandPath> ancestors() {
			List<CommandPath> ancestors = new ArrayList<>();
			Iterator<String> iter = this.elements.iterator();
			CommandPath commandPath = null;
			while (iter.hasNext()) {
				String element = iter.next();
				CommandPath path;
				if (commandPath == null) {
					path = of(element);
				} else {
					path = commandPath.child(element);
				}
				ancestors.add(path);
				commandPath = path;
			}
			return ancestors;
		}

		public CommandPath child(List<String> commandPath) {
			List<String> elements = new ArrayList<>(this.elements);
			elements.addAll(commandPath);
			return new CommandPath(elements);
		}

		public CommandPath child(String... commandPath) {
			return child(Arrays.asList(commandPath));
		}

		/**
		 * Removes the last word; the parent of a one-word path is the empty path, and only the
		 * empty path gives null.
		 */
		public CommandPath parent() {
			if (this.elements.isEmpty()) {
				return null;
			} else {
				return new CommandPath(this.elements.subList(0, this.elements.size() - 1));
			}
		}

		public static CommandPath of(String... baseCommand) {
			return new CommandPath(Arrays.asList(baseCommand));
		}
	}

	/**
	 * Named option whose Type decides whether a value token follows it on the command line.
	 */
	public static class Option extends Describable {
		private final Type type;

		Option(String name, Translatable description, Type type) {
			super(name, description);
			this.type = type;
		}

		/**
		 * Only BOOLEAN options are flags; every other type consumes the next token as its value.
		 */
		public boolean hasArgument() {
			return Type.BOOLEAN != type;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Option [type=");
			builder.append(type);
			builder.append(", name()=");
			builder.append(name());
			builder.append("]");
			return builder.toString();
		}

		public static enum Type {
			BOOLEAN, INTEGER, PATH, STRING, URL;
		}
	}

	/**
	 * These exceptions are thrown from Request's constructor without a throws clause, so they are
	 * unchecked and propagate out of command execution.
	 */
	public abstract static class CommandLineException extends TranslatableExceptionBase {
		private static final long serialVersionUID = -2945731702033223112L;

		protected CommandLineException(Translatable message) {
			this(message, null);
		}

		protected CommandLineException(Translatable message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Thrown when a sub-command is added after an array argument
	 */
	public static class ArrayArgumentWithSubCommandsNotAllowedException extends IllegalStateException {
		private static final long serialVersionUID = -5808424821394792353L;
	}

	/**
	 * Returned to indicate an argument is missing
	 */
	public static class MissingArgumentException extends CommandLineException {
		private static final long serialVersionUID = 8739293133238906104L;

		MissingArgumentException(CommandPath baseCommand, String argument) {
			super(CommandMessages.from("COMMAND_LINE_MISSING_ARGUMENT", argument));
		}
	}

	/**
	 * Thrown to indicate an option requires an argument
	 *
	 */
	public static class MissingOptionArgumentException extends CommandLineException {
		private static final long serialVersionUID = 1457901603545528013L;

		protected MissingOptionArgumentException(CommandPath command, String optionName) {
			super(CommandMessages.from("COMMAND_LINE_MISSING_OPTION_ARGUMENT", optionName));
		}
	}

	/**
	 * Thrown to indicate a command does not support more than one array argument
	 */
	public static class MultipleArrayArgumentsNotAllowedException extends IllegalStateException {
		private static final long serialVersionUID = 3686163857849270890L;
	}

	/**
	 * Returned when a command is not understood.
	 *
	 */
	public static class UnknownCommandException extends CommandLineException {
		private static final long serialVersionUID = -6913356324316629621L;

		UnknownCommandException(CommandPath command) {
			// The message receives the full unknown path, its parent and the help option name.
			super(CommandMessages.from("COMMAND_LINE_UKNOWN_COMMAND", command, command.parent(), HELP_OPTION_NAME));
		}
	}

	/**
	 * Thrown when an option is not understood.
	 *
	 */
	public static class UnknownOptionException extends CommandLineException {
		private static final long serialVersionUID = 6939112936343267606L;

		UnknownOptionException(CommandPath command, String option) {
			super(CommandMessages.from("COMMAND_LINE_UKNOWN_OPTION", option, command, HELP_OPTION_NAME));
		}
	}
	
	public static class InvalidShortOptionException extends CommandLineException {
		private static final long serialVersionUID = 6939112936343267606L;

		InvalidShortOptionException(CommandPath command, String option) {
			super(CommandMessages.from("COMMAND_LINE_SINGLE_HYPHEN_OPTION", option, command, HELP_OPTION_NAME));
		}
	}

	/**
	 * Positional argument; values are matched to arguments in declaration order.
	 */
	public static class Argument extends Describable {
		boolean isArray;

		Argument(String name, Translatable description) {
			super(name, description);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Argument [");
			builder.append("name()=");
			builder.append(name());
			builder.append("]");
			return builder.toString();
		}
	}

	interface DefinitionTrait {
		DefinitionTrait command(CommandLineInterface command);
	}

	/**
	 * Mutable builder for one command level. startCommand/endCommand nest child definitions, and
	 * build() freezes the current state into a CommandLineInterface.
	 */
	public static class Definition {
		private final List<Argument> arguments;
		private final Map<String, CommandLineInterface> commands;
		private final Translatable description;
		private Argument lastArgument;
		private final String name;
		private final Map<String, Option> options;
		private final Definition parent;
		private final CommandPath path;

		Definition(Definition parent, String name, Translatable description) {
			this.parent = parent;
			// The root has an empty path, so child paths hold only subcommand names, e.g. [config,
			// set], never the shell name.
			this.path = parent == null ? CommandPath.of() : parent.path.child(name);
			this.name = name;
			this.description = description;
			// Sorted maps make help list options and subcommands alphabetically, whatever order
			// they were declared in.
			this.options = new TreeMap<>();
			this.arguments = new ArrayList<>();
			this.commands = new TreeMap<>();
		}

		/**
		 * Rejects any argument declared after an array argument, since positional matching could
		 * not tell where the array ends.
		 */
		public Definition argument(String name, Translatable description) {
			Argument argument = new Argument(name, description);
			if ((lastArgument != null) && (lastArgument.isArray)) {
				throw new MultipleArrayArgumentsNotAllowedException();
			}
			this.lastArgument = argument;
			this.arguments.add(argument);
			return this;
		}

		/**
		 * Takes a snapshot; later changes to this definition do not affect interfaces already
		 * built.
		 */
		public CommandLineInterface build() {
			return new CommandLineInterface(name, path, description, options.values(), arguments, commands.values());
		}

		public Definition command(CommandLineInterface command) {
			if ((lastArgument != null) && (lastArgument.isArray)) {
				throw new ArrayArgumentWithSubCommandsNotAllowedException();
			}
			// A second command with an existing name is silently ignored; the first registration
			// wins.
			commands.putIfAbsent(command.name(), command);
			return this;
		}

		public Definition command(Definition command) {
			return command(command.build());
		}

		/**
		 * Builds this subcommand and registers it on the parent, returning the parent so chained
		 * calls continue there. Calling it on a root throws.
		 */
		public Definition endCommand() {
			if (parent == null) {
				throw new IllegalStateException("Can only define sub-commands");
			}
			parent.command(this);
			return parent;
		}

		/**
		 * Passing false removes any help option already added, including the one startCommand and
		 * rootCommand add by default.
		 */
		public Definition helpOption(boolean supported) {
			if (supported) {
				return option(HELP_OPTION_NAME, CommandMessages.from("HELP_OPTION"));
			} else {
				this.options.remove(HELP_OPTION_NAME);
			}
			return this;
		}

		public Definition option(String name, Translatable description) {
			return option(name, description, Option.Type.BOOLEAN);
		}

		/**
		 * @param name
		 *            Name of the option (without leading "--").
		 * @param description
		 *            Description of the Option used when showing
		 *            {@link CommandLineInterface#toString()}.
		 * @return
		 */
		public Definition option(String name, Translatable description, Option.Type type) {
			Option option = new Option(name, description, type);
			// A repeated name keeps the first definition, including its type.
			this.options.putIfAbsent(name, option);
			return this;
		}

		/**
		 * Each nested command gets a help option automatically; call helpOption(false) afterwards
		 * to drop it.
		 */
		public Definition startCommand(String name, Translatable description) {
			return new Definition(this, name, description).helpOption(true);
		}
	}

	public interface Executable {
		/**
		 * Without explicit tokens, the process arguments held by SystemState are used.
		 */
		default ExitStatus execute(Log log, SystemState system) {
			return execute(log, system, system.args());
		}

		ExitStatus execute(Log log, SystemState system, Iterable<String> args);

		default ExitStatus execute(Log log, SystemState system, String... args) {
			return execute(log, system, Collections.unmodifiableList(Arrays.asList(args)));
		}
	}

	/**
	 * Runnable binding of an interface tree to a shell name, holding the callbacks registered for
	 * each command path.
	 */
	public static class Instance implements Executable {
		private final CommandPath baseCommand;
		/**
		 * Keys are full paths starting with the shell name, e.g. [tool, config], matching the
		 * paths Request builds for dispatch.
		 */
		private final Map<CommandPath, Function<Request, ExitStatus>> callbacks;
		private final CommandLineInterface cli;

		private Instance(CommandLineInterface cli, ShellCommand shell) {
			this.cli = cli;
			// The whole shell string becomes a single path element, even if it contains spaces.
			this.baseCommand = CommandPath.of(shell.toString());
			this.callbacks = new LinkedHashMap<>();
		}

		/**
		 * The path is relative to the root interface and must not include the shell name.
		 */
		public Executable command(List<String> commandPath) {
			CommandPath baseCommand = this.baseCommand.child(commandPath);
			CommandLineInterface cli = find(commandPath);
			return executable(cli, baseCommand);
		}

		public Executable command(String... commandPath) {
			return command(Arrays.asList(commandPath));
		}

		@Override
		public ExitStatus execute(Log log, SystemState system, Iterable<String> args) {
			Executable exec = executable(cli, baseCommand);
			return exec.execute(log, system, args);
		}

		public Binder onInvoke(String... commandPath) {
			return new Binder(commandPath);
		}

		public String shell(String... commandPath) {
			return baseCommand.child(commandPath).toString();
		}

		@Override
		public String toString() {
			return cli.help(Locale.ENGLISH, baseCommand);
		}

		private Executable executable(CommandLineInterface cli, CommandPath baseCommand) {
			Objects.requireNonNull(cli);
			Objects.requireNonNull(baseCommand);
			// A missing entry leaves the callback null, which makes execution print usage instead.
			Function<Request, ExitStatus> callback = callbacks.get(baseCommand);
			return new ExecutableCommand(cli, baseCommand, callback);
		}

		/**
		 * Walks child commands by exact name. An empty path returns the root, and any unknown
		 * segment ends the walk with null.
		 */
		private CommandLineInterface find(Iterable<String> commandPath) {
			CommandLineInterface current = cli;
			Iterator<String> iter = commandPath.iterator();
			while (current != null && iter.hasNext()) {
				String command = iter.next();
				current = current.commands.stream().filter(c -> c.name().equals(command)).findFirst().orElse(null);
			}
			return current;
		}

		/**
		 * Binds callbacks to commands.
		 */
		public class Binder {
			private final CommandPath baseCommand;

			private Binder(String[] commandPath) {
				this.baseCommand = Instance.this.baseCommand.child(commandPath);
			}

			/**
			 * Every ancestor path, including the shell root, gets a default that forwards to
			 * next(), unless it is already bound. The exact path is then overwritten with this
			 * callback. Example: binding [config, set] makes "tool config set x" pass through tool
			 * and config into the callback.
			 */
			public Instance call(Function<Request, ExitStatus> callback) {
				for (CommandPath ancestor : this.baseCommand.ancestors()) {
					Instance.this.callbacks.putIfAbsent(ancestor, this::defaultCallback);
				}
				Instance.this.callbacks.put(baseCommand, callback);
				return Instance.this;
			}

			/**
			 * Prints help when the help option is given or no subcommand follows; otherwise
			 * forwards to the subcommand named by the next positional token.
			 */
			private ExitStatus defaultCallback(Request request) {
				if (request.isHelpOptionPresent() || request.remainingArguments.isEmpty()) {
					return request.usage();
				}
				return request.next();
			}
		}

		/**
		 * Pairs one interface node with its resolved path and callback for a single run.
		 */
		private final class ExecutableCommand implements Executable {
			private final CommandPath baseCommand;
			private final Function<Request, ExitStatus> callback;
			private final CommandLineInterface cli;

			private ExecutableCommand(CommandLineInterface cli, CommandPath baseCommand,
					Function<Request, ExitStatus> callback) {
				super();
				Objects.requireNonNull(cli);
				Objects.requireNonNull(baseCommand);
				this.callback = callback;
				this.cli = cli;
				this.baseCommand = baseCommand;
			}

			@Override
			public ExitStatus execute(Log log, SystemState system, Iterable<String> args) {
				// Takes a fixed copy so parsing is unaffected by later changes to the caller's
				// iterable.
				List<String> argsCopy = CommandLineInterface.immutable(args);
				Request request = new Request(log, system, Instance.this, cli, baseCommand, argsCopy);
				// A command with no bound callback answers by printing its help and returning OK.
				if (callback == null) {
					return request.usage();
				} else {
					return callback.apply(request);
				}
			}
		}
	}

	public static final String HELP_OPTION_NAME = "help";

	private final List<Argument> arguments;
	private final List<CommandLineInterface> commands;
	private final List<Option> options;
	private final CommandPath path;

	/**
	 * Copies each collection into an unmodifiable list, so an interface cannot change after
	 * build().
	 */
	protected CommandLineInterface(String name, CommandPath path, Translatable description, Collection<Option> options, Collection<Argument> arguments,
			Collection<CommandLineInterface> commands) {
		super(name, description);
		this.path = path;
		this.options = immutable(options);
		this.arguments = immutable(arguments);
		this.commands = immutable(commands);
	}

	public List<Argument> arguments() {
		return arguments;
	}

	/**
	 * The commands.
	 * 
	 * @return commands or empty collection if none.
	 */
	public List<CommandLineInterface> commands() {
		return commands;
	}

	/**
	 * @param shellCommand
	 *            Shell command used to produce help.
	 * @return
	 */
	public String help(Locale locale, CharSequence shellCommand) {
		// Builds the usage line (shell, path, [OPTIONS], each <argument>, [COMMAND]), then the
		// description, then one padded entry per option, argument and subcommand. A trailing hint
		// is added only for the root.
		StringBuilder out = new StringBuilder();
		
		FormattedLines formattedLines = new FormattedLines(out);

		out.append("\n");
		out.append(shellCommand);
		// The path is relative to the root, so a subcommand prints as "tool config set", while the
		// root prints only the shell name.
		if (!NullOrEmpty.nullOrEmpty(path)) {
			out.append(" ");
			out.append(path);
		}
		
		Collection<Option> options = options();
		Collection<Argument> arguments = arguments();
		if (!NullOrEmpty.nullOrEmpty(options)) {
			out.append(" [OPTIONS]");
		}
		if (!NullOrEmpty.nullOrEmpty(arguments)) {
			for (Argument argument : arguments) {
				out.append(" <");
				out.append(argument.name());
				out.append(">");
			}
		}
		Collection<CommandLineInterface> commands = commands();
		if (!NullOrEmpty.nullOrEmpty(commands)) {
			out.append(" [COMMAND]");
		}
		out.append("\n\n");
		
		String description = description().toString(locale);
		formattedLines.displaySplitLine(description);
		out.append("\n");

		if (!NullOrEmpty.nullOrEmpty(options)) {
			out.append(CommandMessages.getString("OPTIONS")+":\n");
			for (Option option : options) {
				displayOption(out,option);
				// Each entry's label is padded to 33 columns before the description, which is laid
				// out via FormattedLines with 30 passed for the indent.
				formattedLines.displayFormattedLine(option.description().toString(locale), 30);
				out.append("\n");
			}
		}
		if (!NullOrEmpty.nullOrEmpty(arguments)) {
			out.append(CommandMessages.getString("ARGUMENTS")+":\n");
			for (Argument argument : arguments) {
				displayArgument(out,argument);
				formattedLines.displayFormattedLine(argument.description().toString(locale), 30);
				out.append("\n");
			}
		}
		if (!NullOrEmpty.nullOrEmpty(commands)) {
			out.append(CommandMessages.getString("COMMANDS")+":\n");
			for (CommandLineInterface command : commands) {
				displayCommand(out,command);
				formattedLines.displayFormattedLine(command.description().toString(locale), 30);
				out.append("\n");
			}
		}
		// Only the root, whose path is empty, gets the footer about per-command help and an
		// example using "config".
		if (NullOrEmpty.nullOrEmpty(path)) {
			out.append(CommandMessages.from("COMMAND_LINE_COMMAND_HELP", shellCommand, "COMMAND").toString(locale));
			out.append("\n\n");
			out.append(CommandMessages
					.from("COMMAND_LINE_COMMAND_HELP_EXAMPLE", shellCommand, "config")
					.toString(locale));
		}
		return out.toString();
	}

	/**
	 * Rebuilds an editable definition with the same name, description, options with their types,
	 * arguments and subcommands. It has no parent, so its path is empty regardless of this
	 * command's path.
	 */
	public Definition modify() {
		Definition def = new Definition(null, this.name(), this.description());
		for (Option option : options()) {
			def.option(option.name(), option.description(), option.type);
		}
		for (Argument argument : arguments()) {
			def.argument(argument.name(), argument.description());
		}
		for (CommandLineInterface command : this.commands) {
			def.command(command);
		}
		return def;
	}

	public List<Option> options() {
		return this.options;
	}

	/**
	 * Every call creates a new Instance with no callbacks, so bindings are never shared between
	 * instances.
	 */
	public Instance shell(ShellCommand shell) {
		return new Instance(this, shell);
	}

	@Override
	public String toString() {
		// Renders English help with the shell derived from SystemState at class initialization.
		return this.help(Locale.ENGLISH, DEFAULT_SHELL);
	}

	/**
	 * Linear search by exact name; null means the option is not declared at this level, and
	 * subcommand options are not searched.
	 */
	Option option(String optionName) {
		for (Option option : options) {
			if (option.name().equals(optionName)) {
				return option;
			}
		}
		return null;
	}
	
	private void displayArgument(StringBuilder out , Argument arg) {
		StringBuilder text=new StringBuilder();
		text.append("           <");
		text.append(arg.name());
		if (arg.isArray) {
			text.append("...");
		}
		text.append(">");
		
		// Left-justifies to 33 characters; longer labels are not truncated and push the
		// description right. Example: "help" gives 11 spaces plus "[--help]", 19 characters,
		// padded with 14 spaces.
		out.append(String.format("%1$-33s", text.toString()));
	}
		
	private void displayCommand(StringBuilder out, CommandLineInterface command) {
		StringBuilder text=new StringBuilder();
		text.append("           ");
		text.append(command.name());
		
		out.append(String.format("%1$-33s", text.toString()));
	}
	
	private void displayOption(StringBuilder out,Option opt) {
		StringBuilder text=new StringBuilder();
		text.append("           [--");
		text.append(opt.name());
		text.append("]");
		
		out.append(String.format("%1$-33s", text.toString()));
	}
	
	/**
	 * The root definition has a null name and an empty path and starts with the help option.
	 */
	public static Definition rootCommand(Translatable description) {
		return new Definition(null, null, description).helpOption(true);
	}

	/**
	 * Collections are copied directly and other iterables element by element; either way the
	 * caller's source is detached.
	 */
	private static final <T> List<T> immutable(Iterable<T> items) {
		if (items instanceof Collection) {
			return Collections.unmodifiableList(new ArrayList<>((Collection<T>) items));
		}
		List<T> all = new ArrayList<>();
		Iterables.add(all, items);
		return Collections.unmodifiableList(all);
	}

	/**
	 * Resolved once when the class loads, from the global SystemState.
	 */
	private static final ShellCommand DEFAULT_SHELL = ShellCommand.from(SystemState.getInstance());
	private static final String OPTION_HYPHEN_PREFIX = "-";
	/**
	 * "--" marks a long option name; a single "-" is accepted only before one letter.
	 */
	private static final String OPTION_DOUBLE_HYPHENS_PREFIX = OPTION_HYPHEN_PREFIX + OPTION_HYPHEN_PREFIX;

}
