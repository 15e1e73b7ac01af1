package unnamed

/**
 * The name, signature and arity must stay in step with setVideoResume.
 */
class VideoResumeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setVideoResume", "setVideoResume(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setVideoResume(p1)
    }
}
