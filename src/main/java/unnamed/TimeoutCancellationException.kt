package unnamed

import java.util.concurrent.CancellationException

class TimeoutCancellationException(time: Long) : CancellationException("Timed out waiting for $time ms") {

    // Uses a preset stack trace instead of capturing the current one.
    override fun fillInStackTrace(): Throwable {
        // Throwable's constructor calls this, so every instance carries the preset trace.
        stackTrace = presetStackTrace()
        return this
    }
}
