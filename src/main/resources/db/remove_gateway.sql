-- Stops the runtime user proxying to the PL/SQL gateway user.
delete from ords_metadata.plsql_gateway_users where plsql_gateway_user = :gateway_user and runtime_user = :runtime_user;
