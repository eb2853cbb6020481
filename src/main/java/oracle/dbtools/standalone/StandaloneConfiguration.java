package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogNamespace;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.xml.sax.SAXException;

/**
 * Holds the settings captured by a Builder and turns them into a running server through start();
 * modify() returns a Builder seeded with the same settings.
 */
public class StandaloneConfiguration {
	/**
	 * Accumulates settings, and each setter returns the builder so calls chain. Properties are
	 * strings keyed by the Jetty or standalone names that start() later copies over the values
	 * read from jetty.xml.
	 */
	public static class Builder {

		/**
		 * Servlet context attributes in insertion order; setupHttpEndpoint sets each one on the
		 * servlet context.
		 */
		private final Map<String, Object> attributes;

		/**
		 * Listener types in registration order; start instantiates each one anew.
		 */
		private final List<Class<? extends ServletContextListener>> contextListeners;

		/**
		 * The constructor of the built configuration adds any wallet to these instances.
		 */
		private Instances injectableInstances;

		/**
		 * Null until injectableTypes is called; each call replaces the whole set instead of adding
		 * to it.
		 */
		private Set<Class<?>> injectableTypes;

		/**
		 * Folder against which certificates, the document root, the access log, etc/ and the
		 * credentials file are resolved; null turns all of those off.
		 */
		private Path jettyHome;

		private Log log;

		/**
		 * The properties, kept sorted by name.
		 */
		private final Map<String, String> properties;

		/**
		 * URL pattern mapped to servlet type; putting the same pattern again replaces the earlier
		 * type.
		 */
		private final Map<String, Class<? extends Servlet>> servlets;

		private Wallet wallet;

		/**
		 * Copies the default servlet mapping and listener list into mutable collections, so clear
		 * and add calls never touch the shared defaults. The context path property is seeded with
		 * the normalized default, and the required-configuration flag starts removed.
		 */
		Builder() {
			log = FallbackLog.log();
			attributes = new LinkedHashMap<>();
			properties = new TreeMap<>();
			servlets = new LinkedHashMap<>(SERVLETS);
			contextListeners = new ArrayList<>(SC_LISTENER);
			contextPath(DEFAULT_CONTEXT_PATH);
			requireConfiguration(false);
		}

		public Builder attribute(final String name, final Object value) {

			// A null value removes the attribute, so the map never holds a null value.
			if (value == null) {

				attributes.remove(name);
			}
			else {
				attributes.put(name, value);
			}

			return this;
		}

		public Builder bindHosts(final String bindHosts) {

			// Null or empty removes the binds property, so setupServerConnector makes one pass
			// with no host; otherwise it makes one pass per host in the comma-delimited list.
			if (NullOrEmpty.nullOrEmpty(bindHosts)) {
				return removeProperty("standalone.binds");
			}

			return property("standalone.binds", bindHosts);
		}

		public StandaloneConfiguration build() {
			// Listeners and servlets are copied by the constructor, but the properties and
			// attributes maps are handed over as they are, so later changes to this builder also
			// reach the built configuration.
			return new StandaloneConfiguration(log, jettyHome, contextListeners,
					servlets, properties, attributes, injectableTypes,
					injectableInstances, wallet);
		}

		/**
		 * Removes the default listeners too; modify() calls this before adding back the listeners
		 * of an existing configuration.
		 */
		public Builder clearServletContextListeners() {
			contextListeners.clear();
			return this;
		}

		public Builder clearServlets() {
			servlets.clear();
			return this;
		}

		public Builder contextPath(final String contextPath) {
			// Stores the normalized form, which setupHttpEndpoint later turns into the returned
			// path with a trailing slash.
			final String normalized = ContextPaths.instance().contextPath(contextPath)
					.toString();
			return property("standalone.context.path", normalized);
		}

		public Builder httpPort(final int httpPort) {

			// Zero or negative removes jetty.port, leaving any value from jetty.xml or the system
			// properties in place; e.g. httpPort(8080) stores the string 8080.
			if (httpPort <= 0) {
				return removeProperty("jetty.port");
			}

			return property("jetty.port", Integer.toString(httpPort));
		}

		public Builder httpsPort(final int httpsPort) {

			// Same rule as httpPort: a non-positive port removes jetty.secure.port, which leaves
			// HTTPS disabled unless jetty.xml or a system property sets it.
			if (httpsPort <= 0) {
				return removeProperty("jetty.secure.port");
			}

			return property("jetty.secure.port", Integer.toString(httpsPort));
		}

		public Builder injectableInstances(final Instances injectable) {
			this.injectableInstances = injectable;
			return this;
		}

		public Builder injectableTypes(@SuppressWarnings("unchecked") final Class<?>... types) {
			return injectableTypes(Iterables.iterable(types));
		}

		public Builder injectableTypes(final Iterable<Class<?>> types) {

			// Replaces any earlier set; duplicates in the iterable collapse while first-seen order
			// is kept.
			injectableTypes = new LinkedHashSet<>();

			for (final Class<?> type : types) {
				injectableTypes.add(type);
			}

			return this;
		}

		public Builder jettyHome(final Path jettyHome) {
			this.jettyHome = jettyHome;
			return this;
		}

		public Builder log(final Log log) {
			this.log = log;
			return this;
		}

		public Builder properties(final Map<String, String> properties) {

			// Each entry goes through property, so a null value removes that name instead of
			// storing it, and existing names not in the map are kept.
			for (final Map.Entry<String, String> entry : properties.entrySet()) {

				final String name = entry.getKey();
				final String value = entry.getValue();

				property(name, value);
			}

			return this;
		}

		public Builder property(final String name, final String value) {

			// A null value removes the name; the TreeMap keeps names sorted and rejects a null
			// name with NullPointerException.
			if (value == null) {

				properties.remove(name);
			}
			else {
				properties.put(name, value);
			}

			return this;
		}

		/**
		 * Removes a property.
		 * 
		 * @param name the name of the property to remove
		 * @return this instance
		 */
		public Builder removeProperty(final String name) {
			properties.remove(name);
			return this;
		}

		public Builder requireConfiguration(final boolean requireConfiguration) {

			// True stores the string true; false removes the name rather than storing false.
			if (requireConfiguration) {

				property(REQUIRE_CONFIGURATION, Boolean.TRUE.toString());
			}
			else {
				removeProperty(REQUIRE_CONFIGURATION);
			}

			return this;
		}

		public Builder servlet(final String pattern,
				final Class<? extends Servlet> servletType) {

			// Both arguments are required; a pattern already present has its servlet replaced.
			Objects.requireNonNull(pattern);
			Objects.requireNonNull(servletType);

			servlets.put(pattern, servletType);

			return this;
		}

		public Builder servletContextListener(
				final Class<? extends ServletContextListener> servletContextListenerType) {
			return servletContextListener(servletContextListenerType, false);
		}

		public Builder servletContextListener(
				final Class<? extends ServletContextListener> servletContextListenerType,
				final boolean insertFirst) {

			Objects.requireNonNull(servletContextListenerType);

			// Inserting first makes this listener be instantiated and registered before the
			// defaults; the same type can be added more than once.
			if (insertFirst) {
				contextListeners.add(0, servletContextListenerType);
			}
			else {
				contextListeners.add(servletContextListenerType);
			}

			return this;
		}

		public Builder using(final ConfigurationContext conf, final Properties props) {

			// Derives jetty.home, jetty.base and config.url or config.dir from the state of the
			// configuration folder, while keeping any of these already present in props. The
			// result is merged into the existing properties, not swapped for them.
			final Map<String, String> properties = withConfFolderDerivedSettings(conf,
					props);

			// Null for a folder state other than LEGACY or LOCAL, which leaves the server without
			// a Jetty home.
			final Path jettyHome = StandaloneConfiguration.jettyHome(conf);

			return jettyHome(jettyHome).properties(properties);
		}

		public Builder wallet(final Wallet wallet) {
			this.wallet = wallet;
			return this;
		}

		Builder servletContextListeners(
				final Iterable<Class<? extends ServletContextListener>> listeners) {
			// Appends to the current list; modify() clears it first so defaults are not doubled.
			Iterables.add(contextListeners, listeners);
			return this;
		}

		Builder servlets(final Map<String, Class<? extends Servlet>> servlets) {
			// Adds to the current mapping, replacing servlets on matching patterns.
			this.servlets.putAll(servlets);
			return this;
		}
	}

