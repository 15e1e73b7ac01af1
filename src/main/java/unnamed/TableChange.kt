package unnamed

/**
 * One row or column insertion or removal at index [at], recorded so formulas and merged ranges
 * can be shifted the same way on save.
 */
data class TableChange(val isRow: Boolean, val at: Int, val isAdd: Boolean)
