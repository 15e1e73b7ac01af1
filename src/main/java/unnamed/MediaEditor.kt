/*
 * Runs video edits as media3 Transformer jobs and reads video metadata and frames with
 * MediaMetadataRetriever. Most edits build an EditedMediaItem and pass it to export, which
 * switches to the main thread and calls runTransformer with H.264/AAC output and, for compress
 * only, a requested bitrate. merge builds a Composition and calls runTransformer itself.
 * Compression takes three steps in order: readInfo measures the source, buildParams turns a Status
 * into a bitrate and height, and compress uses those. Metadata reads go through retrieve, which
 * always releases the retriever and turns any failure into null, so callers see zeros or -1 in
 * place of exceptions.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.VideoEncoderSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The video tools' edits, each one media3 Transformer job ([runTransformer]) writing an MP4
 * (H.264 video, AAC audio) to a path; progress is reported in percent.
 */
object MediaEditor {

    /** What the compress screen shows about a picked video. */
    data class Info(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val bitrate: Int,
        val sizeBytes: Long,
    )

    /** How hard to compress: a share of the source bitrate and the tallest output height. */
    enum class Status(val label: String, val bitrateShare: Float, val maxHeight: Int) {
        /**
         * For example, LIGHT keeps 70% of the source bitrate and caps the height at 1080 lines.
         */
        LIGHT("Light", 0.7f, 1080),
        MEDIUM("Medium", 0.45f, 720),
        STRONG("Strong", 0.25f, 480),
    }

    /** Encoder bitrate (bits/s) and output height for one compress run. */
    data class Params(val bitrate: Int, val resolution: Int)

    /**
     * If retrieve fails as a whole, an all-zero Info with size -1 is returned; nothing is thrown.
     */
    suspend fun readInfo(context: Context, uri: Uri): Info = withContext(Dispatchers.IO) {
        retrieve(context, uri) {
            // A missing or non-numeric metadata value reads as 0, so an unknown rotation counts as
            // 0.
            fun int(key: Int) = extractMetadata(key)?.toIntOrNull() ?: 0
            val rotation = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            val w = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val h = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            // For example, a 1920×1080 stream with rotation 90 or 270 is reported as 1080 wide and
            // 1920 high.
            Info(
                durationMs = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
                // A portrait video is stored landscape with a 90° rotation: report it as shown.
                width = if (rotation % 180 == 0) w else h,
                height = if (rotation % 180 == 0) h else w,
                bitrate = int(MediaMetadataRetriever.METADATA_KEY_BITRATE),
                sizeBytes = runCatching {
                    // -1 marks an unknown size, both when the descriptor can't be opened and when
                    // opening it throws.
                    context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
                }.getOrNull() ?: -1L,
            )
        } ?: Info(0L, 0, 0, 0, -1L)
    }

    /** The bitrate is the source's share, at least 300 kbit/s; the height never exceeds the source's. */
    fun buildParams(info: Info, status: Status): Params {
        // An unknown bitrate (0) is treated as 8 Mbit/s, so MEDIUM then asks for 3.6 Mbit/s.
        val source = if (info.bitrate > 0) info.bitrate else 8_000_000
        // The height is only ever lowered: a 480-line source with MEDIUM stays at 480, and a
        // 1080-line one becomes 720.
        val height = if (info.height > 0) minOf(info.height, status.maxHeight) else status.maxHeight
        // For example, a 1 Mbit/s source with STRONG gives 250 000, which is raised to 300 000.
        return Params((source * status.bitrateShare).toInt().coerceAtLeast(300_000), height)
    }

    /**
     * The same value as readDurationMs.
     */
    suspend fun durationOf(context: Context, uri: Uri): Long = readDurationMs(context, uri)

    suspend fun readDurationMs(context: Context, uri: Uri): Long = withContext(Dispatchers.IO) {
        // 0 when the source can't be opened or has no readable duration.
        retrieve(context, uri) { extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() } ?: 0L
    }

