package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to setViewMode; the receiver must be a BrowserController or calls throw.
 */
class SetViewModeReference(receiver: Any) : FunctionReferenceImpl(1, receiver, BrowserController::class.java, "setViewMode", "setViewMode(Lcom/elmedor/fylofilemanager/domain/model/ViewMode;)V", 0), Function1<ViewMode, Unit> {
    fun setViewMode2(viewMode: ViewMode) {
        (receiver as BrowserController).setViewMode(viewMode)
    }

    override fun invoke(p1: ViewMode) {
        setViewMode2(p1)
    }
}
