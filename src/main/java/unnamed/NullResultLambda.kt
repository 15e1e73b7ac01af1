/*
 * Shared single-instance function that ignores its argument and always returns null.
 */
package unnamed

internal object NullResultLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
