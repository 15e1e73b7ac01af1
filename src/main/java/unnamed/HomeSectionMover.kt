package unnamed

/**
 * Arity 2 and the signature must match moveHomeSection's HomeSection and Int.
 */
class HomeSectionMover(receiver: Any): FunctionReferenceAdapter(2, receiver, SettingsViewModel::class.java, "moveHomeSection", "moveHomeSection(Lcom/elmedor/fylofilemanager/data/settings/HomeSection;I)V", 0), (HomeSection, Int) -> Unit {
    override fun invoke(p1: HomeSection, p2: Int) {
        (receiver as SettingsViewModel).moveHomeSection(p1, p2)
    }
}
