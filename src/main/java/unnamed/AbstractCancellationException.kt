package unnamed

import java.util.concurrent.CancellationException

abstract class AbstractCancellationException(message: String?) : CancellationException(message) {
    // Uses the provided stack trace instead of capturing the current one.
    override fun fillInStackTrace(): Throwable {
        // This runs inside the Throwable constructor, before subclass fields are initialised.
        stackTrace = StackTraceProvider.stackTrace()
        return this
    }
}
