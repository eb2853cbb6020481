package oracle.dbtools.url.mapping.node;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Registered by {@code URLMappingModule}; no part of this program calls on it, so it has no
 * members.
 */
@Provides
public class NodeMapper {
}
