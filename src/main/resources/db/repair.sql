-- Sets the schema's version back to the product version.
delete from ords_metadata.ords_schema_version;
insert into ords_metadata.ords_schema_version (version) values (:version);
