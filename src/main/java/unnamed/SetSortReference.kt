package unnamed


class SetSortReference(private val receiver: Any) : Function1<FileSort, Unit> {
    /**
     * Casts the receiver on each call, so a non-BrowserViewModel receiver throws
     * ClassCastException.
     */
    fun setSort(sort: FileSort) {
        (receiver as BrowserViewModel).setSort(sort)
    }

    override fun invoke(sort: FileSort) {
        setSort(sort)
    }
}
