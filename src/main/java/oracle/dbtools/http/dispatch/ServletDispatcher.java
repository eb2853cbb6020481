/*
 * Routes each request that reaches the end of the filter chain. The constructor gathers every type
 * provided as an HttpServlet into servletTypes and turns their Dispatches templates into routes;
 * both are filled once there and only read afterwards. Each request goes through dispatch, which
 * first picks a route, then falls back to resource modules, then answers a trailing-slash probe, a
 * 405, a 404 or a failed privilege check. Only after all of that does it build a fresh servlet in
 * the request scope, run it and destroy it. A servlet may set the internal FORWARD header, which
 * makes dispatch repeat itself as a GET to the new location, at most five times.
 */
package oracle.dbtools.http.dispatch;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;

/**
 * The innermost filter: matches the path after the mapping base against the {@link Dispatches}
 * templates of the {@code @Provides} servlets, checks their settings, methods and privileges,
 * then creates the chosen servlet in the request scope and calls it. A path no servlet serves, in a
 * schema's scope, goes to the user's resource modules the {@link ResourceModuleLoader}s find for it,
 * checked against the privileges of the module and of the path. Nothing matching throws
 * {@link NotFoundException}, which the error page may turn into a trailing-slash redirect.
 */
@Provides
@ApplicationScoped
@Priority(value = Integer.MIN_VALUE + 1, ring = 0)
public class ServletDispatcher extends HttpFilter {
    /**
     * One entry per Dispatches template per servlet, in the order the type selection returns them.
     * Because preferredTo returns false on a full tie, the earlier route in this list wins a tie.
     */
    private final List<Route> routes;
    /**
     * Lets dispatch find the instantiator of the chosen route's class. Keyed by class, so a type
     * selected twice keeps its last reflection.
     */
    private final Map<Class<?>, TypeReflection<?>> servletTypes = new HashMap<>();

    /**
     * Records each provided HttpServlet type under its class, then derives the routes from the
     * same classes.
     */
    @Inject
    ServletDispatcher(TypeReflections types) {
        final List<Class<?>> servlets = new ArrayList<>();
        for (TypeReflection<?> type : types.selectType(TypeQualifier.provides(HttpServlet.class))) {
            servlets.add(type.type());
            servletTypes.put(type.type(), type);
        }
        this.routes = routes(servlets);
    }

    /**
     * Static and package-visible, so routes can be built from any list of classes. A class lacking
     * Dispatches, or not an HttpServlet, adds nothing; a servlet with three templates adds three
     * routes.
     */
    static List<Route> routes(Iterable<Class<?>> servlets) {
        final List<Route> routes = new ArrayList<>();
        for (Class<?> servlet : servlets) {
            final Dispatches dispatches = servlet.getAnnotation(Dispatches.class);
            if (dispatches != null && HttpServlet.class.isAssignableFrom(servlet)) {
                for (PathTemplate template : dispatches.value()) {
                    routes.add(new Route(servlet, new PathTemplatePattern(template)));
                }
            }
        }
        return routes;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The chain is never called, so nothing after this filter sees the request. The count of
        // forwards starts at zero here.
        dispatch(request, response, 0);
    }

