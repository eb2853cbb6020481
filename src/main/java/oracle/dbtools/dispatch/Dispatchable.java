package oracle.dbtools.dispatch;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;

/**
 * Something a request of type <em>T</em> can be dispatched to, described by its metadata.
 */
public interface Dispatchable<T> {
    DispatchMetaData metaData();

    /** Serves the request through the method, chosen of one of the metadata's path templates. */
    void dispatch(T request, HttpServletResponse response, MethodMetaData method) throws IOException;
}
