package unnamed

/** A delete the view model is running: [toRecycleBin] when the items go to the recycle bin, [count] items. */
data class DeleteProgress(val toRecycleBin: Boolean, val count: Int)
