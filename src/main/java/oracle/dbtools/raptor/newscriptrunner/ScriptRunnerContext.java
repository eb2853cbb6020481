package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.query.Bind;

/**
 * The state a script run shares with its commands: the output, properties, bind and substitution
 * variables, and the options each command parsed.
 */
public class ScriptRunnerContext {
    /** The property naming the script being run, for error reports. */
    public static final String SOURCE_REF = "script.runner.source.ref";

    private final OutputStream out;
    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, Bind> varMap = new HashMap<>();
    private final Map<String, String> map = new HashMap<>();
    private final Map<String, String> subVarTypeMap = new HashMap<>();
    private final Map<String, HashMap<String, String>> params = new HashMap<>();

    public ScriptRunnerContext(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void write(String text) {
        try {
            out.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
        }
    }

    public void errorLog(String sourceRef, String message, String sql) {
        Logger.getLogger(getClass().getName()).warning((sourceRef == null ? "" : sourceRef + ": ") + message + "\n" + sql);
    }

    public String getSourceRef() {
        return (String) getProperty(SOURCE_REF);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * @return the bind variables by upper-case name.
     */
    public Map<String, Bind> getVarMap() {
        return varMap;
    }

    /**
     * @return the substitution variables by upper-case name.
     */
    public Map<String, String> getMap() {
        return map;
    }

    /**
     * @return the type of each substitution variable.
     */
    public Map<String, String> getSubVarTypeMap() {
        return subVarTypeMap;
    }

    /**
     * Starts an empty set of options for a command.
     */
    public HashMap<String, String> resetParams(String setName) {
        HashMap<String, String> set = new HashMap<>();
        params.put(setName, set);
        return set;
    }

    /**
     * @return true when the option was given as a bare flag or with the value true.
     */
    public boolean getBoolParam(String setName, String name) {
        HashMap<String, String> set = params.get(setName);
        if (set == null || !set.containsKey(name)) {
            return false;
        }
        String value = set.get(name);
        return value == null || Boolean.parseBoolean(value);
    }

    public void printArgs(String setName) {
        HashMap<String, String> set = params.get(setName);
        if (set != null) {
            for (Map.Entry<String, String> e : set.entrySet()) {
                write(e.getKey() + "=" + e.getValue() + "\n");
            }
        }
    }
}
