/*
 * Holds one static method whose body does nothing and returns immediately.
 */
package unnamed;

public final class NoOpUtils {
    public static void doNothing() {
        // Intentionally empty.
    }
}
