/*
 * The pieces of the app shell that FyloAppShell lays out around the nav host: the surface, the
 * floating and docked nav bars with their tab pills, the mini audio player, the running-task
 * badge, the rate prompt, the vault progress overlay and the secure-screen switch.
 */
package unnamed

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Height of the nav bar (with the mini player) that screens pad their content by. */
val LocalBottomBarHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/** One tab of the nav bar, as FyloAppShell builds it from a Route. */
data class NavPillEntry(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
    val onClick: () -> Unit,
)

@Composable
fun AppShellSurface(content: @Composable () -> Unit) {
    /**
     * The surface fills the window with the theme background, so any area the content leaves
     * uncovered shows that colour.
     */
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
}

/** A pill of tabs floating above the content; [content] (the mini player) sits above it. */
@Composable
fun FloatingNavBar(items: List<NavPillEntry>, modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) {
    // The navigation bar inset plus 12 dp lifts the pill above the system bar. Because content is
    // placed first in the Column, the mini player sits above the tabs.
    Column(
        modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 6.dp) {
            Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items.forEach { item ->
                    val color = if (item.selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
                    Surface(onClick = item.onClick, shape = CircleShape, color = color) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A selected tab shows its label as text, so its icon needs no
                            // description. An unselected tab shows only the icon, so the label
                            // becomes its description.
                            Icon(item.icon, contentDescription = if (item.selected) null else item.label)
                            if (item.selected) Text(item.label, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        }
    }
}

/** A full-width bar docked to the bottom edge; [content] (the mini player) sits above it. */
@Composable
fun DockedNavBar(items: List<NavPillEntry>, modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) {
    // NavigationBar applies its own default window insets, so no navigation bar padding is added
    // here, unlike in FloatingNavBar.
    Column(modifier.fillMaxWidth()) {
        content()
        NavigationBar {
            items.forEach { item ->
                NavigationBarItem(
                    selected = item.selected,
                    onClick = item.onClick,
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(item.label) },
                )
            }
        }
    }
}

/** The mini audio player; reports its height so the shell can pad content by it. */
@Composable
fun MiniPlayer(
    state: AudioPlaybackState,
    visible: Boolean,
    onOpen: () -> Unit,
    onTogglePlayback: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
    onHeightChanged: (Dp) -> Unit = {},
) {
    // When hidden, nothing is composed, so no height is reported either.
    if (!visible) return
    val density = LocalDensity.current
    // onSizeChanged gives the size in pixels, and density converts it to Dp. For example, 168 px
    // at density 2.625 reports 64 dp. The padding is horizontal only, so the reported height is
    // unaffected by it.
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .onSizeChanged { onHeightChanged(with(density) { it.height.toDp() }) },
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        shadowElevation = 4.dp,
    ) {
        Column {
            // Tapping the text area opens the player; the buttons handle their own taps.
            Row(Modifier.clickable(onClick = onOpen).padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text(state.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    // The artist line appears only when the state has an artist.
                    state.artist?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
                }
                IconButton(onClick = onTogglePlayback) {
                    Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, stringResource(R.string.mini_player_play_pause))
                }
                IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, stringResource(R.string.mini_player_next)) }
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, stringResource(R.string.mini_player_close)) }
            }
            // Progress is passed as a lambda, so it is read when the bar is drawn rather than at
            // composition.
            LinearProgressIndicator(progress = { state.progress() }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** A badge with the number of file operations still running. */
@Composable
fun TaskIndicator(running: Int, modifier: Modifier = Modifier) {
    // A count of zero or below shows no badge at all.
    if (running <= 0) return
    // Status bar padding keeps the badge below the system status bar.
    Surface(modifier.statusBarsPadding().padding(16.dp), shape = CircleShape, color = MaterialTheme.colorScheme.tertiaryContainer) {
        Text(
            stringResource(R.string.task_indicator_running, running),
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
fun RateAppDialog(onRate: () -> Unit, onDismiss: () -> Unit, onLater: () -> Unit) {
    // The dialog has three separate exits: tapping outside or pressing back calls onDismiss,
    // "later" calls onLater, and "rate" calls onRate.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rate_app_title)) },
        text = { Text(stringResource(R.string.rate_app_text)) },
        confirmButton = { TextButton(onClick = onRate) { Text(stringResource(R.string.rate_app_rate)) } },
        dismissButton = { TextButton(onClick = onLater) { Text(stringResource(R.string.rate_app_later)) } },
    )
}

/** While the vault encrypts or moves files, a card with what it does and how far it is. */
@Composable
fun VaultProgressOverlay(progress: TransferProgress?) {
    // A null progress means no vault work is running, so the overlay shows only while a value is
    // present.
    if (progress == null) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 8.dp) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(progress.action, style = MaterialTheme.typography.titleMedium)
                Text(progress.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The item counter is shown only for batches of more than one. Position counts
                // from zero, so position 0 of 3 is passed as 1 and 3.
                if (progress.count > 1) Text(stringResource(R.string.vault_progress_item, progress.position + 1, progress.count))
                // The fraction is read in a lambda, so it is read when the bar is drawn.
                LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** With [secure] on, the window is kept out of screenshots and the recents preview. */
@Composable
fun SecureContent(secure: Boolean, content: @Composable () -> Unit) {
    // There is a window only when the context is an Activity; otherwise every flag call below is
    // skipped.
    val window = (LocalContext.current as? Activity)?.window
    // The effect is keyed on the window and on secure. When secure changes, the old effect's
    // onDispose clears the flag first, and the new effect then sets or clears it.
    DisposableEffect(window, secure) {
        if (secure) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Leaving composition always clears the flag, so screens shown afterwards can be captured
        // again.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    content()
}
