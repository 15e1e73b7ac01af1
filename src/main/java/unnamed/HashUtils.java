/*
 * Spreads an object's hashCode by multiply, rotate-left by 15, multiply; null hashes to 0.
 */
package unnamed;

import javax.annotation.CheckForNull;

public final class HashUtils {
    public static int smearHashCode(@CheckForNull Object o) {
        int v = o == null ? 0 : o.hashCode();
        return Integer.rotateLeft(((int)(v * 0xCC9E2D51L)), 15) * 0x1B873593;
    }
}
