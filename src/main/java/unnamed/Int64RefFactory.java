/*
 * Wraps a long in a new android.system.Int64Ref on each call.
 */
package unnamed;

import android.system.Int64Ref;

/**
 * 创建Int64Ref
 */
public final class Int64RefFactory {
    public static Int64Ref createRef(long value) {
        return new Int64Ref(value);
    }
}
