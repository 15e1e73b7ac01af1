package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Whether deletes ask first, from the "confirm delete" setting. */
@Composable
fun rememberConfirmBeforeDelete(): Boolean {
    val settings = LocalAppContainer.current.settings
    val current by settings.settingsFlow.collectAsStateWithLifecycle(settings.currentSettings)
    return current.confirmDelete
}
