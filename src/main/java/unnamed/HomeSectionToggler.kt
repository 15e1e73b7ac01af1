package unnamed

/**
 * Arity 2 and the signature must match toggleHomeSection's HomeSection and Boolean parameters.
 */
class HomeSectionToggler(private val receiver: Any) : (HomeSection, Boolean) -> Unit {
    override fun invoke(p1: HomeSection, p2: Boolean) {
        (receiver as SettingsViewModel).toggleHomeSection(p1, p2)
    }
}
