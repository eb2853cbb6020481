package oracle.dbtools.rest.resource.objects.jdbc;

/**
 * The kinds of database object that can be REST-enabled, as the metadata names them.
 */
public enum JDBCObjectType {
	TABLE, VIEW, PACKAGE, PROCEDURE, FUNCTION
}
