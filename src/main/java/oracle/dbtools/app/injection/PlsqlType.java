package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import oracle.dbtools.parser.ParseNode;

/**
 * The PL/SQL type of a symbol or expression. Values of an injectable type (character data, or
 * something holding it) can carry SQL text from a source to EXECUTE IMMEDIATE.
 */
public abstract class PlsqlType {

    enum TYPECLASS {SCALAR, RECORD, COLLECTION, FUNCTION, EXCEPTION, SCOPE, ELLIPSIS, UNRESOLVED}

    enum ScalarClass {BOOLEAN, NUMERIC, CHAR, DATE, BLOB, CLOB}

    enum ScalarType {
        BOOLEAN(ScalarClass.BOOLEAN),
        NUMBER(ScalarClass.NUMERIC), PLS_INTEGER(ScalarClass.NUMERIC), BINARY_INTEGER(ScalarClass.NUMERIC),
        SIMPLE_INTEGER(ScalarClass.NUMERIC), NATURAL(ScalarClass.NUMERIC), NATURALN(ScalarClass.NUMERIC),
        POSITIVE(ScalarClass.NUMERIC), POSITIVEN(ScalarClass.NUMERIC), SIGNTYPE(ScalarClass.NUMERIC),
        INTEGER(ScalarClass.NUMERIC), INT(ScalarClass.NUMERIC), SMALLINT(ScalarClass.NUMERIC),
        DECIMAL(ScalarClass.NUMERIC), DEC(ScalarClass.NUMERIC), NUMERIC(ScalarClass.NUMERIC),
        FLOAT(ScalarClass.NUMERIC), REAL(ScalarClass.NUMERIC), DOUBLE_PRECISION(ScalarClass.NUMERIC),
        BINARY_FLOAT(ScalarClass.NUMERIC), BINARY_DOUBLE(ScalarClass.NUMERIC),
        SIMPLE_FLOAT(ScalarClass.NUMERIC), SIMPLE_DOUBLE(ScalarClass.NUMERIC),
        CHAR(ScalarClass.CHAR), NCHAR(ScalarClass.CHAR), CHARACTER(ScalarClass.CHAR), VARCHAR2(ScalarClass.CHAR),
        NVARCHAR2(ScalarClass.CHAR), VARCHAR(ScalarClass.CHAR), STRING(ScalarClass.CHAR), LONG(ScalarClass.CHAR),
        RAW(ScalarClass.CHAR), LONG_RAW(ScalarClass.CHAR), ROWID(ScalarClass.CHAR), UROWID(ScalarClass.CHAR),
        DATE(ScalarClass.DATE), TIMESTAMP(ScalarClass.DATE), TIMESTAMP_WITH_TIME_ZONE(ScalarClass.DATE),
        TIMESTAMP_WITH_LOCAL_TIME_ZONE(ScalarClass.DATE), INTERVAL_YEAR_TO_MONTH(ScalarClass.DATE),
        INTERVAL_DAY_TO_SECOND(ScalarClass.DATE),
        BLOB(ScalarClass.BLOB), BFILE(ScalarClass.BLOB),
        CLOB(ScalarClass.CLOB), NCLOB(ScalarClass.CLOB);

        final ScalarClass scalarClass;

        ScalarType(ScalarClass scalarClass) {
            this.scalarClass = scalarClass;
        }

