/*
 * Renders a lock-icon screen that offers Shizuku-based or alternative access, a retry action and a
 * copyable diagnostics report. RestrictedFolderState collects settings, Shizuku status, helper uid
 * and root availability from the app container. It derives ready from canUseShizuku plus both
 * Shizuku settings flags. A tap on the status line or main button goes through requestAccess, and
 * a shared boolean state decides whether the consent dialog shows. Retries fire on confirming
 * consent, when ready turns from false to true, and on later resumes while ready.
 */
package unnamed

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elmedor.fylofilemanager.data.shizuku.ShizukuManager
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.launch

@Composable
fun RestrictedFolderState(
    onRetry: () -> Unit,
    path: String,
    onDiagnosticsCopied: (String) -> Unit,
    canUseShizuku: Boolean,
    onAlternativeAccess: () -> Unit,
    modifier: Modifier = Modifier
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val shizuku = container.shizukuManager
    // Starts from currentSettings so the first composition has values before settingsFlow emits.
    val settings = container.preferences.settingsFlow.collectAsStateWithLifecycle(container.preferences.currentSettings)
    val status = shizuku.status.collectAsStateWithLifecycle()
    val statusDetail = shizuku.errorDetail.collectAsStateWithLifecycle()
    val helperUid = shizuku.helperUid.collectAsStateWithLifecycle()
    val rootAvailable = container.fileIndexer.rootAvailable.collectAsStateWithLifecycle()
    val showConsentDialog = remember { mutableStateOf(false) }
    // Remembered per container so the same lambda reaches requestAccess across recompositions. It
    // only asks fileIndexer to refresh.
    val refresh = remember(container) { { triggerRefresh(container) } }
    // All three must hold. For example, canUseShizuku true and shizukuEnabled true with no
    // recorded consent gives false. That keeps Retry hidden and the button on its setup label.
    val ready = canUseShizuku && getSettings(settings).shizukuEnabled && getSettings(settings).shizukuConsentGiven
    // Captures the status State object rather than its value, so a click reads the status current
    // at that moment. showConsentDialog is handed over as the flag requestAccess may set.
    val onRequestAccess = remember(onAlternativeAccess, canUseShizuku, context, shizuku, ready, status, refresh) {
        { requestAccess(canUseShizuku, context, shizuku, ready, refresh, onAlternativeAccess, status, showConsentDialog) }
    }
    // Everything below the message, diagnostics included, is composed only on API level 30 and
    // above. Older devices see just the icon, title and message.
    val canRequestAccess = Build.VERSION.SDK_INT >= 30
    // Wrapped so the observer, registered once per lifecycleOwner, reads the latest ready and
    // onRetry without being removed and re-added on each recomposition.
    val readyState = rememberUpdatedState(ready)
    val onRetryState = rememberUpdatedState(onRetry)
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        registerLifecycleObserver(lifecycleOwner, shizuku, readyState, onRetryState)
    }
    // Stays null until the effect first runs, so the initial value of ready never counts as a
    // transition. Null then true does nothing; false then true calls onRetry.
    val previousReady = remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(ready) {
        val wasReady = getFlag(previousReady)
        setFlag(previousReady, ready)
        // Retry once access becomes ready while this screen is shown
        if (wasReady == false && ready) {
            onRetry()
        }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Dimens.screenPadding)
            .padding(top = Dimens.screenPadding, bottom = LocalBottomBarHeight.current + Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.sectionSpacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(AppShapes.card)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
        Text(
            stringResource(ResourceIds.restrictedFolderTitle),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            stringResource(ResourceIds.restrictedFolderMessage),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        if (canRequestAccess) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.card,
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ) {
                Text(
                    stringResource(ResourceIds.shizukuExplanation),
                    modifier = Modifier.padding(Dimens.screenPadding),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            val statusText = if (canUseShizuku) {
                shizukuStatusText(ready, getStatusValue(status))
            } else {
                stringResource(ResourceIds.shizukuUnavailableStatus)
            }
            // Clickable with the same handler as the main button, so tapping the status line also
            // starts the access flow.
            Text(
                statusText,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onRequestAccess)
                    .padding(vertical = Dimens.smallSpacing),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // Joins up to three parts with a middle dot, adding the separator only when text
            // already precedes it. For uid 1234, root available and detail "x", the result is
            // "Shizuku helper: uid 1234 · Root available · x". A uid of 0 prints "root" instead,
            // and an empty result draws no line.
            val helperInfo = buildString {
                val uid = getHelperUid(helperUid)
                if (uid != null) {
                    append(if (uid == 0) "Shizuku helper: root" else "Shizuku helper: uid $uid")
                }
                if (isFlagSet(rootAvailable)) {
                    if (length > 0) {
                        append(" \u00b7 ")
                    }
                    append("Root available")
                }
                val detail = getHelperMessage(statusDetail)
                if (detail != null) {
                    if (length > 0) {
                        append(" \u00b7 ")
                    }
                    append(detail)
                }
            }
            if (helperInfo.isNotEmpty()) {
                Text(
                    helperInfo,
                    color = MaterialTheme.colorScheme.outline,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(
                modifier = Modifier.padding(top = Dimens.smallSpacing),
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(onClick = onRequestAccess) {
                    RestrictedFolderHeader(canUseShizuku, ready)
                }
                // Retry is offered only once ready. Before that, the single button leads into
                // setup or the alternative flow.
                if (ready) {
                    OutlinedButton(onClick = onRetry) {
                        Text(stringResource(ResourceIds.retryAction))
                    }
                }
            }
            // Keyed on the settings State object, so the report reads settings values at click
            // time.
            val copyDiagnostics = remember(path, settings, container, clipboard, onDiagnosticsCopied) {
                { copyDiagnosticsReport(clipboard, onDiagnosticsCopied, path, container, settings) }
            }
            TextButton(onClick = copyDiagnostics) {
                Text(stringResource(ResourceIds.copyDiagnosticsAction))
            }
        }
    }
    // The dialog stays composed while the flag is true. Dismiss only clears the flag; confirm
    // clears it, then stores consent before retrying.
    if (readFlag(showConsentDialog)) {
        val dismiss = remember { { resetFlag(showConsentDialog) } }
        val confirm = remember(container, onRetry) { { resetAndLaunch(container, showConsentDialog, onRetry) } }
        ShizukuDisclosureDialog(dismiss, confirm)
    }
}

/**
 * Branches on its first flag, which the caller fills with canUseShizuku. When that flag is false,
 * only onAccessGranted runs; here that is the screen's onAlternativeAccess. When it is true,
 * handleShizukuStatus receives the ready value, the current status snapshot, the refresh lambda
 * and a callback that sets the dialog flag to true. If that callback is invoked, the disclosure
 * dialog appears on the next recomposition.
 */
fun requestAccess(
    isRoot: Boolean,
    context: Context,
    shizuku: ShizukuManager,
    shizukuEnabled: Boolean,
    onRefresh: () -> Unit,
    onAccessGranted: () -> Unit,
    status: State<ShizukuStatus>,
    consentGiven: MutableState<Boolean>
) {
    if (isRoot) {
        handleShizukuStatus(context, shizuku, shizukuEnabled, getStatusValue(status), onRefresh) {
            markConsentGiven(consentGiven)
        }
    } else {
        onAccessGranted()
    }
}

/**
 * Sets the passed state to true; RestrictedFolderState reads that state to show
 * ShizukuDisclosureDialog.
 */
fun markConsentGiven(consentGiven: MutableState<Boolean>) {
    setFlagValue(consentGiven, true)
}

/**
 * Creates one observer with its own resumed marker and attaches it to owner's lifecycle. The
 * returned result removes it when the effect leaves composition or lifecycleOwner changes, so a
 * new owner gets a fresh observer and a fresh marker.
 */
fun registerLifecycleObserver(
    owner: LifecycleOwner,
    shizuku: ShizukuManager,
    ready: State<Boolean>,
    onRetry: State<() -> Unit>
): DisposableEffectResult {
    // Lives as long as this observer, so the first resume is skipped once per registration, not
    // once per screen.
    val resumed = BooleanRef()
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleEvent(shizuku, resumed, ready, onRetry, event)
    }
    owner.lifecycle.addObserver(observer)
    return object : DisposableEffectResult {
        override fun dispose() {
            owner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Reacts only to ON_RESUME, and refreshStatus runs on every resume, including the first.
 * addObserver replays events up to the owner's current state, so registering while already resumed
 * delivers that first ON_RESUME at once. Only later resumes call the current onRetry, and only
 * while ready is true.
 */
fun onLifecycleEvent(
    shizuku: ShizukuManager,
    resumed: BooleanRef,
    ready: State<Boolean>,
    onRetry: State<() -> Unit>,
    event: Lifecycle.Event
) {
    if (event == Lifecycle.Event.ON_RESUME) {
        shizuku.refreshStatus()
        // The first resume only marks the observer as started
        if (!resumed.element) {
            resumed.element = true
            return
        }
        val enabled = isFeatureOn(ready)
        if (enabled) {
            getOnAccessGranted(onRetry)()
        }
    }
}

fun triggerRefresh(container: AppContainer) {
    container.fileIndexer.refresh()
}

/**
 * Picks the button label. When Shizuku can't be used, the alternative-access label wins whatever
 * ready is; otherwise ready selects the ready label or the setup label.
 */
@Composable
fun RestrictedFolderHeader(canUseShizuku: Boolean, ready: Boolean) {
    val labelRes = if (!canUseShizuku) {
        ResourceIds.alternativeAccessAction
    } else if (ready) {
        ResourceIds.shizukuReadyAction
    } else {
        ResourceIds.shizukuSetupAction
    }
    val label = stringResource(labelRes)
    Text(label)
}

/**
 * Builds plain text from a heading, then path, device, consent and switch lines, a blank line and
 * SuShell.describeState(). The same string goes to the clipboard and then to onReport. Settings
 * are read at call time, e.g. "consent given: false" while consent is still unrecorded.
 */
fun copyDiagnosticsReport(
    clipboard: ClipboardManager,
    onReport: (String) -> Unit,
    path: String,
    container: AppContainer,
    settings: State<FyloSettings>
) {
    val pathLine = "path: $path"
    val deviceLine = "device: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"
    val consentLine = "consent given: " + getSettings(settings).shizukuConsentGiven
    val switchLine = "switch on: " + getSettings(settings).shizukuEnabled
    val report = "Fylo \u2014 blocked folder diagnostics\n" + pathLine + "\n" + deviceLine + "\n" + consentLine + "\n" + switchLine + "\n\n" + SuShell.describeState()
    val annotated = AnnotatedString(report)
    clipboard.setText(annotated)
    onReport(report)
}

fun resetFlag(consentGiven: MutableState<Boolean>) {
    setFlagValue(consentGiven, false)
}

/**
 * Hides the dialog synchronously, then on container.appScope stores consent. It calls
 * onAccessGranted, here the screen's onRetry, only after setShizukuConsented returns.
 */
fun resetAndLaunch(container: AppContainer, consentGiven: MutableState<Boolean>, onAccessGranted: () -> Unit) {
    resetFlag(consentGiven)
    container.appScope.launch {
        container.preferences.setShizukuConsented()
        onAccessGranted()
    }
}

/**
 * These helpers only read or write .value. Reads made during composition still register the state,
 * so changes recompose the caller.
 */
fun getSettings(settings: State<FyloSettings>): FyloSettings {
    return settings.value
}

fun getStatusValue(status: State<ShizukuStatus>): ShizukuStatus {
    return status.value
}

fun isFeatureOn(ready: State<Boolean>): Boolean {
    return ready.value
}

fun getOnAccessGranted(onRetry: State<() -> Unit>): () -> Unit {
    return onRetry.value
}

fun getHelperMessage(message: State<String?>): String? {
    return message.value
}

fun getFlag(flag: MutableState<Boolean?>): Boolean? {
    return flag.value
}

fun setFlag(flag: MutableState<Boolean?>, value: Boolean?) {
    flag.value = value
}

fun getHelperUid(uid: State<Int?>): Int? {
    return uid.value
}

fun isFlagSet(flag: State<Boolean>): Boolean {
    return flag.value
}

fun readFlag(consentGiven: MutableState<Boolean>): Boolean {
    return consentGiven.value
}

fun setFlagValue(consentGiven: MutableState<Boolean>, value: Boolean) {
    consentGiven.value = value
}
