/*
 * Contract for option validators: report whether a raw option value, which may be null, is
 * acceptable.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

public interface Validator {
	public boolean validate(String param) throws InvalidParameterException;
}
