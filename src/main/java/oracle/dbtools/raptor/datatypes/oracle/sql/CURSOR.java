package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Types;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * The type of a cursor (a <code>REF CURSOR</code>), read back as a result set.
 */
public final class CURSOR extends DataType {
    public CURSOR() {
        super("REF CURSOR", Types.REF_CURSOR);
    }
}
