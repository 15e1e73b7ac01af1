/*
 * Turns an image file or a text string into a 512-wide, unit-length embedding by running one ONNX
 * session that takes token ids, an optional attention mask and pixel values together. Each public
 * call takes the mutex, lazily builds the session and tokenizer through ensureSession, prepares
 * both inputs, and reads either image_embeds or text_embeds from the result. Image calls pass an
 * empty-string token sequence, and text calls pass an all-zero pixel tensor, so both still supply
 * every input. reset drops the cached session, options, tokenizer and environment so the next call
 * builds them again.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TinyClipEmbedder(private val manager: TinyClipModelManager) {
    private var environment: OrtEnvironment? = null
    private var sessionOptions: OrtSession.SessionOptions? = null
    private var session: OrtSession? = null
    private var tokenizer: ClipTokenizer? = null
    /**
     * Serialises every read and write of the nullable fields above, so reset cannot close a
     * session while an embedding is running on it.
     */
    private val mutex = Mutex()

    /**
     * Runs on the IO dispatcher because it decodes a file and runs the model synchronously.
     */
    suspend fun embedImage(file: File): FloatArray = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureSession()
            val encodedText = checkNotNull(tokenizer).tokenize("")
            val pixels = preprocessImage(file)
            runEncoder(
                input = encodedText,
                pixels = pixels,
                outputName = "image_embeds",
            )
        }
    }

    suspend fun embedText(text: String): FloatArray = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureSession()
            runEncoder(
                input = checkNotNull(tokenizer).tokenize(text),
                pixels = FloatArray(3 * 224 * 224),
                outputName = "text_embeds",
            )
        }
    }

    /**
     * Takes the same lock, so it waits for any embedding in progress; the next embed call then
     * rebuilds everything through ensureSession.
     */
    suspend fun reset() {
        mutex.withLock {
            session?.close()
            session = null
            sessionOptions?.close()
            sessionOptions = null
            environment = null
            tokenizer = null
        }
    }

    /**
     * Does nothing once a session exists; otherwise it throws if the manager is not ready.
     */
    private fun ensureSession() {
        if (session != null) {
            return
        }
        check(manager.ready) { "Install the TinyCLIP image model in Fylo Labs first." }
        val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        var createdSession: OrtSession? = null
        try {
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            createdSession = env.createSession(manager.modelFile().absolutePath, options)
            val createdTokenizer = ClipTokenizer.create(
                vocabFile = manager.vocabFile(),
                mergesFile = manager.mergesFile(),
            )
            // The fields are assigned only after both the session and the tokenizer were built, so
            // a tokenizer failure never leaves a half-initialised state.
            session = createdSession
            tokenizer = createdTokenizer
            environment = env
            sessionOptions = options
        } catch (error: Throwable) {
            createdSession?.close()
            session?.close()
            session = null
            sessionOptions = null
            tokenizer = null
            environment = null
            throw error
        } finally {
            // The session field is still null only if the try block failed, so the options are
            // closed on failure and kept for the stored session on success.
            if (session == null) {
                options.close()
            }
        }
    }

    private fun preprocessImage(
        file: File,
    ): FloatArray {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, only the dimensions are read; zero or negative sizes mean
        // the file could not be parsed as an image.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            error("Unsupported image ${file.name}.")
        }

        // Doubles the sample size until the longer side fits in 1024; for 4000x3000, 4000 then
        // 2000 exceed it, so the size ends at 4 and decodes about 1000x750.
        var sampleSize = 1
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 1_024) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            },
        ) ?: error("Could not decode ${file.name}.")

        // Scales the shorter side to 224; for 1000x750 the scale is about 0.2987, giving 299x224.
        val scale = 224 / min(decoded.width, decoded.height).toFloat()
        val resized = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt(),
            (decoded.height * scale).roundToInt(),
            true,
        )
        if (resized != decoded) {
            decoded.recycle()
        }
        // Centre crop: for 299x224, left is (299-224)/2 = 37 and top is 0.
        val left = ((resized.width - 224) / 2).coerceAtLeast(0)
        val top = ((resized.height - 224) / 2).coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(
            resized,
            left,
            top,
            224,
            224,
        )
        if (cropped != resized) {
            resized.recycle()
        }
        val argb = IntArray(224 * 224)
        cropped.getPixels(
            argb,
            0,
            224,
            0,
            0,
            224,
            224,
        )
        cropped.recycle()

        // Per-channel constants: each channel value is divided by 255, then the mean is subtracted
        // and the result is divided by the std.
        val mean = floatArrayOf(0.48145467f, 0.4578275f, 0.40821072f)
        val std = floatArrayOf(0.26862955f, 0.2613026f, 0.2757771f)
        val values = FloatArray(3 * 224 * 224)
        val plane = 224 * 224
        // Writes planar channel-first order, with red in the first 224x224 plane, green in the
        // second and blue in the third, to match the 1x3x224x224 tensor shape.
        for (index in argb.indices) {
            val color = argb[index]
            values[index] = (((color shr 16) and 0xff) / 255f - mean[0]) / std[0]
            values[plane + index] = (((color shr 8) and 0xff) / 255f - mean[1]) / std[1]
            values[(plane * 2) + index] = ((color and 0xff) / 255f - mean[2]) / std[2]
        }
        return values
    }

    private fun runEncoder(
        input: EncodedClipInput,
        pixels: FloatArray,
        outputName: String,
    ): FloatArray {
        val env = checkNotNull(environment)
        val loadedSession = checkNotNull(session)
        val inputIds = arrayOf(input.inputIds())
        val attentionMask = arrayOf(input.attentionMask())
        OnnxTensor.createTensor(env, inputIds).use { inputIdsTensor ->
            OnnxTensor.createTensor(env, attentionMask).use { attentionMaskTensor ->
                OnnxTensor.createTensor(
                    env,
                    FloatBuffer.wrap(pixels),
                    longArrayOf(1, 3, 224, 224),
                ).use { pixelTensor ->
                    val inputs = linkedMapOf<String, OnnxTensor>(
                        "input_ids" to inputIdsTensor,
                        "pixel_values" to pixelTensor,
                    )
                    // The mask is sent only when the loaded model declares an attention_mask
                    // input.
                    if ("attention_mask" in loadedSession.inputNames) {
                        inputs["attention_mask"] = attentionMaskTensor
                    }
                    loadedSession.run(inputs).use { result ->
                        val output = result.get(outputName).orElseThrow {
                            missingOutputError(outputName)
                        }.value
                        // Expects a batch of one, as an array whose first row is a FloatArray of
                        // exactly 512 values.
                        val embeddings = output as? Array<*>
                            ?: error("Unexpected TinyCLIP output type.")
                        val vector = embeddings.first() as? FloatArray
                            ?: error("Unexpected TinyCLIP output shape.")
                        check(vector.size == 512) {
                            "Unexpected TinyCLIP embedding width ${vector.size}."
                        }
                        // Copies the row before normalising it in place.
                        return l2Normalize(vector.copyOf())
                    }
                }
            }
        }
    }

    /**
     * Divides each element by the Euclidean norm, so [3, 4] becomes [0.6, 0.8]; a vector whose
     * norm is at most 1e-12, such as all zeros, is returned unchanged.
     */
    private fun l2Normalize(vector: FloatArray): FloatArray {
        var sum = 0.0
        for (value in vector) {
            sum += value * value
        }
        val norm = sqrt(sum).toFloat()
        if (norm > 1e-12f) {
            for (index in vector.indices) {
                vector[index] /= norm
            }
        }
        return vector
    }

    private fun missingOutputError(name: String): IllegalStateException {
        return IllegalStateException("TinyCLIP output $name is missing.")
    }
}
