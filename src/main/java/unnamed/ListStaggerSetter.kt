/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setListStagger.
 */
package unnamed

class ListStaggerSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setListStagger(enabled)
    }
}
