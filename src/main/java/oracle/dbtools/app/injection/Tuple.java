/*
 * Pairs two values fixed at construction and prints them as (a, b).
 */
package oracle.dbtools.app.injection;

/** An immutable pair. */
class Tuple<A, B> {
    final A a;
    final B b;

    Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
