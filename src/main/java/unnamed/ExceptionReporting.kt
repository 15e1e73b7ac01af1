package unnamed

import kotlin.coroutines.CoroutineContext

fun CoroutineContext.reportUncaughtException(exception: Throwable) {
    // Every registered handler sees the exception; a failing handler is reported on its own.
    for (handler in registeredExceptionHandlers) {
        try {
            handler.handleException(this, exception)
        } catch (e: Throwable) {
            // The loop goes on after a handler fails. The wrapped report keeps the original
            // exception together with the handler's failure.
            reportFinalResort(wrapHandlerException(exception, e))
        }
    }
    try {
        exception.addSuppressed(DiagnosticContextException(this))
    } catch (e: Throwable) {
        // Attaching the context is best effort only.
    }
    // This runs whether or not any handler succeeded, so every exception reaches the final
    // reporter.
    reportFinalResort(exception)
}
