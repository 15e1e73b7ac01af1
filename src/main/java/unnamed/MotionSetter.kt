/*
 * MotionMode callback that casts its receiver to SettingsViewModel and calls setMotion.
 */
package unnamed

class MotionSetter(private val receiver: Any) : (MotionMode) -> Unit {
    override fun invoke(motion: MotionMode) {
        (receiver as SettingsViewModel).setMotion(motion)
    }
}
