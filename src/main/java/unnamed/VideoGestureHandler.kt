/*
 * Turns one-finger drags on the video surface into seeking, brightness or volume changes, and
 * quick wide swipes into a switch to a neighbouring item. invoke keeps per-gesture totals in Ref
 * boxes and hands them, with the constructor's states, to companion functions called by
 * detectDragGestures. onDragStart snapshots the start point, position, brightness and volume.
 * handleDrag picks a mode past a 24-pixel threshold and applies it on each move. onDragEnd or
 * onDragCancel then reset mode, pending seek, overlay text and preview frame. A finished seek drag
 * is committed through seekOnTap.
 */
package unnamed

import android.app.Activity
import android.media.AudioManager
import android.os.SystemClock
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds every state the gesture reads or writes, so the companion functions take them as
 * arguments. labelA and labelB go to the callback for leftward and rightward swipes, while labelC
 * and labelD become overlay messages when the matching label is null.
 */
class VideoGestureHandler(
    private val player: ExoPlayer,
    private val dragMode: MutableState<DragMode>,
    private val brightnessState: State<Float>,
    private val volumeState: State<Float>,
    private val dragActive: MutableState<Boolean>,
    private val labelA:String?,
    private val labelB:String?,
    private val labelC:String,
    private val labelD:String,
    private val seekPreview: SeekPreviewProvider,
    private val tracks: State<List<String>>,
    private val callbacks: State<((text:String)->Unit)?>,
    private val overlayText: MutableState<String?>,
    private val positionHolder:MutableLongState,
    private val durationHolder:MutableLongState,
    private val countHolder:MutableIntState,
    private val seekPositionMs: MutableState<Long?>,
    private val showOverlay: MutableState<Boolean>,
    private val startPositionHolder:MutableLongState,
    private val startDurationHolder:MutableLongState,
    private val pendingSeek: MutableState<Boolean>,
    private val seekEnabled:Boolean,
    private val isLocked: MutableState<Boolean>,
    private val scaleHolder: MutableFloatState,
    private val activity: Activity,
    private val brightnessHolder: MutableFloatState,
    private val audioManager: AudioManager,
    private val maxVolume:Int,
    private val volumeHolder:MutableFloatState
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val scope = this
        // These boxes are shared by the three lambdas and the drag callback. Each onDragStart
        // overwrites them, so values do not carry over between drags.
        val totalDx = FloatRef()
        val totalDy = FloatRef()
        val startX = FloatRef()
        val startTime = LongRef()
        val brightnessRef = FloatRef()
        // Brightness and volume start at 0.5 until the first onDragStart copies the real values
        // from brightnessState and volumeState.
        brightnessRef.element = 0.5f
        val volumeRef = FloatRef()
        volumeRef.element = 0.5f
        val startPosition = LongRef()

        val onStart: (Offset) -> Unit = {offset -> onDragStart(
            startTime, totalDx, totalDy, startX, startPosition,
            player, brightnessRef, volumeRef, dragMode, brightnessState,
            volumeState, dragActive, offset)}
        // dragActive is cleared only in the end and cancel lambdas, pairing with onDragStart
        // setting it to true.
        val onEnd: () -> Unit = { onDragEnd(
            startTime, totalDx, scope, totalDy, labelA, labelB, labelC, labelD,
            seekPreview, dragMode, tracks, callbacks, overlayText, positionHolder,
            durationHolder, player, countHolder, seekPositionMs, showOverlay,
            startPositionHolder, startDurationHolder, pendingSeek)
            dragActive.value = false }
        val onCancel: () -> Unit = { onDragCancel(
            seekPreview, dragMode, pendingSeek, overlayText)
            dragActive.value = false }

        // Each move calls handleDrag with the change and the delta since the previous event.
        detectDragGestures(onDragStart = onStart, onDragEnd = onEnd, onDragCancel = onCancel) { change, dragAmount ->
            handleDrag(totalDx, totalDy, startX, scope, startPosition,
                seekEnabled, seekPreview, brightnessRef, volumeRef, isLocked, scaleHolder,
                dragMode, pendingSeek, overlayText, positionHolder,
                durationHolder, activity, brightnessHolder, audioManager, maxVolume,
                volumeHolder, change, dragAmount)
        }
    }

    companion object {
        /**
         * Applies one drag step: adds the delta to the running totals and picks a mode on the
         * first step past 24 pixels on either axis. It then maps the totals, not the single delta,
         * to a seek position, brightness or volume relative to the values saved at drag start, so
         * the result depends only on the overall movement.
         */
        fun handleDrag(
            totalDx: FloatRef,
            totalDy: FloatRef,
            startX: FloatRef,
            scope: PointerInputScope,
            startPosition: LongRef,
            seekEnabled: Boolean,
            seekPreview: SeekPreviewProvider,
            brightnessStart: FloatRef,
            volumeStart: FloatRef,
            isLocked: MutableState<Boolean>,
            scaleHolder: MutableFloatState,
            dragMode: MutableState<DragMode>,
            pendingSeek: MutableState<Boolean>,
            overlayText: MutableState<String?>,
            positionHolder: MutableLongState,
            durationHolder: MutableLongState,
            activity: Activity,
            brightnessHolder: MutableFloatState,
            audioManager: AudioManager,
            maxVolume: Int,
            volumeHolder: MutableFloatState,
            change: PointerInputChange,
            dragAmount: Offset
        ) {
            // While locked or zoomed in, drags are ignored and a running gesture is reset
            if (isLocked.value || scaleHolder.floatValue > 1f) {
                // The reset runs only when a mode is active, so repeated moves while locked or
                // zoomed write no further state.
                if (dragMode.value != DragMode.NONE) {
                    dragMode.value = DragMode.NONE
                    pendingSeek.value = false
                    overlayText.value = null
                }
            } else {
                // Consuming the change keeps other pointer handlers from also reacting to this
                // drag.
                change.consume()
                // The offset packs x into the high and y into the low 32 bits
                totalDx.element += dragAmount.x
                totalDy.element += dragAmount.y
                // Once past the slop, the dominant axis picks the mode; vertical drags
                // change brightness on the left half and volume on the right half
                if (dragMode.value == DragMode.NONE && (abs(
                        totalDx.element
                    ) > 24f || abs(totalDy.element) > 24f)
                ) {
                    // Example on a 1080-wide view: totals (30, -10) give SEEK, while (5, -40) give
                    // BRIGHTNESS from a start at x = 100 and VOLUME from a start at x = 700.
                    dragMode.value = if (abs(totalDx.element) > abs(totalDy.element)) DragMode.SEEK else if (startX.element < scope.size.width / 2.0f) DragMode.BRIGHTNESS else DragMode.VOLUME

                    // A new seek is marked pending and starts from the drag's initial playback
                    // position, so the seek bar shows the preview position.
                    if (dragMode.value == DragMode.SEEK) {
                        pendingSeek.value = true
                        positionHolder.longValue = startPosition.element
                    }
                }

                when (dragMode.value) {
                    DragMode.SEEK -> {
                        // The horizontal distance as a fraction of the width spans the whole
                        // duration: 270 px on a 1080 px view with 600000 ms moves 150000 ms. With
                        // no positive duration the position stays at the start.
                        val offsetMs =
                            if (durationHolder.longValue > 0L) totalDx.element / scope.size.width * durationHolder.longValue else 0f
                        positionHolder.longValue = if (durationHolder.longValue > 0L) (startPosition.element + offsetMs.toLong()).coerceIn(0L, durationHolder.longValue) else startPosition.element.coerceAtLeast(0L)
                        // A preview frame is requested only when seekEnabled is true, and the
                        // overlay text is cleared so it does not cover the seek preview.
                        if (seekEnabled) seekPreview.seekTo(positionHolder.longValue)
                        overlayText.value = null
                    }
                    DragMode.BRIGHTNESS -> {
                        // Dragging up makes totalDy negative and raises the level, and the full
                        // height spans 1.35 of the range. Example: start 0.5 and -200 px on a 1000
                        // px view requests 0.5 + 0.27 = 0.77.
                        setBrightness(
                            activity, brightnessHolder,
                            brightnessStart.element - totalDy.element / scope.size.height * 1.35f
                        )
                        // The percentage is read from brightnessHolder after setBrightness, not
                        // from the requested level.
                        overlayText.value = "Brightness ${(brightnessHolder.floatValue * 100f).roundToInt()}%"
                    }
                    DragMode.VOLUME -> {
                        setVolume(
                            audioManager, maxVolume, volumeHolder,
                            volumeStart.element - totalDy.element / scope.size.height * 1.35f
                        )
                        // Volume uses the same mapping and readback as brightness, through
                        // setVolume and volumeHolder.
                        overlayText.value = "Volume ${(volumeHolder.floatValue * 100f).roundToInt()}%"
                    }
                    DragMode.NONE -> {}
                }
            }
        }

        /**
         * Resets the mode and totals, then snapshots where and when the drag began, the player's
         * position and the current brightness and volume that handleDrag offsets from. It also
         * marks the drag active.
         */
        fun onDragStart(
            startTime: LongRef,
            totalDx: FloatRef,
            totalDy: FloatRef,
            startX: FloatRef,
            startPosition: LongRef,
            player: ExoPlayer,
            brightnessStart: FloatRef,
            volumeStart: FloatRef,
            dragMode: MutableState<DragMode>,
            brightnessState: State<Float>,
            volumeState: State<Float>,
            dragActive: MutableState<Boolean>,
            offset: Offset
        ) {
            dragMode.value = DragMode.NONE
            startTime.element = SystemClock.uptimeMillis()
            totalDx.element = 0f
            totalDy.element = 0f
            startX.element = offset.x
            startPosition.element = player.currentPosition
            brightnessStart.element = brightnessState.value
            volumeStart.element = (volumeState.value)
            dragActive.value = true
        }

        /**
         * Decides what a finished drag means. It then always clears the mode, the pending seek and
         * the preview frame, and sets the overlay to the resulting message, which stays null
         * unless a swipe had no label.
         */
        fun onDragEnd(
            startTime: LongRef,
            totalDx: FloatRef,
            scope: PointerInputScope,
            totalDy: FloatRef,
            labelA: String?,
            labelB: String?,
            labelC: String,
            labelD: String,
            seekPreview: SeekPreviewProvider,
            dragMode: MutableState<DragMode>,
            tracks: State<List<String>>,
            callbacks: State<((ref: String) -> Unit)?>,
            overlayText: MutableState<String?>,
            positionHolder: MutableLongState,
            durationHolder: MutableLongState,
            player: ExoPlayer,
            countHolder: MutableIntState,
            seekPositionMs: MutableState<Long?>,
            showOverlay: MutableState<Boolean>,
            startPositionHolder: MutableLongState,
            startDurationHolder: MutableLongState,
            pendingSeek: MutableState<Boolean>
        ) {
            // This is measured from onDragStart's uptime stamp, and the swipe check accepts at
            // most 320 ms.
            val elapsedMs = SystemClock.uptimeMillis() - startTime.element
            var message: String? = null
            // A short, wide and mostly horizontal swipe switches to the neighbouring item instead of seeking
            if (dragMode.value == DragMode.SEEK &&
                    tracks.value.size > 1 &&
                    callbacks.value != null &&
                    elapsedMs <= 320L &&
                    abs(totalDx.element) >= scope.size.width * 0.3f &&
                    abs(totalDx.element) > abs(totalDy.element) * 2f) {
                val dx = totalDx.element
                // A leftward swipe (negative dx) uses labelA and a rightward one uses labelB, and
                // a non-null label is passed to the current callback.
                val label = if (dx < 0f) labelA else labelB
                if (label != null) {
                    val callback = callbacks.value
                    callback?.invoke(label)
                } else {
                    // Without a label in that direction, labelC or labelD becomes the overlay
                    // message set below.
                    message = if (dx < 0f) labelC else labelD
                }
            } else if (dragMode.value == DragMode.SEEK) {
                // Any other seek drag commits the position handleDrag last computed. This includes
                // slow or short drags, and fast swipes when there is at most one track or no
                // callback.
                seekOnTap(
                    durationHolder, player, countHolder,
                    seekPositionMs, showOverlay, startPositionHolder,
                    startDurationHolder, positionHolder,
                    positionHolder.longValue
                )
            }

            dragMode.value = DragMode.NONE
            pendingSeek.value = false
            overlayText.value = message
            seekPreview.clearCurrentFrame()
        }

        /**
         * Resets the same state as onDragEnd but commits no seek, calls no callback and shows no
         * message.
         */
        fun onDragCancel(
            seekPreview: SeekPreviewProvider,
            dragMode: MutableState<DragMode>,
            pendingSeek: MutableState<Boolean>,
            overlayText: MutableState<String?>
        ) {
            dragMode.value = DragMode.NONE
            pendingSeek.value = false
            overlayText.value = null
            seekPreview.clearCurrentFrame()
        }
    }
}

