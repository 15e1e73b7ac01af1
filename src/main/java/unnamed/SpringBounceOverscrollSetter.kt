package unnamed

/**
 * The name, signature and arity must match setSpringBounceOverscroll.
 */
class SpringBounceOverscrollSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setSpringBounceOverscroll(p1)
    }
}
