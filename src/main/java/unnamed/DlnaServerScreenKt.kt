/*
 * Shows a local media server's state, the devices currently viewing it and which media kinds it
 * shares, and lets the user start or stop it. DlnaServerScreen reads the manager from the app
 * container and collects its status and settings flows. Every user action is handed back to the
 * manager, and the new values come back through those flows. StatusCard draws the start/stop card
 * from the status snapshot it is given. shareOptions turns the settings into toggle rows, and each
 * row carries a pure function that returns the flipped settings for updateSettings.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import com.elmedor.fylofilemanager.data.dlna.DlnaServerManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.toShape
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun DlnaServerScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The manager comes from the LocalAppContainer composition local, so this screen must be
    // composed under a provider of that container.
    val vm: DlnaServerManager = LocalAppContainer.current.dlnaServerManager
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. Reading
    // through the `by` delegate makes each new status or settings value recompose the screen.
    val status by vm.status.collectAsStateWithLifecycle()
    val filters by vm.settings.collectAsStateWithLifecycle()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(text = stringResource(ResourceIds.screenTitle)) },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        val toggles = shareOptions(filters)

        // The toggle list is rebuilt from the latest filters on every recomposition, so each
        // switch's checked state always mirrors what the manager last emitted. Content padding
        // adds the scaffold's insets to fixed spacing so the first and last items clear the bars.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.Md,
                top = padding.calculateTopPadding() + Spacing.Xs,
                end = Spacing.Md,
                bottom = padding.calculateBottomPadding() + Spacing.Xl,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Fixed string keys let the lazy list keep item identity when the viewer section
            // appears or disappears above the later items.
            item(key = "status") {
                StatusCard(
                    status = status,
                    onStart = vm::startInBackground,
                    onStop = vm::stopInBackground,
                )
            }

            // The viewer header and rows exist only while the server runs. When it is stopped, the
            // list goes straight from the status card to the share section.
            if (status.running) {
                item(key = "h_viewers") { Header(stringResource(ResourceIds.viewersHeader)) }
                if (status.viewers.isEmpty()) {
                    item(key = "viewers_none") { Text(text = stringResource(ResourceIds.noViewers)) }
                } else {
                    // Each row is keyed by the viewer's address. The row's index and the list size
                    // go to pillShape so the row's shape can depend on its place within the group.
                    itemsIndexed(
                        items = status.viewers,
                        key = { _, v -> "viewer_${v.address}" },
                    ) { index, viewer ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = pillShape(index, status.viewers.size),
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = Spacing.Md, vertical = Spacing.Sm),
                                horizontalArrangement = Arrangement.spacedBy(Spacing.Sm),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.Tv,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    // A viewer without a reported name is shown with the generic
                                    // unknown-name string, on one ellipsized line.
                                    Text(
                                        text = viewer.name ?: stringResource(ResourceIds.viewerUnknownName),
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    // When lastSeen is known, it is formatted and placed in the
                                    // detail string. Otherwise the raw address is shown on its
                                    // own.
                                    Text(
                                        text = viewer.lastSeen?.let { stringResource(ResourceIds.viewerDetail, FormatHelper.formatDateTime(it)) }
                                            ?: viewer.address,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The share section is always shown, whether or not the server is running.
            item(key = "h_share") { Header(stringResource(ResourceIds.shareHeader)) }

            // Keys come from ToggleListItem.key, for example "share_videos", and stay stable
            // because shareOptions always builds the same four keys.
            itemsIndexed(
                items = toggles,
                key = { _, item -> "share_${item.key}" },
            ) { index, item ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = pillShape(index, toggles.size),
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    // Tapping anywhere on the row does the same thing as the switch. The toggle
                    // function is applied to the `filters` captured at this composition, and the
                    // result is sent to updateSettings.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp)
                            .clickable { vm.updateSettings(item.toggle(filters)) }
                            .padding(horizontal = Spacing.Md, vertical = Spacing.Xs),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.Sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = item.icon,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = stringResource(item.title), style = MaterialTheme.typography.bodyLarge)
                            item.description?.let {
                                Text(
                                    text = stringResource(it),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // onCheckedChange ignores the Boolean it receives and flips the flag
                        // through item.toggle, so the switch and the row click share one path.
                        Switch(
                            checked = item.checked,
                            onCheckedChange = { vm.updateSettings(item.toggle(filters)) },
                        )
                    }
                }
            }

            item(key = "h_how") { Header(stringResource(ResourceIds.howHeader)) }
            // The instructions card shows the server address. When an error is set, it also shows
            // a hint carrying that error.
            item(key = "how") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    Column(
                        modifier = Modifier.padding(Spacing.Md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.Xs),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // orEmpty substitutes an empty argument while the status has no address,
                        // so the format call never gets null.
                        Text(
                            text = stringResource(ResourceIds.howAddress, status.address.orEmpty()),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The hint is formatted with the enum constant's name, for example
                        // NO_WIFI, not a localized message. SelectionContainer lets the user
                        // select and copy that text.
                        status.error?.let { issue -> val message = issue.name
                            SelectionContainer {
                                Text(
                                    text = stringResource(ResourceIds.howHint, message),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }

            item(key = "privacy") {
                Text(text = stringResource(ResourceIds.privacyNote))
            }
        }
    }
}

/**
 * A stateless card: everything it shows is derived from the status it is passed, and start and
 * stop go out through the two callbacks.
 */
