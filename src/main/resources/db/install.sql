-- Creates the metadata schema: its version, the user properties, the PL/SQL gateway users, the pool
-- configuration that the URL mapping reads, and the REST, privilege and OAuth metadata the program reads.
-- The user_ords_* objects are plain tables, but for the views user_ords_properties, user_ords_schemas (the row
-- of the schema the connection is set to) and user_ords_services (what the modules and enabled objects serve).
create schema ords_public_user;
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
-- The URL mapping: a BASE_PATH row maps the uri to the schema workspace_identifier.
create table ords_metadata.unified_pool_config (
  schema_type varchar(20),
  pool_name varchar(128),
  schema_name varchar(128),
  workspace_name varchar(128),
  workspace_identifier varchar(128),
  type varchar(20),
  uri varchar(256),
  updated timestamp,
  tenant_id decimal(20),
  enc_key varchar(64) for bit data,
  mac_key varchar(64) for bit data);
create view ords_metadata.pool_config (pool_name, workspace_identifier, uri, type, updated, tenant_id, enc_key, mac_key) as
  select pool_name, workspace_identifier, uri, type, updated, tenant_id, enc_key, mac_key from ords_metadata.unified_pool_config;
create view ords_metadata.user_ords_schemas (parsing_schema, pattern) as
  select workspace_identifier, uri from ords_metadata.unified_pool_config
  where type = 'BASE_PATH' and schema_type in ('ORDS', 'BOTH') and workspace_identifier = current schema;
-- REST modules, their templates, handlers and parameters, and the enabled objects.
create table ords_metadata.user_ords_modules (
  id decimal(20) not null primary key,
  name varchar(255),
  uri_prefix varchar(255),
  status varchar(30),
  items_per_page decimal(10),
  origins_allowed varchar(255),
  comments varchar(4000),
  pre_hook varchar(255));
create table ords_metadata.user_ords_templates (
  id decimal(20) not null primary key,
  module_id decimal(20),
  uri_template varchar(255),
  priority decimal(3),
  etag_type varchar(30),
  etag_query varchar(4000),
  comments varchar(4000));
create table ords_metadata.user_ords_handlers (
  id decimal(20) not null primary key,
  template_id decimal(20),
  source_type varchar(255),
  method varchar(10),
  source clob,
  items_per_page decimal(10),
  mimes_allowed varchar(255),
  comments varchar(4000));
create table ords_metadata.user_ords_parameters (
  id decimal(20) not null primary key,
  handler_id decimal(20),
  name varchar(255),
  bind_variable_name varchar(255),
  source_type varchar(30),
  access_method varchar(10),
  param_type varchar(30),
  comments varchar(4000));
create table ords_metadata.user_ords_objects (
  id decimal(20) not null primary key,
  parsing_object varchar(128));
create table ords_metadata.user_ords_enabled_objects (
  id decimal(20) not null primary key,
  parsing_object varchar(128),
  object_alias varchar(128),
  type varchar(30));
create table ords_metadata.user_ords_obj_members (
  object_id decimal(20),
  parsing_member varchar(128),
  member_alias varchar(128),
  type varchar(128),
  visible varchar(10),
  "ORDER" int);
-- Roles, privileges and what each privilege protects.
create table ords_metadata.user_ords_roles (
  id decimal(20) not null primary key,
  name varchar(255));
create table ords_metadata.user_ords_privileges (
  id decimal(20) not null primary key,
  name varchar(255),
  label varchar(255),
  description varchar(4000));
create table ords_metadata.user_ords_privilege_roles (
  privilege_id decimal(20),
  role_id decimal(20),
  role_name varchar(255));
create table ords_metadata.user_ords_privilege_mappings (
  privilege_id decimal(20),
  pattern varchar(255));
create table ords_metadata.user_ords_privilege_modules (
  privilege_id decimal(20),
  module_name varchar(255));
