package unnamed

import java.lang.reflect.Method

// Throwable.addSuppressed, resolved reflectively once; null when it cannot be found.
private val addSuppressedMethod by lazy {
    // Any lookup failure is caught, so callers get null rather than an exception.
    try {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: Throwable) {
        null
    }
}

// Records `suppressed` on `exception` as a suppressed exception.
// If addSuppressed is unavailable, it does nothing.
internal fun addSuppressed(exception: Throwable, suppressed: Throwable) {
    // Exceptions thrown by invoke itself are not caught and propagate to the caller.
    getAddSuppressedMethod()?.invoke(exception, suppressed)
}

@JvmName("addSuppressedMethodOrNull")
internal fun getAddSuppressedMethod(): Method? = addSuppressedMethod
