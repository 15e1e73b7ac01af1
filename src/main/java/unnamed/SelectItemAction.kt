package unnamed

import androidx.compose.runtime.MutableState

internal class SelectItemAction(
    private val file: FileEntry,
    private val selectedFile: MutableState<FileEntry?>,
) : () -> Unit {
    /**
     * Stores this file as the current selectedFile value.
     */
    override fun invoke() { selectedFile.value = file }
}
