package unnamed

/**
 * The name, signature and arity must match setCategoriesCarousel.
 */
class CategoriesCarouselSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setCategoriesCarousel", "setCategoriesCarousel(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setCategoriesCarousel(p1)
    }
}
