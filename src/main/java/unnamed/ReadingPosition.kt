package unnamed

/** Where a book was left: the chapter index and the scroll fraction (0 to 1) in it. */
data class ReadingPosition(val chapter: Int, val offset: Float)
