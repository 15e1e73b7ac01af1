/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setMiniPlayer.
 */
package unnamed

class MiniPlayerSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setMiniPlayer(enabled)
    }
}
