package unnamed

/** A category card on the home screen: the category and its shown name. */
data class CategoryItem(
    val category: FileCategory,
    val label: String,
)
