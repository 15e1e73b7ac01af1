package unnamed

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Seek bookkeeping of the video player. While a seek is pending, the pending target (a
// MutableState<Long?>) holds where the user asked to go and the seek bar shows that target;
// the player's position events end the pending state once the player gets there.

/** A position within this many ms of the target counts as having reached it. */
internal const val SEEK_TOLERANCE_MS = 1_000L

/**
 * Seeks [player] to [target], clamped to the video, and shows the target on the seek bar until the
 * player reports it. Each new seek starts with no corrective retry spent.
 */
internal fun seekPlayerTo(
    posRef: MutableLongState,
    player: ExoPlayer,
    seekCount: MutableIntState,
    pendingSeek: MutableState<Long?>,
    seekRunning: MutableState<Boolean>,
    seekTarget: MutableLongState,
    seekStart: MutableLongState,
    seekElapsed: MutableLongState,
    target: Long,
) {
    val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L }
    val clamped = if (duration != null) target.coerceIn(0L, duration) else target.coerceAtLeast(0L)
    pendingSeek.value = clamped
    seekTarget.longValue = clamped
    seekRunning.value = true
    seekCount.intValue = 0
    seekStart.longValue = SystemClock.uptimeMillis()
    seekElapsed.longValue = 0L
    posRef.longValue = clamped
    player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
    player.seekTo(clamped)
}

/** True when a running seek toward [intent] has landed at [position]. */
internal fun Player.shouldSeekSync(
    seekRunning: MutableState<Boolean>,
    seekTarget: MutableLongState,
    position: Long,
    intent: Long,
): Boolean = seekRunning.value &&
    seekTarget.longValue == intent &&
    playbackState != Player.STATE_BUFFERING &&
    abs(position - intent) <= SEEK_TOLERANCE_MS

/** Ends the pending seek: the seek bar follows the player again from [position]. */
internal fun MutableState<Long?>.updateSeekBar(
    seekTarget: MutableLongState,
    seekCount: MutableIntState,
    seekRunning: MutableState<Boolean>,
    posRef: MutableLongState,
    seekElapsed: MutableLongState,
    position: Long,
) {
    value = null
    seekRunning.value = false
    seekCount.intValue = 0
    seekTarget.longValue = position
    seekElapsed.longValue = 0L
    posRef.longValue = position
}

/**
 * True when a running seek landed away from [intended], as a seek to the nearest key frame can;
 * the caller then retries it exactly.
 */
internal fun canSeekFromNewPosition(seekRunning: MutableState<Boolean>, intended: Long, position: Long): Boolean =
    seekRunning.value && abs(position - intended) > SEEK_TOLERANCE_MS

/**
 * Re-issues the pending seek to [target], exactly when [exact] is set, and keeps the seek bar on
 * the target. With [keepPending] the seek stays pending until the player reports it.
 */
internal fun ExoPlayer.syncPlayerState(
    seekCount: MutableIntState,
    pendingSeek: MutableState<Long?>,
    seekRunning: MutableState<Boolean>,
    seekTarget: MutableLongState,
    posRef: MutableLongState,
    seekElapsed: MutableLongState,
    target: Long,
    exact: Boolean,
    keepPending: Boolean,
) {
    seekCount.intValue += 1
    seekTarget.longValue = target
    posRef.longValue = target
    seekElapsed.longValue = 0L
    if (keepPending) {
        pendingSeek.value = target
        seekRunning.value = true
    }
    if (exact) setSeekParameters(SeekParameters.EXACT)
    seekTo(target)
}

/** Keeps a zoomed picture's pan within the edges: at [zoom] it can move (zoom - 1) / 2 of a side. */
internal fun scaleRawValue(rawPan: Offset, zoom: Float, width: Int, height: Int): Offset {
    val maxX = width * (zoom - 1f) / 2f
    val maxY = height * (zoom - 1f) / 2f
    return Offset(rawPan.x.coerceIn(-maxX, maxX), rawPan.y.coerceIn(-maxY, maxY))
}

/** Sets the music stream to [level] (0 to 1) of [maxVolume] and keeps the level in [volumeHolder]. */
internal fun setVolume(audioManager: AudioManager, maxVolume: Int, volumeHolder: MutableFloatState, level: Float) {
    val clamped = level.coerceIn(0f, 1f)
    volumeHolder.floatValue = clamped
    runCatching { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (clamped * maxVolume).roundToInt(), 0) }
}

/** Sets this window's brightness to [level] (at least 1 %) and keeps the level in [brightnessHolder]. */
internal fun setBrightness(activity: Activity, brightnessHolder: MutableFloatState, level: Float) {
    val clamped = level.coerceIn(0.01f, 1f)
    brightnessHolder.floatValue = clamped
    val window = activity.window ?: return
    window.attributes = window.attributes.apply { screenBrightness = clamped }
}

/** Copies a content Uri into the cache so the player can read it as a file; null on failure. */
internal fun getFileFromUri(context: Context, uri: Uri): File? = runCatching {
    val type = context.contentResolver.getType(uri)
    val extension = type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "bin"
    val target = File(context.cacheDir, "playback/${uri.toString().hashCode()}.$extension")
    target.parentFile?.mkdirs()
    context.contentResolver.openInputStream(uri)?.use { input ->
        target.outputStream().use { input.copyTo(it) }
    } ?: return null
    target
}.getOrNull()

/** A metadata retriever opened on [uri], a content Uri or a file. */
internal suspend fun openRetriever(context: Context, uri: Uri): MediaMetadataRetriever = withContext(Dispatchers.IO) {
    MediaMetadataRetriever().apply {
        if (uri.scheme == "content") setDataSource(context, uri) else setDataSource(uri.path ?: uri.toString())
    }
}

/** The videos of this path's folder, in name order. */
internal fun String.siblingVideoPaths(): List<String> {
    val parent = File(this).parentFile ?: return emptyList()
    return parent.listFiles { f -> f.isFile && MimeTypes.category(f.name, false) == FileCategory.VIDEO }
        ?.map { it.path }
        ?.sortedBy { File(it).name.lowercase() }
        ?: emptyList()
}