/**
 * Commits a seek drag: seeks [player] to [target] within [duration] and shows the target on the
 * seek bar ([posRef]) until the player reports it, as seekPlayerTo does for the seek buttons.
 */
internal fun seekOnTap(
    duration: MutableLongState,
    player: ExoPlayer,
    seekCount: MutableIntState,
    pendingSeek: MutableState<Long?>,
    seekRunning: MutableState<Boolean>,
    seekTarget: MutableLongState,
    seekStart: MutableLongState,
    posRef: MutableLongState,
    target: Long,
) {
    // Example: with duration 600000, a target of 650000 becomes 600000. With duration 0, only
    // negative targets change, and they become 0.
    val clamped = if (duration.longValue > 0L) target.coerceIn(0L, duration.longValue) else target.coerceAtLeast(0L)
    // The clamped target goes into pendingSeek, seekTarget and posRef. seekRunning is set, the
    // count is zeroed and the start time is stamped, all before the player is asked to seek.
    pendingSeek.value = clamped
    seekTarget.longValue = clamped
    seekRunning.value = true
    seekCount.intValue = 0
    seekStart.longValue = SystemClock.uptimeMillis()
    posRef.longValue = clamped
    // CLOSEST_SYNC lets the player land on the nearest sync frame, so the position reached may
    // differ slightly from the clamped target.
    player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
    player.seekTo(clamped)
}
