/*
 * A CharPredicate whose toString always returns the text set in the constructor, while the
 * constructor's argument is not used.
 */
package unnamed;

public class NoneMatcher extends CharPredicate {
    public final String description;

    public NoneMatcher(String str) {
        this.description = "CharMatcher.none()";
    }

    @Override // java.lang.Object
    public final String toString() {
        return this.description;
    }
}
