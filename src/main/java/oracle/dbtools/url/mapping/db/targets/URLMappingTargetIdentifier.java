package oracle.dbtools.url.mapping.db.targets;

/**
 * Identifies what a request was mapped to; its text is stable, for use as a cache key.
 */
public interface URLMappingTargetIdentifier {
}
