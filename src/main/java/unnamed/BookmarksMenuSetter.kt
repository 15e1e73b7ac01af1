package unnamed

/**
 * The name, signature and arity must stay in step with setBookmarksMenu.
 */
class BookmarksMenuSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setBookmarksMenu", "setBookmarksMenu(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setBookmarksMenu(p1)
    }
}
