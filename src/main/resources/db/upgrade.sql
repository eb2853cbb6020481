-- Records the product version as the schema's.
update ords_metadata.ords_schema_version set version = :version;
