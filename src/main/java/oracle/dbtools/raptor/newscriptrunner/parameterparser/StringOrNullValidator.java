/*
 * Accepts every value, including null, so the option may appear without a value.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

public class StringOrNullValidator implements Validator {

	@Override
	public boolean validate(String param) {
		if (param == null) {
			return true;
		}
		return true;
	}
}
