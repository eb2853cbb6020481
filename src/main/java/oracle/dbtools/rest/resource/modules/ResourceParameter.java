package oracle.dbtools.rest.resource.modules;

/**
 * A parameter of a resource handler.
 */
public interface ResourceParameter {
    /**
     * The system a parameter's type name is given in.
     */
    enum TypeSystem {
        /** The names the metadata schema keeps: <code>STRING</code>, <code>INT</code>, ... or a database type. */
        DATABASE
    }
}
