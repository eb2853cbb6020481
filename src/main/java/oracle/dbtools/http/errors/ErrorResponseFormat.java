package oracle.dbtools.http.errors;

/**
 * The format of error pages: AUTO picks JSON or HTML from the request's Accept header.
 */
public enum ErrorResponseFormat {
    AUTO, HTML, JSON
}
