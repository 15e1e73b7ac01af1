package unnamed

/**
 * Returns null for every argument. It has a single shared instance.
 */
object NullFunction2 : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?) = null
}
