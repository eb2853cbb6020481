/*
 * Accepts a missing (null) flag value, or "true" or "false" in any letter case; any other value
 * fails.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

public class BooleanFlagValidator implements Validator {

	public boolean validate(String param) {
		try {
			if (param == null) {
				return true;
			}
			if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("false"))  {
				return true;
			}
		} catch (Exception e) {}

		return false;
	}

}
