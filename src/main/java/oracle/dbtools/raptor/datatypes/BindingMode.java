package oracle.dbtools.raptor.datatypes;

/**
 * How a value passes between a call and its program: in, out, both, or as the value a function returns.
 */
public enum BindingMode {
    IN, OUT, IN_OUT, RETURN
}
