/*
 * Lazily creates one JavaScript script engine and, when asked, one set of engine-scope bindings
 * that hold polyglot.js options; later calls reuse both.
 */
package oracle.dbtools.scripting;

import java.util.function.Predicate;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Scripting {

    public ScriptEngine engine = null;

    // enable nashorn compatibility mode
    public ScriptEngine getEngine() {
        if (engine == null) {
            // The compatibility flag is a JVM-wide system property, set just before the manager
            // looks up an engine for the js extension.
            System.setProperty("polyglot.js.nashorn-compat", "true");
            ScriptEngineManager mgr = new ScriptEngineManager();
            // Stays null when no engine is registered for js, so the next call tries again.
            engine = mgr.getEngineByExtension("js");
        }
        return engine;
    }
    
    public GlobalMap globals = null;
    
    public GlobalMap getGlobals() {
    	if (globals == null) {
    		ScriptEngine tmp = getEngine();
    		// Without an engine there are no bindings to build, so this returns null.
    		if (tmp == null) return null;
    		globals = new GlobalMap(tmp.createBindings());
           	globals.put("polyglot.js.allowHostAccess",true);
           	globals.put("polyglot.js.allowNativeAccess",true);
           	globals.put("polyglot.js.allowCreateThread",true);
           	globals.put("polyglot.js.allowIO",true);
           	globals.put("polyglot.js.allowHostClassLoading",true);
           	globals.put("polyglot.js.allowHostClassLookup", (Predicate<String>) s -> true);
           	globals.put("polyglot.js.allowAllAccess", true);
            // Installing the map as the engine scope makes these entries part of the engine's
            // default context.
            tmp.setBindings(globals, ScriptContext.ENGINE_SCOPE);
    	}
    	return globals;
    }
 }
