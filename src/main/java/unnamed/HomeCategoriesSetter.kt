/*
 * Category-list callback that casts its receiver to SettingsViewModel and passes the list to
 * setHomeCategories.
 */
package unnamed

class HomeCategoriesSetter(private val receiver: Any) : (List<FileCategory>) -> Unit {
    override fun invoke(categories: List<FileCategory>) {
        (receiver as SettingsViewModel).setHomeCategories(categories)
    }
}
