package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource handler: its method, source and parameters by bind name.
 */
public class Handler {
    public int id;
    public String method;
    public String mimesAllowed;
    public String comments;
    public String sourceType;
    public String source;
    public Map<String, Parameter> parameters = new LinkedHashMap<>();

    /** A copy whose parameters can be changed apart from this handler's. */
    public Handler copy() {
        final Handler copy = new Handler();
        copy.id = id;
        copy.method = method;
        copy.mimesAllowed = mimesAllowed;
        copy.comments = comments;
        copy.sourceType = sourceType;
        copy.source = source;
        parameters.forEach((name, p) -> copy.parameters.put(name, p.copy()));
        return copy;
    }
}
