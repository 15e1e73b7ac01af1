package unnamed

/**
 * The signature erases the element type, so it reads java.util.List.
 */
class HomeCategoriesSetter(private val receiver: Any) : (List<FileCategory>) -> Unit {
    override fun invoke(p1: List<FileCategory>) {
        (receiver as SettingsViewModel).setHomeCategories(p1)
    }
}
