/*
 * Reads the matched path template stored on the request under the PathTemplateMatch class name.
 */
package oracle.dbtools.plugin.api.routes;

import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Gives a dispatched servlet the template its request matched.
 */
@Provides
public class PathTemplates {
    public static final String MATCHED_TEMPLATE_ATTRIBUTE = PathTemplateMatch.class.getName();

    public PathTemplateMatch matchedTemplate(ServletRequest request) {
        // Gives null when the attribute is unset; any other type throws ClassCastException.
        return (PathTemplateMatch) request.getAttribute(MATCHED_TEMPLATE_ATTRIBUTE);
    }
}
