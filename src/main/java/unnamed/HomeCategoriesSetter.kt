package unnamed

/**
 * The signature erases the element type, so it reads java.util.List.
 */
class HomeCategoriesSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setHomeCategories", "setHomeCategories(Ljava/util/List;)V", 0), (List<HomeCategory>) -> Unit {
    override fun invoke(p1: List<HomeCategory>) {
        (receiver as SettingsViewModel).setHomeCategories(p1)
    }
}
