/*
 * Finds Validator implementations through Java's ServiceLoader and copies each one into
 * ValidatorRegistry. getInstance creates one shared instance on its first call.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ValidatorServiceLoader {

	private final ServiceLoader<Validator> loader;
	private static ValidatorServiceLoader service;
	
	public static synchronized ValidatorServiceLoader getInstance() {
        if (service == null) {
        	service = new ValidatorServiceLoader();
        }
        return service;
    }

    public ValidatorServiceLoader() {
        loader = ServiceLoader.load(Validator.class);
    }
    public void registerServices(){
        // Each call walks the same loader again. A validator whose simple name is already
        // registered replaces the earlier entry.
        Iterator<Validator> validators = loader.iterator();
        while (validators.hasNext()) {
        	ValidatorRegistry.addValidator(validators.next());
        }
    }
   
    public Iterator<Validator> getIterator() {
        return loader.iterator();
    }
}
