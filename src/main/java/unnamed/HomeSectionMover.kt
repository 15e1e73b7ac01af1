/*
 * Casts its receiver to SettingsViewModel and forwards the section and its Int step to
 * moveHomeSection.
 */
package unnamed

class HomeSectionMover(private val receiver: Any) : (HomeSection, Int) -> Unit {
    override fun invoke(section: HomeSection, by: Int) {
        (receiver as SettingsViewModel).moveHomeSection(section, by)
    }
}
