/*
 * Casts its receiver to SettingsViewModel and forwards the section and its flag to
 * toggleHomeSection.
 */
package unnamed

class HomeSectionToggler(private val receiver: Any) : (HomeSection, Boolean) -> Unit {
    override fun invoke(section: HomeSection, enabled: Boolean) {
        (receiver as SettingsViewModel).toggleHomeSection(section, enabled)
    }
}
