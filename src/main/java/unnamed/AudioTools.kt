/*
 * Exposes suspend functions that edit audio files on Android and report the outcome as a Result.
 * Trim, merge, AAC conversion and volume boost each build a Media3 EditedMediaItem or Composition
 * with video removed and hand it to runTransformer. runTransformer runs a Transformer on the main
 * thread, polls its progress every 400 ms and resumes the coroutine from the listener callbacks.
 * WAV export takes a separate path on the IO dispatcher: decodeToPcmFile feeds the first audio
 * track through MediaExtractor and MediaCodec and appends raw PCM after a zeroed 44-byte header.
 * writeWavHeader then fills in that header once the total data length is known.
 */
package unnamed

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Audio clipping, merging, format conversion, and volume boost.
 */
object AudioTools {

    /** Clip a time range from a media file. */
    suspend fun trim(context: Context, input: Uri, outputPath: String, startMs: Long, endMs: Long, onProgress: (Int) -> Unit): Result<Unit> {
        // The clipping bounds are in milliseconds, and Media3 applies them while reading, so only
        // that range reaches the encoder.
        val clipping = MediaItem.Builder()
            .setUri(input)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(endMs).build(),
            )
            .build()
        // Removing video makes the output audio-only even when the input is a video file.
        val item = EditedMediaItem.Builder(clipping).setRemoveVideo(true).build()
        // The output is AAC because runTransformer fixes the audio MIME type, whatever the input
        // codec.
        return runTransformer(context, outputPath, onProgress, editedItem = item)
    }

    /** Concatenate audio in order, transcoding to MP4/AAC. */
    suspend fun merge(context: Context, inputs: List<Uri>, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> {
        // Empty and single-item lists fail here without opening any file.
        if (inputs.size < 2) return Result.failure(IllegalArgumentException("Pick at least two audio files."))
        val items = inputs.map { EditedMediaItem.Builder(MediaItem.fromUri(it)).setRemoveVideo(true).build() }
        // A single sequence plays its items back to back in list order, which is what produces the
        // concatenation.
        val composition = Composition.Builder(EditedMediaItemSequence.withAudioFrom(items)).build()
        return runTransformer(context, outputPath, onProgress, composition = composition)
    }

    /** Transcode any audio to AAC/M4A. */
    suspend fun convertToAac(context: Context, input: Uri, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> {
        val item = EditedMediaItem.Builder(MediaItem.fromUri(input)).setRemoveVideo(true).build()
        return runTransformer(context, outputPath, onProgress, editedItem = item)
    }

    /** Decode any audio to 16-bit PCM WAV. */
    suspend fun toWav(context: Context, input: Uri, outputPath: String, onProgress: (Int) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching { decodeToPcmFile(context, input, outputPath, onProgress) } }

    /** Scale loudness of an audio track by [gain] (e.g. 2f doubles, 0.5f halves). */
    @OptIn(UnstableApi::class)
    suspend fun boostVolume(context: Context, input: Uri, outputPath: String, gain: Float, onProgress: (Int) -> Unit): Result<Unit> {
        val boost = ChannelMixingAudioProcessor()
        // Matrices are registered for mono and stereo input, each mapping N channels to N with
        // every coefficient scaled; with gain 2f the stereo identity matrix becomes 2 on its
        // diagonal.
        boost.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(gain))
        boost.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(gain))
        // The first list holds audio processors and the second holds video effects, which stays
        // empty here.
        val effects = Effects(listOf(boost), emptyList())
        val item = EditedMediaItem.Builder(MediaItem.fromUri(input)).setRemoveVideo(true).setEffects(effects).build()
        return runTransformer(context, outputPath, onProgress, editedItem = item)
    }

    // ---- internals --------------------------------------------------------

    private suspend fun runTransformer(
        context: Context,
        outputPath: String,
        onProgress: (Int) -> Unit,
        editedItem: EditedMediaItem? = null,
        composition: Composition? = null,
    ): Result<Unit> = withContext(Dispatchers.Main) {
        // The parent directories are created first, because the Transformer writes directly to
        // outputPath.
        File(outputPath).parentFile?.mkdirs()
        // This bridges the callback-based Transformer into a single suspension that resumes
        // exactly once.
        suspendCancellableCoroutine { cont ->
            val handler = Handler(Looper.getMainLooper())
            // lateinit lets the poller below refer to the transformer before it is built.
            lateinit var transformer: Transformer
            val poller = object : Runnable {
                override fun run() {
                    val holder = ProgressHolder()
                    // The poller reschedules itself only while getProgress reports a state other
                    // than not-started, and the listeners also remove it when the export ends.
                    if (transformer.getProgress(holder) != Transformer.PROGRESS_STATE_NOT_STARTED) {
                        onProgress(holder.progress)
                        handler.postDelayed(this, 400)
                    }
                }
            }
            // Fixing the audio MIME type to AAC makes every export path encode its audio as AAC.
            transformer = Transformer.Builder(context)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        handler.removeCallbacks(poller)
                        // The isActive guard ensures only the first outcome resumes the
                        // continuation, since resuming twice would throw.
                        if (cont.isActive) cont.resume(Result.success(Unit))
                    }

                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                        handler.removeCallbacks(poller)
                        if (cont.isActive) cont.resume(Result.failure(exportException))
                    }
                })
                .build()
            try {
                // A composition takes precedence; if both arguments are null, the !! throws and
                // the catch below returns that as a failure.
                if (composition != null) transformer.start(composition, outputPath) else transformer.start(editedItem!!, outputPath)
                // The first poll is posted only after start succeeds, so getProgress is never
                // queried on an unstarted export.
                handler.post(poller)
            } catch (t: Throwable) {
                handler.removeCallbacks(poller)
                if (cont.isActive) cont.resume(Result.failure(t))
            }
            // On coroutine cancellation, polling stops and the export is cancelled, with
            // runCatching absorbing any exception from cancel.
            cont.invokeOnCancellation { handler.removeCallbacks(poller); runCatching { transformer.cancel() } }
        }
    }

    /** Decode first audio track via MediaExtractor/MediaCodec and write WAV. */
    private fun decodeToPcmFile(context: Context, input: Uri, outputPath: String, onProgress: (Int) -> Unit) {
        File(outputPath).parentFile?.mkdirs()
        val extractor = MediaExtractor()
        extractor.setDataSource(context, input, null)
        var trackIndex = -1
        var format: MediaFormat? = null
        // The first track whose MIME type begins with "audio/" is chosen, and any later audio
        // tracks are ignored.
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                trackIndex = i; format = f; break
            }
        }
        // The extractor is released before error() throws an IllegalStateException, because the
        // finally block below is not yet reached.
        if (format == null) {
            extractor.release()
            error("No audio track found.")
        }
        extractor.selectTrack(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        // A missing duration leaves 0, which disables progress reporting in the loop.
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        // These container values serve only until the decoder reports its real output format.
        var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        // If no decoder exists for the MIME type, the extractor is released before rethrowing.
        val codec = try { MediaCodec.createDecoderByType(mime) } catch (t: Throwable) { extractor.release(); throw t }
        try {
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (t: Throwable) {
            runCatching { codec.release() }
            runCatching { extractor.release() }
            throw t
        }

        // Mode "rw" creates the file if it is absent, and setLength(0) below truncates any older
        // content.
        val wav = RandomAccessFile(outputPath, "rw")
        val bufInfo = MediaCodec.BufferInfo()
        var sawInputEOS = false
        var sawOutputEOS = false
        var totalPcm = 0L
        try {
            wav.setLength(0)
            // Zero bytes reserve room for the header, which can only be written after the PCM
            // length is known.
            wav.write(ByteArray(44)) // placeholder header
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    // Both the input and output dequeue calls wait at most 10 ms, so the loop
                    // alternates between feeding and draining the decoder.
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val buf = codec.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buf, 0)
                        // A negative size means the track has no more samples, so an empty buffer
                        // flagged end-of-stream is queued.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEOS = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Negative codes other than a format change, such as try-again-later, simply fall
                // through to the next iteration.
                val outIndex = codec.dequeueOutputBuffer(bufInfo, 10_000)
                when {
                    outIndex >= 0 -> {
                        // The end-of-stream buffer can still carry data, so the flag is recorded
                        // and the data is written anyway.
                        if (bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutputEOS = true
                        if (bufInfo.size > 0) {
                            val out = codec.getOutputBuffer(outIndex)!!
                            val chunk = ByteArray(bufInfo.size)
                            out.position(bufInfo.offset)
                            out.get(chunk, 0, bufInfo.size)
                            wav.write(chunk)
                            totalPcm += bufInfo.size
                            // For example, a presentation time of 30,000,000 µs in a 120,000,000
                            // µs track gives 3,000,000,000 / 120,000,000 = 25 percent.
                            if (durationUs > 0) onProgress(((bufInfo.presentationTimeUs * 100) / durationUs).toInt().coerceIn(0, 100))
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                    }
                    // The decoder's actual output sample rate and channel count replace the
                    // container's values for the header.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val fmt = codec.outputFormat
                        sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                }
            }
        } catch (t: Throwable) {
            // On failure the file is closed and rethrown with only the placeholder header, while
            // the finally block still frees the codec and extractor.
            runCatching { wav.close() }
            throw t
        } finally {
            runCatching { codec.stop() }
            runCatching { codec.release() }
            runCatching { extractor.release() }
        }

        // Write WAV header back
        try {
            // The header always declares 16 bits per sample, and totalPcm is the number of PCM
            // bytes written after the placeholder.
            writeWavHeader(wav, sampleRate, channelCount, 16, totalPcm)
        } finally {
            wav.close()
        }
    }

    /** Overwrites the 44-byte PCM WAV header at the start of [raf]. */
    private fun writeWavHeader(raf: RandomAccessFile, sampleRate: Int, channels: Int, bits: Int, dataLen: Long) {
        val rate = sampleRate.toLong()
        // For 44,100 Hz stereo at 16 bits, byteRate is 176,400 and blockAlign is 4.
        val byteRate = channels * rate * bits / 8
        val blockAlign = channels * bits / 8
        val header = ByteArrayOutputStream(44).apply {
            // The RIFF size field counts everything after its own 8 bytes, which is the 36
            // remaining header bytes plus the data.
            writeAscii("RIFF"); writeInt32Le(36 + dataLen)
            // A fmt chunk length of 16 matches the plain PCM layout written next.
            writeAscii("WAVE"); writeAscii("fmt "); writeInt32Le(16)
            writeInt16Le(1) // PCM
            writeInt16Le(channels)
            writeInt32Le(rate)
            writeInt32Le(byteRate)
            writeInt16Le(blockAlign)
            writeInt16Le(bits) // bits per sample
            writeAscii("data"); writeInt32Le(dataLen)
        }.toByteArray()
        // Seeking to 0 overwrites exactly the 44 placeholder bytes and leaves the PCM data
        // untouched.
        raf.seek(0)
        raf.write(header)
    }

    /**
     * The chunk tags are ASCII, so their UTF-8 bytes are identical.
     */
    private fun ByteArrayOutputStream.writeAscii(s: String) = write(s.toByteArray(Charsets.UTF_8))
    /**
     * The value is written low byte first, as WAV requires little-endian fields.
     */
    private fun ByteArrayOutputStream.writeInt16Le(v: Int) { write(v and 0xFF); write((v shr 8) and 0xFF) }
    /**
     * Only the low 32 bits are written, so larger lengths wrap.
     */
    private fun ByteArrayOutputStream.writeInt32Le(v: Long) {
        write((v and 0xFF).toInt()); write(((v shr 8) and 0xFF).toInt())
        write(((v shr 16) and 0xFF).toInt()); write(((v shr 24) and 0xFF).toInt())
    }
}
