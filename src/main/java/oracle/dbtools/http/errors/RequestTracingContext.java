/*
 * Gives each instance a new ECID when it is constructed. ErrorLogger tags its log lines with this
 * ECID.
 */
package oracle.dbtools.http.errors;

import javax.inject.Inject;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The tracing identity of one request.
 */
@Provides
public class RequestTracingContext {
    private final ECID ecid;

    @Inject
    public RequestTracingContext() {
        this.ecid = ECID.ecid();
    }

    public ECID ecid() {
        return ecid;
    }
}
