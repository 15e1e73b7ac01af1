/*
 * Decodes audio, cuts it into 30-second windows resampled to 16 kHz, and runs each window through
 * the encoder and a greedy decoder loop. A coroutine mutex lets one transcription run at a time
 * through withSessions. A monitor lock guards opening and closing the sessions. release closes the
 * sessions at once, or sets releasePending when a transcription holds the mutex, and withSessions
 * then closes them after its block. Sessions and vocab open lazily in loadSessions. cancel ends
 * the current model run through its RunOptions, and coroutine cancellation is checked between
 * codec steps and between decoder tokens.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Speech to text on the device with a Whisper model pack of [manager] (its encoder and decoder
 * ONNX files and the tokenizer's vocab.json) on onnxruntime. Audio goes in as 16 kHz mono
 * windows of 30 seconds; LogMelSpectrogram makes each window's features, the encoder encodes them
 * and the decoder writes English text token by token (greedy, without timestamps).
 */
class WhisperTranscriber(private val manager: ModelPackManager) {
    /**
     * Held for a whole transcription, so release can use tryLock to tell whether one is in
     * progress.
     */
    private val mutex = Mutex()
    /**
     * A plain monitor taken by both loadSessions and closeSessions around the session and vocab
     * fields.
     */
    private val lock = Any()
    private var encoder: OrtSession? = null
    private var decoder: OrtSession? = null
    private var vocab: Array<String?>? = null

    /** The options of the run in progress, so [cancel] can end it from another thread. */
    @Volatile private var runOptions: OrtSession.RunOptions? = null

    /** Set when [release] is called while a transcription holds the sessions. */
    @Volatile private var releasePending = false

    /** Transcribes one clip of at most 30 seconds of 16 kHz mono samples (a voice query). */
    suspend fun transcribe(clip: FloatArray): String = withContext(Dispatchers.Default) {
        // trim drops the whitespace the decoded text can start or end with.
        withSessions { transcribeWindow(clip).trim() }
    }

    /**
     * Transcribes the audio (or a video's audio track) at [uri], at most [MAX_WINDOWS] windows
     * (30 minutes); [onProgress] hears of each window as it starts.
     */
    suspend fun transcribe(context: Context, uri: Uri, onProgress: (TranscriptionProgress) -> Unit): Result<Transcript> =
        withContext(Dispatchers.Default) {
            try {
                Result.success(withSessions { transcribeFile(context, uri, onProgress) })
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of becoming a failed
                // Result.
                throw cancelled
            } catch (failure: Throwable) {
                Result.failure(failure)
            }
        }

    /** Ends the model run in progress, if any. */
    fun cancel() {
        // The running window can close these options between the read and this call, so any
        // exception is swallowed.
        runCatching { runOptions?.setTerminate(true) }
    }

    /** Runs [block] holding the sessions, then closes them if [release] was called meanwhile. */
    private suspend fun <T> withSessions(block: suspend () -> T): T = mutex.withLock {
        try {
            block()
        } finally {
            // Runs even when block throws, so a release requested during the run still closes the
            // sessions.
            if (releasePending) closeSessions()
        }
    }

    /** Closes the model sessions, once any transcription in progress ends; the next transcription opens them again. */
    fun release() {
        cancel()
        // tryLock fails while a transcription holds the mutex; the flag hands the closing to
        // withSessions' finally, and the cancel above makes that run end sooner.
        if (!mutex.tryLock()) {
            releasePending = true
            return
        }
        try {
            closeSessions()
        } finally {
            mutex.unlock()
        }
    }

    private fun closeSessions() {
        synchronized(lock) {
            releasePending = false
            encoder?.close()
            decoder?.close()
            encoder = null
            decoder = null
            vocab = null
        }
    }

    /**
     * Each model opens only if it is still null, so after a failed open the next call retries just
     * the missing one.
     */
    private fun loadSessions() = synchronized(lock) {
        check(manager.isInstalled()) { "Download ${manager.variant.displayName} before transcribing." }
        if (encoder == null || decoder == null) {
            val env = OrtEnvironment.getEnvironment()
            if (encoder == null) encoder = env.createSession(manager.getEncoderModelFile().absolutePath, OrtSession.SessionOptions())
            if (decoder == null) decoder = env.createSession(manager.getDecoderModelFile().absolutePath, OrtSession.SessionOptions())
        }
        if (vocab == null) vocab = readVocab(manager.getVocabFile().readText())
    }

