/*
 * Accepts any non-null value, so the option must be followed by a value.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

public class StringValidator implements Validator {

	@Override
	public boolean validate(String param) {
		if (param == null) {
			return false;
		}
		return true;
	}
}
