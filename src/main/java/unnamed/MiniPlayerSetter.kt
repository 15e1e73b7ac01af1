package unnamed

/**
 * The name, signature and arity must stay in step with setMiniPlayer.
 */
class MiniPlayerSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setMiniPlayer", "setMiniPlayer(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setMiniPlayer(p1)
    }
}
