/*
 * No-argument callback that casts its receiver to SettingsViewModel and calls resetRouting.
 */
package unnamed

class RoutingResetter(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as SettingsViewModel).resetRouting()
    }
}
