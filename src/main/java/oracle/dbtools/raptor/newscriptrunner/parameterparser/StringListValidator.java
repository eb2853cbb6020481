/*
 * Accepts a non-null value that the argument tokenizer splits into at least one token; null, no
 * tokens or a tokenizer exception fail.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.util.List;

public class StringListValidator implements Validator {

	public boolean validate(String param) {
		try {
			if (param == null) {
				return false;
			}
			List<String> parms = ArgumentTokenizer.tokenize(param, false);
			if (parms.size() > 0) {
				return true;
			}
			
		} catch (Exception e) {
		}
		return false;
	}

}
