package oracle.dbtools.app.injection;

import java.util.EnumSet;

public class TypeConversion {
    /**
     * Identifies the conversion exceptions 
     * merging two declarations together causes.
     * 
     * If one value is declared as 'a' and one as
     * 'b', then 'a' might be converted to 'b' or
     * 'b' might be converted to 'a' and exceptions
     * evaluated accordingly. Order of incoming 
     * types not significant.
     * 
     * TODO: Note. This could be tightened up by
     * ignoring certain types of exception. For 
     * example, an EXCEPTION_INIT could declare its
     * own OTHER exception. The wizard stops short
     * at that.
     * 
     * @param a 1st type involved in merge.
     * @param b 2nd type involved in merge.
     * @return The exceptions that might arise.
     */
    static EnumSet<PlsqlException> exceptionsFromMerge( PlsqlType a, PlsqlType b ) {
        final EnumSet<PlsqlException> exceptions;
        
        exceptions = conversionExceptions( a, b );
        exceptions.addAll( conversionExceptions( b, a ) );
        return(exceptions);
    }
    
    /**
     * Identify the exceptions that might arise due
     * to an attempted conversion from one type to 
     * another.
     * 
     * @param from The 'from' type.
     * @param to The 'to' type.
     * @return The exceptions that might arise.
     */
    static EnumSet<PlsqlException> conversionExceptions( PlsqlType from, PlsqlType to ) {
        if (from.getTypeClass() == PlsqlType.TYPECLASS.SCALAR &&
            to.getTypeClass() == PlsqlType.TYPECLASS.SCALAR) {
            final PlsqlType.Scalar tos, froms;

            tos = (PlsqlType.Scalar)to;
            froms = (PlsqlType.Scalar)from;

            switch (tos.getScalarClass()) {
                case BOOLEAN:
                    if (froms.getScalarClass() == PlsqlType.ScalarClass.BOOLEAN)
                        return(EnumSet.noneOf( PlsqlException.class));
                    return(EnumSet.of( PlsqlException.VALUE_ERROR ));
                case NUMERIC:        
                    return(toNumericExceptions( froms, tos ));
                case CHAR:
                    return(toCharacterExceptions( froms, tos ));
                case DATE:
                    return(toDateTimeExceptions( froms, tos ));
                case BLOB:
                case CLOB:
                    return(toLobExceptions( froms, tos));
            }
        }
        if (from.getTypeClass() == to.getTypeClass())
            return(EnumSet.noneOf( PlsqlException.class));
        throw new IllegalArgumentException( "Unable to convert from " + from + " to " + to );
    }
    
    private static EnumSet<PlsqlException> toNumericExceptions( PlsqlType.Scalar from, PlsqlType.Scalar to ) {
        assert to.getScalarClass() == PlsqlType.ScalarClass.NUMERIC;

        switch( from.getScalarClass()) {
            case BOOLEAN:   // no implicit conversion between boolean and others
                return(EnumSet.of( PlsqlException.INVALID_NUMBER, PlsqlException.VALUE_ERROR ));
                
            case NUMERIC:
                if (from.getScalarType() == to.getScalarType()) {
                
                    if (from.getScalarType() == PlsqlType.ScalarType.NUMBER) {

                        // TODO: ignore precision concerns.
                        if (!scalarSizeSafe( from, to ))
                            return(EnumSet.of( PlsqlException.VALUE_ERROR ));
                        return(EnumSet.noneOf( PlsqlException.class));
                    }
                    // popular types have unknown scale. assume value error to stop false positives.
                    if (!scalarSizeSafe( from, to ))
                        return(EnumSet.of( PlsqlException.VALUE_ERROR ));
                    return(EnumSet.noneOf( PlsqlException.class));
                }
                
                // binary_float to binary_double is OK.
                if (   from.getScalarType() == PlsqlType.ScalarType.BINARY_FLOAT 
                    && to.getScalarType() == PlsqlType.ScalarType.BINARY_DOUBLE) {
                    return(EnumSet.noneOf( PlsqlException.class));
                }
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));
                        
            case CHAR:
                return(EnumSet.of( PlsqlException.INVALID_NUMBER, PlsqlException.VALUE_ERROR ));
                        
            case DATE:
            case BLOB:
            case CLOB:
                return(EnumSet.of( PlsqlException.INVALID_NUMBER ));
                        
        }
        throw new NullPointerException( "Unexpected ScalarClass " + from.getScalarClass() );
    }
        
    private static EnumSet<PlsqlException> toCharacterExceptions( PlsqlType.Scalar from, PlsqlType.Scalar to ) {
        assert to.getScalarClass() == PlsqlType.ScalarClass.CHAR;
                
        switch( from.getScalarClass()) {
            case BOOLEAN:
            case NUMERIC:
            case DATE:
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));
            case CHAR:
                if (from.getScalarType() == to.getScalarType() && scalarSizeSafe( from, to ))
                    return(EnumSet.noneOf( PlsqlException.class));
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));
            case BLOB:
            case CLOB:
                switch (from.getScalarType()) {
                    case BLOB:
                    case CLOB:
                    case NCLOB:
                        return(EnumSet.of( PlsqlException.VALUE_ERROR ));
                }
                break;
            }
        throw new NullPointerException( "Unexpected ScalarClass " + from.getScalarClass() );
    }
    
    private static EnumSet<PlsqlException> toDateTimeExceptions( PlsqlType.Scalar from, PlsqlType.Scalar to ) {
        assert to.getScalarClass() == PlsqlType.ScalarClass.DATE;
        
        switch( from.getScalarClass()) {
            case BOOLEAN:
            case NUMERIC:
            case BLOB:
            case CLOB:
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));
            case CHAR:
                // may throw exceptions if the string does not represent a valid date, but there is a conversion available.
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));            
            case DATE:
                // all date fit into timestamps. from datetime to date, time info is dropped.
                return(EnumSet.noneOf( PlsqlException.class));
        }
        throw new NullPointerException( "Unexpected ScalarClass " + from.getScalarClass() );
    }   
    
    private static boolean scalarSizeSafe( int fromSize, int toSize ) {
        if (toSize == -1 ||   // don't check precision.
            fromSize == -1) { // not likely since from is invariably simple.
            return(false);
        }
        if (toSize >= fromSize) 
            return(true);
        return(false);
    }
    
    private static boolean scalarSizeSafe( PlsqlType.Scalar from, PlsqlType.Scalar to ) {
        return(scalarSizeSafe( from.getScalarSize(), to.getScalarSize()));
    } 
    
    private static EnumSet<PlsqlException> toLobExceptions( PlsqlType.Scalar from, PlsqlType.Scalar to ) {     
        switch( from.getScalarClass()) {
            case BOOLEAN:
            case NUMERIC:
            case CHAR:
            case DATE:
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));
            case BLOB:
            case CLOB:
                if (from.getScalarType() == to.getScalarType() && scalarSizeSafe( from, to ))
                    return(EnumSet.noneOf( PlsqlException.class));
                return(EnumSet.of( PlsqlException.VALUE_ERROR ));
        }
        throw new NullPointerException( "Unexpected ScalarClass " + from.getScalarClass() );    
    }
}
