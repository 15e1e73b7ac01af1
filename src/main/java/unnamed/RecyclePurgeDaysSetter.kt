package unnamed

/**
 * The signature uses I, so the Int is passed unchanged.
 */
class RecyclePurgeDaysSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setRecyclePurgeDays", "setRecyclePurgeDays(I)V", 0), (Int) -> Unit {
    override fun invoke(p1: Int) {
        (receiver as SettingsViewModel).setRecyclePurgeDays(p1)
    }
}
