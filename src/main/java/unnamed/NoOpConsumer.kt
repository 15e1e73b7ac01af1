package unnamed

/** Default content type for grid items: always null. */
internal object NoOpConsumer : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so any tile can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
