package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

class SetSortReference(receiver: Any) : FunctionReferenceImpl(1, receiver, BrowserController::class.java, "setSort", "setSort(Lcom/elmedor/fylofilemanager/domain/model/SortSpec;)V", 0), Function1<SortSpec, Unit> {
    /**
     * Casts the receiver on each call, so a non-BrowserController receiver throws
     * ClassCastException.
     */
    fun setSort2(sort: SortSpec) {
        (receiver as BrowserController).setSort(sort)
    }

    override fun invoke(p1: SortSpec) {
        setSort2(p1)
    }
}
