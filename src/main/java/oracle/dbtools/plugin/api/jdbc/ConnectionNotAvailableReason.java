package oracle.dbtools.plugin.api.jdbc;

/**
 * Why a database or schema connection could not be had.
 */
public enum ConnectionNotAvailableReason {
    NOT_AUTHORIZED_OR_NOT_FOUND, SERVER_REJECTED_CONNECTION, CLIENT_COULD_NOT_ESTABLISH_CONNECTION
}
