package unnamed

/**
 * Arity 2 and the signature must match moveHomeSection's HomeSection and Int.
 */
class HomeSectionMover(private val receiver: Any) : (HomeSection, Int) -> Unit {
    override fun invoke(p1: HomeSection, p2: Int) {
        (receiver as SettingsViewModel).moveHomeSection(p1, p2)
    }
}
