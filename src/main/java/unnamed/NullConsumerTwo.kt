/*
 * Single-argument function that discards its input and returns null.
 */
package unnamed

private object NullConsumerTwo : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
