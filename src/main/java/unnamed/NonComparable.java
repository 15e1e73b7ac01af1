package unnamed;

/**
 * Makes sure {@code hashCode} and {@code equals} are never used:
 * both always throw.
 */
public final class NonComparable {
    @Override
    public final boolean equals(final Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
