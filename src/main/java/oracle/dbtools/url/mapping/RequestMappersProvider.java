/*
 * Builds mappers through the RequestMapper constructor: a base path with no host, a host with an
 * empty base path, or a PL/SQL copy that keeps the mapper's normalized base path and host.
 */
package oracle.dbtools.url.mapping;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class RequestMappersProvider implements RequestMappers {
    @Override
    public RequestMapper basePath(String basePath) {
        return new RequestMapper(basePath, null, false);
    }

    @Override
    public RequestMapper host(String host) {
        return new RequestMapper("", host, false);
    }

    @Override
    public boolean isPLSQLMapper(RequestMapper mapper) {
        return mapper.isPLSQL();
    }

    @Override
    public RequestMapper plsql(RequestMapper mapper) {
        return new RequestMapper(mapper.basePath(), mapper.host(), true);
    }
}
