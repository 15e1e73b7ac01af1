/*
 * Shows a small draggable panel with live frame rate, CPU share, heap use and a task count
 * supplied by the caller, shown only while a labs setting is on. The gate reads the settings flow
 * and composes the panel only while the flag is set, so turning it off cancels the sampling
 * coroutine and drops its readings. Inside the panel, one coroutine updates three integer states
 * about once a second, and the two text lines recompose from them. Drag offsets are clamped using
 * the window size and the panel's measured size.
 */
package unnamed

import android.os.Process
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.isActive

/** Shows [PerformanceOverlay] over the app while the AI Lab's "Performance overlay" switch is on. */
@Composable
fun PerformanceOverlayGate(unprocessedTasks: Int, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, so settings changes made in the
    // background are picked up on return.
    val labs by LocalAppContainer.current.labsSettings.settings.collectAsStateWithLifecycle()
    if (labs.performanceOverlay) {
        PerformanceOverlay(unprocessedTasks, modifier)
    }
}

@Composable
internal fun PerformanceOverlay(
    unprocessedTasks: Int,
    modifier: Modifier = Modifier,
) {
    // All three readings stay 0 until the first full second of frames has been sampled.
    var fps by remember { mutableIntStateOf(0) }
    var heapMb by remember { mutableIntStateOf(0) }
    var cpu by remember { mutableIntStateOf(0) }

    // Counts frames on the frame clock and samples FPS, heap and CPU usage about once per second.
    LaunchedEffect(Unit) {
        var frames = 0
        var lastNanos = System.nanoTime()
        // This is process CPU time in milliseconds; the difference between two samples gives the
        // CPU share.
        var lastCpuTimeMs = Process.getElapsedCpuTime()
        while (coroutineContext.isActive) {
            withFrameNanos {
                frames++
            }
            val nowNanos = System.nanoTime()
            // Milliseconds are truncated, and a sample is taken on the first frame at or past 1000
            // ms, so a window is usually a little longer than one second.
            val elapsedMs = (nowNanos - lastNanos) / 1_000_000
            if (elapsedMs >= 1_000) {
                // Example: 58 frames over 1016 ms gives 58000 / 1016 = 57 after integer division.
                fps = ((frames * 1_000L) / elapsedMs.coerceAtLeast(1L)).toInt()
                val runtime = Runtime.getRuntime()
                // Used heap is total minus free memory, in whole MiB, rounded down.
                heapMb = ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)).toInt()
                val nowCpuTimeMs = Process.getElapsedCpuTime()
                val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
                // Dividing by the core count makes 100 mean every core was busy; for example, 400
                // ms of CPU over 1000 ms on 4 cores gives 10.
                cpu = ((nowCpuTimeMs - lastCpuTimeMs).toDouble() / elapsedMs * 100.0 / cores)
                    .coerceIn(0.0, 100.0)
                    .toInt()
                frames = 0
                lastCpuTimeMs = nowCpuTimeMs
                lastNanos = nowNanos
            }
        }
    }

    // These are saveable so the drag position survives configuration changes, while the size is
    // measured again instead of saved.
    var dragXPx by rememberSaveable { mutableFloatStateOf(0f) }
    var dragYPx by rememberSaveable { mutableFloatStateOf(0f) }
    var sizePx by remember { mutableStateOf(IntSize.Zero) }

    // The overlay may move at most half of the free space around it in each direction.
    val windowSize = LocalWindowInfo.current.containerSize
    // Example: a 1080 px window and a 280 px overlay allow offsets from -400 to 400 px; before the
    // first measurement sizePx is zero, so the bound is half the window.
    val maxDragWidthPx = ((windowSize.width - sizePx.width) / 2f).coerceAtLeast(0f)
    val maxDragHeightPx = ((windowSize.height - sizePx.height) / 2f).coerceAtLeast(0f)

    // pointerInput re-attaches whenever the drag bounds change.
    Surface(
        modifier = modifier
            .offset { IntOffset(dragXPx.roundToInt(), dragYPx.roundToInt()) }
            .onSizeChanged { sizePx = it }
            .pointerInput(maxDragWidthPx, maxDragHeightPx) {
                detectDragGestures { _, dragAmount ->
                    dragXPx = (dragXPx + dragAmount.x).coerceIn(-maxDragWidthPx, maxDragWidthPx)
                    dragYPx = (dragYPx + dragAmount.y).coerceIn(-maxDragHeightPx, maxDragHeightPx)
                }
            },
        shape = ShapeDefaults.Medium,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        contentColor = MaterialTheme.colorScheme.onSurface,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.DragIndicator,
                contentDescription = "Drag to move the performance overlay",
                modifier = Modifier.size(16.dp),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "$fps FPS · $cpu% CPU",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "$heapMb MB heap · $unprocessedTasks tasks",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
