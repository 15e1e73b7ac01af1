package unnamed


class SetSortReference(private val receiver: Any) : Function1<SortSpec, Unit> {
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
