package unnamed

/** Default no-op focus listener. */
object NoOpFocusListener : (FocusEvent) -> Unit {
    /**
     * Keeps onFocusChanged non-null by default, so callers invoke it unchecked.
     */
    override fun invoke(value: FocusEvent) {}
}
