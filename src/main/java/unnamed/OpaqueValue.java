/*
 * Final class that supplies its own overrides of both equals and hashCode.
 */
package unnamed;

public final class OpaqueValue {
    @Override
    public final boolean equals(Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
