package oracle.dbtools.dispatch;

/**
 * Who made a dispatchable resource: a user's resource module, or a database object a user REST-enabled.
 */
public enum DispatchableResourceType {
    USER_DEFINED_RESOURCE, USER_ENABLED_RESOURCE
}
