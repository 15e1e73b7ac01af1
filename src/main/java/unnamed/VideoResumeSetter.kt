/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setVideoResume.
 */
package unnamed

class VideoResumeSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setVideoResume(enabled)
    }
}
