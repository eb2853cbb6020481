/*
 * Builds the application's dependency scope when the servlet context starts and tears it down when
 * it stops. contextInitialized reads the injectable classes and instances left in context
 * attributes. It adds logging, the clock, the context and any configuration settings, builds the
 * Services and stores them under the instance-locator attribute, and only then calls startup on
 * each WebApplicationLifeCycle. contextDestroyed reads that attribute back, calls shutdown on each
 * life cycle, then removes the attribute.
 */
package oracle.dbtools.entrypoint;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.di.ProvidedTypes;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Starts and stops the web application with its servlet context: builds the application scope over the
 * {@code @Provides} types and instances the server hands over as context attributes, and keeps it as the context
 * attribute {@link InstanceLocator#INSTANCE_LOCATOR_ATTRIBUTE} for {@link WebApplicationRequestEntryPoint}; tells every
 * {@link WebApplicationLifeCycle} when the application starts and stops.
 */
public class WebApplicationEntryPoint implements ServletContextListener {
    /**
     * Context attribute naming the classes to build the scope from; without it the class path is
     * scanned through ProvidedTypes.
     */
    static final String INJECTABLE_SERVICES = "application.context.injectable.services";
    /**
     * Context attribute holding an Instances set; each entry is bound into the scope under its key
     * class.
     */
    static final String INJECTABLE_INSTANCES = "application.context.injectable.instances";

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void contextInitialized(final ServletContextEvent event) {
        final ServletContext context = event.getServletContext();
        final Iterable<Class<?>> classes = (Iterable<Class<?>>) context.getAttribute(INJECTABLE_SERVICES);
        final Instances given = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
        // A missing attribute becomes an empty set, so the selects below fall back to their
        // defaults.
        final Instances instances = given == null ? Instances.builder().build() : given;

        final TypeReflections types = classes == null ? ProvidedTypes.scan(getClass().getClassLoader())
                : TypeReflections.of(classes);
        final Clock clock = instances.select(Clock.class).orElse(Clocks.defaultClock());
        // The same LogPipe is bound as both Log and LogPipe, and its sink as LogSink, so they
        // share one clock and destination.
        final LogPipe log = new LogPipe(instances.select(LogSink.class).orElse(LogSinks.stderr()), clock);

        final Services.Builder scope = Services.builder(types).set(Log.class, log).set(LogPipe.class, log)
                .set(LogSink.class, log.sink()).set(Clock.class, clock).set(ServletContext.class, context);
        // Given instances are set after these defaults; the raw cast lets each key class be paired
        // with its value.
        for (Map.Entry<Class<?>, Object> instance : instances.asMap().entrySet()) {
            scope.set((Class) instance.getKey(), instance.getValue());
        }
        final ConfigurationContext conf = instances.select(ConfigurationContext.class).orElse(null);
        // Without a ConfigurationContext instance, neither the conf-folder path nor any global
        // settings reach the scope.
        if (conf != null) {
            if (conf.folder() != null) {
                scope.set(TypeQualifier.named(Path.class, "conf-folder"), conf.folder());
            }
            new ConfigurationSettings(conf.globalSettings()).inject(scope);
        }
        final Services services = scope.build();
        // Stored before any startup call, so a life cycle reading this attribute already finds the
        // scope.
        context.setAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, services);
        for (WebApplicationLifeCycle lifeCycle : services.select(WebApplicationLifeCycle.class)) {
            lifeCycle.startup(context);
        }
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        final ServletContext context = event.getServletContext();
        final Services services = (Services) context.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
        // Null when no scope was ever stored; then no shutdown runs, yet the removal below still
        // does.
        if (services != null) {
            for (WebApplicationLifeCycle lifeCycle : services.select(WebApplicationLifeCycle.class)) {
                lifeCycle.shutdown(context);
            }
        }
        context.removeAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
    }
}
