/*
 * Holds the fields of one handler parameter, copies them so that a Handler copy can change its
 * parameters apart from the original, and defines their order and equality. The order, equals and
 * hashCode all use the same four fields: order, name, paramType and sourceType.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * A parameter of a handler: declared in the metadata, found in its source (implicit) or taken from the URI.
 * Parameters order by their position in the handler, then by name and type.
 */
public class Parameter implements Comparable<Parameter> {
    /**
     * Sorts by order first, then name, type and source, each with nulls first; orders 0 and 1 sort
     * 0 first, and with equal orders a null name comes before "a".
     */
    private static final Comparator<Parameter> ORDER = Comparator.<Parameter>comparingInt(p -> p.order)
        .thenComparing(p -> p.name, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(p -> p.paramType, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(p -> p.sourceType, Comparator.nullsFirst(Comparator.naturalOrder()));

    public String name;
    public String bindName;
    public String sourceType;
    public String paramType;
    public String accessMethod;
    public String comments;
    public int order;
    public boolean implicit;
    public String pattern;

    /**
     * Copies each field; Handler.copy calls this for each parameter.
     */
    Parameter copy() {
        final Parameter copy = new Parameter();
        copy.name = name;
        copy.bindName = bindName;
        copy.sourceType = sourceType;
        copy.paramType = paramType;
        copy.accessMethod = accessMethod;
        copy.comments = comments;
        copy.order = order;
        copy.implicit = implicit;
        copy.pattern = pattern;
        return copy;
    }

    @Override
    public int compareTo(Parameter other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows compareTo, so two parameters that differ only in bindName,
        // accessMethod, comments, implicit or pattern are equal.
        return other instanceof Parameter && compareTo((Parameter) other) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal parameters have equal hashes.
        return Objects.hash(order, name, paramType, sourceType);
    }

    @Override
    public String toString() {
        return "name: " + name + ", bind: " + bindName + ", source: " + sourceType + ", type: " + paramType + ", access: "
            + accessMethod;
    }
}
