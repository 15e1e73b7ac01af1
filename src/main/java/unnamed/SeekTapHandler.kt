/*
 * Handles taps on the video surface. A single tap flips ctlReveal; a double tap seeks or toggles
 * zoom depending on where it lands. Seeks go through seekPlayerTo together with the shared seek
 * state (pendingSeek, seekTarget, seekCount, seekStart, seekElapsed). Each double-tap action also
 * writes a short text to seekLabel. The tap logic lives in companion functions that take all state
 * as parameters, so they can be called without a handler instance.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class SeekTapHandler(
    private val player:    ExoPlayer,
    private val panelOpen: MutableState<Boolean>,
    private val posRef:    MutableLongState,
    private val seekCount:    MutableIntState,
    private val pendingSeek:  MutableState<Long?>,
    private val seekRunning:  MutableState<Boolean>,
    private val seekTarget:   MutableLongState,
    private val seekStart:    MutableLongState,
    private val seekElapsed:  MutableLongState,
    private val seekLabel:    MutableState<String>,
    private val zoom:         MutableFloatState,
    private val pan:          MutableState<Offset>,
    private val ctlReveal:    MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures waits to rule out a double tap, so single taps reach onTap only after
        // that delay.
        detectTapGestures(
            onDoubleTap = { tap ->
                handleSeekGesture(
                    this@invoke, player, panelOpen, posRef,
                    seekCount, pendingSeek, seekRunning,
                    seekTarget, seekStart, seekElapsed, seekLabel,
                    zoom, pan, tap,
                )
            },
            onTap = { tap ->
                toggleFlag(ctlReveal, tap)
            },
        )
    }

    internal companion object {
        // Left third seeks back, right third seeks forward, the middle toggles zoom.
        internal fun handleSeekGesture(
            scope: PointerInputScope,
            player: ExoPlayer,
            panelOpen: MutableState<Boolean>,
            posRef: MutableLongState,
            seekCount: MutableIntState,
            pendingSeek: MutableState<Long?>,
            seekRunning: MutableState<Boolean>,
            seekTarget: MutableLongState,
            seekStart: MutableLongState,
            seekElapsed: MutableLongState,
            seekLabel: MutableState<String>,
            zoom: MutableFloatState,
            pan: MutableState<Offset>,
            tap: Offset,
        ) {
            // Double taps are ignored while the panel is open; single taps still reach toggleFlag.
            if (panelOpen.value) return

            // For example, on a 900 px wide surface w3 is 300. A tap with x below 300 seeks back,
            // x above 600 seeks forward, and x from 300 to 600 falls through to the zoom branches.
            val w3 = scope.size.width / 3f
            when {
                tap.x < w3 -> {
                    // The target is computed from the player's live position, not from posRef or a
                    // pending seek.
                    seekPlayerTo(posRef, player, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, seekElapsed, player.currentPosition - 10_000)
                    seekLabel.value = "−10s"
                }
                tap.x > w3 * 2f -> {
                    seekPlayerTo(posRef, player, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, seekElapsed, player.currentPosition + 10_000)
                    seekLabel.value = "+10s"
                }
                // A middle double tap while zoomed in returns to fit with zero pan. At zoom 1 it
                // jumps to 2x, also with zero pan.
                zoom.floatValue > 1f -> {
                    zoom.floatValue = 1f
                    pan.value = Offset.Zero
                    seekLabel.value = "Fit"
                }
                else -> {
                    zoom.floatValue = 2f
                    pan.value = Offset.Zero
                    seekLabel.value = "Zoomed"
                }
            }
        }

        /**
         * Flips the flag wherever the tap landed.
         */
        internal fun toggleFlag(flag: MutableState<Boolean>, tap: Offset) {
            flag.value = !flag.value
        }
    }
}
