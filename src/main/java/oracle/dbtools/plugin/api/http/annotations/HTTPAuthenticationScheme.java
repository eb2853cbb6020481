package oracle.dbtools.plugin.api.http.annotations;

/**
 * The authentication schemes a resource accepts.
 */
public enum HTTPAuthenticationScheme {
    ANY
}
