package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks the loaders in priority order; the first mapping found wins. A loader that fails is logged
 * and passed over.
 */
@Provides
public class TenantMappings {
    private final Log log;
    private final Iterable<TenantMappingLoader> loaders;

    @Inject
    TenantMappings(Log log, Iterable<TenantMappingLoader> loaders) {
        this.log = log;
        this.loaders = loaders;
    }

    public Optional<TenantMapping> find(TenantMappingIdentifier id) {
        for (TenantMappingLoader loader : loaders) {
            try {
                final Optional<TenantMapping> found = loader.load(id);
                if (found.isPresent()) {
                    return found;
                }
            } catch (IOException e) {
                log.warning(e);
            }
        }
        return Optional.empty();
    }
}
