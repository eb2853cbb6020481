-- Lets the runtime user proxy to the PL/SQL gateway user.
delete from ords_metadata.plsql_gateway_users where runtime_user = :runtime_user;
insert into ords_metadata.plsql_gateway_users (plsql_gateway_user, runtime_user) values (:gateway_user, :runtime_user);
