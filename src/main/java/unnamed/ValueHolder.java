/*
 * A final class whose equals and hashCode overrides are declared final.
 */
package unnamed;

public final class ValueHolder {
    @Override
    public final boolean equals(Object other) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
