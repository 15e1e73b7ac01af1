/*
 * Accepts an event type code only if it lies from 0 to 4 inclusive.
 */
package unnamed;

public final class EventTypeValidator implements ValueVerifier {
    public static final ValueVerifier INSTANCE = new EventTypeValidator();

    @Override

    public final boolean isValid(int i) {
        return i == 0 || i == 1 || i == 2 || i == 3 || i == 4;
    }
}