	/**
	 * Simple handler that forces http traffic to redirect to https.
	 */
	private static class ForwardHandler extends AbstractHandler {
		/**
		 * When true the redirect targets port 443 instead of the configured secure port.
		 */
		private final boolean forceHttps;

		public ForwardHandler(final boolean forceHttps) {
			this.forceHttps = forceHttps;
		}

		/**
		 * Registered at / only when both HTTP and HTTPS are enabled. Secure requests return
		 * unhandled so later handlers serve them. A plain GET, HEAD or OPTIONS is redirected to
		 * the same path and query on the secure scheme, and any other plain request gets 403.
		 */
		@Override
		public void handle(final String target, final Request baseRequest,
				final HttpServletRequest request, final HttpServletResponse response)
				throws IOException, ServletException {

			final HttpConfiguration httpConfig = baseRequest.getHttpChannel()
					.getHttpConfiguration();

			if (baseRequest.isSecure()) {
				// We are already on the secure channel, continue processing http request
				return;
			}

			final String method = request.getMethod();
			// A secure port of zero or less means there is no secure connector to redirect to, so
			// every plain request gets the 403.
			final boolean httpsEnabled = httpConfig.getSecurePort() > 0;
			final boolean isForwardCandidate = "GET".equalsIgnoreCase(method)
					|| "HEAD".equalsIgnoreCase(method)
					|| "OPTIONS".equalsIgnoreCase(method);

			if (httpsEnabled && isForwardCandidate) {

				final String scheme = httpConfig.getSecureScheme();

				int port = httpConfig.getSecurePort();
				if (forceHttps) {
					port = 443;
				}

				final StringBuilder url = new StringBuilder();

				URIUtil.appendSchemeHostPort(url, scheme, baseRequest.getServerName(), port);

				if (baseRequest.getRequestURI() != null) {
					url.append(baseRequest.getRequestURI());
				}

				if (baseRequest.getQueryString() != null) {
					url.append("?");
					url.append(URLEncoding.encode(baseRequest.getQueryString()));
				}

				response.setContentLength(0);
				response.sendRedirect(url.toString());
			}
			else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "!Secure");
			}

