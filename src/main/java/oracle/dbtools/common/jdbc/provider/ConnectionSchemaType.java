package oracle.dbtools.common.jdbc.provider;

/**
 * Whose connection a request needs: the mapped schema's or an administrator's.
 */
public enum ConnectionSchemaType {
    DEFAULT, ADMINISTRATOR, CDB_ADMINISTRATOR, TARGET_BASED_ADMINISTRATOR
}
