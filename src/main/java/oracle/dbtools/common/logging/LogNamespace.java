package oracle.dbtools.common.logging;

/**
 * The logger names the program logs under.
 */
public enum LogNamespace {
    PRODUCT("oracle.dbtools");

    private final String namespace;

    LogNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String namespace() {
        return namespace;
    }
}
