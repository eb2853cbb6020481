/*
 * Asks one question on a CommandConsole and returns the answer. It repeats until the answer is
 * acceptable and throws IOException when input ends. With options, the answer is a 1-based number
 * and getOptionSettings maps it to the settings that option carries. Builder collects text, type,
 * options and default.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question asked on the console: free text, a password, or a choice among numbered options
 * ("1", "2", …). An empty answer takes the default.
 */
public final class Prompt {
	public enum Type {
		TEXT, PASSWORD
	}

	private final Translatable heading;
	private final Translatable instruction;
	private final Type type;
	private final List<Translatable> options;
	private final List<Map<String, String>> optionSettings;
	private final String defaultValue;

	private Prompt(Builder b) {
		this.heading = b.heading;
		this.instruction = b.instruction;
		this.type = b.type;
		this.options = b.options;
		this.optionSettings = b.optionSettings;
		this.defaultValue = b.defaultValue;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String prompt(CommandConsole console) throws IOException {
		return prompt(console, null);
	}

	/** Asks until the answer is acceptable; the end of the input fails. */
	public String prompt(CommandConsole console, String defaultAnswer) throws IOException {
		// A per-call default answer takes precedence over the built default.
		String fallback = defaultAnswer != null ? defaultAnswer : defaultValue;
		// For a choice prompt the fallback must name an option. With three options, a default of
		// "5", "x" or none becomes "1".
		if (!options.isEmpty() && (fallback == null || !isChoice(fallback))) {
			fallback = "1";
		}
		// Each retry shows the heading and the numbered options again.
		while (true) {
			if (heading != null) {
				console.println(heading);
			}
			for (int i = 0; i < options.size(); i++) {
				console.print("  [" + (i + 1) + "] " + options.get(i).toString(Locale.getDefault())
						+ System.lineSeparator());
			}
			String question = instruction != null ? instruction.toString(Locale.getDefault())
					: CommandMessages.getString("PROMPT_CHOOSE");
			boolean password = type == Type.PASSWORD;
			// A password prompt hides its default but still accepts it on an empty answer.
			console.print(question + (fallback != null && !password ? " [" + fallback + "]" : "") + ": ");
			String answer;
			if (password) {
				// readPassword returns null at end of input, which then fails like readLine's
				// null.
				char[] secret = console.readPassword();
				answer = secret == null ? null : new String(secret);
			} else {
				answer = console.readLine();
			}
			if (answer == null) {
				throw new IOException(CommandMessages.getString("PROMPT_NO_INPUT"));
			}
			// Only non-password answers are trimmed, so spaces inside a password are kept.
			answer = password ? answer : answer.trim();
			if (answer.isEmpty() && fallback != null) {
				answer = fallback;
			}
			// Free text needs a non-empty answer after the fallback is applied; a choice needs a
			// number from 1 to the option count, e.g. "2" with three options, while "0" or "4"
			// asks again.
			if (options.isEmpty() ? !answer.isEmpty() : isChoice(answer)) {
				return answer;
			}
		}
	}

	/** The settings attached to the option chosen, empty when it has none. */
	public Map<String, String> getOptionSettings(String choice) {
		return isChoice(choice) ? optionSettings.get(Integer.parseInt(choice) - 1) : Collections.emptyMap();
	}

	private boolean isChoice(String answer) {
		try {
			int n = Integer.parseInt(answer.trim());
			return n >= 1 && n <= options.size();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static class Builder {
		private Translatable heading;
		private Translatable instruction;
		private Type type = Type.TEXT;
		private final List<Translatable> options = new ArrayList<>();
		private final List<Map<String, String>> optionSettings = new ArrayList<>();
		private String defaultValue;

		public Builder headingInstruction(Translatable heading) {
			this.heading = heading;
			return this;
		}

		public Builder instruction(Translatable instruction) {
			// Resets the type to TEXT, replacing any PASSWORD set before.
			return instruction(instruction, Type.TEXT);
		}

		public Builder instruction(Translatable instruction, Type type) {
			this.instruction = instruction;
			this.type = type;
			return this;
		}

		public Builder addOption(Translatable option) {
			return addOption(option, null);
		}

		/** An option whose choice yields the setting {key, value}. */
		public Builder addOption(Translatable option, String[] setting) {
			options.add(option);
			Map<String, String> settings = new LinkedHashMap<>();
			if (setting != null) {
				// The setting array is read as key at index 0 and value at index 1, so it needs at
				// least two entries.
				settings.put(setting[0], setting[1]);
			}
			// One map per option, even an empty one, so that index choice - 1 finds the right
			// option's settings.
			optionSettings.add(Collections.unmodifiableMap(settings));
			return this;
		}

		public Builder defaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public Prompt build() {
			return new Prompt(this);
		}
	}
}
