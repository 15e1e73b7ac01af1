/*
 * Suspends while the store saves the full bookmark list for one book.
 */
package unnamed

internal suspend fun SaveBookmarksTask(
    store: ReadingStateStore,
    bookId: String,
    bookmarks: List<Bookmark>,
) {
    store.saveBookmarks(bookId, bookmarks)
}
