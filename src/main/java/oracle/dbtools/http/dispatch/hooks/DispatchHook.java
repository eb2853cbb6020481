package oracle.dbtools.http.dispatch.hooks;

/**
 * A procedure run before a module's handlers are dispatched, named by the module's pre-hook.
 */
public interface DispatchHook {
    /** The name of the procedure. */
    String name();
}
