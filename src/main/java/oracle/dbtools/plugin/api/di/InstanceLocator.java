package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Finds the instances of a type: those bound in the scope, else one of each provider, in priority order.
 */
public interface InstanceLocator {
    /** The request attribute that holds the request's {@link InstanceLocator}. */
    String INSTANCE_LOCATOR_ATTRIBUTE = InstanceLocator.class.getName();

    <T> Iterable<T> select(Class<T> type);

    <T> Iterable<T> select(TypeQualifier<T> qualifier);
}
