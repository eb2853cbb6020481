/*
 * Splits a command string into tokens and records them in a fresh parameter set on the context.
 * The first token becomes the base command, bare words become commands, and dash-prefixed tokens
 * become options with an optional value. Each command must be in the given list. Each option must
 * be a key of the options map, whose value names the validator for that option's value. Any
 * failure throws InvalidParameterException.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class CoreParameterParser {
	

	public static void loadParams(String setName, String parmString, ScriptRunnerContext ctx, ArrayList<String> commands, HashMap<String,String> options) throws InvalidParameterException {
		HashMap<String,String> params = ctx.resetParams(setName);
		List<String> rawArgs = ArgumentTokenizer.tokenize(parmString, false);
        String[] _args = rawArgs.toArray(new String[0]);
        params.put("baseCommand", _args[0]);
        for (int i=1; i<_args.length; i++) {
            if (_args[i].startsWith("-") == false) {
            	validateCommand(_args[i], commands);
            	if (_args[i].equalsIgnoreCase("help")) {
            		params.put("help", "true");
            	}
            	// Commands are lower-cased and joined with commas in order; e.g. "run Help list"
            	// stores command "help,list" and help "true".
            	if (params.get("command") != null) {
            		params.put("command", params.get("command") + "," + _args[i].toLowerCase());
            	} else {
            		params.put("command", _args[i].toLowerCase());
            	}
            } else {
            	if (_args.length > (i+1)) {
            		String option = _args[i].substring(1);
            		// The next token is taken as the value unless it starts with a dash and is
            		// longer than one character. So "-a -b" gives a a null value, "-a x" consumes
            		// x, and "-a -" takes "-" as the value.
            		String value = ((_args[i+1].length() > 1) && (_args[i+1].startsWith("-"))) ? null : _args[++i];
            		validateOption(option, value, options);
            		params.put(option, value);
            	} else {
            		String option = _args[i].substring(1);
            		validateOption(option, null, options);
            		params.put(option, null);
            	}
            }
        }
        // Print out all collected 'raw' params
        if (ctx.getBoolParam(setName, "debug")) {
        	ctx.printArgs(setName);
        }
	}


	/**
	 * Throws when the option is unknown, when no validator is registered under its mapped name, or
	 * when the value fails validation.
	 */
	private static void validateOption(String param, String value, HashMap<String, String> options) throws InvalidParameterException {
		if (!options.containsKey(param)) {
			throw new InvalidParameterException(ParmResources.format("UNKNOWN_OPTION", param) + "\n");
		} else {
			String validatorName = options.get(param);
			Validator validator 		= ValidatorRegistry.getValidator(validatorName);
			if (validator == null) {
				throw new InvalidParameterException("Validator not found " + param + "\n");
			}
			Boolean valid = validator.validate(value);
			if (!valid) {
				throw new InvalidParameterException(ParmResources.format("INV_VALUE", param, value) + "\n");
			}
		}
	}

	private static void validateCommand(String param, ArrayList<String> commands) throws InvalidParameterException {
		if (!commands.contains(param)) {
			throw new InvalidParameterException(ParmResources.format("UNKNOWN_COMMAND", param) + "\n");
		}
	}
}
