package oracle.dbtools.rest.resource.jdbc.hooks;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The pre-hooks of resource modules: database procedures, by name.
 */
@Provides
public class JDBCDispatchHooks {
    public DispatchHook dispatchHook(final String name) {
        return () -> name;
    }
}
