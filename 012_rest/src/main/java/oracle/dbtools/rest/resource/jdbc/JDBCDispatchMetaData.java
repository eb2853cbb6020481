package oracle.dbtools.rest.resource.jdbc;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * A resource module loaded from the metadata schema, dispatchable by its metadata.
 */
public class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {
    private final ServletRequests requests;
    private final DispatchMetaData metaData;

    public JDBCDispatchMetaData(final ServletRequests requests, final DispatchMetaData metaData) {
        this.requests = requests;
        this.metaData = metaData;
    }

    @Override
    public DispatchMetaData metaData() {
        return metaData;
    }
}
