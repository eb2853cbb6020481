package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

/**
 * One source of tenant mappings; the loaders are asked in priority order.
 */
public interface TenantMappingLoader {
    Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException;
}