        /**
         * @param name a type name as written or as the dictionary gives it, e.g. "varchar2" or
         *            "TIMESTAMP WITH TIME ZONE"
         * @return the type, or null when the name is not a scalar type
         */
        static ScalarType fromString(String name) {
            if (name == null) {
                return null;
            }
            try {
                return valueOf(name.trim().toUpperCase().replaceAll("\\s+", "_"));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    abstract TYPECLASS getTypeClass();

    /** Can a value of this type carry SQL text? */
    abstract boolean isInjectable();

    /** Can a value of the other type be assigned to this one? */
    boolean isConvertibleFrom(PlsqlType other) {
        return other != null && other.getTypeClass() == getTypeClass();
    }

    /** A type no SQL text can be injected through. */
    static PlsqlType safeType() {
        return new Scalar(ScalarType.NUMBER);
    }

    /** A type of unknown values, assumed to carry SQL text. */
    static PlsqlType dangerousType() {
        return new Scalar(ScalarType.VARCHAR2);
    }

    static ValueNode.ExprNode safeExprNode(ParseNode pos) {
        return new ValueNode.ExprNode(pos, safeType());
    }

    static class Scalar extends PlsqlType {
        private final ScalarType type;
        private final int size;

        Scalar(ScalarType type) {
            this(type, -1);
        }

        /** @param size length or precision, -1 when unknown */
        Scalar(ScalarType type, int size) {
            this.type = type;
            this.size = size;
        }

        ScalarClass getScalarClass() {
            return type.scalarClass;
        }

        ScalarType getScalarType() {
            return type;
        }

        int getScalarSize() {
            return size;
        }

        @Override
        TYPECLASS getTypeClass() {
            return TYPECLASS.SCALAR;
        }

        @Override
        boolean isInjectable() {
            return getScalarClass() == ScalarClass.CHAR || getScalarClass() == ScalarClass.CLOB;
        }

        @Override
        boolean isConvertibleFrom(PlsqlType other) {
            // no implicit conversion between BOOLEAN and the other scalars
            return super.isConvertibleFrom(other)
                    && (getScalarClass() == ScalarClass.BOOLEAN) == (((Scalar) other).getScalarClass() == ScalarClass.BOOLEAN);
        }

        @Override
        public String toString() {
            return type + (size < 0 ? "" : "(" + size + ")");
        }
    }

    static class Record extends PlsqlType {
        final LinkedHashMap<String, PlsqlType> fields;

        Record() {
            this(new LinkedHashMap<>());
        }

        Record(LinkedHashMap<String, PlsqlType> fields) {
            this.fields = fields;
        }

        @Override
        TYPECLASS getTypeClass() {
            return TYPECLASS.RECORD;
        }

        @Override
        boolean isInjectable() {
            for (PlsqlType field : fields.values()) {
                if (field == null || field.isInjectable()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "RECORD" + fields;
        }
    }

    static class Collection extends PlsqlType {
        private final PlsqlType elementType;

        /** @param elementType the element type, null when unknown */
        Collection(PlsqlType elementType) {
            this.elementType = elementType;
        }

        PlsqlType collectionOf() {
            return elementType == null ? dangerousType() : elementType;
        }

        @Override
        TYPECLASS getTypeClass() {
            return TYPECLASS.COLLECTION;
        }

        @Override
        boolean isInjectable() {
            return collectionOf().isInjectable();
        }

        @Override
        public String toString() {
            return "COLLECTION OF " + elementType;
        }
    }

    /** A subprogram name with all its overloaded signatures. */
    static class Function extends PlsqlType {
        private final List<FuncFormal> overloads = new ArrayList<>();

        Function(FuncFormal formal) {
            overloads.add(formal);
        }

        /**
         * Adds a signature, unless one with the same parameters is there already (a body after
         * its declaration).
         *
         * @return the signature kept for these parameters
         */
        FuncFormal addSignature(FuncFormal formal) {
            for (FuncFormal existing : overloads) {
                if (sameParms(existing, formal)) {
                    return existing;
                }
            }
            overloads.add(formal);
            return formal;
        }

        private static boolean sameParms(FuncFormal a, FuncFormal b) {
            if (a.getParms().size() != b.getParms().size() || a.getResultIdx() != b.getResultIdx()) {
                return false;
            }
            for (int i = 0; i < a.getParms().size(); i++) {
                ParmSpec pa = a.getParms().get(i), pb = b.getParms().get(i);
                if (!String.valueOf(pa.getName()).equalsIgnoreCase(String.valueOf(pb.getName()))
                        || pa.getMode() != pb.getMode()) {
                    return false;
                }
            }
            return true;
        }

        List<FuncFormal> getOverloads() {
            return overloads;
        }

        /**
         * Picks the first overload the arguments fit: positional ones in order, named ones by name,
         * and every parameter left over has a default. Failing that, the first overload they fit
         * ignoring defaults.
         *
         * @return the overload and where each argument goes, or null when none fits
         */
        FuncFormalResolved resolveArguments(List<ValueNode.ArgNode> args) {
            for (boolean needDefaults : new boolean[] {true, false}) {
                for (FuncFormal formal : overloads) {
                    int[] argsToParms = fit(formal, args, needDefaults);
                    if (argsToParms != null) {
                        return new FuncFormalResolved(formal, argsToParms);
                    }
                }
            }
            return null;
        }

        private static int[] fit(FuncFormal formal, List<ValueNode.ArgNode> args, boolean needDefaults) {
            List<ParmSpec> parms = formal.getParms();
            boolean[] used = new boolean[parms.size()];
            if (formal.getResultIdx() >= 0) {
                used[formal.getResultIdx()] = true;
            }
            int[] argsToParms = new int[args.size()];
            int next = 0;
            for (int a = 0; a < args.size(); a++) {
                ValueNode.ArgNode arg = args.get(a);
                int p = -1;
                if (arg != null && arg.getNamedArg() != null) {
                    for (int i = 0; i < parms.size(); i++) {
                        if (!used[i] && arg.getNamedArg().getName().equalsIgnoreCase(parms.get(i).getName())) {
                            p = i;
                        }
                    }
                } else {
                    while (next < parms.size() && used[next]) {
                        next++;
                    }
                    p = next < parms.size() ? next : -1;
                }
                if (p < 0) {
                    return null;
                }
                used[p] = true;
                argsToParms[a] = p;
            }
            for (int i = 0; needDefaults && i < parms.size(); i++) {
                if (!used[i] && !parms.get(i).isDefaulted()) {
                    return null;
                }
            }
            return argsToParms;
        }

        @Override
        TYPECLASS getTypeClass() {
            return TYPECLASS.FUNCTION;
        }

        @Override
        boolean isInjectable() {
            return false;
        }

        @Override
        public String toString() {
            return "FUNCTION" + overloads;
        }

        /** An overload chosen for a call, and the parameter index of each argument. */
        static class FuncFormalResolved {
            final FuncFormal formal;
            final int[] argsToParms;

            FuncFormalResolved(FuncFormal formal, int[] argsToParms) {
                this.formal = formal;
                this.argsToParms = argsToParms;
            }

            /** @return the result parameter, null for a procedure */
            ParmSpec getResultParm() {
                return formal.getResultIdx() < 0 ? null : formal.getParms().get(formal.getResultIdx());
            }
        }
    }

    /** The type of a scope: a package, schema or block. */
    static class Scope extends PlsqlType {
        @Override
        TYPECLASS getTypeClass() {
            return TYPECLASS.SCOPE;
        }

        @Override
        boolean isInjectable() {
            return false;
        }

        @Override
        public String toString() {
            return "SCOPE";
        }
    }

    /** The type of a '...' parameter: any values at all. */
    static class Ellipsis extends PlsqlType {
        @Override
        TYPECLASS getTypeClass() {
            return TYPECLASS.ELLIPSIS;
        }

        @Override
        boolean isInjectable() {
            return true;
        }

        @Override
        public String toString() {
            return "...";
        }
    }
}
