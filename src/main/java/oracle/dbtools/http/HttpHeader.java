/*
 * Holds HTTP header names as string constants; the private constructor prevents instances.
 */
package oracle.dbtools.http;

/**
 * Names of HTTP headers.
 */
public final class HttpHeader {
    private HttpHeader() {
    }

    public static final String AUTHORIZATION = "Authorization";
    public static final String COOKIE = "Cookie";
    public static final String SET_COOKIE = "Set-Cookie";
}