    private suspend fun transcribeFile(context: Context, uri: Uri, onProgress: (TranscriptionProgress) -> Unit): Transcript {
        loadSessions()
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("This file has no audio to transcribe.")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // The duration is in microseconds; without one, seconds is 0 and coerceAtLeast(1)
            // still plans one window. 95 s gives ceil(95 / 30) = 4 windows, and 2 hours is capped
            // at 1800 s, giving 60.
            val seconds = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0 else 0.0
            val windowCount = ceil(min(seconds, MAX_WINDOWS * WINDOW_SECONDS.toDouble()) / WINDOW_SECONDS).toInt().coerceAtLeast(1)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // The window holds 30 seconds at the source rate (48 kHz gives 1,440,000 frames);
            // resample shrinks it to 16 kHz at flush.
            var window = FloatArray(WINDOW_SECONDS * sampleRate)
            var filled = 0
            var windows = 0
            var skipped = 0
            var frames = 0L
            val texts = ArrayList<String>()
            // Transcribes the filled part of the window and reuses the array. Empty text counts as
            // skipped and doesn't stop the run. The reported total grows with windows when the
            // duration was too short.
            suspend fun flush() {
                if (filled == 0) return
                windows++
                onProgress(TranscriptionProgress(windows, maxOf(windowCount, windows)))
                val text = transcribeWindow(resample(window, filled, sampleRate)).trim()
                if (text.isEmpty()) skipped++ else texts += text
                filled = 0
            }
            var outputDone = false
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                // Each pass feeds at most one input buffer and drains at most one output buffer,
                // each wait up to 10_000 µs.
                while (!outputDone && windows < MAX_WINDOWS) {
                    coroutineContext.ensureActive()
                    if (!inputDone) {
                        val input = codec.dequeueInputBuffer(10_000)
                        if (input >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                            if (size < 0) {
                                // An empty buffer flagged END_OF_STREAM tells the codec no input
                                // follows, so a later output carries the same flag.
                                codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val output = codec.dequeueOutputBuffer(info, 10_000)
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Only an empty window is reallocated, so samples gathered at the old rate
                        // stay; a partly filled window keeps its old size.
                        if (filled == 0) window = FloatArray(WINDOW_SECONDS * sampleRate)
                    } else if (output >= 0) {
                        val pcm = codec.getOutputBuffer(output)!!.order(ByteOrder.LITTLE_ENDIAN)
                        pcm.position(info.offset)
                        pcm.limit(info.offset + info.size)
                        val shorts = pcm.asShortBuffer()
                        // Channels are averaged into one.
                        while (shorts.remaining() >= channels && windows < MAX_WINDOWS) {
                            var sum = 0f
                            repeat(channels) { sum += shorts.get() }
                            // Dividing by 32768 maps -32768 to exactly -1.
                            window[filled++] = sum / channels / 32768f
                            frames++
                            if (filled == window.size) flush()
                        }
                        codec.releaseOutputBuffer(output, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
                // The last, partly filled window; it's skipped once the cap has been reached.
                if (windows < MAX_WINDOWS) flush()
            } finally {
                runCatching { codec.stop() }
                codec.release()
            }
            val text = texts.joinToString(" ")
            if (text.isBlank()) error("No speech was recognized in this recording.")
            // Decoded frames over the final sample rate, capped at 1800 s.
            val covered = min(frames.toDouble() / sampleRate, MAX_WINDOWS * WINDOW_SECONDS.toDouble())
            // truncated only when the cap, not the end of the stream, stopped the loop.
            return Transcript(text, covered, truncated = !outputDone && windows >= MAX_WINDOWS, skippedSections = skipped)
        } finally {
            extractor.release()
        }
    }

    /** The text of one window of at most 30 seconds of 16 kHz samples. */
    private suspend fun transcribeWindow(samples: FloatArray): String {
        loadSessions()
        val encoder = checkNotNull(encoder)
        val decoder = checkNotNull(decoder)
        // computeLogMel returns null when there is no audio.
        val mel = LogMelSpectrogram.computeLogMel(samples) ?: error("No audio to transcribe.")
        val env = OrtEnvironment.getEnvironment()
        // Published so cancel on another thread can terminate this run; cleared in the finally.
        val options = OrtSession.RunOptions().also { runOptions = it }
        try {
            // The encoder input is [1, 80, 3000]: 80 mel bins by 3000 frames. The hidden states
            // are copied out, so the encoder output closes before decoding starts.
            val (hidden, shape) = OnnxTensor.createTensor(env, FloatBuffer.wrap(mel), longArrayOf(1, MEL_BINS.toLong(), MEL_FRAMES.toLong())).use { features ->
                encoder.run(mapOf(encoder.inputNames.first() to features), options).use { out ->
                    val tensor = out.get(0) as OnnxTensor
                    val buffer = tensor.floatBuffer
                    FloatArray(buffer.remaining()).also { buffer.get(it) } to tensor.info.shape
                }
            }
            // Inputs are found by substring, with the first and last input names as fallbacks.
            val idsName = decoder.inputNames.firstOrNull { it.contains("input_ids") } ?: decoder.inputNames.first()
            val hiddenName = decoder.inputNames.firstOrNull { it.contains("encoder_hidden_states") } ?: decoder.inputNames.last()
            // The prompt is start of transcript, English, transcribe, no timestamps; PROMPT_SIZE
            // (4) drops these four from the result.
            val tokens = arrayListOf(SOT, ENGLISH, TRANSCRIBE, NO_TIMESTAMPS)
            OnnxTensor.createTensor(env, FloatBuffer.wrap(hidden), shape).use { hiddenTensor ->
                while (tokens.size < MAX_TOKENS) {
                    coroutineContext.ensureActive()
                    val ids = LongArray(tokens.size) { tokens[it].toLong() }
                    val next = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong())).use { idsTensor ->
                        decoder.run(mapOf(idsName to idsTensor, hiddenName to hiddenTensor), options).use { out ->
                            val logits = (out.get(0) as OnnxTensor).floatBuffer
                            // The logits hold one row of vocabSize scores per id; last is the
                            // start of the final row.
                            val vocabSize = logits.remaining() / ids.size
                            val last = (ids.size - 1) * vocabSize
                            // Only text tokens and the end of text compete; special tokens never win.
                            var best = 0
                            // best starts at 0, so ids 0 to 50257 compete; ties keep the lower id.
                            for (token in 1..min(END_OF_TEXT, vocabSize - 1)) {
                                if (logits.get(last + token) > logits.get(last + best)) best = token
                            }
                            best
                        }
                    }
                    if (next == END_OF_TEXT) break
                    tokens += next
                }
            }
            return decodeTokens(tokens.drop(PROMPT_SIZE), checkNotNull(vocab))
        } finally {
            // Cleared before close so a later cancel finds nothing to terminate.
            runOptions = null
            options.close()
        }
    }

    companion object {
        private const val WINDOW_SECONDS = 30
        private const val SAMPLE_RATE = 16_000
        private const val MAX_WINDOWS = 60
        private const val MEL_BINS = 80
        private const val MEL_FRAMES = 3000
        private const val MAX_TOKENS = 224
        private const val END_OF_TEXT = 50257
        private const val SOT = 50258
        private const val ENGLISH = 50259
        private const val TRANSCRIBE = 50359
        private const val NO_TIMESTAMPS = 50363
        private const val PROMPT_SIZE = 4

        /** [count] samples at [rate] Hz, linearly resampled to 16 kHz. */
        internal fun resample(samples: FloatArray, count: Int, rate: Int): FloatArray {
            // At 16 kHz the filled part is just copied.
            if (rate == SAMPLE_RATE) return samples.copyOf(count)
            // 441,000 samples at 44.1 kHz give 160,000; the length never exceeds 480,000.
            val length = (count.toLong() * SAMPLE_RATE / rate).toInt().coerceAtMost(WINDOW_SECONDS * SAMPLE_RATE)
            val step = rate.toDouble() / SAMPLE_RATE
            return FloatArray(length) { i ->
                val position = i * step
                // Interpolates between neighbours: at 44.1 kHz step is 2.75, so i = 3 reads
                // position 8.25, that is 0.75·s[8] + 0.25·s[9]. The last sample repeats at the
                // end.
                val index = position.toInt().coerceAtMost(count - 1)
                val next = (index + 1).coerceAtMost(count - 1)
                val fraction = (position - index).toFloat()
                samples[index] * (1f - fraction) + samples[next] * fraction
            }
        }

        /** The tokenizer's vocab.json (token → id) as an id → token table. */
        internal fun readVocab(json: String): Array<String?> {
            val map = JSONObject(json)
            // Sized by the largest id; ids absent from the JSON stay null, and decodeTokens skips
            // them.
            val table = arrayOfNulls<String>(map.keys().asSequence().maxOf { map.getInt(it) } + 1)
            map.keys().forEach { table[map.getInt(it)] = it }
            return table
        }

        /** The text of [tokens]: byte-level BPE tokens mapped back to their bytes, read as UTF-8. */
        internal fun decodeTokens(tokens: List<Int>, vocab: Array<String?>): String {
            val bytes = java.io.ByteArrayOutputStream()
            for (token in tokens) {
                val piece = vocab.getOrNull(token) ?: continue
                // Characters outside the table are dropped. Bytes gather across tokens, so a UTF-8
                // character split between tokens still decodes.
                for (char in piece) bytes.write(UNICODE_TO_BYTE[char] ?: continue)
            }
            return bytes.toString(Charsets.UTF_8.name())
        }

        /** GPT-2's byte to printable character table, reversed. */
        private val UNICODE_TO_BYTE: Map<Char, Int> = buildMap {
            // The 188 printable bytes map to their own character; each of the other 68 bytes, in
            // order, takes the next character from 256 up.
            val printable = (33..126) + (161..172) + (174..255)
            var extra = 0
            for (byte in 0..255) {
                if (byte in printable) put(byte.toChar(), byte) else put((256 + extra++).toChar(), byte)
            }
        }
    }
}
