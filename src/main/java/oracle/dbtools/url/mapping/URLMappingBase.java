/*
 * Wraps a RequestMapper as a servlet filter that, for each request, extends the request's service
 * scope with the mapper and this mapping, then hands the request to the mapper. doFilter runs a
 * fixed sequence: copy the existing services, let subclasses add more through addServices, wrap
 * the request in a URLMappedRequest, set the debug header, let subclasses replace the request
 * through modify, and finally delegate to the mapper. Subclasses supply modify() for builders and
 * may override the protected hooks, while equality and hashing depend only on the mapper.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.conf.Configuration;

/** The base implementation of {@link URLMapping}.
*/
public abstract class URLMappingBase implements URLMapping
{
    /**
     * Collects the mapper for a subclass builder; the field stays null until mapper(RequestMapper)
     * is called, and the setter returns this so calls can be chained.
     */
    public abstract static class BuilderBase implements Builder
    {
        @Override
        public Builder mapper (final RequestMapper mapper)
        {
            this.mapper = mapper;
            return this;
        }

        protected RequestMapper mapper ()
        {
            return mapper;
        }

        private RequestMapper mapper;
    }

    /**
     * Rejects a null mapper with a NullPointerException, so every instance holds a mapper.
     */
    protected URLMappingBase (final RequestMapper mapper)
    {
        super();
        Objects.requireNonNull(mapper);

        this.mapper = mapper;
    }

    @Override
    public final int compareTo (final URLMapping o)
    {
        return COMPARATOR.compare(this, o);
    }

    @Override
    public final void doFilter (final ServletRequest request, final ServletResponse response, final FilterChain chain)
    throws IOException, ServletException
    {
        // Services are changed through a builder copy of the request's current services rather
        // than in place; RequestMapper and URLMapping are set before addServices so a subclass can
        // read or replace them.
        final Services existing = SERVLET_REQUESTS.services(request);
        final Services.Builder services = existing.modify();
        services.set(RequestMapper.class, mapper);
        services.set(URLMapping.class, this);
        addServices(request, services);
        // The wrapper is closed by try-with-resources once the chain returns or throws, ending the
        // mapped scope.
        try (final URLMappedRequest withUrlMappedScope = URLMappedRequest.from(request, services))
        {
            // Runs before modify, so the header reflects the mapped scope's configuration; the
            // response is cast, so a non-HTTP response fails with ClassCastException.
            addDebugHeader(withUrlMappedScope, (HttpServletResponse) response);
            final ServletRequest modified = modify(withUrlMappedScope);
            try
            {
                mapper.doFilter(modified, response, chain);
            }
            catch (final ServletResponseException e)
            {
                // Subclasses may translate the exception; the default rethrows it unchanged.
                throw onServletResponseException(modified, e);
            }
        }
    }

    // Reflects the debug.printDebugToScreen setting of the mapped scope in a response header.
    private void addDebugHeader(URLMappedRequest withUrlMappedScope, HttpServletResponse response) {
        String urlMappedScopePrintDebug = withUrlMappedScope.scope().acquire(Configuration.class).get("debug.printDebugToScreen");
        if (urlMappedScopePrintDebug != null) {
            // Only the word false, in any letter case, yields false; any other value yields true,
            // e.g. FALSE gives false and yes gives true. With the setting absent no header is
            // added.
            response.addHeader("X-ORDS_DEBUG",  Boolean.FALSE.toString().equalsIgnoreCase(urlMappedScopePrintDebug)?Boolean.FALSE.toString():Boolean.TRUE.toString());
        }
    }

    /**
     * Two mappings are equal when their mappers are equal, whatever their concrete subclass,
     * matching hashCode.
     */
    @Override
    public boolean equals (final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof URLMappingBase))
            return false;
        final URLMappingBase other = (URLMappingBase) obj;
        if (mapper == null)
        {
            if (other.mapper != null)
                return false;
        }
        else if (!mapper.equals(other.mapper))
            return false;
        return true;
    }

    @Override
    public int hashCode ()
    {
        final int prime = 31;
        int result = 1;
        // Example: a mapper hash of 5 gives 31 * 1 + 5 = 36.
        result = prime * result + (mapper == null ? 0 : mapper.hashCode());
        return result;
    }

    @Override
    public boolean isStale ()
    {
        return false;
    }

    @Override
    public final RequestMapper mapper ()
    {
        return mapper;
    }

    @Override
    public abstract Builder modify ();

    @Override
    public URLMapping refresh ()
    {
        return this;
    }

    // The default resolution is a no op.
    @Override
    public URLMapping resolve (final ServletRequest request)
    throws TargetNotAvailableException
    {
        return this;
    }

    @Override
    public String toString ()
    {
        return "URLMapping [mapper=" + mapper + "]";
    }

    /**
     * Hook called after RequestMapper and URLMapping are set and before the request is wrapped;
     * the default adds nothing.
     */
    protected void addServices (final ServletRequest request, final Services.Builder services)
    {
    }

    /**
     * Reads the services attached to the request through the shared ServletRequests instance.
     */
    protected Services services (final ServletRequest request)
    {
        return SERVLET_REQUESTS.services(request);
    }

    /**
     * Hook given the wrapped request; whatever it returns is what the mapper and the rest of the
     * chain see.
     */
    protected ServletRequest modify (final ServletRequest request)
    {
        return request;
    }

    protected ServletResponseException onServletResponseException (
            final ServletRequest request,
            final ServletResponseException e)
    {
        return e;
    }

    private final RequestMapper mapper;

    private static final ServletRequests SERVLET_REQUESTS = ServletRequests.getInstance();
}
