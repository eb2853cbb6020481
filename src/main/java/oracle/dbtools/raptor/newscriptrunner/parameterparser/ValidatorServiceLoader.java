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
        Iterator<Validator> validators = loader.iterator();
        while (validators.hasNext()) {
        	Validator v = validators.next();
        	ValidatorRegistry.addValidator(v);
        }
    }
   
    public Iterator<Validator> getIterator() {
        Iterator<Validator> services = loader.iterator();
        return services;
    }
}
