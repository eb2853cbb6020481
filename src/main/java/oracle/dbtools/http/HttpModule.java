/*
 * Registers the HTTP layer's injectable types as a dependency-injection module. It requires no
 * other module and contributes eight classes: settings, error pages, request tracing and logging,
 * trailing-slash forwarding, servlet dispatch, path templates and the configurations servlet.
 */
package oracle.dbtools.http;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The HTTP layer: settings, the error pages, the dispatcher and the configuration archive.
 */
@Provides
public class HttpModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        // Called with no arguments, so this module depends on no other module.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(oracle.dbtools.http.settings.HttpSettings.class, oracle.dbtools.http.errors.ErrorPageFilter.class,
                oracle.dbtools.http.errors.RequestTracingContext.class, oracle.dbtools.http.entrypoint.RequestLogSink.class,
                oracle.dbtools.http.forwarding.TrailingSlashes.class, oracle.dbtools.http.dispatch.ServletDispatcher.class,
                oracle.dbtools.plugin.api.routes.PathTemplates.class, oracle.dbtools.conf.rest.ConfigurationsServlet.class);
    }
}
