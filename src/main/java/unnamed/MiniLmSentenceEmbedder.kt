/*
 * Turns a non-blank sentence into a unit-length float vector by running an ONNX model through ONNX
 * Runtime. The session and tokenizer are loaded lazily on the first embed call, from the files
 * SemanticModelManager reports as installed, and kept until reset clears them. A Mutex serializes
 * embed and reset, so loading, inference and teardown never overlap on the shared fields. The
 * model output is either a ready sentence vector or per-token vectors averaged over the attention
 * mask, and both are then normalized.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

class MiniLmSentenceEmbedder(
    private val modelManager: SemanticModelManager
) {
    /**
     * Set together by loadModel only after the session and the vocabulary have both loaded; a null
     * session or tokenizer means nothing is loaded.
     */
    private var environment: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var sessionOptions: OrtSession.SessionOptions? = null
    private var tokenizer: WordPieceTokenizer? = null
    private val mutex = Mutex()

    /**
     * Callers hold the mutex; afterwards the next embed reloads the model and vocabulary.
     */
    private fun closeSession() {
        session?.close(); session = null
        sessionOptions?.close(); sessionOptions = null
        environment = null
        tokenizer = null
    }

    suspend fun embed(text: String): FloatArray = withContext(Dispatchers.Default) {
        // Blank input is rejected before the lock is taken, so it never triggers a model load.
        if (text.isBlank()) throw IllegalArgumentException("Cannot embed an empty sentence.")
        mutex.withLock {
            loadModel()
            val encoding = checkNotNull(tokenizer).encode(text)
            val env = checkNotNull(environment)
            val sess = checkNotNull(session)
            // Each tensor gets a batch dimension of one; the nested use blocks close all three
            // even if run throws.
            OnnxTensor.createTensor(env, arrayOf(encoding.tokenIds)).use { inputIds: OnnxTensor ->
                OnnxTensor.createTensor(env, arrayOf(encoding.attentionMask)).use { attentionMask: OnnxTensor ->
                    OnnxTensor.createTensor(env, arrayOf(encoding.tokenTypeIds)).use { tokenTypeIds: OnnxTensor ->
                        val inputs = linkedMapOf<String, OnnxTensor>(
                            "input_ids" to inputIds,
                            "attention_mask" to attentionMask
                        )
                        // token_type_ids is passed only when the model declares that input, so a
                        // model with two inputs still runs.
                        if (sess.inputNames.contains("token_type_ids")) {
                            inputs["token_type_ids"] = tokenTypeIds
                        }
                        sess.run(inputs).use { result ->
                            meanPool(result[0].value, encoding.attentionMask)
                        }
                    }
                }
            }
        }
    }

    private fun loadModel() {
        // Already loaded, so the existing session and tokenizer are reused.
        if (session != null && tokenizer != null) return
        if (!modelManager.isSupportedAndInstalled) {
            error("Install the semantic model in Fylo Labs first.")
        }
        val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        var createdSession: OrtSession? = null
        try {
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            createdSession = env.createSession(modelManager.getInstalledModelFile().absolutePath, options)
            val createdTokenizer = WordPieceTokenizer.loadVocabulary(modelManager.getInstalledVocabFile())
            // Fields are assigned only after both loads succeed, so the early return above never
            // sees a half-loaded state.
            session = createdSession
            tokenizer = createdTokenizer
            environment = env
            sessionOptions = options
        } catch (error: Throwable) {
            // On failure the new session and the options are closed and every field is cleared
            // before rethrowing, so the next embed attempts a full reload.
            try {
                createdSession?.close()
                session?.close(); session = null
                tokenizer = null
                sessionOptions = null
                environment = null
                throw error
            } finally {
                options.close()
            }
        }
    }

    // Uses a pooled sentence vector directly, or averages the token vectors of unmasked positions.
    private fun meanPool(value: Any?, attentionMask: LongArray): FloatArray {
        val raw = value as? Array<*> ?: error("Unexpected ONNX output type.")
        val first = raw.firstOrNull() ?: error("The ONNX output was empty.")
        // A [1][384] output is already a sentence vector; it is copied so that normalizing leaves
        // the output array unchanged.
        if (first is FloatArray) {
            if (first.size != 384) {
                error("Unexpected embedding width ${first.size}.")
            }
            return normalize(first.copyOf())
        }
        val tokens = first as? Array<*> ?: error("Unexpected token-embedding output shape.")
        val sum = FloatArray(384)
        var kept = 0
        // The loop stops at the shorter of the token list and the mask, so neither is indexed past
        // its end.
        for (index in 0 until minOf(tokens.size, attentionMask.size)) {
            if (attentionMask[index] == 0L) continue
            val vector = tokens[index] as? FloatArray ?: error("Unexpected token-embedding element type.")
            if (vector.size != 384) {
                error("Unexpected embedding width ${vector.size}.")
            }
            for (dim in sum.indices) sum[dim] += vector[dim]
            kept += 1
        }
        // With every position masked the average would divide by zero. With mask [1,1,0], only two
        // vectors are summed and then divided by 2.
        if (kept <= 0) error("The model produced no unmasked token embeddings.")
        for (dim in sum.indices) sum[dim] /= kept.toFloat()
        return normalize(sum)
    }

    private fun normalize(vector: FloatArray): FloatArray {
        var squaredLength = 0.0
        for (value in vector) squaredLength += value.toDouble() * value.toDouble()
        val length = sqrt(squaredLength).toFloat()
        // A near-zero vector is returned unchanged. For example, [3,4] has length 5 and becomes
        // [0.6,0.8].
        if (length <= 1e-12f) return vector
        for (index in vector.indices) vector[index] = vector[index] / length
        return vector
    }

    /**
     * Waits for any running embed to finish before the session is released.
     */
    suspend fun reset() {
        mutex.withLock {
            closeSession()
        }
    }

    companion object
}