@Composable
private fun StatusCard(
    status: DlnaServerState,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // Only the container color is animated between running and stopped. The content color below
    // switches at once.
    val containerColor by animateColorAsState(
        targetValue = if (status.running) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        },
        label = "dlnaCard",
    )
    val contentColor = if (status.running) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = containerColor,
        contentColor = contentColor,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.Mdxs),
            verticalArrangement = Arrangement.spacedBy(Spacing.Sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 88 dp badge changes both clip shape and fill with the running flag: a nine-sided
            // cookie on primary while running, a circle otherwise.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip((if (status.running) MaterialShapes.Cookie9Sided else MaterialShapes.Circle).toShape())
                    .background(
                        if (status.running) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerHighest
                        }
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // While starting, a loading indicator replaces the server icon whatever the
                // running flag says.
                if (status.starting) {
                    LoadingIndicator(modifier = Modifier.size(48.dp))
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Dns,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = if (status.running) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
            // starting is tested before running, so a status that is both starting and running is
            // labeled as starting.
            Text(
                text = stringResource(
                    when {
                        status.starting -> ResourceIds.statusStarting
                        status.running -> ResourceIds.statusRunning
                        else -> ResourceIds.statusStopped
                    }
                ),
                style = MaterialTheme.typography.headlineSmallEmphasized,
            )
            // The detail line is the same content color at 80% opacity, so it reads as secondary
            // text on either background.
            Text(
                text = if (status.running) {
                    stringResource(ResourceIds.statusRunningDetail, status.address.orEmpty())
                } else {
                    stringResource(ResourceIds.statusStoppedDetail)
                },
                color = contentColor.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // As an expression, the `when` must cover null and every ServerIssue constant. With no
            // error, a notice appears only when the server stopped itself for being idle;
            // otherwise issueText is null and no line is drawn.
            val issueText: Int? = when (status.error) {
                null -> if (status.stoppedForIdle) ResourceIds.stoppedForIdle else null
                ServerIssue.NO_WIFI -> ResourceIds.issueNoWifi
                ServerIssue.START_FAILED -> ResourceIds.issueStartFailed
                ServerIssue.NEEDS_PRO -> ResourceIds.issueNeedsPro
            }
            if (issueText != null) {
                Text(
                    text = stringResource(issueText),
                    color = if (status.error != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        contentColor.copy(alpha = 0.8f)
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A running server offers only Stop. Otherwise Start is shown but disabled while
            // starting, so a second start can't be requested from this card during startup.
            if (status.running) {
                OutlinedButton(
                    onClick = onStop,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.heightIn(min = 56.dp),
                ) {
                    Text(text = stringResource(ResourceIds.stopServer))
                }
            } else {
                Button(
                    onClick = onStart,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.heightIn(min = 56.dp),
                    enabled = !status.starting,
                ) {
                    Text(text = stringResource(ResourceIds.startServer))
                }
            }
        }
    }
}

/**
 * Section heading placed above the viewer, share and instructions groups, with extra top padding
 * to separate it from the previous group.
 */
@Composable
private fun Header(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = Spacing.Mdxs, bottom = Spacing.Xs),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMediumEmphasized,
    )
}

/**
 * Always returns four rows in this order: videos, music, photos, folders. Only folders has a
 * description. Each checked value is read from prefs, and each toggle is an unbound reference that
 * the caller applies to the current settings.
 */
fun shareOptions(prefs: ListFilterState): List<ToggleListItem> = listOf(
    ToggleListItem(key = "videos", title = ResourceIds.shareVideos, description = null, icon = Icons.Rounded.Movie, checked = prefs.videos, toggle = ListFilterState::toggleVideos),
    ToggleListItem(key = "music", title = ResourceIds.shareMusic, description = null, icon = Icons.Rounded.MusicNote, checked = prefs.music, toggle = ListFilterState::toggleMusic),
    ToggleListItem(key = "photos", title = ResourceIds.sharePhotos, description = null, icon = Icons.Rounded.Photo, checked = prefs.photos, toggle = ListFilterState::togglePhotos),
    ToggleListItem(key = "folders", title = ResourceIds.shareFolders, description = ResourceIds.shareFoldersDescription, icon = Icons.Rounded.Folder, checked = prefs.folders, toggle = ListFilterState::toggleFolders),
)

/**
 * Each toggle copies the settings with one flag inverted and the other fields unchanged. For
 * example, videos=true, music=false becomes videos=false, music=false. The receiver itself is left
 * as it was.
 */
private fun ListFilterState.toggleVideos(): ListFilterState = copy(videos = !videos)
private fun ListFilterState.toggleMusic(): ListFilterState = copy(music = !music)
private fun ListFilterState.togglePhotos(): ListFilterState = copy(photos = !photos)
private fun ListFilterState.toggleFolders(): ListFilterState = copy(folders = !folders)
