/*
 * Int callback that casts its receiver to SettingsViewModel and calls setRecyclePurgeDays.
 */
package unnamed

class RecyclePurgeDaysSetter(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(days: Int) {
        (receiver as SettingsViewModel).setRecyclePurgeDays(days)
    }
}
