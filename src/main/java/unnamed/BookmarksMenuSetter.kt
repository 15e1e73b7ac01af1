/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setBookmarksMenu.
 */
package unnamed

class BookmarksMenuSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setBookmarksMenu(enabled)
    }
}
