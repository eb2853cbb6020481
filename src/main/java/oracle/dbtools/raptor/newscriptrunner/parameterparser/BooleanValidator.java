/*
 * Accepts only "true" or "false" in any letter case; unlike BooleanFlagValidator, a missing (null)
 * value fails.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

public class BooleanValidator implements Validator {

	public boolean validate(String param) {
		try {
			if (param == null) {
				return false;
			}
			if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("false"))  {
				return true;
			}
		} catch (Exception e) {}

		return false;
	}

}
