/*
 * Creates request mappers for a base path or a host, and PL/SQL copies of them.
 */
package oracle.dbtools.url.mapping;

/**
 * Makes request mappers.
 */
public interface RequestMappers {
    RequestMapper basePath(String basePath);

    RequestMapper host(String host);

    boolean isPLSQLMapper(RequestMapper mapper);

    RequestMapper plsql(RequestMapper mapper);
}