-- The services: each handler of a module, under the privilege that names the module, and the handlers an enabled
-- object has by its type (a table's or view's rows and items, a program's call, a package's members); ':' || 'id' is
-- the item's pattern, written so that the installer reads no bind in it.
create view ords_metadata.user_ords_services (id, module_id, handler_id, name, base_path, pattern, method, source_type,
    status, template_id, priority, privilege_name, items_per_page, pre_hook, source) as
  select m.id, m.id, h.id, m.name, m.uri_prefix, t.uri_template, h.method, h.source_type, m.status, t.id, t.priority,
    (select min(p.name) from ords_metadata.user_ords_privileges p, ords_metadata.user_ords_privilege_modules pm
      where pm.privilege_id = p.id and pm.module_name = m.name),
    coalesce(h.items_per_page, m.items_per_page), m.pre_hook, h.source
  from ords_metadata.user_ords_modules m, ords_metadata.user_ords_templates t, ords_metadata.user_ords_handlers h
  where t.module_id = m.id and h.template_id = t.id
  union all
  select o.id, o.id, case when s.kind = 'TABLE' then o.id else 0 end, o.parsing_object, '/' || o.object_alias || '/',
    rtrim(s.pattern), rtrim(s.method), rtrim(s.source_type), 'PUBLISHED', s.template_id, 0, cast(null as varchar(255)),
    cast(null as decimal(10)), cast(null as varchar(255)), cast(null as clob)
  from ords_metadata.user_ords_enabled_objects o,
    (select 'TABLE', '.', 'GET', 'object/table', 1 from sysibm.sysdummy1
    union all select 'TABLE', '.', 'POST', 'object/action;type=insert', 1 from sysibm.sysdummy1
    union all select 'TABLE', ':' || 'id', 'GET', 'object/item', 2 from sysibm.sysdummy1
    union all select 'TABLE', ':' || 'id', 'PUT', 'object/action;type=update', 2 from sysibm.sysdummy1
    union all select 'TABLE', ':' || 'id', 'DELETE', 'object/action;type=delete', 2 from sysibm.sysdummy1
    union all select 'PROCEDURE', '.', 'POST', 'object/execute', 1 from sysibm.sysdummy1)
    s (kind, pattern, method, source_type, template_id)
  where s.kind = case o.type when 'VIEW' then 'TABLE' when 'FUNCTION' then 'PROCEDURE' else o.type end
  union all
  select o.id, o.id, 0, o.parsing_object, '/' || o.object_alias || '/', b.member_alias, 'POST', 'object/execute',
    'PUBLISHED', b."ORDER", 0, cast(null as varchar(255)), cast(null as decimal(10)), cast(null as varchar(255)),
    cast(o.parsing_object || '.' || b.parsing_member as clob)
  from ords_metadata.user_ords_enabled_objects o, ords_metadata.user_ords_obj_members b
  where o.type = 'PACKAGE' and b.object_id = o.id;
-- OAuth clients, their roles and privileges, the approvals users gave them with the privileges approved, and the
-- sessions of the tokens issued (each token with its expiry); the OAUTH functions number their rows from oauth_ids.
create sequence ords_metadata.oauth_ids as bigint start with 1;
create table ords_metadata.user_ords_clients (
  id decimal(20) not null primary key,
  client_id varchar(255),
  name varchar(255),
  client_secret varchar(255),
  auth_flow varchar(30),
  response_type varchar(30),
  redirect_uri varchar(4000),
  support_uri varchar(4000),
  support_email varchar(255),
  logo_content_type varchar(255));
create table ords_metadata.user_ords_client_roles (
  client_id decimal(20),
  role_id decimal(20));
create table ords_metadata.user_ords_client_privileges (
  client_priv_client_id decimal(20),
  priv_id decimal(20),
  name varchar(255),
  label varchar(255),
  description varchar(4000));
create table ords_metadata.user_ords_approvals (
  approval_id decimal(20) not null primary key,
  user_name varchar(255),
  icon_id decimal(20),
  status varchar(30));
create table ords_metadata.user_ords_approval_privileges (
  approval_id decimal(20),
  privilege_id decimal(20));
create table ords_metadata.user_ords_pending_approvals (
  pending_id decimal(20) not null primary key,
  state varchar(4000),
  pending_created_by varchar(255),
  approval_user varchar(255),
  client_id decimal(20),
  client_name varchar(255),
  redirect_uri varchar(4000),
  response_type varchar(30),
  approval_id decimal(20),
  unique (state, pending_created_by));
create table ords_metadata.user_ords_sessions (
  id decimal(20) not null primary key,
  user_name varchar(255),
  approval_id decimal(20),
  state clob,
  access_token varchar(255),
  access_expires timestamp,
  refresh_token varchar(255),
  refresh_expires timestamp,
  first_party_token varchar(255),
  first_party_expires timestamp,
  auth_code_token varchar(255),
  auth_code_expires timestamp);
