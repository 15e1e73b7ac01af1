/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setCategoriesCarousel.
 */
package unnamed

class CategoriesCarouselSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setCategoriesCarousel(enabled)
    }
}
