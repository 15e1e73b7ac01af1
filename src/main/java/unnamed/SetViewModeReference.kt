package unnamed


/**
 * Bound reference to setViewMode; the receiver must be a BrowserViewModel or calls throw.
 */
class SetViewModeReference(private val receiver: Any) : Function1<DefaultView, Unit> {
    fun setViewMode(viewMode: DefaultView) {
        (receiver as BrowserViewModel).setViewMode(viewMode)
    }

    override fun invoke(viewMode: DefaultView) {
        setViewMode(viewMode)
    }
}