    /**
     * The output height is set by Presentation.createForHeight, which keeps the aspect ratio; the
     * bitrate goes to the encoder through export.
     */
    suspend fun compress(context: Context, input: Uri, outputPath: String, bitrate: Int, resolution: Int, onProgress: (Int) -> Unit): Result<Unit> {
        val item = EditedMediaItem.Builder(MediaItem.fromUri(input))
            .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(resolution))))
            .build()
        return export(context, outputPath, item, onProgress, bitrate)
    }

    suspend fun trimVideo(context: Context, input: Uri, outputPath: String, startMs: Long, endMs: Long, onProgress: (Int) -> Unit): Result<Unit> {
        // A zero-length or reversed range fails at once, before any job starts.
        if (endMs <= startMs) return Result.failure(IllegalArgumentException("The end must come after the start."))
        val clipped = MediaItem.Builder().setUri(input)
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(endMs).build())
            .build()
        // The clipping set on the MediaItem makes Transformer export only the kept range.
        return export(context, outputPath, EditedMediaItem.Builder(clipped).build(), onProgress)
    }

    suspend fun changeSpeed(context: Context, input: Uri, outputPath: String, speed: Float, onProgress: (Int) -> Unit): Result<Unit> {
        // Zero or negative speeds are rejected before any job starts.
        if (speed <= 0f) return Result.failure(IllegalArgumentException("Pick a speed above zero."))
        val provider = object : SpeedProvider {
            // The speed is the same at every position, and TIME_UNSET tells media3 that it never
            // changes.
            override fun getSpeed(timeUs: Long): Float = speed
            override fun getNextSpeedChangeTimeUs(timeUs: Long): Long = C.TIME_UNSET
        }
        val item = EditedMediaItem.Builder(MediaItem.fromUri(input)).setSpeed(provider).build()
        return export(context, outputPath, item, onProgress)
    }

    /**
     * Unlike compress, no bitrate is requested, so the default encoder settings apply.
     */
    suspend fun changeResolution(context: Context, input: Uri, outputPath: String, height: Int, onProgress: (Int) -> Unit): Result<Unit> {
        val item = EditedMediaItem.Builder(MediaItem.fromUri(input))
            .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(height))))
            .build()
        return export(context, outputPath, item, onProgress)
    }

    /** The sound track alone, as AAC in an .m4a. */
    suspend fun extractAudio(context: Context, input: Uri, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> =
        AudioTools.convertToAac(context, input, outputPath, onProgress)

    /** Joins the videos in order into one MP4. */
    suspend fun merge(context: Context, inputs: List<Uri>, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> {
        // With fewer than two inputs there is nothing to join, so no job starts.
        if (inputs.size < 2) return Result.failure(IllegalArgumentException("Pick at least two videos."))
        val items = inputs.map { EditedMediaItem.Builder(MediaItem.fromUri(it)).build() }
        // The items form one sequence and are played one after another, with audio and video from
        // each.
        val composition = Composition.Builder(EditedMediaItemSequence.withAudioAndVideoFrom(items)).build()
        // The job runs on the main thread, as export does.
        return withContext(Dispatchers.Main) {
            runTransformer(outputPath, context, { setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC) }, composition, null, onProgress)
        }
    }

    /** Re-encodes any video the device can decode as an MP4 (H.264 and AAC). */
    suspend fun convertTool(context: Context, input: Uri, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> =
        export(context, outputPath, EditedMediaItem.Builder(MediaItem.fromUri(input)).build(), onProgress)

    /**
     * The same job as extractAudio.
     */
    suspend fun extractTool(context: Context, input: Uri, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> =
        extractAudio(context, input, outputPath, onProgress)

    /** Saves the frame at [timeUs] as a JPEG into [destination]. */
    suspend fun saveThumbnail(context: Context, input: Uri, destination: Uri?, timeUs: Long): Result<Unit> = withContext(Dispatchers.IO) {
        // Every failure, including the error calls below, becomes a Result.failure and not an
        // exception.
        runCatching {
            val target = destination ?: error("No file was chosen to save to.")
            // OPTION_CLOSEST asks for the frame nearest timeUs, which need not be a sync frame.
            val frame = retrieve(context, input) { getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST) }
                ?: error("Couldn't read a frame at that time.")
            // Mode "wt" truncates any old content first; the JPEG is written at quality 92.
            context.contentResolver.openOutputStream(target, "wt")?.use { frame.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                ?: error("Can't write the output file.")
            // Gives the runCatching block a Unit result, so the function returns Result<Unit>.
            Unit
        }
    }

    /**
     * A null bitrate leaves the default encoder factory in place; the item is passed where merge
     * passes its composition, and the composition argument is null.
     */
    private suspend fun export(context: Context, outputPath: String, item: EditedMediaItem, onProgress: (Int) -> Unit, bitrate: Int? = null): Result<Unit> =
        withContext(Dispatchers.Main) {
            runTransformer(outputPath, context, {
                setVideoMimeType(MimeTypes.VIDEO_H264)
                setAudioMimeType(MimeTypes.AUDIO_AAC)
                if (bitrate != null) {
                    setEncoderFactory(
                        DefaultEncoderFactory.Builder(context)
                            .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(bitrate).build())
                            .build(),
                    )
                }
            }, null, item, onProgress)
        }

    /**
     * release runs in finally, even when setDataSource or read throws; runCatching then turns that
     * failure into null, just as a null from read does.
     */
    private fun <T> retrieve(context: Context, uri: Uri, read: MediaMetadataRetriever.() -> T?): T? = runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                read()
            } finally {
                release()
            }
        }
    }.getOrNull()
}
