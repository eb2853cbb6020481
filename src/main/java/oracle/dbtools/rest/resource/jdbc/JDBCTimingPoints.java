package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.timing.TimingPoint;

/**
 * The steps of serving REST resources from the database that are timed.
 */
public final class JDBCTimingPoints {
    /** Reading the metadata of a REST-enabled object. */
    public static final TimingPoint OBJECT_METADATA = new TimingPoint(TimingPoint.FINE_TIMING, "Object Metadata");

    private JDBCTimingPoints() {
    }
}
