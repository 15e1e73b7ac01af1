/*
 * Runs as a suspend block that starts XapkInstaller.install on the entry's path and copies each
 * status the installer reports into the shared installStatus state.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ExternalFileOpenCoroutine(
    private val context: Context,
    private val entry: FileEntry,
    private val installStatus: MutableState<InstallStatus>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        XapkInstaller.install(context, entry.path) { status -> forwardResult(installStatus, status) }
    }

    /**
     * Writing MutableState.value notifies composables that read installStatus, so they recompose.
     */
    private fun forwardResult(state: MutableState<InstallStatus>, status: InstallStatus) {
        state.value = status
    }
}
