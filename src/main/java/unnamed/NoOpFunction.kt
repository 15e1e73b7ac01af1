/*
 * A single shared function that accepts any value and always returns null.
 */
package unnamed

object NoOpFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
