package unnamed

/**
 * Ignores its argument and always returns null.
 */
object NoOpFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
