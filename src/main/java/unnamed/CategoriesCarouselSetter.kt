package unnamed

/**
 * The name, signature and arity must match setCategoriesCarousel.
 */
class CategoriesCarouselSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setCategoriesCarousel(p1)
    }
}
