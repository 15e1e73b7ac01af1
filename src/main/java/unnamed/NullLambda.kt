/*
 * Stateless one-argument function that ignores its input and always returns null.
 */
package unnamed

private object NullLambda : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? {
        return null
    }
}
