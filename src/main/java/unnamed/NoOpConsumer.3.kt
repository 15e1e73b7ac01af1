/*
 * A single shared callback that ignores its argument and always returns null.
 */
package unnamed

object NoOpConsumer : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
