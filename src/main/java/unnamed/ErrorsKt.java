/*
 * Throws an IOException whose message joins message, step and fallback, letting it escape without
 * a throws clause.
 */
package unnamed;

import java.io.IOException;

public final class ErrorsKt {
    public static final void throwIoError(String message, Object step, Object fallback) {
        // rethrowUnchecked never returns; this throw only satisfies the compiler.
        throw rethrowUnchecked(new IOException(new StringBuilder(message).append(step).append(fallback).toString()));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
