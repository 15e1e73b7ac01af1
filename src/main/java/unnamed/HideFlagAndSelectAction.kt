/*
 * Sets the flag false, then hands the entry's path to onOpenPath, all as one no-argument callback.
 */
package unnamed

internal class HideFlagAndSelectAction(private val onOpenPath: (String) -> Unit, private val entry: FileEntry, private val flag: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    private fun hideFlagAndSelect() {
        setFlagValue(flag, false)
        onOpenPath(entry.path)
    }

    override fun invoke() {
        hideFlagAndSelect()
    }
}
