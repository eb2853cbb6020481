/*
 * Accepts a value only when Integer.parseInt succeeds, so null, decimals and numbers outside the
 * int range fail.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

public class IntegerValidator implements Validator {

	public boolean validate(String param) {
		try {
			if (param == null) {
				return false;
			}
			Integer.parseInt(param);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
