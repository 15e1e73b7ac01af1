/*
 * Turns text into a WAV file using a Kokoro ONNX model. Text is split into sentences, each
 * sentence is converted to phonemes, and the phonemes are mapped to token ids through a JSON
 * vocabulary and cut into padded chunks. Each chunk runs through the model with a speed scalar and
 * a style vector, read from the voice file by the chunk's token count. The samples are appended to
 * the WAV with short silences between chunks. A mutex serializes synthesis and release, so the
 * lazily loaded session and vocabulary are never torn down mid-run, and they are dropped whenever
 * the model pack's status leaves INSTALLED.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class KokoroTtsEngine(private val manager: KokoroModelPack) {
    private var ortEnvironment: OrtEnvironment? = null
    private var sessionOptions: OrtSession.SessionOptions? = null
    private var session: OrtSession? = null
    private var vocab: Map<String, Long>? = null
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Reacts once per distinct status, including the first value collected, so an engine
        // created while the pack is not installed releases straight away, which does nothing when
        // nothing is loaded.
        scope.launch {
            manager.state.map { it.status }.distinctUntilChanged().collect { status ->
                if (status != DownloadStatus.INSTALLED) release()
            }
        }
    }

    suspend fun release() = mutex.withLock { closeIdleSession() }
    /**
     * Returns before the lock is taken, so the release runs only after any synthesis holding the
     * mutex has finished.
     */
    fun releaseSoon() { scope.launch { release() } }

    /**
     * Callers hold the mutex. The environment reference is only dropped, not closed, while the
     * session and options are closed.
     */
    private fun closeIdleSession() {
        session?.close(); session = null
        sessionOptions?.close(); sessionOptions = null
        vocab = null
        ortEnvironment = null
    }

    /**
     * Returns the total sample count, including the gaps. For example, chunks of 10000 and 8000
     * samples give 10000 + 1500 + 8000 = 19500.
     */
    suspend fun synthesizeToWav(text: String, voice: VoiceDescriptor, outFile: File, speed: Float, onProgress: (SynthesisProgress) -> Unit): Int = withContext(Dispatchers.IO) {
        FeatureFlags.ensureLoaded()
        mutex.withLock {
            // Checked after the lock is acquired, so a caller cancelled while waiting does not
            // load the model or write a file.
            currentCoroutineContext().ensureActive()
            load()
            val segments = tokenize(text)
            check(segments.isNotEmpty()) { "There is nothing speakable in this text." }
            onProgress(SynthesisProgress(0, segments.size))
            val styles = RandomAccessFile(manager.getVoiceFile(voice), "r")
            // The try/finally below is not yet entered here, so a failing writer constructor must
            // close the style file itself before rethrowing.
            val wav = try { WavWriter(outFile, SAMPLE_RATE) } catch (failure: Throwable) { runCatching { styles.close() }; throw failure }
            var samples = 0
            try {
                segments.forEachIndexed { index, segment ->
                    currentCoroutineContext().ensureActive()
                    val pcm = runModel(segment, styles, speed)
                    wav.write(pcm)
                    samples += pcm.size
                    // Short silence between consecutive chunks.
                    if (index != segments.lastIndex) { wav.write(FloatArray(GAP_SAMPLES)); samples += GAP_SAMPLES }
                    onProgress(SynthesisProgress(index + 1, segments.size))
                }
            } finally {
                // Close failures are swallowed so they cannot replace an exception thrown by the
                // loop, including cancellation.
                runCatching { wav.close() }
                runCatching { styles.close() }
            }
            check(samples > 0) { "Kokoro produced no audio for this text." }
            samples
        }
    }

    private fun load() {
        // Loading is skipped when both the session and the vocabulary are already present, so
        // repeated synthesis reuses them.
        if (session != null && vocab != null) return
        val support = manager.checkDeviceSupport()
        if (!support.allowed) { error(support.reason ?: "This device cannot run Kokoro voice generation.") }
        val env = OrtEnvironment.getEnvironment(); val options = OrtSession.SessionOptions()
        var newSession: OrtSession? = null
        try {
            options.setIntraOpNumThreads(2)
            newSession = env.createSession(manager.modelFile.absolutePath, options)
            val loadedVocab = readVocab(manager.tokenizerFile)
            check(loadedVocab.isNotEmpty()) { "The Kokoro tokenizer contains no vocabulary." }
            // The fields are assigned only after every step has succeeded, so a failed load never
            // leaves a session without a vocabulary.
            session = newSession; vocab = loadedVocab; ortEnvironment = env; sessionOptions = options
        } catch (failure: Throwable) { runCatching { newSession?.close() }; runCatching { options.close() }; throw failure }
    }

    private fun runModel(tokens: LongArray, styleTable: RandomAccessFile, speed: Float): FloatArray {
        // The style row is chosen by phoneme count, which is the token length minus the two
        // padding slots.
        val env = checkNotNull(ortEnvironment); val activeSession = checkNotNull(session); val style = readStyleVector(styleTable, tokens.size - 2)
        val tokenName = resolveInputName(activeSession, "input_ids", "tokens")
        val styleName = resolveInputName(activeSession, "style")
        val speedName = resolveInputName(activeSession, "speed")
        val outputName = activeSession.outputNames.firstOrNull() ?: error("The Kokoro graph declares no outputs.")
        return OnnxTensor.createTensor(env, LongBuffer.wrap(tokens), longArrayOf(1, tokens.size.toLong())).use { ids ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(style), longArrayOf(1, STYLE_DIM.toLong())).use { styleTensor ->
                OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(speed)), longArrayOf(1)).use { speedTensor ->
                    activeSession.run(mapOf(tokenName to ids, styleName to styleTensor, speedName to speedTensor)).use { output ->
                        val tensor = output.get(outputName).orElseThrow { missingOutput(outputName) } as? OnnxTensor ?: throw IllegalStateException("Kokoro returned a non-tensor waveform.")
                        val buffer = tensor.floatBuffer
                        // The floats are copied out before `use` closes the output, because the
                        // buffer belongs to that result.
                        FloatArray(buffer.remaining()).also { buffer.get(it) }
                    }
                }
            }
        }
    }

    /**
     * Expects a tokenizer JSON holding a model.vocab object that maps symbols to numeric ids.
     */
    private fun readVocab(file: File): Map<String, Long> {
        val root = JSONObject(file.readText())
        val vocabJson = root.getJSONObject("model").getJSONObject("vocab")
        val result = HashMap<String, Long>(vocabJson.length())
        vocabJson.keys().forEach { key -> result[key] = vocabJson.getLong(key) }
        return result
    }

    private fun tokenize(text: String): List<LongArray> = EnglishG2p.splitSentences(text).flatMap { sentence ->
        val currentVocab = checkNotNull(vocab); val result = mutableListOf<LongArray>()
        val phonemes = EnglishG2p.pronounce(sentence)
        // Phoneme characters with no vocabulary entry are silently dropped.
        val ids = if (phonemes.isBlank()) emptyList() else phonemes.mapNotNull { currentVocab[it.toString()] }
        if (ids.isNotEmpty()) {
            val space = currentVocab[" "]; var start = 0
            while (start < ids.size) {
                var end = min(start + MAX_CHUNK_TOKENS, ids.size)
                // Prefer ending a chunk right after a space token.
                if (end < ids.size && space != null) end = (end downTo start + 1).firstOrNull { ids[it - 1] == space }?.takeIf { it > start } ?: end
                // Each chunk has at most 508 ids, so it is at most 510 tokens once padded.
                result += padTokens(ids.subList(start, end)); start = end
            }
        }
        result
    }

    // The first and last slots stay 0 as padding tokens.
    private fun padTokens(ids: List<Long>): LongArray = LongArray(ids.size + 2).also { ids.forEachIndexed { index, value -> it[index + 1] = value } }
    private fun readStyleVector(table: RandomAccessFile, phonemeCount: Int): FloatArray {
        // Counts are clamped to the table's 510 rows. Each row is 256 little-endian floats, or
        // 1024 bytes, so 50 phonemes read from offset 51200.
        val rowIndex = phonemeCount.coerceIn(0, STYLE_SLOTS - 1)
        val bytes = ByteArray(STYLE_DIM * Float.SIZE_BYTES)
        table.seek(rowIndex.toLong() * bytes.size); table.readFully(bytes)
        return FloatArray(STYLE_DIM).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
    }

    private fun missingOutput(name: String): IllegalStateException = IllegalStateException("Kokoro output $name is missing.")

    companion object {
        private const val SAMPLE_RATE = 24000
        private const val MAX_CHUNK_TOKENS = 508
        // At 24000 Hz, 1500 samples is 62.5 ms of silence.
        private const val GAP_SAMPLES = 1500
        private const val STYLE_SLOTS = 510
        private const val STYLE_DIM = 256
    }

    /**
     * Case-insensitive exact matches are tried for every candidate before any substring match.
     * Within each pass, earlier candidates win.
     */
    private fun resolveInputName(activeSession: OrtSession, vararg candidates: String): String {
        val inputNames = activeSession.inputNames
        candidates.firstNotNullOfOrNull { candidate -> inputNames.firstOrNull { it.equals(candidate, ignoreCase = true) } }?.let { return it }
        candidates.firstNotNullOfOrNull { candidate -> inputNames.firstOrNull { it.contains(candidate, ignoreCase = true) } }?.let { return it }
        error("The Kokoro graph has no input matching ${candidates.joinToString()}; found $inputNames.")
    }

}
