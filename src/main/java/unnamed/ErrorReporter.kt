package unnamed

/** Fails the current operation with a message for the user (the `require(...)` of the code that calls it). */
object ErrorReporter {
    fun report(message: String): Nothing = throw IllegalArgumentException(message)
}
