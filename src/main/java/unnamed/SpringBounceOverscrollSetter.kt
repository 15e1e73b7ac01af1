package unnamed

/**
 * The name, signature and arity must match setSpringBounceOverscroll.
 */
class SpringBounceOverscrollSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setSpringBounceOverscroll", "setSpringBounceOverscroll(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setSpringBounceOverscroll(p1)
    }
}
