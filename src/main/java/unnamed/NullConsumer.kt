/*
 * Function object that ignores its argument and always returns null.
 */
package unnamed

private object NullConsumer : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
