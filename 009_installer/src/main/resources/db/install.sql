-- Creates the metadata schema: its version, the user properties and the PL/SQL gateway users.
create table ords_metadata.ords_schema_version (version varchar(30) not null);
insert into ords_metadata.ords_schema_version (version) values (:version);
create view ords_metadata.ords_version (version) as select version from ords_metadata.ords_schema_version;
create table ords_metadata.ords_properties (
  "KEY" varchar(255) not null primary key,
  "VALUE" varchar(4000),
  scope varchar(30) default 'DATABASE',
  visibility varchar(30) default 'PRIVATE',
  comments varchar(4000),
  created_by varchar(255),
  created_on timestamp default current_timestamp,
  updated_by varchar(255),
  updated_on timestamp);
create view ords_metadata.user_ords_properties ("KEY", "VALUE", scope, visibility, comments, created_by, created_on, updated_by, updated_on) as
  select "KEY", "VALUE", scope, visibility, comments, created_by, created_on, updated_by, updated_on from ords_metadata.ords_properties;
create table ords_metadata.plsql_gateway_users (
  plsql_gateway_user varchar(255) not null,
  runtime_user varchar(255) not null);
create view ords_metadata.plsql_gateway_config (plsql_gateway_user, runtime_user) as
  select plsql_gateway_user, runtime_user from ords_metadata.plsql_gateway_users;
