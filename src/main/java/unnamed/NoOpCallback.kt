/*
 * Single-argument callback that ignores its input and always returns null.
 */
package unnamed

object NoOpCallback : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
