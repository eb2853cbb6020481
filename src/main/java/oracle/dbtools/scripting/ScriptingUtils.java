package oracle.dbtools.scripting;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptingUtils {

    /** Evaluates the script with the engine of its extension, the map's entries bound by name. */
    public static Object runScript(Script script, Map<String, Object> bindings) throws ScriptException {
        ScriptEngine engine = new ScriptEngineManager().getEngineByExtension(script.extension);
        if (engine == null)
            throw new ScriptException("No script engine for ." + script.extension);
        Bindings b = engine.createBindings();
        b.putAll(bindings);
        return engine.eval(script.script, b);
    }
}
