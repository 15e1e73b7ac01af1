package unnamed

/** Default no-op blur listener. */
object NoOpBlurListener : (FocusEvent) -> Unit {
    /**
     * Keeps onBlurred non-null by default, so callers invoke it unchecked.
     */
    override fun invoke(value: FocusEvent) {}
}
