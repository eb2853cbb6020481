package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Gives what a resource generator needs to serve a chosen handler; null when the handler is not of its kind.
 */
public interface JDBCResource {
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen);
}
