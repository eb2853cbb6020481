/*
 * Resolves a tenant from configuration files in two stages. First every rule read from the pool
 * configs is tried against the identifier; only when none matches are the per-pool entry files
 * under the databases folder beside the config file scanned. Each candidate goes through matching,
 * which tests the request mapper against the identifier and builds a mapping to the named local
 * pool and optional schema. longer keeps the candidate with the longer base path, and on a tie the
 * earlier one. The result is wrapped as an unresolved tenant mapping.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * The tenants the configuration folder names: the rules of {@code url-mapping.xml} first, then the
 * {@code paths} (base paths) and {@code hostnames} files of each {@code databases/<pool>/}, one
 * entry a line. The longest matching base path wins.
 */
@Provides
@Priority(10)
public class FileTenantMappings implements TenantMappingLoader, JDBCDataSourceLoader {
    static final String PATHS = "paths";
    static final String HOSTNAMES = "hostnames";

    private final Log log;
    private final PoolConfigs poolConfigs;
    private final DatabaseURLMappings dbMappings;

    @Inject
    FileTenantMappings(Log log, PoolConfigs poolConfigs, DatabaseURLMappings dbMappings) {
        this.log = log;
        this.poolConfigs = poolConfigs;
        this.dbMappings = dbMappings;
    }

    @Override
    public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
        DatabaseURLMapping chosen = null;
        for (PoolMapping rule : poolConfigs.read()) {
            // Every rule is tried, not just the first match, so a later rule with a longer base
            // path replaces an earlier one.
            chosen = longer(chosen, fromRule(rule, id));
        }
        // The databases folder sits next to the config file, so it is looked for only when that
        // file's path is known.
        final Path databases = poolConfigs.file() == null ? null : poolConfigs.file().resolveSibling("databases");
        // The folder scan is skipped once any rule matched, so a file entry never outranks a rule,
        // even with a longer base path.
        if (chosen == null && databases != null && Files.isDirectory(databases)) {
            try (DirectoryStream<Path> pools = Files.newDirectoryStream(databases, Files::isDirectory)) {
                for (Path pool : pools) {
                    // The folder name is the pool name; the stream's filter lists only subfolders.
                    final String name = pool.getFileName().toString();
                    for (String path : lines(pool.resolve(PATHS))) {
                        chosen = longer(chosen, matching(dbMappings.requestMappers().basePath(path), name, null, id));
                    }
                    for (String host : lines(pool.resolve(HOSTNAMES))) {
                        chosen = longer(chosen, matching(dbMappings.requestMappers().host(host), name, null, id));
                    }
                }
            }
        }
        return Optional.ofNullable(chosen).map(m -> new DatabaseTenantMapping(log, m, false));
    }

    private DatabaseURLMapping fromRule(PoolMapping rule, TenantMappingIdentifier id) {
        final String pattern = rule.pattern();
        // A rule without a pattern, or an identifier without a full URL, cannot match.
        if (pattern == null || id.url() == null) {
            return null;
        }
        // A schema name is passed on only for rules of schema type; other rules map to the pool
        // with no schema.
        final String schema = rule.schemaType() == PoolMapping.SchemaType.SCHEMA ? rule.schemaName() : null;
        switch (rule.type()) {
            case BASE_PATH:
                return matching(dbMappings.requestMappers().basePath(pattern), rule.poolName(), schema, id);
            case BASE_URL:
                final URI base = URI.create(pattern);
                final URI url = URI.create(id.url());
                // A base URL without a host matches any host; with one, the request host must
                // match it, ignoring case.
                if (base.getHost() != null && !base.getHost().equalsIgnoreCase(url.getHost())) {
                    return null;
                }
                final String urlPath = url.getPath();
                final String basePath = base.getPath() == null ? "" : base.getPath();
                if (!urlPath.startsWith(basePath)) {
                    return null;
                }
                // The context is the URL path minus the request path. For example, URL path
                // /ords/hr/emp with path /hr/emp gives context /ords, so base path /ords/hr
                // becomes /hr, which matches /hr/emp. A base path outside the context is used
                // unchanged.
                final String context = urlPath.substring(0, Math.max(0, urlPath.length() - id.path().length()));
                final String relative = basePath.startsWith(context) ? basePath.substring(context.length()) : basePath;
                return matching(dbMappings.requestMappers().basePath(relative), rule.poolName(), schema, id);
            default:
                try {
                    // lookingAt anchors the pattern at the start of the URL but lets it end early,
                    // so a prefix pattern matches; a match maps the whole context with an empty
                    // base path.
                    return Pattern.compile(pattern).matcher(id.url()).lookingAt()
                            ? matching(dbMappings.requestMappers().basePath(""), rule.poolName(), schema, id) : null;
                } catch (PatternSyntaxException e) {
                    // A bad pattern is logged and counts as no match, so the other rules are still
                    // tried.
                    log.warning(e);
                    return null;
                }
        }
    }

    private DatabaseURLMapping matching(RequestMapper mapper, String pool, String schema, TenantMappingIdentifier id) {
        if (!matches(mapper, id)) {
            return null;
        }
        // The pool is looked up as a local pool with the rule's schema, or with no schema for file
        // entries.
        final DataSourceTarget target = dbMappings.dataSources()
                .target(DataSourceIdentifier.builder(pool).poolType(PoolType.LOCAL).schema(schema).build());
        return dbMappings.builder().mapper(mapper).target(target).build();
    }

    /**
     * A lookup by host alone matches only host mappers.
     */
    private static boolean matches(RequestMapper mapper, TenantMappingIdentifier id) {
        // A mapper with a host needs the request host to match it, ignoring case; a mapper with no
        // host passes this check for any host.
        final String host = TenantMappingIdentifier.host(id);
        if (mapper.host() != null && !mapper.host().equalsIgnoreCase(host)) {
            return false;
        }
        // Past the host check, a missing path decides the result by the mapper's kind alone.
        if (id.path() == null) {
            return mapper.host() != null;
        }
        final String base = mapper.basePath();
        // The base must equal the path or end at a segment boundary. For example, base /hr matches
        // /hr and /hr/emp but not /hrx, and an empty base matches any path that starts with a
        // slash.
        return id.path().equals(base) || id.path().startsWith(base + "/");
    }

    private static DatabaseURLMapping longer(DatabaseURLMapping a, DatabaseURLMapping b) {
        if (a == null) {
            return b;
        }
        // Only a strictly longer base path replaces the current one, so on equal lengths the first
        // candidate found stays.
        return b != null && b.mapper().basePath().length() > a.mapper().basePath().length() ? b : a;
    }

    private static List<String> lines(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        // Lines are trimmed and blank ones dropped; a file that is missing or not a regular file
        // reads as no entries.
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
