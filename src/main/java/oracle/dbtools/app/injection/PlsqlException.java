package oracle.dbtools.app.injection;

/** The predefined PL/SQL exceptions that an implicit conversion can raise. */
enum PlsqlException {
    VALUE_ERROR,
    INVALID_NUMBER
}