			// Marks the request handled in both branches, so no later handler runs for a plain
			// request.
			baseRequest.setHandled(true);
		}
	}

	/**
	 * Forces clients to provide a Host header to the server.
	 */
	private static class HostVerifier implements HttpConfiguration.Customizer {
		/**
		 * Receives the IOException raised while the error response is sent.
		 */
		private final Log log;

		HostVerifier(final Log log) {
			this.log = log;
		}

		/**
		 * Runs as an HttpConfiguration customizer before any handler. A request with no Host
		 * header gets 400 and is marked handled, so handlers skip it. An IOException while sending
		 * the error is logged and the request is still marked handled.
		 */
		@Override
		public void customize(final Connector connector,
				final HttpConfiguration channelConfig, final Request request) {

			if (request.getHeader(HttpHeader.HOST.asString()) == null) {

				final Response response = request.getHttpChannel().getResponse();

				try {
					response.setContentLength(0);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"Host header missing");
				}
				catch (final IOException e) {
					log.severe(e);
				}

				request.setHandled(true);
			}
		}
	}

	/**
	 * Selects resources whose name ends with .xml, matched case-sensitively; a null name is not
	 * selected.
	 */
	private static final class IsXMLFile implements Selector<Resource> {

		@Override
		public Boolean apply(final Resource resource) {

			final String name = resource.getName();

			if (name != null && name.endsWith(".xml")) {
				return Boolean.TRUE;
			}

			return Boolean.FALSE;
		}
	}

	/**
	 * Implements Jetty's Logger on top of a LogSink, moving each Jetty level one step down: warn
	 * to INFO, info to FINE, debug to FINER and ignore to FINEST. getLogger returns this same
	 * instance for every name, so all Jetty loggers share one adaptor and one debug flag. Debug
	 * output is filtered by the sink's isLoggable, not by that flag.
	 */
	private static final class LoggerAdaptor implements Logger {

		private final Clock clock;
		private final AtomicBoolean debugEnabled = new AtomicBoolean(false);
		private final LogSink sink;

		/**
		 * Takes the instant when the call is made, so each record keeps the event time even though
		 * its message is built later.
		 */
		private LogRecordBuilder level(final Level level) {
			return new LogRecordBuilder(sink, level, clock.instant());
		}

		public LoggerAdaptor(final Clock clock, final LogSink sink) {
			this.clock = clock;
			this.sink = sink;
		}

		@Override
		public void warn(final String msg, final Throwable thrown) {
			level(Level.INFO).log(msg, thrown);
		}

		@Override
		public void warn(final String msg, final Object... args) {
			level(Level.INFO).log(msg, args);
		}

		@Override
		public void warn(final Throwable thrown) {
			level(Level.INFO).log(thrown);
		}

		@Override
		public void setDebugEnabled(final boolean enabled) {
			// The swap from the opposite value stores the new value; when the flag already holds
			// that value nothing changes.
			debugEnabled.compareAndSet(!enabled, enabled);
		}

		@Override
		public boolean isDebugEnabled() {
			return debugEnabled.get();
		}

		@Override
		public void info(final String msg, final Throwable thrown) {
			level(Level.FINE).log(msg, thrown);
		}

		@Override
		public void info(final String msg, final Object... args) {
			level(Level.FINE).log(msg, args);
		}

		@Override
		public void info(final Throwable thrown) {
			level(Level.FINE).log(thrown);
		}

		@Override
		public void ignore(final Throwable ignored) {
			level(Level.FINEST).log(ignored);
		}

		@Override
		public String getName() {
			return LogNamespace.PRODUCT.namespace();
		}

		@Override
		public Logger getLogger(final String name) {
			return this;
		}

		@Override
		public void debug(final String msg, final Throwable thrown) {
			level(Level.FINER).log(msg, thrown);
		}

		@Override
		public void debug(final String msg, long value) {
			// Boxes the long into a one-element array so it is formatted like any other single
			// argument.
			debug(msg, new Object[] { value });
		}

		@Override
		public void debug(final String msg, final Object... args) {
			level(Level.FINER).log(msg, args);
		}

		@Override
		public void debug(final Throwable thrown) {
			level(Level.FINER).log(thrown);
		}
	}

	/**
	 * Collects the message, arguments and throwable of one record, then hands them to the sink;
	 * level() creates a new builder for every logging call.
	 */
	private static final class LogRecordBuilder {

		private Object[] args;
		private final Instant instant;
		private final Level level;
		private String msg;

		private final LogSink sink;

		private Throwable thrown;

		public LogRecordBuilder(final LogSink sink, final Level level,
				final Instant instant) {
			this.sink = sink;
			this.level = level;
			this.instant = instant;
		}

		public LogRecordBuilder msg(final String msg) {
			this.msg = msg;
			return this;
		}

		public LogRecordBuilder args(final Object... args) {
			this.args = args;
			return this;
		}

		public LogRecordBuilder thrown(final Throwable thrown) {
			this.thrown = thrown;
			return this;
		}

		public LogRecordBuilder log() {

			// Records below the sink's level skip all building. The message supplier formats msg
			// with args when args are present. Otherwise it gives the throwable's message when msg
			// is null or empty, and otherwise msg unchanged. Only the args path passes text
			// through escape.
			if (sink.isLoggable(level)) {

				final LogMessage.Builder lr = LogMessage.builder();

				lr.instant(instant);

				if (thrown != null) {
					lr.thrown(thrown);
				}

				lr.message(() -> {

					if (args != null) {
						final StringBuilder b = new StringBuilder();
						format(b, msg, args);
						return b;
					}
					else if (thrown != null && (msg == null || msg.isEmpty())) {
						return thrown.getMessage();
					}

					return msg;
				});

				sink.log(lr);
			}

			return this;
		}

		/**
		 * Replaces each {@code {}} in the message with the next argument. Arguments
		 * without a matching {@code {}} are appended, separated by a space. A null
		 * message is treated as one {@code {}} per argument.
		 */
		private void format(final StringBuilder builder, String msg,
				final Object... args) {

			// e.g. a null msg with args a and b becomes "{} {} ", which formats to "a b " with a
			// trailing space.
			if (msg == null) {

				msg = "";

				for (int i = 0; i < args.length; ++i) {
					msg += "{} ";
				}
			}

			final String braces = "{}";
			int start = 0;

			for (final Object arg : args) {

				final int bracesIndex = msg.indexOf(braces, start);

				// No placeholder left: the rest of msg is written once, followed by a space and
				// the argument. start then moves to the end, so further arguments are only
				// appended. e.g. "x={}" with args 1 and 2 gives "x=1 2".
				if (bracesIndex < 0) {

					escape(builder, msg.substring(start));
					builder.append(" ");
					builder.append(arg);
					start = msg.length();
				}
				else {

					escape(builder, msg.substring(start, bracesIndex));
					builder.append(arg);
					start = bracesIndex + braces.length();
				}
			}

			// Writes the text after the last placeholder used; this is empty when start has
			// reached the end of msg.
			escape(builder, msg.substring(start));
		}

		/**
		 * While true, escape rewrites control characters; it starts true.
		 */
		private static boolean __escape = true;

		/*
		 * Replaces control characters so each message stays on a single line.
		 */
		private void escape(final StringBuilder builder, final String string) {

			if (__escape) {
				for (int i = 0; i < string.length(); i++) {
					final char c = string.charAt(i);

					// A newline becomes |, a carriage return becomes <, and any other ISO control
					// character, tab included, becomes ?; e.g. "a\r\nb" becomes "a<|b".
					if (Character.isISOControl(c)) {
						if (c == '\n')
							builder.append('|');

						else if (c == '\r')
							builder.append('<');

						else
							builder.append('?');
					}
					else {
						builder.append(c);
					}
				}
			}
			else {
				builder.append(string);
			}
		}

		/**
		 * Each convenience method fills fields of this per-call builder and logs at once, so any
		 * field it does not set stays null.
		 */
		public LogRecordBuilder log(final String msg, final Throwable thrown) {
			return msg(msg).thrown(thrown).log();
		}

		public LogRecordBuilder log(final String msg, final Object[] args) {
			return msg(msg).args(args).log();
		}

		public LogRecordBuilder log(final Throwable thrown) {
			return thrown(thrown).log();
		}
	}

	/**
	 * Lists the children of a directory resource as child resources, filtered by a selector; the
	 * listing is taken anew on every iterator() call.
	 */
	private static class ResourceChildren implements Iterable<Resource> {

		private final AsResource transform;
		private final Selector<Resource> filter;
		private final Resource parent;

		/**
		 * A null parent throws NullPointerException and a parent that is not a directory throws
		 * IllegalArgumentException; a null filter selects every child.
		 */
		ResourceChildren(final Resource parent, final Selector<Resource> filter) {

			Objects.requireNonNull(parent);

			if (!parent.isDirectory()) {
				throw new IllegalArgumentException();
			}

			this.transform = new AsResource();
			this.parent = parent;
			this.filter = filter == null ? Selectors.all() : filter;
		}

		/**
		 * Resolves a child name against the parent; IOException is rethrown as
		 * IllegalStateException because apply declares no checked exceptions.
		 */
		private final class AsResource implements Transform<String, Resource> {

			@Override
			public Resource apply(final String childPath) {

				try {
					return parent.addPath(childPath);
				}
				catch (final IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		@Override
		public Iterator<Resource> iterator() {

			// Children come in the order list returns them, which is the order
			// setupExtraConfiguration applies the etc/ XML files in.
			final String[] children = parent.list();

			final Iterator<String> items = Iterators.iterator(children);

			try {
				return Iterators.select(
					Iterators.transform(items, transform),
					filter
				);
			}
			catch (final IllegalStateException e) {
				throw e;
			}
		}
	}

	/**
	 * Acts only on a POST to the root path with shutdown=true. The caller must hold the shutdown
	 * role in the container, or send Basic credentials for a user who has that role in the
	 * credentials file. Any other request passes through unhandled.
	 */
	private static final class ShutdownHandler extends AbstractHandler {

		private final Log log;
		private final Path credentials;
		private final AtomicReference<StandaloneServer> server;
		/**
		 * Sent with every 401, so a client can retry with Basic credentials for this realm.
		 */
		private static final String SHUTDOWN_CHALLENGE = "Basic realm=\""
				+ _SHUTDOWN_REALM + "\"";

		/**
		 * Constructs a new instance with the specified log and an optional
		 * credentials file.
		 */
		ShutdownHandler(final Log log, final Path credentials) {
			this.log = log;
			// Empty until start registers the running server, so a shutdown request before then
			// stops the Jetty server directly.
			this.server = new AtomicReference<>();
			this.credentials = credentials;
		}

		@Override
		public void handle(final String target, final Request baseRequest,
				final HttpServletRequest request, final HttpServletResponse response)
				throws IOException, ServletException {

			final String path = request.getPathInfo();
			final String shutdown = request.getParameter("shutdown");
			// A null, empty or "/" path all count as the root.
			final boolean root = path == null || path.isEmpty() || "/".equals(path);

			if (root && "POST".equalsIgnoreCase(request.getMethod())
					&& "true".equalsIgnoreCase(shutdown)) {

				try {

					final boolean authorized = checkAuthorization(request, response);

					if (authorized) {
						shutdown(response);
					}
					else {
						unauthorized(response);
					}
				}
				finally {
					// Marks the request handled in finally, so even an exception during
					// authorization or shutdown keeps later handlers from running for it.
					baseRequest.setHandled(true);
				}
			}
		}

		ShutdownHandler server(final StandaloneServer server) {
			// Only the first non-null server is kept; later calls change nothing and still return
			// this handler.
			this.server.compareAndSet(null, server);
			return this;
		}

		private boolean checkAuthorization(final HttpServletRequest request,
				final HttpServletResponse response) {

			// A role granted by the container authorizes the request before any header is parsed.
			if (request.isUserInRole(SHUTDOWN_ROLE)) {
				return true;
			}

			final Path credentials = this.credentials;

			// Without a credentials path, which happens when there is no Jetty home, or without
			// the file on disk, only container roles can authorize.
			if (credentials != null && Files.exists(credentials)) {

				final String value = request
						.getHeader(HttpHeader.AUTHORIZATION.asString());

				// The prefix check is case-sensitive and expects "Basic " followed by the encoded
				// text.
				if (value != null && value.startsWith(BASIC_PREFIX)) {

					final String encoded = value.substring(BASIC_PREFIX.length())
							.trim();
					final String decoded = Text.toString(Base64.base64ToByteArray(encoded));

					final int colon = decoded.indexOf(':');

					// Requires a colon that is not the last character, so an empty password is
					// refused while an empty username still reaches the realm lookup. The first
					// colon splits the pair, so "admin:a:b" gives user admin and password a:b.
					if (colon != -1 && colon != decoded.length() - 1) {

						final String username = decoded.substring(0, colon);
						final char[] password = decoded.substring(colon + 1)
								.toCharArray();
						final Realm realm = ModifyUser.realm(credentials);
						final User user = realm.user(username);

						if (user != null && user.validate(password)
								&& user.isInRole(SHUTDOWN_ROLE)) {
							return true;
						}
					}
				}
			}

			return false;
		}

		private void shutdown(final HttpServletResponse response) throws IOException {
			// Sends 204 and flushes first, so the client gets its response before the server
			// begins to stop.
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			response.flushBuffer();

			final StandaloneServer server = this.server.get();

			if (server == null) {
				try {
					// With no registered server, stops the Jetty server that owns this handler;
					// any failure is only logged at fine level.
					getServer().stop();
				}
				catch (final Exception e) {
					log.fine(e);
				}
			}
			else {
				/* Stopped from its own thread: a request thread cannot wait for its pool to stop */
				new Thread(server::close).start();
			}
		}

		private void unauthorized(final HttpServletResponse response) {
			// Sets the challenge and status without sendError, so the response body stays empty.
			response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), SHUTDOWN_CHALLENGE);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	/**
	 * A specialized thread for shutting down the server when the JVM is put into
	 * shutdown mode, such as when a SIGTERM is received.
	 * 
	 * @see Runtime#addShutdownHook(Thread)
	 */
	private static final class StandaloneShutdown extends Thread {
		private final Log log;
		/**
		 * The Jetty server that the hook stops.
		 */
		private final Server server;

		/**
		 * Creates a shutdown hook with the specified {@link Server}.
		 */
		private StandaloneShutdown(final Log log, final Server server) {
			this.log = log;
			this.server = server;
		}

		/**
		 * Stops the server for standalone.
		 * 
		 * @see Server#stop()
		 */
		@Override
		public void run() {

			try {
				// Any throwable, errors included, is logged as severe, so the failure does not
				// escape the hook thread.
				server.stop();
			}
			catch (final Throwable t) {
				log.severe(t);
			}
		}
	}

	/**
	 * Shared with the builder that built this configuration, not copied.
	 */
	private final Map<String, Object> attributes;
	private final List<Class<? extends ServletContextListener>> contextListeners;
	private final Instances injectableInstances;
	private final Set<Class<?>> injectableTypes;

	private final Path jettyHome;

	private final Log log;

	/**
	 * Shared with the builder that built this configuration; start copies it into the XML
	 * configuration's properties.
	 */
	private final Map<String, String> props;

	private final Map<String, Class<? extends Servlet>> servlets;
	/**
	 * Set by setupServerConnector and then put into the XML id map by setupExtraConfiguration, so
	 * start must call them in that order; null when there is no certificate.
	 */
	private SslContextFactory sslContextFactory;
	/**
	 * Context attribute set to false on the servlet context when HTTPS is disabled.
	 */
	public static final String VERIFY_SSL = "security.verifySSL";

	/**
	 * Realm named in the Basic challenge that the shutdown handler sends.
	 */
	static final String _SHUTDOWN_REALM = "Standalone";
	private static final String BASIC_PREFIX = "Basic ";

	private static final String CONFIG_DIR_PROP = "config.dir";

	private static final String CONFIG_URL_PROP = "config.url";

	private static final String DEFAULT_CONTEXT_PATH = "/ords";

	/**
	 * The protocol to use when ALPN is not available.
	 */
	private static final String DEFAULT_PROTOCOL = "http/1.1";
	/**
	 * Folder under the Jetty home whose XML files are applied after every other setup step and
	 * before the server starts.
	 */
	private static final String EXTRA_CONFIGURATION = "etc/";
	/**
	 * Read from the properties by forceHttps, and passed to the servlet context as an init
	 * parameter when HTTPS is on and it is forced.
	 */
	private static final String FORCE_HTTPS = "security.forceHTTPS";

	/**
	 * A forward port of 443 forces redirects to 443 when forceHTTPS is not set to true.
	 */
	private static final String HTTPS_FORWARD_PROPERTY = "network.https.forward.port";

	private static final String JETTY_BASE_PROP = "jetty.base";
	private static final String LEGACY_JETTY_HOME = "standalone/";

	/**
	 * A LOCAL configuration folder keeps its Jetty home in global/standalone/, a LEGACY one in
	 * standalone/.
	 */
	private static final String JETTY_HOME =  "global/"+  LEGACY_JETTY_HOME;
	private static final String JETTY_HOME_PROP = "jetty.home";

	/**
	 * The builder either stores "true" under this name or removes it.
	 */
	private static final String REQUIRE_CONFIGURATION = "config.required";

	/* The servlet context listeners registered by default */
	private static final List<Class<? extends ServletContextListener>> SC_LISTENER;

	private static final String SECURE_CONNECTOR_NAME = "Secured";

	/**
	 * Validity requested for every generated self-signed certificate.
	 */
	private static final Duration SELF_SIGNED_CERT_DURATION = Duration.ofDays(365L);

	/**
	 * Base name for the self-signed certificate and key that are stored in the Jetty home.
	 */
	private static final String SELF_SIGNED_NAME = "self-signed";

	/**
	 * Classpath resource name, resolved relative to this class's package.
	 */
	private static final String SERVER_CONF = "jetty.xml";

	/* The servlets registered by default */
	private static final Map<String, Class<? extends Servlet>> SERVLETS;
	public static final String SHUTDOWN_ROLE = "Listener Administrator";
	private static final String VIRTUAL_HOST_NAME = "Secured";
	private static final IsXMLFile XML_FILES = new IsXMLFile();

	static {
		SERVLETS = Immutables.maps().builder()
				.add("/*", WebApplicationRequestEntryPoint.class).build();

		SC_LISTENER = Immutables.lists().list(
			WebApplicationEntryPoint.class, DataSourceMapInitializer.class
		);
	}

	/**
	 * Each call returns a new builder seeded with the defaults.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Instantiates a service from a particular type.
	 * 
	 * @param <T>     the type of service
	 * @param type    the bound type
	 * @param service the service type
	 * @return a type instance
	 */
	private static <T> T instantiate(final Class<? extends T> type,
			final Class<T> service) {

		try {
			// Uses the declared no-argument constructor; any failure, such as a missing
			// constructor or one that throws, is wrapped as an unrecoverable exception.
			return service.cast(type.getDeclaredConstructor().newInstance());
		}
		catch (final Throwable e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	/**
	 * Routes Jetty's logging to the {@link LogSink} of the given instances, or to
	 * standard error when none is available.
	 */
	private void configureJettyLogging(final Instances instances) {

		// Falls back to standard error and the default clock when no instances are given or none
		// is bound.
		final LogSink sink = instances == null ? LogSinks.stderr()
				: instances.select(LogSink.class).orElse(LogSinks.stderr());
		final Clock clock = instances == null ? Clocks.defaultClock()
				: instances.select(Clock.class).orElse(Clocks.defaultClock());

		final Logger jettyLoggerAdaptor = new LoggerAdaptor(clock, sink);

		// Turns off Jetty's announcement of which logger it picked, then installs the adaptor for
		// all Jetty logging in this JVM.
		org.eclipse.jetty.util.log.Log.getProperties().setProperty(
			"org.eclipse.jetty.util.log.announce", "false");
		org.eclipse.jetty.util.log.Log.setLog(jettyLoggerAdaptor);
	}

	private StandaloneConfiguration(final Log log, final Path jettyHome,
			final Collection<Class<? extends ServletContextListener>> contextListeners,
			final Map<String, Class<? extends Servlet>> servlets,
			final Map<String, String> props, final Map<String, Object> attributes,
			final Set<Class<?>> injectableTypes,
			final Instances injectableInstances, final Wallet wallet) {
		// Listeners and servlets are copied, while props and attributes keep the builder's own
		// maps.
		this.log = log;
		this.contextListeners = new ArrayList<>(contextListeners);
		this.servlets = new LinkedHashMap<>(servlets);
		this.jettyHome = jettyHome;
		this.props = props;
		this.attributes = attributes;
		this.injectableTypes = injectableTypes;
		// A wallet joins the injectable instances: it forms a new set of its own when none were
		// given, otherwise it is bound into a set built from the given instances through modify().
		this.injectableInstances = wallet == null ? injectableInstances
				: injectableInstances == null
						? Instances.builder().set(Wallet.class, wallet).build()
						: injectableInstances.modify().set(Wallet.class, wallet)
								.build();
	}

	/*
	 * Adds a connector listening on the given port and returns the host it binds
	 * to, "localhost" when no host is known.
	 */
	private String addConnector(final Server server, final String bindHost,
			final String connectorName, final int port,
			final ConnectionFactory... factories) {

		// Every connector gets the same connection factories, and the first factory's protocol
		// becomes its default.
		final ServerConnector connector = new ServerConnector(server, factories);

		// An explicit bind host wins. Otherwise the connector keeps its default host, and
		// "localhost" is returned only for the server URI.
		String host = bindHost == null ? connector.getHost() : bindHost;

		if (host == null) {
			host = "localhost";
		}
		else {
			connector.setHost(host);
		}

		connector.setPort(port);
		// Connections idle for 30 seconds are closed.
		connector.setIdleTimeout(30000L);

		// Only the HTTPS connectors are named; "@Secured" virtual hosts match that name.
		if (connectorName != null) {
			connector.setName(connectorName);
		}

		server.addConnector(connector);

		return host;
	}

	/**
	 * Checks to see if ALPN is available and returns {@code true} if it is.
	 * 
	 * @return {@code true} if an ALPN connection factory can be created.
	 */
	private boolean alpnAvailable() {
		// Building the factory throws IllegalStateException when no ALPN processor is found; the
		// probe instance is then discarded.
		try {
			new ALPNServerConnectionFactory();
			return true;
		}
		catch (final IllegalStateException e) {
			return false;
		}
	}

	private PEMCertificate certificate(final XmlConfiguration configuration,
			final Resource jettyHome) throws IOException {

		final Integer httpsPort = httpsPort(configuration);
		// HTTPS off returns null, which leaves setupSslContextFactory returning null too.
		final boolean httpsEnabled = httpsPort != null && httpsPort > 0;

		if (httpsEnabled) {

			/*
			 * Use the configured certificate and key if both exist, otherwise reuse a
			 * valid self-signed certificate, otherwise generate and save a new one.
			 */
			final Resource tlsCertificate = resource(configuration,
				"ssl.cert");
			final Resource tlsCertificateKey = resource(configuration,
				"ssl.cert.key");
			final boolean providedCertificateAvailable = PEMCertificate.exists(tlsCertificate,
				tlsCertificateKey);

			// Is a provided certificate available
			if (providedCertificateAvailable) {

				return PEMCertificate.read(tlsCertificate,
					tlsCertificateKey);
			}

			final boolean selfSignedCertificateAvailable = PEMCertificate
					.exists(jettyHome, SELF_SIGNED_NAME);

			// Is the self-signed certificate available?
			if (selfSignedCertificateAvailable) {

				// The self-signed certificate is available...
				final PEMCertificate existing = PEMCertificate.read(jettyHome,
					SELF_SIGNED_NAME);

				// When checkValidity throws CertificateException, a new certificate is generated
				// and overwrites the stored pair.
				try {
					existing.checkValidity();
					return existing;
				}
				catch (final CertificateException e) {

					final PEMCertificate regenerated = selfSignedCertificate(
						configuration);

					regenerated.write(jettyHome, SELF_SIGNED_NAME);

					return regenerated;
				}
			}

			/*
			 * The self-signed certificate does not exist... Create the newly
			 * generated self-signed certificate, save it, and then return it.
			 */
			final PEMCertificate generated = selfSignedCertificate(
				configuration);

			generated.write(jettyHome, SELF_SIGNED_NAME);

			return generated;
		}

		return null;
	}

	private XmlConfiguration configuration(final String resourcePath)
			throws IOException {
		// SAX parse errors are rethrown as IOException, so callers handle a single failure type.
		try (final InputStream in = getClass().getResourceAsStream(resourcePath)) {
			return new XmlConfiguration(in);
		}
		catch (final SAXException e) {
			throw new IOException(e);
		}
	}

	private ContextHandlerCollection contexts(final XmlConfiguration configuration) {
		// The collection jetty.xml registers under id Contexts; start and every setup method add
		// their contexts to this same collection, and it exists only after configure() has run.
		return (ContextHandlerCollection) configuration.getIdMap().get("Contexts");
	}

	private StandaloneException couldNotStartServer(final Exception e) {
		// The cause's message becomes the argument of the error key.
		return new StandaloneException("ERR_COULD_NOT_START", e, e.getMessage());
	}

	/**
	 * Determines whether the https redirect targets port 443, either because it is
	 * forced or because the https forward port is 443.
	 * 
	 * @return boolean
	 */
	private boolean forceHttps(final XmlConfiguration configuration) {

		// An explicit true wins. Otherwise the redirect is forced to 443 only when the forward
		// port is 443; e.g. an unset flag with forward port 443 gives true, and with 8443 gives
		// false.
		final Boolean forceHttps = PrimitiveTypes.valueOf(
			configuration.getProperties().get(FORCE_HTTPS),
			Boolean.class);

		if (forceHttps == null || Boolean.FALSE == forceHttps) {

			final Integer httpsForwardPort = PrimitiveTypes.valueOf(
				configuration.getProperties().get(HTTPS_FORWARD_PROPERTY),
				Integer.class);

			return httpsForwardPort != null && 443 == httpsForwardPort;
		}

		return forceHttps;
	}

	private boolean hasJettyHome() {
		return jettyHome != null;
	}

	/**
	 * @see org.eclipse.jetty.server.HttpConnectionFactory
	 */
	private HttpConfiguration httpConfiguration(
			final XmlConfiguration configuration) {

		// The HttpConfiguration that jetty.xml defines under id httpConfig is shared by every
		// connection factory, so settings and customizers added to it reach both HTTP and HTTPS
		// connectors.
		final HttpConfiguration httpConfiguration = (HttpConfiguration) configuration
				.getIdMap().get("httpConfig");

		final Integer httpsPort = httpsPort(configuration);

		// Register the secure port so that redirect occurs on incoming http
		// request
		if (httpsPort != null && httpsPort > -1) {
			// ForwardHandler reads this scheme and port to build its redirect URLs.
			httpConfiguration.setSecureScheme("https");
			httpConfiguration.setSecurePort(httpsPort);
		}
		return httpConfiguration;
	}

	private Integer httpPort(final XmlConfiguration configuration) {
		// Callers treat a null result as no HTTP port.
		return PrimitiveTypes.valueOf(
			configuration.getProperties().get("jetty.port"),
			Integer.class);
	}

	private Integer httpsPort(final XmlConfiguration configuration) {
		// Callers treat a null result, or a value of zero or less, as HTTPS disabled.
		return PrimitiveTypes.valueOf(
			configuration.getProperties().get("jetty.secure.port"),
			Integer.class);
	}

	/**
	 * Base SSL verification on whether jetty.secure.port was used.
	 *
	 * @param conf the server configuration
	 * @return {@code true} if a positive https port is configured
	 */
	private boolean isHttpsEnabled(final XmlConfiguration conf) {

		final Integer httpsPort = httpsPort(conf);
		return httpsPort != null && httpsPort > 0;
	}

	private Resource resource(final XmlConfiguration config,
			final String property) {

		// Only called when a Jetty home exists; a relative value resolves under it, and
		// Path.resolve returns an absolute value unchanged.
		final String text = config.getProperties().get(property);

		if (NullOrEmpty.nullOrEmpty(text)) {
			return null;
		}

		final Path file = jettyHome.resolve(text);
		return resource(file);
	}

	private PEMCertificate selfSignedCertificate(final XmlConfiguration configuration) {

		// ssl.host names the host the certificate is issued for; localhost when absent.
		String hostName = PrimitiveTypes.valueOf(
			configuration.getProperties().get("ssl.host"),
			String.class);

		if (hostName == null) {
			hostName = "localhost";
		}

		return PEMCertificate.selfSigned(hostName,
			SELF_SIGNED_CERT_DURATION);
	}

	/**
	 * @see org.eclipse.jetty.xml.XmlConfiguration
	 */
	private Server server(final XmlConfiguration configuration)
			throws StandaloneException {
		try {
			// configure() builds the Server and fills the id map that contexts and
			// httpConfiguration read, so it must run before them.
			return (Server) configuration.configure();
		}
		catch (final Exception e) {
			throw couldNotStartServer(e);
		}
	}

	private RequestLogHandler setupAccessLog(String accessLog,
			final ContextHandlerCollection contexts, final Server server) {

		RequestLogHandler requestLogHandler = null;

		try {

			// A value without the yyyy_mm_dd token is treated as a folder, and a file name holding
			// the token is appended; NCSARequestLog replaces the token with the date of each file.
			if (!accessLog.contains("yyyy_mm_dd")) {
				accessLog = new StringBuilder().append(accessLog).append('/')
						.append("ords_yyyy_mm_dd.log").toString();
			}

			final Path accessFile = jettyHome.resolve(accessLog);

			// Parent folders are created first. On IOException the error is logged and a handler
			// without a request log is returned, so start goes on.
			Files.mkdirs(accessFile.getParent());

			final NCSARequestLog requestLog = new NCSARequestLog(accessFile.toString());
			// Keeps 90 days of files, appends across restarts, writes the common rather than the
			// extended format, and stamps times in GMT.
			requestLog.setRetainDays(90);
			requestLog.setAppend(true);
			requestLog.setExtended(false);
			requestLog.setLogTimeZone("GMT");

			requestLogHandler = new RequestLogHandler();
			requestLogHandler.setRequestLog(requestLog);
		}
		catch (final IOException e) {
			log.severe("Could not write to access log specified:" + accessLog + ":"
					+ e.getMessage());
		}

		if (requestLogHandler == null) {

			log.severe("Could not write to access log specified:" + accessLog);
			requestLogHandler = new RequestLogHandler();
		}

		return requestLogHandler;
	}

	private JettyDefaultHandler setupDefaultHandler(final XmlConfiguration conf) {

		final Map<String, String> props = conf.getProperties();
		final String contextPath = props.get("standalone.context.path");

		final String staticResourcesPath = props.get("standalone.static.path");
		final String staticContextPath = props.get("standalone.static.context.path");

		// The static context path is passed only when a static resource path is also set, the same
		// pair setupStaticResources requires before it registers that context.
		return new JettyDefaultHandler(contextPath,
				staticResourcesPath == null ? null : staticContextPath);
	}

	private void setupDocRoot(final XmlConfiguration conf) {

		// Runs only with a Jetty home; a document root that is missing or unreadable is logged and
		// skipped, so start does not fail.
		if (hasJettyHome()) {

			final ContextHandlerCollection contexts = contexts(conf);

			final Map<String, String> props = conf.getProperties();
			boolean isSSLEnabled = isHttpsEnabled(conf);

			final String docRootPath = props.get("standalone.doc.root");

			if (docRootPath != null) {

				final Path docRootFile = jettyHome.resolve(docRootPath);

				if (Files.exists(docRootFile)) {

					if (java.nio.file.Files.isReadable(docRootFile)) {

						final ResourceHandler docRoot = new HTMLResourceHandler();

						// Directory listings are off; a folder request serves index.html, then
						// index.htm.
						docRoot.setDirectoriesListed(false);
						docRoot.setWelcomeFiles(new String[] { "index.html", "index.htm" });

						docRoot.setResourceBase(docRootFile.toUri().toASCIIString());
						docRoot.setMimeTypes(MimeTypes.jettyMimeTypes());
						docRoot.setEtags(true);

						final ContextHandler docRootContext = new ContextHandler();
						// Mounted at /, so it serves paths the servlet context does not match;
						// with HTTPS on it answers only on the secured connector.
						docRootContext.setContextPath("/");
						docRootContext.setHandler(docRoot);
						if (isSSLEnabled) {
							docRootContext.setVirtualHosts(new String[] { "@Secured" });
						}
						contexts.addHandler(docRootContext);

						log.info(
								"The document root is serving static resources located in: "
										+ docRootPath);
					}
					else {

						log.warning(
								"Disabling document root because the specified folder is not readable: "
										+ docRootPath);
					}
				}
				else {

					log.info(
							"Disabling document root because the specified folder does not exist: "
									+ docRootPath);
				}
			}
		}
	}

	/**
	 * Applies the XML configuration files found in the {@code etc/} folder of the
	 * Jetty home, if present.
	 */
	private void setupExtraConfiguration(final XmlConfiguration configuration,
			final Server server) throws IOException, StandaloneException {

		final Map<String, Object> idMap = configuration.getIdMap();

		// Puts the SSL factory and the data source map in the id map, so etc/ XML files can refer
		// to them by id.
		idMap.put("sslContextFactory", sslContextFactory);
		idMap.put("jdbcDataSources", DataSourceMap.getInstance());

		if (hasJettyHome()) {

			final Resource extraConf = resource(jettyHome.resolve(EXTRA_CONFIGURATION));

			if (extraConf.exists() && extraConf.isDirectory()) {

				// Each file starts with the ids and properties of the one before, so a later file
				// can use objects an earlier file made. Any failure stops start with
				// ERR_BAD_JETTY_CONFIG naming the file.
				XmlConfiguration last = configuration;

				for (final Resource child : new ResourceChildren(extraConf,
						XML_FILES)) {
					try (final InputStream in = child.getInputStream()) {

						final XmlConfiguration config = new XmlConfiguration(in);
						config.getIdMap().putAll(last.getIdMap());
						config.getProperties().putAll(last.getProperties());
						config.configure();
						last = config;
						log.fine("Read: " + child.getName());
					}
					catch (final Throwable t) {

						throw new StandaloneException("ERR_BAD_JETTY_CONFIG", t,
								child.getName());
					}
				}
			}
			else {
				log.fine("No extra configuration detected in: " + extraConf);
			}
		}
	}

	/**
	 * Creates a web endpoint that performs forwarding to the https context.
	 */
	private void setupForwardHttpEndpoint(final boolean forceHttps,
			final ContextHandlerCollection contexts) {

		// This context at / has no virtual host, so it matches plain-connector requests that the
		// "@Secured" contexts skip; for a secure request ForwardHandler returns unhandled.
		final ContextHandler redirectHandler = new ContextHandler();
		redirectHandler.setContextPath("/");
		redirectHandler.setHandler(new ForwardHandler(forceHttps));
		contexts.addHandler(redirectHandler);
	}

	private ShutdownHandler setupGracefulShutdown(
			final XmlConfiguration configuration, final Server server) {

		/* Setup the permissible shutdown timeout */
		final TimeDuration stopTimeout = TimeDuration
				.parse(configuration.getProperties().getOrDefault("standalone.stop.timeout",
					"10s"));
		// Defaults to 10s; e.g. "30s" would give a 30000 ms graceful stop timeout.
		server.setStopTimeout(stopTimeout.convertTo(TimeUnit.MILLISECONDS));

		/* Configure a handler to process a shutdown request by an administrator */
		final Path credentials = hasJettyHome()
				? jettyHome.resolve("../credentials").normalize()
				: null;

		return new ShutdownHandler(log, credentials);
	}

	private String setupHttpEndpoint(final XmlConfiguration conf) {

		final ContextHandlerCollection contexts = contexts(conf);

		boolean isSSLEnabled = isHttpsEnabled(conf);
		boolean forceHttps = forceHttps(conf);

		final Map<String, String> props = conf.getProperties();

		// Builder.contextPath stores the normalized path under this name, and the returned value
		// depends on it being present.
		final String contextPath = props.get("standalone.context.path");

		final ServletContextHandler context = new ServletContextHandler(
				ServletContextHandler.SESSIONS);
		// Without HTTPS the context gets the verify attribute set to false. With HTTPS the context
		// answers only on the secured connector, and gets the force-HTTPS init parameter when
		// forcing is on.
		if (!isSSLEnabled) {
			context.setAttribute(VERIFY_SSL, false);
		}
		else {
			if (forceHttps) {
				context.setInitParameter(FORCE_HTTPS, Boolean.TRUE.toString());
			}
			context.setVirtualHosts(new String[] { "@Secured" });
		}

		/* The config.url overrides config.dir */
		final String configUrl = props.get(CONFIG_URL_PROP);

		if (configUrl == null) {

			final String configDir = props.get(CONFIG_DIR_PROP);

			if (configDir != null) {
				context.setInitParameter(CONFIG_DIR_PROP, configDir);
			}
		}
		else {
			context.setInitParameter(CONFIG_URL_PROP, configUrl);
		}

		// Server attributes
		for (final Map.Entry<String, Object> entry : attributes.entrySet()) {

			final String name = entry.getKey();
			final Object value = entry.getValue();

			context.setAttribute(name, value);
		}

		final Iterable<Class<?>> injectableTypes = this.injectableTypes;

		if (injectableTypes != null) {
			context.setAttribute("application.context.injectable.services", injectableTypes);
		}

		if (injectableInstances != null) {
			context.setAttribute("application.context.injectable.instances",
					injectableInstances);
		}

		// Listeners are created anew on each start and registered in list order.
		for (final Class<? extends ServletContextListener> type : contextListeners) {

			final ServletContextListener listener = instantiate(type,
				ServletContextListener.class);

			context.addEventListener(listener);
		}

		for (final Map.Entry<String, Class<? extends Servlet>> servlet : servlets.entrySet()) {
			context.addServlet(servlet.getValue(), servlet.getKey());
		}

		context.setContextPath(contextPath);
		// The web application uses the calling thread's context class loader.
		context.setClassLoader(Thread.currentThread().getContextClassLoader());
		contexts.addHandler(context);

		// e.g. /ords becomes /ords/ while / stays /, ready to be resolved against the server URI.
		return contextPath.equals("/") ? "/" : contextPath + "/";
	}

	/**
	 * Returns the URI of the last connector added: with both protocols the HTTPS one, with several
	 * bind hosts the last host, and null when neither protocol is enabled.
	 */
	@SuppressWarnings("resource")
	private URI setupServerConnector(final XmlConfiguration configuration,
			final Server server, final PEMCertificate certificate) {

		URI serverURI = null;

		final Map<String, String> properties = configuration.getProperties();
		final Integer httpsPort = PrimitiveTypes.valueOf(
			properties.get("jetty.secure.port"), Integer.class);
		final Integer httpPort = httpPort(configuration);

		final HttpConfiguration config = httpConfiguration(configuration);

		// Stores the factory in the field before the connectors use it; it stays null without a
		// certificate.
		sslContextFactory = setupSslContextFactory(certificate);

		final boolean httpEnabled = httpPort != null && httpPort > 0;
		final boolean httpsEnabled = httpsPort != null && httpsPort > 0;
		// ALPN, and with it HTTP/2 over TLS, is used only when HTTPS is enabled and the probe
		// succeeds.
		final boolean alpnEnabled = httpsEnabled && alpnAvailable();

		/* Connection factories for cleartext HTTP/1.1 and HTTP/2 */
		final HttpConnectionFactory http1 = httpEnabled
				? new HttpConnectionFactory(config)
				: null;
		final HTTP2CServerConnectionFactory h2c = httpEnabled
				? new HTTP2CServerConnectionFactory(config)
				: null;

		/* Connection factories for ALPN and HTTP/2 over TLS */
		final ALPNServerConnectionFactory alpn = alpnEnabled
				? new ALPNServerConnectionFactory()
				: null;
		final HTTP2ServerConnectionFactory h2 = alpnEnabled
				? new HTTP2ServerConnectionFactory(config)
				: null;

		/* Add the secure request details when HTTPS is used */
		if (httpsEnabled) {
			// Added to the shared config, so it runs on every connector built from it, ahead of
			// the Host check.
			config.addCustomizer(new SecureRequestCustomizer());
		}

		/* Reject requests without a Host header */
		config.addCustomizer(new HostVerifier(log));

		if (alpnEnabled) {
			// Sorts the ciphers HTTP/2 accepts first and makes the server's cipher order win in
			// the TLS handshake.
			sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
			sslContextFactory.setUseCipherSuitesOrder(true);
		}

		/* Null iff plain text (no encryption) */
		final SslConnectionFactory ssl = alpnEnabled
				? new SslConnectionFactory(sslContextFactory, alpn.getProtocol())
				: httpsEnabled
						? new SslConnectionFactory(sslContextFactory, DEFAULT_PROTOCOL)
						: null;

		// e.g. "a,b", as split by Text.commaDelimited, gives two passes that each add the enabled
		// connectors for that host; without the property a single null host is used.
		final String[] bindHosts = properties.containsKey("standalone.binds")
				? Text.commaDelimited(properties.get("standalone.binds"))
				: new String[] { null };

		try {

			for (final String bindHost : bindHosts) {

				if (httpEnabled) {

					final String host = addConnector(server, bindHost, null, httpPort,
						http1, h2c);
					serverURI = new URI("http", null, host, httpPort, null, null, null);
					log.info("HTTP and HTTP/2 cleartext listening on host: " + host
							+ " port: " + httpPort);
				}

				if (httpsEnabled) {

					String host;
					// Reuses the cleartext HTTP/1.1 factory when it exists, and otherwise creates
					// one for the TLS connector.
					final HttpConnectionFactory http = httpEnabled
							? http1
							: new HttpConnectionFactory(config);

					if (alpnEnabled) {
						// Order matters: TLS first, then ALPN choosing between h2 and HTTP/1.1 for
						// each connection.
						host = addConnector(server, bindHost, SECURE_CONNECTOR_NAME,
							httpsPort, ssl, alpn, h2, http);
						log.info("HTTPS and HTTPS/2 listening on host: " + host
								+ " port: " + httpsPort);
					}
					else {
						host = addConnector(server, bindHost, SECURE_CONNECTOR_NAME,
							httpsPort, ssl, http);
						log.info("HTTPS listening on host: " + host + " port: "
								+ httpsPort);
					}

					serverURI = new URI("https", null, host, httpsPort, null, null,
						null);
				}
			}
		}
		catch (final URISyntaxException e) {
			// The URI parts come from a host name and port, and any URISyntaxException is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}

		return serverURI;
	}

	private SslContextFactory setupSslContextFactory(
			final PEMCertificate certificate) {

		// Null without a certificate; the field and the id map then hold null.
		if (certificate == null) {
			return null;
		}

		final SslContextFactory sslContextFactory = new SslContextFactory.Server();
		certificate.configure(sslContextFactory);

		/* Exclude DHE cipher suites and legacy protocols */
		sslContextFactory.addExcludeCipherSuites("^TLS_DHE_.*$", "^SSL_DHE_.*$");
		sslContextFactory.addExcludeProtocols("SSLv3", "SSLv2Hello", "SSLv2",
			"SSL", "TLSv1", "TLSv1.1");

		// Renegotiation is refused, and endpoint identification uses the HTTPS algorithm.
		sslContextFactory.setRenegotiationAllowed(false);
		sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");

		return sslContextFactory;
	}

	private void setupStaticResources(final XmlConfiguration conf) {

		final ContextHandlerCollection contexts = contexts(conf);

		boolean isSSLEnabled = isHttpsEnabled(conf);

		final Map<String, String> props = conf.getProperties();
		final String staticResourcesPath = props.get("standalone.static.path");
		final String staticContextPath = props.get("standalone.static.context.path");

		// Registered only when both the folder and the context path are set; with HTTPS on it
		// answers only on the secured connector.
		if (staticContextPath != null && staticResourcesPath != null) {

			final String resourceBase = Files.file(staticResourcesPath).toURI()
					.toASCIIString();
			final ResourceHandler staticFiles = new StaticResourcesHandler(resourceBase);

			final ContextHandler staticFilesContext = new ContextHandler();
			staticFilesContext.setContextPath(staticContextPath);
			if (isSSLEnabled) {
				staticFilesContext.setVirtualHosts(new String[] { "@Secured" });
			}
			staticFilesContext.setHandler(staticFiles);
			contexts.addHandler(staticFilesContext);
		}
	}

	private void stop(final Server server) {

		// Accepts null; a failure while stopping is logged as a warning, so the start failure is
		// the one that gets reported.
		if (server != null) {
			try {
				server.stop();
			}
			catch (final Throwable t) {
				log.warning(t);
			}
		}
	}

	private StandaloneException throwBindException(final boolean httpsEnabled,
			final Integer httpsPort, final Integer httpPort, final String httpHost,
			final BindException e) {

		// Suspects the HTTPS port when HTTPS is on, else the HTTP port. It switches to the HTTP
		// port when Sockets finds the suspect free on that host, and returns InvalidHostException
		// when the host cannot be resolved. e.g. with HTTPS 8443 free and HTTP 8080 given, it
		// reports 8080.
		int portInUse = httpsEnabled ? httpsPort : httpPort;
		final InetAddress inetAddress;

		try {
			inetAddress = InetAddress.getByName(httpHost);
		}
		catch (final UnknownHostException ihe) {
			return new InvalidHostException(httpHost, ihe);
		}

		if (!Sockets.isPortInUse(portInUse, inetAddress) && httpPort != null) {
			portInUse = httpPort;
		}

		if (httpHost == null) {
			return new PortInUseException(portInUse, e);
		}
		else {
			return new PortInUseException(portInUse, httpHost, e);
		}
	}

	public Builder modify() {

		// Clears the defaults first, so the new builder holds exactly this configuration's
		// servlets and listeners. The wallet needs no separate copy because the constructor
		// already bound it into the injectable instances.
		final Builder builder = new Builder().log(log).clearServletContextListeners().clearServlets()
				.servlets(servlets).servletContextListeners(contextListeners)
				.jettyHome(jettyHome).properties(props)
				.injectableInstances(injectableInstances);

		for (final Map.Entry<String, Object> entry : attributes.entrySet()) {
			builder.attribute(entry.getKey(), entry.getValue());
		}

		if (injectableTypes != null) {
			builder.injectableTypes(injectableTypes);
		}

		return builder;
	}

	/**
	 * Configures and starts the Jetty server.
	 * 
	 * @return the running server
	 */
	public StandaloneServer start() throws StandaloneException, IOException {

		/* Route Jetty's logging */
		configureJettyLogging(injectableInstances);

		/* Read the configuration file */

		final XmlConfiguration configuration = configuration(SERVER_CONF);

		/* Override using the given properties */

		final Map<String, String> props = configuration.getProperties();

		// Entries go into the XML configuration's own property map, which configure() and every
		// later lookup read.
		for (final Object key : this.props.keySet()) {

			final String name = key.toString();
			final String value = this.props.get(name);

			props.put(name, value);
		}

		/* Override using the system properties */

		final Enumeration<?> systemPropertyNames = System.getProperties()
				.propertyNames();

		// System properties are applied last and so override both jetty.xml and the builder; e.g.
		// -Djetty.port=9090 beats httpPort(8080).
		while (systemPropertyNames.hasMoreElements()) {

			final String name = (String) systemPropertyNames.nextElement();

			props.put(name, System.getProperty(name));
		}

		/* Construct the server object */

		final Server server = server(configuration);

		// Read from the same merged map after configure(); null or non-positive disables that
		// protocol.
		final Integer httpPort = httpPort(configuration);
		final boolean httpEnabled = httpPort != null && httpPort > 0;

		final Integer httpsPort = httpsPort(configuration);
		final boolean httpsEnabled = httpsPort != null && httpsPort > 0;

		/* Setup graceful shutdown and the handler for shutdown requests */
		final ShutdownHandler shutdownHandler = setupGracefulShutdown(configuration,
			server);

		/* Configure the certificate for https, if it is available */

		final PEMCertificate certificate = hasJettyHome()
				? certificate(configuration, resource(jettyHome))
				: selfSignedCertificate(configuration);

		final ContextHandlerCollection contexts = contexts(configuration);

		/* Add the HTTP and HTTPS connectors */
		final URI serverUri = setupServerConnector(configuration, server,
			certificate);

		/* Redirect plain HTTP requests to HTTPS when both are enabled */
		if (httpEnabled && httpsEnabled) {

			// Only when both protocols are on does a plain request get the redirect rather than
			// falling through to the other handlers.
			final boolean forceHttps = forceHttps(configuration);
			setupForwardHttpEndpoint(forceHttps, contexts);
		}

		/* Servlet access via http/https based on the configurations */

		final String contextPath = setupHttpEndpoint(configuration);

		setupDocRoot(configuration);
		setupStaticResources(configuration);

		// Logs the context tree at fine level before the handlers are added.
		log.fine(contexts.dump());

		/* Handles requests that no other context matched */
		final JettyDefaultHandler defaultHandler = setupDefaultHandler(configuration);

		// The shutdown, default and access-log handlers are added after whatever jetty.xml placed
		// in this collection.
		final HandlerCollection handlers = (HandlerCollection) configuration.getIdMap()
				.get("Handlers");
		handlers.addHandler(shutdownHandler);
		handlers.addHandler(defaultHandler);

		if (hasJettyHome()) {

			final String accessLog = props.get("standalone.access.log");

			if (accessLog != null) {
				handlers.addHandler(setupAccessLog(accessLog, contexts, server));
			}
		}

		/* Wrap the existing handlers so that request statistics are collected */
		final StatisticsHandler statisticsHandler = new StatisticsHandler();
		// Wraps whatever handler jetty.xml made the server's handler, so statistics cover every
		// request.
		final Handler existing = server.getHandler();
		statisticsHandler.setHandler(existing);
		server.setHandler(statisticsHandler);

		/*
		 * Setup JVM receipt of shutdown messages such as a SIGTERM via a shutdown hook.
		 */
		Runtime.getRuntime().addShutdownHook(new StandaloneShutdown(log, server));

		/* Apply any extra XML configuration */

		setupExtraConfiguration(configuration, server);

		try {

			final URI base = serverUri.resolve(contextPath);
			server.start();

			final StandaloneServer standaloneServer = new StandaloneServer(log, base,
					server);

			// The running server is registered with the shutdown handler only after start
			// succeeds.
			shutdownHandler.server(standaloneServer);

			return standaloneServer;
		}
		catch (final IOException e) {

			// A bind failure, direct or as the cause, stops the partly started server and reports
			// the port in use. HTTPS is suspected first when enabled, and the HTTP port replaces
			// it when Sockets finds the HTTPS port free.
			if (e instanceof BindException
					|| e.getCause() instanceof BindException) {

				stop(server);

				int portInUse = httpsEnabled ? httpsPort : httpPort;

				if (!Sockets.isPortInUse(portInUse) && httpPort != null) {
					portInUse = httpPort;
				}

				throw new PortInUseException(portInUse, e instanceof BindException
						? (BindException) e
						: (BindException) e.getCause());
			}

			throw couldNotStartServer(e);
		}

		catch (final MultiException e) {
			stop(server);

			final StringBuilder msg = new StringBuilder();

			// Joins the messages with ", " and cuts the trailing separator; e.g. failures "a" and
			// "b" give "a, b".
			for (final Throwable t : e.getThrowables()) {
				msg.append(t.getLocalizedMessage());
				msg.append(", ");
			}

			throw couldNotStartServer(
				new BindException(msg.toString().substring(0, msg.length() - 2)));
		}
		catch (final Exception e) {

			throw couldNotStartServer(e);
		}
	}

	private static Path jettyHome(final ConfigurationContext conf) {

		// LEGACY gives folder/standalone and LOCAL gives folder/global/standalone. Any other state
		// has no Jetty home, which turns off certificates on disk, the document root, the access
		// log, etc/ files and the credentials file.
		switch (conf.state()) {

		/* Standalone legacy mode */
		case LEGACY:
			return conf.folder().resolve(LEGACY_JETTY_HOME);
		case LOCAL:
			return conf.folder().resolve(JETTY_HOME);
		default:
			return null;
		}
	}

	/**
	 * The credentials file of the configuration folder, beside its standalone folder, as the shutdown handler reads
	 * it; null when the folder has none.
	 */
	static Path credentials(final ConfigurationContext conf) {
		final Path jettyHome = jettyHome(conf);
		// Resolves the same path that setupGracefulShutdown gives the shutdown handler.
		return jettyHome == null ? null : jettyHome.resolve("../credentials").normalize();
	}

	private static final Resource resource(final Path path) {
		// Wraps a filesystem path as a Jetty resource.
		return new PathResource(path);
	}

	/**
	 * Injects path related settings based on the configuration folder mode. The
	 * following properties are injected.
	 * 
	 * <ul>
	 * <li>jetty.home</li>
	 * <li>jetty.base</li>
	 * <li>config.url</li>
	 * <li>config.dir</li>
	 * </ul>
	 * 
	 * @param conf  the local workspace environment
	 * @param props the name-value pairs
	 * @return the newly configured name-value pairs
	 */
	private static Map<String, String> withConfFolderDerivedSettings(
			final ConfigurationContext conf, final Properties props) {

		final Log log = conf.log();
		// Views props as a String map through an unchecked cast, then copies it into a sorted map,
		// so the caller's Properties object is not modified.
		final Map<?, ?> asUnTypedMap = props;
		@SuppressWarnings("unchecked")
		final Map<String, String> asStringMap = (Map<String, String>) asUnTypedMap;
		final Map<String, String> modified = new TreeMap<>(asStringMap);

		final Path confFolder = conf.folder();

		switch (conf.state()) {
		case LEGACY:

			// LEGACY sets config.dir to the real path of the folder's parent, unless config.dir is
			// already given. If the path cannot be resolved, e.g. it does not exist, the error is
			// logged at finest and config.dir stays unset.
			if (!modified.containsKey(CONFIG_DIR_PROP)) {

				try {
					final String configDir = confFolder.getParent().toRealPath()
							.toString();
					modified.put(CONFIG_DIR_PROP, configDir);
				}
				catch (final IOException e) {
					log.finest(e);
				}
			}
			break;
		case LOCAL:

			/* Use the real path, with symbolic links resolved */
			if (!modified.containsKey(CONFIG_URL_PROP)) {

				try {
					final String configUrl = confFolder.toRealPath().toUri()
							.toASCIIString();
					modified.put(CONFIG_URL_PROP, configUrl);
				}
				catch (final IOException e) {
					log.finest(e);
				}
			}
			break;
		default:
			break;
		}

		try {

			final Path jettyHome = jettyHome(conf);

			if (jettyHome != null) {

				// jetty.home and jetty.base both default to the real path of the Jetty home; if
				// toRealPath fails, neither one is set.
				final String jettyHomePath = jettyHome.toRealPath().toString();

				if (!modified.containsKey(JETTY_HOME_PROP)) {
					modified.put(JETTY_HOME_PROP, jettyHomePath);
				}

				if (!modified.containsKey(JETTY_BASE_PROP)) {
					modified.put(JETTY_BASE_PROP, jettyHomePath);
				}
			}
		}
		catch (final IOException e) {
			log.finest(e);
		}

		return modified;
	}
}
