package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * A resource template: its URI pattern, priority, entity tag and handlers.
 */
public class Template {
    public String uriTemplate;
    public int priority;
    public String etagType;
    public String etagQuery;
    public String comments;
    public List<Handler> handlers = new ArrayList<>();

    /** A copy whose handlers and their parameters can be changed apart from this template's. */
    public Template deepCopy() {
        final Template copy = new Template();
        copy.uriTemplate = uriTemplate;
        copy.priority = priority;
        copy.etagType = etagType;
        copy.etagQuery = etagQuery;
        copy.comments = comments;
        for (Handler handler : handlers) {
            copy.handlers.add(handler.copy());
        }
        return copy;
    }
}
