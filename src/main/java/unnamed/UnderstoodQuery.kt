package unnamed

/**
 * A search query taken apart into filters: name [text], path fragments, categories, size bounds
 * and a modified-time range [modifiedAfter, modifiedBefore).
 */
data class UnderstoodQuery(
    val text: String = "",
    val pathTerms: List<String> = emptyList(),
    val categories: Set<FileCategory> = emptySet(),
    val includeFolders: Boolean = false,
    val minSize: Long? = null,
    val maxSize: Long? = null,
    val modifiedAfter: Long? = null,
    val modifiedBefore: Long? = null,
) {
    fun isEmpty(): Boolean = text.isBlank() && pathTerms.isEmpty() && categories.isEmpty() &&
        minSize == null && maxSize == null && modifiedAfter == null && modifiedBefore == null
}
