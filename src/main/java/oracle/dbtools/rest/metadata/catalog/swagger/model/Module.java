package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.rest.metadata.catalog.swagger.Template;

/**
 * A resource module (or an AutoREST object) as the OpenAPI document describes it: its templates by URI pattern.
 */
public class Module {
    public String name;
    public String prefix;
    public String comments;
    public String status;
    public boolean isAutoREST;
    private Map<String, Template> templates = new LinkedHashMap<>();

    public Map<String, Template> getTemplates() {
        return templates;
    }

    public void setTemplates(Map<String, Template> templates) {
        this.templates = templates;
    }
}
