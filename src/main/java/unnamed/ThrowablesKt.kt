package unnamed

internal object Throwables {
    /**
     * Returns Nothing, so callers can use it as an expression; it always throws.
     */
    @JvmStatic
    fun throwUnchecked(throwable: Throwable): Nothing = throwCause(throwable)

    // Throws a recovered copy of the exception when one can be made, otherwise the exception itself.
    @JvmStatic
    fun throwCause(throwable: Throwable): Nothing {
        // If recovery itself throws, that failure is dropped and the original exception is thrown.
        val recovered = try {
            ExceptionRecovery.recover(throwable, throwable)
        } catch (e: Throwable) {
            null
        }

        throw recovered ?: throwable
    }
}
