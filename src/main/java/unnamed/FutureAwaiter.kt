/*
 * Turns an h4b into a suspend call. A finished future is read at once; otherwise the coroutine
 * suspends until ytj resumes it, and cancelling the coroutine calls future.cancel(false).
 */
package unnamed

import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until the future completes; cancelling the coroutine cancels the future. */
object FutureAwaiter {
    @JvmStatic
    suspend fun <T> awaitFuture(future: h4b<T>): T {
        try {
            if (future.isDone) return s7.l(future)
        } catch (exception: ExecutionException) {
            throw exception.causeOf()
        }
        return suspendCancellableCoroutine { continuation ->
            future.a(
                ytj(future, continuation),
                yk5.INSTANCE,
            )
            continuation.invokeOnCancellation { future.cancel(false) }
        }
    }

    @JvmStatic
    fun ExecutionException.causeOf(): Throwable = cause!!
}
