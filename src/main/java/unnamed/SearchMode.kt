package unnamed

/** How the search screen matches a query: by file name, or by name and document content. */
enum class SearchMode { NAME, CONTENT }
