package unnamed


/**
 * Bound reference to setViewMode; the receiver must be a BrowserController or calls throw.
 */
class SetViewModeReference(private val receiver: Any) : Function1<DefaultView, Unit> {
    fun setViewMode2(viewMode: DefaultView) {
        (receiver as BrowserController).setViewMode(viewMode)
    }

    override fun invoke(p1: DefaultView) {
        setViewMode2(p1)
    }
}
