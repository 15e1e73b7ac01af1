package unnamed

/**
 * The signature uses I, so the Int is passed unchanged.
 */
class RecyclePurgeDaysSetter(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        (receiver as SettingsViewModel).setRecyclePurgeDays(p1)
    }
}
