package unnamed

/**
 * The name, signature and arity must stay in step with setVideoResume.
 */
class VideoResumeSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setVideoResume(p1)
    }
}
