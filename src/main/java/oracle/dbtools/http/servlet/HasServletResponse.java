/*
 * Implemented by whatever writes a complete response for a request, such as the static-resource
 * handler.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Something that can write a whole response.
 */
public interface HasServletResponse {
    void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
