/*
 * Renders one settings row whose switch and summary combine the caller's enabled flag, the stored
 * Shizuku settings and the manager's live status flow. A lifecycle observer refreshes that status
 * on every resume. Every settings write is launched in the container's appScope rather than a
 * composition scope.
 */
package unnamed

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings row for Shizuku access.
 *
 * - Switching it on first shows the disclosure dialog; the consent is saved once the user confirms.
 * - Switching it off turns the setting off right away.
 *
 * Nothing is shown below Android 11.
 */
@Composable
fun ShizukuSettingRow(
    enabled: Boolean,
    onDisabledClick: () -> Unit,
) {
    val container = LocalAppContainer.current
    // This returns before any remember or effect call, so on older versions the row adds nothing
    // to the composition.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    val context = LocalContext.current
    val shizukuManager = container.shizukuManager
    // The stored currentSettings seeds the first composition, so it shows real values before the
    // flow's first emission.
    val settings by container.settings.settingsFlow.collectAsStateWithLifecycle(initialValue = container.settings.currentSettings)
    val status by shizukuManager.status.collectAsStateWithLifecycle()
    val clickFeedback = rememberClickFeedback()
    // The switch is on only when all three flags hold. For example, with enabled and
    // shizukuEnabled true but no consent it shows off, and a tap reopens the dialog.
    val isConsented = enabled && settings.shizukuEnabled && settings.shizukuConsentGiven
    var showDialog by remember { mutableStateOf(false) }

    val appScope = container.appScope

    // This hides the dialog first and then writes consent asynchronously. The switch changes only
    // once the settings flow reflects the write, not here.
    val setAndLaunch: () -> Unit = {
        showDialog = false
        appScope.launchSet { container.settings.setShizukuConsented() }
    }

    // Refresh the Shizuku status each time the screen resumes.
    val lifecycleHolder = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose
    // detaches it from the old lifecycle.
    DisposableEffect(lifecycleHolder) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) shizukuManager.refreshStatus()
        }
        lifecycleHolder.lifecycle.addObserver(observer)
        onDispose { lifecycleHolder.lifecycle.removeObserver(observer) }
    }

    // When the row is not enabled, the status is ignored and the unavailable text is shown
    // instead.
    val summary = if (enabled) shizukuStatusText(isConsented, status) else stringResource(ResourceIds.Unavailable)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                clickFeedback()
                if (!enabled) onDisabledClick()
                else {
                    // For a row tap, handleShizukuStatus decides what to do from consent and
                    // status. Its callback opens the disclosure dialog when disclosure is needed.
                    handleShizukuStatus(
                        context,
                        shizukuManager,
                        isConsented,
                        status,
                        onNeedsDisclosure = { showDialog = true }
                    )
                }
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(ResourceIds.ShizukuSettingTitle),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // checked is derived from settings, so toggling never flips the switch directly. A tap
        // only opens the dialog, launches a write, or calls onDisabledClick.
        Switch(
            checked = isConsented,
            onCheckedChange = { requestEnable ->
                if (!enabled) {
                    onDisabledClick()
                } else if (requestEnable) {
                    // Enabling waits for the user to accept the disclosure dialog.
                    showDialog = true
                } else {
                    // Disabling is saved right away.
                    appScope.launchSet { container.settings.setShizukuEnabled(false) }
                }
            },
        )
    }

    // Cancelling only hides the dialog and leaves the settings unchanged.
    if (showDialog) {
        ShizukuDisclosureDialog(
            onCancel = { showDialog = false },
            onConfirm = { setAndLaunch() },
        )
    }
}

/**
 * The returned Job is discarded, so callers cannot await or cancel the write.
 */
private fun CoroutineScope.launchSet(block: suspend () -> Unit) {
    launch { block() }
}
