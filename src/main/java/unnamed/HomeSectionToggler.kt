package unnamed

/**
 * Arity 2 and the signature must match toggleHomeSection's HomeSection and Boolean parameters.
 */
class HomeSectionToggler(receiver: Any): FunctionReferenceAdapter(2, receiver, SettingsViewModel::class.java, "toggleHomeSection", "toggleHomeSection(Lcom/elmedor/fylofilemanager/data/settings/HomeSection;Z)V", 0), (HomeSection, Boolean) -> Unit {
    override fun invoke(p1: HomeSection, p2: Boolean) {
        (receiver as SettingsViewModel).toggleHomeSection(p1, p2)
    }
}
