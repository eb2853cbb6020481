/*
 * Holds validators keyed by simple class name, the name that the parser's options map refers to.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.util.HashMap;

public class ValidatorRegistry {

	static HashMap<String, Validator> validators = new HashMap<String, Validator>();
	public synchronized static void addValidator(Validator validator) {
		validators.put(validator.getClass().getSimpleName(), validator);
	}
	public synchronized static HashMap<String, Validator> getAllValidators() {
		return validators;
	}

	public synchronized static Validator getValidator(String className) {
		// Service loading runs on first lookup, and again on each later lookup while the map is
		// still empty.
		if (validators.isEmpty()) {
			ValidatorServiceLoader.getInstance().registerServices();
		}
		return validators.get(className);
	}
}
