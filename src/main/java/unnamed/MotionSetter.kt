package unnamed

/**
 * The signature string must match setMotion's MotionMode parameter type.
 */
class MotionSetter(private val receiver: Any) : (MotionMode) -> Unit {
    override fun invoke(p1: MotionMode) {
        (receiver as SettingsViewModel).setMotion(p1)
    }
}
