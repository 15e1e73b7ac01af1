/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setCompactRows.
 */
package unnamed

class CompactRowsSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setCompactRows(enabled)
    }
}
