package unnamed

/**
 * The name, signature and arity must stay in step with setMiniPlayer.
 */
class MiniPlayerSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setMiniPlayer(p1)
    }
}