    /**
     * Resolves the request, checks it and runs its target, then recurses for an internal forward.
     * The forwards argument counts how many forwards have already been followed.
     */
    private void dispatch(HttpServletRequest request, HttpServletResponse response, int forwards) throws IOException, ServletException {
        final String path = UriRequest.uriRequest(request).getPathInfo();
        final Services scope = requestScope(request);
        // Without a request scope conf stays null, so isTrue is false for every key: routes with
        // EnabledBy count as off, and routes with DisabledBy count as on.
        final Configuration conf = scope == null ? null : scope.acquire(Configuration.class);
        Route chosen = null;
        PathTemplateMatch match = null;
        // Set when some template matched the path whatever the method, which separates a 405 from
        // a 404.
        boolean pathMatched = false;
        for (Route route : routes) {
            final PathTemplateMatch m = route.pattern.match(path);
            // A disabled route is skipped before pathMatched is set, so a switched-off servlet
            // gives 404, not 405.
            if (m == null || !route.enabled(conf)) {
                continue;
            }
            pathMatched = true;
            // Only routes whose template allows the method compete. For example, two matching
            // routes that overlap equally and have specificity 3 and 2: the first one found is
            // kept when it has 3, and replaced when it has 2.
            if (route.pattern.allows(request.getMethod()) && (chosen == null || route.preferredTo(chosen))) {
                chosen = route;
                match = m;
            }
        }
        Dispatchable<ServletRequest> resource = null;
        MethodMetaData method = null;
        Map<String, String> parameters = null;
        // Resource modules are tried only when no enabled servlet template matched the path at
        // all, a request scope exists, and selecting NamedConnections.NAMED_DEFAULT_CONSTRAINT in
        // it yields at least one service.
        if (!pathMatched && scope != null
                && scope.select(NamedConnections.NAMED_DEFAULT_CONSTRAINT).iterator().hasNext()) {
            // the user's resource modules: of the templates matching the path, the one with the fewest parameters
            for (ResourceModuleLoader loader : scope.select(ResourceModuleLoader.class)) {
                for (Dispatchable<ServletRequest> candidate : loader.candidates(request)) {
                    for (PathTemplateMetaData template : candidate.metaData().pathTemplates()) {
                        final Map<String, String> m = template.pattern().match(path);
                        // A template that does not match yields an empty list, so its handlers are
                        // never looked at and pathMatched stays unchanged.
                        for (MethodMetaData handler : m == null ? List.<MethodMetaData>of() : template.methods()) {
                            pathMatched = true;
                            // The first handler with the right method is taken while parameters is
                            // null; after that only a strictly smaller parameter map replaces it.
                            // For /emp/7, a template giving {id=7} beats one giving {a=emp, b=7},
                            // and on equal sizes the first found stays.
                            if (handler.method().equalsIgnoreCase(request.getMethod())
                                    && (parameters == null || m.size() < parameters.size())) {
                                resource = candidate;
                                method = handler;
                                parameters = m;
                            }
                        }
                    }
                }
            }
        }
        // A trailing-slash probe only wants to know whether anything would run. It gets a Boolean
        // in the same attribute, and nothing is sent or dispatched; this check comes before the
        // 405 and 404 answers, so a probe never produces either.
        final Object probe = request.getAttribute(TrailingSlashes.PROBE_ATTRIBUTE);
        if (probe != null) {
            request.setAttribute(TrailingSlashes.PROBE_ATTRIBUTE, chosen != null || resource != null);
            return;
        }
        // A path matched but no template or handler allowed the method.
        if (chosen == null && resource == null && pathMatched) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        if (chosen == null && resource == null) {
            throw new NotFoundException();
        }
        // Servlet routes are checked by their declared privilege; resource modules go through
        // authorized instead. Because && binds tighter than ||, the condition reads as either the
        // servlet privilege is not granted or the resource is not authorized.
        final String privilege = chosen == null ? null : chosen.privilege(request.getMethod());
        if (privilege != null && !BuiltinPrivileges.granted(privilege, request)
                || resource != null && !authorized(scope, resource, request)) {
            // An anonymous caller gets 401 with a Basic challenge naming the realm; a known caller
            // who lacks the privilege gets 403.
            if (request.getUserPrincipal() == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm(conf) + "\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        // The resource handles the selected handler itself. The FORWARD header is not examined on
        // this path.
        if (resource != null) {
            resource.dispatch(request, response, method);
            return;
        }
        // Stored so the servlet can read the parameters of the template that chose it.
        request.setAttribute(PathTemplates.MATCHED_TEMPLATE_ATTRIBUTE, match);
        // A new instance is loaded from the request scope on every dispatch and given a Config
        // named after its class. destroy runs in finally, so it follows service even when service
        // throws.
        final HttpServlet servlet = (HttpServlet) servletTypes.get(chosen.servlet).instantiator().load(scope);
        servlet.init(new Config(request.getServletContext(), chosen.servlet.getName()));
        try {
            servlet.service(request, response);
        } finally {
            servlet.destroy();
        }
        // When the servlet left a FORWARD header and fewer than five forwards have been made, the
        // header is cleared first so the next dispatch does not read the same value again.
        // Counting from 0, the calls with forwards 0 to 4 may forward, so at most five forwards
        // follow one request.
        final String forward = InternalHeaders.FORWARD.get(response);
        if (forward != null && forwards < 5) {
            InternalHeaders.FORWARD.clear(response);
            dispatch(forwarded(request, path, forward), response, forwards + 1);
        }
    }

    /**
     * Whether the principal holds the privilege of the resource's module and the privilege whose pattern maps the path.
     */
    private static boolean authorized(Services scope, Dispatchable<ServletRequest> resource, HttpServletRequest request) {
        // Both the module's privilege and the privilege mapped to the path must hold. A null
        // constraint from either lookup adds no restriction, and a module without a privilege
        // skips the first lookup.
        final String privilege = resource.metaData().requiresPrivilege();
        final AuthorizationConstraint module = privilege == null ? null
                : scope.acquire(JDBCPrivilegeConstraints.class).privilege(privilege);
        final AuthorizationConstraint path = scope.acquire(JDBCPrivilegeMappings.class).authorizationConstraint(request);
        return (module == null || module.authorized(request.getUserPrincipal()))
                && (path == null || path.authorized(request.getUserPrincipal()));
    }

    /**
     * Uses the configured security.basic.realm. When there is no configuration or no value, the
     * product name is used instead.
     */
    private static String realm(Configuration conf) {
        final String realm = conf == null ? null : conf.get("security.basic.realm");
        return realm == null ? Version.INSTANCE.getProductName() : realm;
    }

    /**
     * A GET of the location, resolved against the dispatched path.
     */
    private static HttpServletRequest forwarded(HttpServletRequest request, String path, String location) {
        // Resolves like a relative link: the base is the path up to and including its last slash.
        // From /a/b/c, location d gives /a/b/d, and from /a/b/ it gives /a/b/d as well. An
        // absolute /x stays /x, and a path without any slash gives an empty base.
        final String base = path.endsWith("/") ? path : path.substring(0, path.lastIndexOf('/') + 1);
        final String target = location.startsWith("/") ? location : base + location;
        final String uri = request.getContextPath() + target;
        // Only the method, request URI and path info are replaced; everything else comes from the
        // wrapped request. The URI prefixes the context path to the resolved target.
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public String getRequestURI() {
                return uri;
            }

            @Override
            public String getPathInfo() {
                return target;
            }
        };
    }

    /**
     * Pairs one servlet class with one of its templates, so a servlet with several templates
     * competes once per template.
     */
    static final class Route {
        final Class<?> servlet;
        final PathTemplatePattern pattern;

        Route(Class<?> servlet, PathTemplatePattern pattern) {
            this.servlet = servlet;
            this.pattern = pattern;
        }

        /**
         * EnabledBy needs its key to be true, and DisabledBy switches the route off when its key
         * is true. When both are present, both must agree for the route to stay on.
         */
        boolean enabled(Configuration conf) {
            final EnabledBy enabledBy = servlet.getAnnotation(EnabledBy.class);
            if (enabledBy != null && !isTrue(conf, enabledBy.value())) {
                return false;
            }
            final DisabledBy disabledBy = servlet.getAnnotation(DisabledBy.class);
            return disabledBy == null || !isTrue(conf, disabledBy.value());
        }

        private static boolean isTrue(Configuration conf, String key) {
            // Boolean.parseBoolean is true only for "true", ignoring case. A missing key, null or
            // any other text counts as false.
            return conf != null && Boolean.parseBoolean(conf.get(key));
        }

        /**
         * A template that does not overlap wins, then the more literal one, then the one with fewer
         * parameters, then the higher
         * {@code @Priority}.
         */
        boolean preferredTo(Route other) {
            if (pattern.template().overlaps() != other.pattern.template().overlaps()) {
                return !pattern.template().overlaps();
            }
            if (pattern.specificity() != other.pattern.specificity()) {
                return pattern.specificity() > other.pattern.specificity();
            }
            if (pattern.parameters() != other.pattern.parameters()) {
                return pattern.parameters() < other.pattern.parameters();
            }
            // On a full tie this returns false, so the route already chosen stays chosen.
            return priority(servlet) > priority(other.servlet);
        }

        private static int priority(Class<?> type) {
            final Priority priority = type.getAnnotation(Priority.class);
            // A servlet without the annotation ranks as 0.
            return priority == null ? 0 : priority.value();
        }

        /**
         * The template's privilege, else the one on the do method for the request's method, else
         * the servlet's.
         */
        String privilege(String method) {
            // An empty string on the template means it names no privilege, so the do method is
            // tried next.
            final String onTemplate = pattern.template().requiresPrivilege();
            if (!onTemplate.isEmpty()) {
                return onTemplate;
            }
            // Builds the servlet method name from the HTTP method: "GET" gives doGet, and "delete"
            // gives doDelete.
            final String name = "do" + method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase();
            // Walks from the servlet class up through its superclasses, stopping before
            // HttpServlet. An annotated override in a subclass is therefore found before one in a
            // superclass.
            for (Class<?> c = servlet; c != null && c != HttpServlet.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    final RequiresPrivilege onMethod = m.getAnnotation(RequiresPrivilege.class);
                    if (onMethod != null && m.getName().equals(name)) {
                        return onMethod.value();
                    }
                }
            }
            // Null here means the route needs no privilege, so dispatch skips the grant check.
            final RequiresPrivilege onType = servlet.getAnnotation(RequiresPrivilege.class);
            return onType == null ? null : onType.value();
        }
    }

    /**
     * The configuration handed to each new servlet: its class name and the request's context, with
     * no init parameters.
     */
    private static final class Config implements ServletConfig {
        private final ServletContext context;
        private final String name;

        Config(ServletContext context, String name) {
            this.context = context;
            this.name = name;
        }

        @Override
        public String getServletName() {
            return name;
        }

        @Override
        public ServletContext getServletContext() {
            return context;
        }

        @Override
        public String getInitParameter(String name) {
            return null;
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }
    }
}
