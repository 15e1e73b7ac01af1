package unnamed

/**
 * Function that always returns null.
 */
object NullProducer : () -> Nothing? {
    /**
     * One shared instance for any place that needs a () -> Nothing?.
     */
    override operator fun invoke() = null
}
