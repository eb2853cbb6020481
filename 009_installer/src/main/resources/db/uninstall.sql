-- Drops the metadata schema's objects.
drop view ords_metadata.plsql_gateway_config;
drop table ords_metadata.plsql_gateway_users;
drop view ords_metadata.user_ords_properties;
drop table ords_metadata.ords_properties;
drop view ords_metadata.ords_version;
drop table ords_metadata.ords_schema_version;
