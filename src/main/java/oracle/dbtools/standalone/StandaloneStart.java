package oracle.dbtools.standalone;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.common.di.ProvidedTypes;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Starts the standalone server over a configuration folder and serves until the server stops. Used by the
 * {@code serve} command and by the interactive install.
 */
public final class StandaloneStart {
	private static final String CONTEXT_PATH = "standalone.context.path";
	/** The port served when no setting names one. */
	private static final String DEFAULT_HTTP_PORT = "8080";

	private final Log log;
	private final TypeReflections types;

	private StandaloneStart(final Log log, final TypeReflections types) {
		this.log = log;
		this.types = types;
	}

	public static Builder builder(final Log log) {
		return new Builder(log);
	}

	/**
	 * The server properties: the global settings, then the options, the context path normalised; HTTP on the default
	 * port when no port is set.
	 */
	public Properties setup(final Configuration settings, final Properties options) {
		final Properties props = new Properties();
		for (String key : settings.keys()) {
			props.setProperty(key, settings.get(key));
		}
		props.putAll(options);
		if (props.containsKey(CONTEXT_PATH)) {
			props.setProperty(CONTEXT_PATH, ContextPaths.instance().contextPath(props.getProperty(CONTEXT_PATH)));
		}
		if (!props.containsKey("jetty.port") && !props.containsKey("jetty.secure.port")) {
			props.setProperty("jetty.port", DEFAULT_HTTP_PORT);
		}
		return props;
	}

	/** Starts the server and waits until it stops. */
	public void start(final LogSink sink, final Level level, final SystemState system,
			final ConfigurationContext conf, final Properties props)
			throws StandaloneException, IOException, InterruptedException {
		final StandaloneServer server = server(sink, level, system, conf, props);
		log.info(StandaloneMessages.format("SERVER_STARTED", server.uri()));
		server.join();
	}

	/** Starts the server for the web application of the {@code @Provides} types. */
	StandaloneServer server(final LogSink sink, final Level level, final SystemState system,
			final ConfigurationContext conf, final Properties props) throws StandaloneException, IOException {
		final List<Class<?>> classes = new ArrayList<>();
		for (TypeReflection<?> type : types == null ? ProvidedTypes.scan(getClass().getClassLoader()) : types) {
			classes.add(type.type());
		}
		final Instances instances = Instances.builder().set(LogSink.class, sink).set(Level.class, level)
				.set(SystemState.class, system).set(ConfigurationContext.class, conf)
				.set(Clock.class, Clocks.defaultClock()).build();
		return StandaloneConfiguration.builder().log(log).using(conf, props).injectableTypes(classes)
				.injectableInstances(instances).build().start();
	}

	public static final class Builder {
		private final Log log;
		private TypeReflections types;

		private Builder(final Log log) {
			this.log = log;
		}

		/** The types of the web application, when already known; else they are looked up on start. */
		public Builder types(final TypeReflections types) {
			this.types = types;
			return this;
		}

		public StandaloneStart build() {
			return new StandaloneStart(log, types);
		}
	}
}
