/*
 * Accepts any value and always returns null, ignoring its input.
 */
package unnamed

object NoOpConsumer : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
