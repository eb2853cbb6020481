package oracle.dbtools.dispatch;

import oracle.dbtools.http.dispatch.DispatchMetaData;

/**
 * Something a request of type <em>T</em> can be dispatched to, described by its metadata.
 */
public interface Dispatchable<T> {
    DispatchMetaData metaData();
}
