/*
 * Shows a screen that lists the storage volumes found by the file repository, splits them into
 * attached drives and document-provider locations, and offers to add a location or open the system
 * storage settings. UsbStorageScreen holds the volume list as state and refills it on first
 * composition, on every lifecycle resume, on each Rescan tap and after a successful pick from the
 * storage tree picker. Two filtered views of that list feed the UsbHero banner, which counts only
 * drives, and one VolumeCard per volume. Opening a card hands the volume's path to the caller
 * through onOpenVolume. Failures surface as snackbars or, for discovery, as an empty list.
 */
package unnamed

import androidx.compose.material3.MaterialShapes
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/**
 * Hosts all screen state, namely the discovered volumes, a rescan counter and a snackbar host, and
 * lays out a lazy list of hero banner, drive cards, provider cards, a grant button and an eject
 * help panel.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun UsbStorageScreen(onOpenVolume: (String) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The whole list is replaced on each scan, never patched, so every rescan reflects exactly
    // what discoverVolumes returned that time.
    var volumes by remember { mutableStateOf<List<VolumeInfo>>(emptyList()) }
    // Only its changes matter: it is a key of the effect below, so incrementing it from the Rescan
    // button disposes and restarts that effect, which rescans immediately.
    var reloadRequest by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The body runs on first composition and again whenever the lifecycle owner or reloadRequest
    // changes, and the previous run's onDispose removes its observer first, so only one observer
    // is registered at a time.
    DisposableEffect(lifecycleOwner, reloadRequest) {
        // Any exception from discovery becomes an empty list, so a failed scan shows the same
        // "Plug in a drive" state as having no drives, with no error message.
        volumes = runCatching { container.fileRepository.discoverVolumes() }.getOrDefault(emptyList())
        // Rescans on each ON_RESUME so that returning from system settings or from another app
        // picks up drives plugged in or removed meanwhile.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                volumes = runCatching { container.fileRepository.discoverVolumes() }.getOrDefault(emptyList())
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the screen leaves composition or the keys change stops stale
        // observers from writing into this screen's state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The picker reports a Result. Success triggers a fresh scan so the newly granted location
    // appears, plus a confirmation. Failure shows the throwable's message, or a fixed fallback
    // when the message is null.
    val addStorage = rememberStorageTreePicker { result ->
        result.onSuccess {
            volumes = runCatching { container.fileRepository.discoverVolumes() }.getOrDefault(emptyList())
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine
            // from the composition-bound scope rather than inside the callback itself.
            scope.launch { snackbar.showSnackbar("Storage location added") }
        }
            .onFailure { t ->
                scope.launch { snackbar.showSnackbar(t.message ?: "Couldn't add this storage location") }
            }
    }
    // USB_OTG and SD_CARD volumes share the drive section. A volume of any kind other than these
    // two and DOCUMENT_PROVIDER appears in neither section.
    val usb = volumes.filter { it.kind == VolumeKind.USB_OTG || it.kind == VolumeKind.SD_CARD }
    val providers = volumes.filter { it.kind == VolumeKind.DOCUMENT_PROVIDER }
    val background = MaterialTheme.colorScheme.background
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The Rescan action increments reloadRequest, which restarts the discovery effect
                // instead of calling discoverVolumes directly.
                TopAppBar(
                    title = {
                        Text(
                            text = "USB & external storage",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            shapes = IconButtonDefaults.shapes(),
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                                tint = MaterialTheme.colorScheme.onBackground,
                            )
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { reloadRequest++ },
                            shapes = IconButtonDefaults.shapes(),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Rescan",
                                tint = MaterialTheme.colorScheme.onBackground,
                            )
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.screenPadding,
                top = padding.calculateTopPadding() + Dimens.innerSpacing,
                end = Dimens.screenPadding,
                bottom = padding.calculateBottomPadding() + Dimens.bottomSpacing,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            // Counts only the drive list. For example, one USB drive plus two provider locations
            // gives a count of 1.
            item(key = "hero") { UsbHero(count = usb.size) }
            // The drive section always renders something: a prompt when there are no drives,
            // otherwise a title followed by one card per drive.
            if (usb.isEmpty()) {
                item(key = "empty") {
                    Text(
                        text = "Plug in a drive",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
            } else {
                item(key = "attached-title") {
                    Surface {
                        Text(
                            text = "Attached drives",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                }
                // Item keys come from volume ids, so ids must be unique within the drive list
                // because LazyColumn rejects duplicate keys. The "vol-" and "prov-" prefixes keep
                // a drive and a provider that share an id from clashing.
                usb.forEachIndexed { index, volume ->
                    item(key = "vol-${volume.id}") {
                        // The shape depends on the card's position and on the size of its own
                        // group, so drive and provider cards are shaped independently of each
                        // other.
                        val shape =
                            pillShape(index, usb.size)
                        VolumeCard(
                            volume = volume,
                            shape = shape,
                            onOpen = { onOpenVolume(volume.path) },
                        )
                    }
                }
            }
            // Unlike the drive section, the provider section has no placeholder and is left out
            // entirely when the list is empty.
            if (providers.isNotEmpty()) {
                item(key = "providers-title") {
                    Surface {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = "Other storage locations",
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onBackground,
                            )
                            Text(
                                text = "These can sit on other storage, SD cards or cloud providers. " +
                        "Availability depends on what a provider app exposes.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // Provider cards also open through onOpenVolume with the volume's path, just like
                // drives. The caller receives no kind, so it has to accept paths of either kind.
                providers.forEachIndexed { index, volume ->
                    item(key = "prov-${volume.id}") {
                        val shape =
                            pillShape(index, providers.size)
                        VolumeCard(
                            volume = volume,
                            shape = shape,
                            onOpen = { onOpenVolume(volume.path) },
                        )
                    }
                }
            }
            // Starts the storage tree picker. All follow-up work, the rescan and the snackbar,
            // happens in the addStorage callback.
            item(key = "grant") {
                Button(
                    onClick = addStorage,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier
                            .fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = null,
                    )
                    // The leading spaces in the label put a gap between the icon and the text.
                    Text("  Grant access")
                }
            }
            // Shown always, regardless of how many drives are attached, because the app cannot
            // unmount storage itself and can only point to system settings.
            item(key = "eject") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Column(
                        modifier = Modifier.padding(Dimens.screenPadding),
                        verticalArrangement = Arrangement.spacedBy(Dimens.innerSpacing),
                    ) {
                        Text(
                            text = "Removing a drive safely",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "Android doesn't let an app unmount storage, so Fylo can't eject for you. " +
                        "Finish any copy first, then eject from Android's storage settings before unplugging.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedButton(
                            onClick = {
                                val opened = runCatching {
                                    // FLAG_ACTIVITY_NEW_TASK allows starting from a context that
                                    // may not be an Activity. Wrapping the call in runCatching
                                    // turns a failure to launch, such as no activity handling the
                                    // intent, into a snackbar instead of a crash.
                                    context.startActivity(
                                        Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }.isSuccess
                                if (!opened) {
                                    scope.launch { snackbar.showSnackbar("Couldn't open Android's storage settings") }
                                }
                            },
                            shapes = ButtonDefaults.shapes(),
                            colors = ButtonDefaults.outlinedButtonColors(),
                        ) {
                            Text(
                                text = "Open storage settings",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one volume as a row: a kind icon, the label with a capacity and access summary, and an
 * Open button that calls onOpen.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun VolumeCard(volume: VolumeInfo, shape: Shape, onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only SD_CARD gets the SD icon. Every other kind, document providers included, shows
            // the USB icon.
            Icon(
                imageVector = if (volume.kind == VolumeKind.SD_CARD) Icons.Default.SdCard else Icons.Default.Usb,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = volume.label,
                    style = MaterialTheme.typography.titleMedium,
                )
                // With totalBytes above zero the line reads "<free> free of <total> · read/write".
                // When totalBytes is zero or negative it reads "Capacity unavailable ·
                // read/write", or "· read-only" when isReadable is false.
                val detail = buildString {
                    if (volume.totalBytes > 0) {
                        append(FormatHelper.formatFileSize(volume.freeBytes))
                        append(" free of ")
                        append(FormatHelper.formatFileSize(volume.totalBytes))
                    } else {
                        append("Capacity unavailable")
                    }
                    append(" · ")
                    append(if (volume.isReadable) "read/write" else "read-only")
                }
                Text(
                    text = detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Button(
                onClick = onOpen,
                shapes = ButtonDefaults.shapes(),
            ) {
                Text(
                    text = "Open",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Shows a banner with a badge icon and a connection summary built from the drive count passed in.
 */
@Composable
fun UsbHero(count: Int) {
    // remember keeps one PolygonShape built from the cookie polygon across recompositions instead
    // of creating a new one on each pass.
    val badgeShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(Dimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = badgeShape,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Icon(
                    imageVector = Icons.Default.Usb,
                    contentDescription = null,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (count == 0) "Nothing connected" else "$count drive(s) connected",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Fixed explanatory text that does not depend on count or on the volumes
                // themselves.
                Text(
                    text = "FAT32, exFAT and NTFS all work when Android mounts the drive. " +
                        "Copy, move, rename and delete behave exactly as they do on internal storage.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
