package unnamed

/**
 * The signature string must match setMotion's MotionMode parameter type.
 */
class MotionSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setMotion", "setMotion(Lcom/elmedor/fylofilemanager/designsystem/theme/MotionMode;)V", 0), (MotionMode) -> Unit {
    override fun invoke(p1: MotionMode) {
        (receiver as SettingsViewModel).setMotion(p1)
    }
}
