package unnamed

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asked when leaving the audio player while it plays: keep playing in the mini player, or stop.
 * The caller stores the answer for later exits.
 */
@Composable
fun ExitPlaybackDialog(
    onKeepPlaying: () -> Unit,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Keep playing?") },
        text = { Text("Playback can go on in the mini player after you leave.") },
        confirmButton = { TextButton(onClick = onKeepPlaying) { Text("Keep playing") } },
        dismissButton = { TextButton(onClick = onStop) { Text("Stop") } },
    )
}
