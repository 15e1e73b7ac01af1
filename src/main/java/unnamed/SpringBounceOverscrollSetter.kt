/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls
 * setSpringBounceOverscroll.
 */
package unnamed

class SpringBounceOverscrollSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setSpringBounceOverscroll(enabled)
    }
}
