package unnamed;

public final class OpaqueValue {
    @Override
    public final boolean equals(Object p1) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
