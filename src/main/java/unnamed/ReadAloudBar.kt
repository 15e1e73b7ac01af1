/*
 * Collects the state and progress flows of `controller.readAloud` and renders a one-line status
 * bar with a stop button in every state except IDLE. The label is one of three things: an error
 * text, the preparing text, or the read_aloud string followed by a 1-based position among the
 * utterances.
 */
package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Shown under a viewer while its text is read aloud, with a stop button; hidden otherwise. */
@Composable
fun ReadAloudBar(controller: ViewerController) {
    val state by controller.readAloud.states.collectAsStateWithLifecycle()
    // The early return comes before `progress` is collected. While idle, the bar takes no space
    // and the progress flow is not collected at all.
    if (state == DeviceReadAloud.State.IDLE) return
    val progress by controller.readAloud.progress.collectAsStateWithLifecycle()
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `utterances` is read directly rather than from a flow, so the count is only as fresh
            // as this row's last recomposition.
            val count = controller.readAloud.utterances.size
            // Example: with progress 0 and 12 utterances, the label is the read_aloud string plus
            // " · 1/12". When the count is 0, the suffix is dropped.
            val label = when (state) {
                DeviceReadAloud.State.NO_LANGUAGE -> "This language's voice isn't installed"
                DeviceReadAloud.State.ERROR -> "Text-to-speech isn't available"
                DeviceReadAloud.State.PREPARING -> stringResource(R.string.read_aloud) + "…"
                else -> stringResource(R.string.read_aloud) + if (count > 0) " · ${progress + 1}/$count" else ""
            }
            // Weight 1 gives the label all the width the stop button doesn't use, which keeps the
            // button at the end of the row.
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = { controller.stop() }) { Icon(Icons.Rounded.Stop, contentDescription = "Stop") }
        }
    }
}
