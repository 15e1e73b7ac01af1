/*
 * Range predicate shared through INSTANCE: isInRange(2) is true, isInRange(4) and isInRange(-1)
 * are false.
 */
package unnamed;

// Accepts only the values 0 to 3.
public final class SmallIntFilter implements ProtoFieldInfo {
    public static final ProtoFieldInfo INSTANCE = new SmallIntFilter();

    @Override
    public final boolean isInRange(int value) {
        return value == 0 || value == 1 || value == 2 || value == 3;
    }
}
