/*
 * Accepts a status code only if it lies from 0 to 3 inclusive.
 */
package unnamed;

public final class StatusValidator implements ProtoFieldInfo {
    public static final ProtoFieldInfo INSTANCE = new StatusValidator();

    @Override // unnamed.ProtoFieldInfo
    public final boolean isValid(int i) {
        return i == 0 || i == 1 || i == 2 || i == 3;
    }
}
