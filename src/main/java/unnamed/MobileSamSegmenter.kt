/*
 * Cuts an object out of a bitmap with a MobileSAM encoder and decoder run through ONNX Runtime.
 * The object is the one the model picks for a single foreground point, and every other pixel
 * becomes transparent. cutOut does its work under a mutex on the IO dispatcher: it checks
 * activation and the device pixel budget, loads both sessions lazily, encodes the image into a
 * 1x256x64x64 embedding, decodes a 256x256 mask, and resamples that mask into the alpha channel.
 * The sessions, options and cached embedding are shared state guarded by that mutex. reset
 * releases them when the feature is disabled or the model leaves the installed state, and
 * cancelRun can stop an in-flight run from any thread.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.Color
import java.nio.FloatBuffer
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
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

class MobileSamSegmenter(
    private val manager: MobileSamModelManager,
    private val settings: PluginSettingsStore,
    private val activation: FeatureActivation,
) {
    /**
     * generationId, width and height let a later call reuse the embedding for an unchanged bitmap.
     * resizedWidth and resizedHeight record how much of the 1024 grid the image filled, which
     * applyMask needs to map mask cells back to source pixels.
     */
    data class EncodedImage(val generationId: Int, val width: Int, val height: Int, val resizedWidth: Int, val resizedHeight: Int, val embedding: FloatArray)

    /**
     * These four fields are set together by loadSessions and cleared together by reset.
     */
    private var environment: OrtEnvironment? = null
    private var sessionOptions: OrtSession.SessionOptions? = null
    private var encoderSession: OrtSession? = null
    private var decoderSession: OrtSession? = null
    private var cachedEmbedding: EncodedImage? = null
    /**
     * This field is volatile because cancelRun reads it without taking the mutex, from a thread
     * other than the one running cutOut.
     */
    @Volatile private var runOptions: OrtSession.RunOptions? = null
    private val mutex = Mutex()
    /**
     * With a SupervisorJob, a failure in one collector does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // distinctUntilChanged also passes the first value, so a feature that is already disabled
        // triggers one reset at construction.
        scope.launch { settings.settingsState.map { it.isEnabled(ModelId.MOBILE_SAM) }.distinctUntilChanged().collect { if (!it) reset() } }
        scope.launch { manager.state.map { it.status }.distinctUntilChanged().collect { if (it != DownloadStatus.INSTALLED) reset() } }
    }

    /**
     * Walks nested arrays depth first and uses index[0] as a shared cursor. Values past output's
     * capacity are not written, and unrecognised types add nothing. The buffer is duplicated so
     * the tensor's own buffer position stays unchanged.
     */
    private fun flattenInto(output: FloatArray, index: IntArray, value: Any?) {
        when (value) {
            is FloatArray -> value.forEach { if (index[0] < output.size) output[index[0]++] = it }
            is Array<*> -> value.forEach { flattenInto(output, index, it) }
            is FloatBuffer -> { val buffer = value.duplicate(); while (buffer.hasRemaining() && index[0] < output.size) output[index[0]++] = buffer.get() }
        }
    }

    private fun toFloatArray(value: Any?, expected: Int): FloatArray {
        val output = FloatArray(expected)
        val index = IntArray(1)
        flattenInto(output, index, value)
        // An unrecognised value type leaves the cursor at 0, so it fails here instead of returning
        // zeros.
        if (index[0] != expected) error("Unexpected MobileSAM tensor size ${index[0]}, expected $expected.")
        return output
    }

    /**
     * Does nothing once both sessions exist. The input counts checked below are what encodeBitmap,
     * which takes the first input, and runDecoder, which matches three inputs by name, depend on.
     */
    private fun loadSessions() {
        if (encoderSession != null && decoderSession != null) return
        val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        var encoder: OrtSession? = null
        var decoder: OrtSession? = null
        try {
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            encoder = env.createSession(manager.getEncoderFile().absolutePath, options)
            decoder = env.createSession(manager.getDecoderFile().absolutePath, options)
            if (encoder.inputNames.size != 1) error("Unsupported MobileSAM encoder contract: ${encoder.inputNames}.")
            if (decoder.inputNames.size != 3) error("Unsupported MobileSAM decoder contract: expected embeddings, point coordinates, and point labels; found ${decoder.inputNames}.")
            encoderSession = encoder
            decoderSession = decoder
            environment = env
            sessionOptions = options
        } catch (thrown: Throwable) {
            // The options are kept open on success and only released when loading fails.
            try {
                decoder?.close()
                encoder?.close()
                decoderSession?.close()
                decoderSession = null
                encoderSession?.close()
                encoderSession = null
                environment = null
                throw thrown
            } finally {
                options.close()
            }
        }
    }

    private fun checkInstalled() {
        // cutOut calls this again between stages, so a deactivation or failed verification during
        // a run aborts the run instead of returning a cutout.
        if (!activation.isEnabled(ModelId.MOBILE_SAM)) error("MobileSAM is no longer active; Arbor restored portrait background removal.")
        if (!manager.isVerified()) error("Install and verify MobileSAM before object segmentation.")
    }

    /**
     * cancelRun runs before the lock is taken, so an in-flight cutOut that holds the mutex
     * terminates its ONNX run and releases the lock. Without it, reset would wait for the whole
     * cutout to finish.
     */
    suspend fun reset() {
        cancelRun()
        withContext(Dispatchers.IO) { mutex.withLock {
            cachedEmbedding = null
            decoderSession?.close(); decoderSession = null
            encoderSession?.close(); encoderSession = null
            sessionOptions?.close(); sessionOptions = null
            environment = null
        } }
    }

    /**
     * Eases a value in [0, 1]. For example, 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    private fun smoothstep(value: Float): Float = value * value * (3f - 2f * value)

    private fun sampleMask(array: FloatArray, isLogit: Boolean, maskX: Int, maskY: Int): Float {
        val value = array[maskY * 256 + maskX]
        // The mask is row-major, 256 cells wide. A logit of 0 maps to a probability of 0.5.
        return if (isLogit) 1f / (1f + exp(-value)) else value.coerceIn(0f, 1f)
    }

    private suspend fun applyMask(source: Bitmap, encoded: EncodedImage, mask: FloatArray): Bitmap {
        // Values outside [0, 1] mean the decoder returned logits rather than probabilities.
        val isLogit = mask.any { it < 0f || it > 1f }
        val width = source.width
        val height = source.height
        val row = IntArray(width)
        val output = IntArray(width)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setHasAlpha(true) }
        try {
        for (y in 0 until height) {
            if ((y and 31) == 0) currentCoroutineContext().ensureActive()
            source.getPixels(row, 0, width, 0, y, width, 1)
            // Maps the centre of the source pixel into the 256 mask, which covers the 1024 grid at
            // a quarter of its scale. For a 2000x1000 source encoded at 1024x512, y = 999 gives
            // 999.5 * 512 / 1000 / 4 - 0.5 = 127.436, so rows 127 and 128 are used with a weight
            // of 0.436.
            val maskBaseY = (y + 0.5f) * encoded.resizedHeight / height * 256f / 1024f - 0.5f
            // Clamping keeps edge pixels, whose coordinate can fall below 0, on the border cells.
            val y0 = floor(maskBaseY).toInt().coerceIn(0, 255)
            val y1 = (y0 + 1).coerceAtMost(255)
            val yWeight = (maskBaseY - floor(maskBaseY)).coerceIn(0f, 1f)
            for (x in 0 until width) {
                val maskBaseX = (x + 0.5f) * encoded.resizedWidth / width * 256f / 1024f - 0.5f
                val x0 = floor(maskBaseX).toInt().coerceIn(0, 255)
                val x1 = (x0 + 1).coerceAtMost(255)
                val xWeight = (maskBaseX - floor(maskBaseX)).coerceIn(0f, 1f)
                val top = sampleMask(mask, isLogit, x0, y0) * (1f - xWeight) + sampleMask(mask, isLogit, x1, y0) * xWeight
                val bottom = sampleMask(mask, isLogit, x0, y1) * (1f - xWeight) + sampleMask(mask, isLogit, x1, y1) * xWeight
                // Ramps alpha from 0 at probability 0.35 to 1 at 0.65 and then eases it. A
                // probability of 0.5 gives (0.5 - 0.35) / 0.3 = 0.5, which smoothstep keeps at
                // 0.5.
                val alpha = smoothstep((((top * (1f - yWeight) + bottom * yWeight) - 0.35f) / 0.29999998f).coerceIn(0f, 1f))
                val pixel = row[x]
                // The mask scales the source alpha, so pixels that were already translucent stay
                // at least as transparent. The RGB bits are copied unchanged.
                val scaledAlpha = (Color.alpha(pixel) * alpha).roundToInt().coerceIn(0, 255)
                output[x] = (scaledAlpha shl 24) or (pixel and 0xFFFFFF)
            }
            bitmap.setPixels(output, 0, width, 0, y, width, 1)
        }
        currentCoroutineContext().ensureActive()
        checkInstalled()
        return bitmap
        } catch (thrown: Throwable) {
            // On cancellation or any error the partial bitmap is freed here, because the caller
            // never receives it.
            bitmap.recycle()
            throw thrown
        } finally {
            row.fill(0)
            output.fill(0)
        }
    }

    /**
     * Finds the decoder inputs by substring in their names. The prompt is one point with label 1.
     * Only the first 256x256 plane is returned, so an output shaped [1, 4, 256, 256] (262144
     * values) is cut down to its first 65536.
     */
    private fun runDecoder(embedding: FloatArray, pointX: Float, pointY: Float, runOptions: OrtSession.RunOptions): FloatArray {
        val session = checkNotNull(environment); val dec = checkNotNull(decoderSession)
        val embeddingName = dec.inputNames.firstOrNull { it.contains("embedding", ignoreCase = true) } ?: error("MobileSAM decoder image-embedding input is missing: ${dec.inputNames}.")
        val coordsName = dec.inputNames.firstOrNull { it.contains("point", ignoreCase = true) && it.contains("coord", ignoreCase = true) } ?: error("MobileSAM decoder point-coordinate input is missing: ${dec.inputNames}.")
        val labelsName = dec.inputNames.firstOrNull { it.contains("label", ignoreCase = true) } ?: error("MobileSAM decoder point-label input is missing: ${dec.inputNames}.")
        val maskName = dec.outputNames.firstOrNull { it.contains("mask", ignoreCase = true) } ?: dec.outputNames.firstOrNull() ?: error("MobileSAM decoder has no output.")
        return OnnxTensor.createTensor(session, FloatBuffer.wrap(embedding), longArrayOf(1, 256, 64, 64)).use { embeddingTensor ->
            OnnxTensor.createTensor(session, FloatBuffer.wrap(floatArrayOf(pointX, pointY)), longArrayOf(1, 1, 2)).use { coordsTensor ->
                OnnxTensor.createTensor(session, FloatBuffer.wrap(floatArrayOf(1f)), longArrayOf(1, 1)).use { labelsTensor ->
                    dec.run(mapOf(embeddingName to embeddingTensor, coordsName to coordsTensor, labelsName to labelsTensor), runOptions).use { result ->
                        val output = (result.get(maskName).orElseThrow { IllegalStateException("MobileSAM decoder output $maskName is missing.") }) as? OnnxTensor ?: error("MobileSAM decoder returned a non-tensor mask.")
                        val shape = output.info.shape
                        if (shape.size < 2 || shape[shape.lastIndex] != 256L || shape[shape.lastIndex - 1] != 256L) error("Unexpected MobileSAM mask shape ${shape.contentToString()}.")
                        // multiplyExact throws an ArithmeticException on overflow, so a huge bogus
                        // shape fails here instead of wrapping around.
                        val count = shape.fold(1L, Math::multiplyExact).toInt()
                        if (count < 256 * 256 || count % (256 * 256) != 0) error("Unexpected MobileSAM mask element count $count.")
                        val flattened = toFloatArray(output.value, count)
                        flattened.copyOfRange(0, 256 * 256)
                    }
                }
            }
        }
    }

    /**
     * Returns the cached embedding when the bitmap's generation and size match, which skips the
     * encoder. Otherwise the longest side is scaled to 1024. For example, 3000x2000 gives a scale
     * of 0.3413 and a size of 1024x683.
     */
    private suspend fun encodeBitmap(source: Bitmap, runOptions: OrtSession.RunOptions): EncodedImage {
        cachedEmbedding?.takeIf { it.generationId == source.generationId && it.width == source.width && it.height == source.height }?.let { return it }
        val scale = 1024f / maxOf(source.width, source.height)
        val resizedWidth = (source.width * scale).roundToInt().coerceIn(1, 1024)
        val resizedHeight = (source.height * scale).roundToInt().coerceIn(1, 1024)
        val resized = Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, true)
        val pixels = IntArray(resizedWidth * resizedHeight)
        try {
            resized.getPixels(pixels, 0, resizedWidth, 0, 0, resizedWidth, resizedHeight)
        } finally {
            // createScaledBitmap can return the source itself, and that bitmap belongs to the
            // caller, so only a separate copy is recycled.
            if (resized !== source) resized.recycle()
        }
        // Normalized channel planes laid out in a 1024x1024 grid, padded with zeros.
        val channel = 1024 * 1024
        val pixelValues = FloatArray(3 * channel)
        for (y in 0 until resizedHeight) {
            if ((y and 31) == 0) currentCoroutineContext().ensureActive()
            val offset = y * resizedWidth
            val planeOffset = y * 1024
            for (x in 0 until resizedWidth) {
                val color = pixels[offset + x]
                // Each channel has a fixed mean subtracted and is divided by a fixed spread. The
                // image sits at the top-left of the grid, and the rest keeps the value 0.
                pixelValues[planeOffset + x] = (Color.red(color) - 123.675f) / 58.395f
                pixelValues[channel + planeOffset + x] = (Color.green(color) - 116.28f) / 57.12f
                pixelValues[channel * 2 + planeOffset + x] = (Color.blue(color) - 103.53f) / 57.375f
            }
        }
        val session = checkNotNull(environment); val encoder = checkNotNull(encoderSession)
        val inputName = encoder.inputNames.first()
        val outputName = encoder.outputNames.firstOrNull { it.contains("embedding", ignoreCase = true) } ?: encoder.outputNames.singleOrNull() ?: error("MobileSAM encoder embedding output is ambiguous: ${encoder.outputNames}.")
        val flattened = OnnxTensor.createTensor(session, FloatBuffer.wrap(pixelValues), longArrayOf(1, 3, 1024, 1024)).use { input ->
            encoder.run(mapOf(inputName to input), runOptions).use { output ->
                val result = output.get(outputName).orElseThrow { IllegalStateException("MobileSAM encoder output $outputName is missing.") }
                val tensor = result as? OnnxTensor ?: error("MobileSAM encoder returned a non-tensor embedding.")
                val expectedShape = longArrayOf(1, 256, 64, 64)
                // runDecoder builds its embedding tensor with this exact shape, so any other
                // encoder output is rejected here.
                if (!tensor.info.shape.contentEquals(expectedShape)) error("Unexpected MobileSAM embedding shape ${tensor.info.shape.contentToString()}; expected ${expectedShape.contentToString()}.")
                toFloatArray(tensor.value, 256 * 64 * 64)
            }
        }
        // The cache is written only after a successful encode, while the mutex is still held.
        return EncodedImage(source.generationId, source.width, source.height, resizedWidth, resizedHeight, flattened).also { cachedEmbedding = it }
    }

    /**
     * The source must have a positive size and must not exceed manager.memoryBudget() pixels. The
     * returned bitmap belongs to the caller, and any failure or cancellation recycles the partial
     * result.
     */
    suspend fun cutOut(source: Bitmap, target: TargetSize): Bitmap {
        var bitmap: Bitmap? = null
        try {
        withContext(Dispatchers.IO) { mutex.withLock {
            checkInstalled()
            if (source.width <= 0 || source.height <= 0) throw IllegalArgumentException("The selected image is empty.")
            val pixelLimit = manager.memoryBudget()
            if (source.width.toLong() * source.height.toLong() > pixelLimit) {
                // With a budget of 12,000,000 pixels, the message reads 12.0 megapixels. Locale.US
                // keeps the decimal point the same whatever the device locale.
                throw IllegalArgumentException("MobileSAM cutout is limited to ${String.format(java.util.Locale.US, "%.1f", pixelLimit / 1_000_000.0)} megapixels on this device to protect the app heap.")
            }
            loadSessions()
            // Publishing these options before any ONNX run lets cancelRun terminate the encoder or
            // decoder while it runs.
            val runOptions = OrtSession.RunOptions().also { this@MobileSamSegmenter.runOptions = it }
            var mask: FloatArray? = null
            try {
                val encoded = encodeBitmap(source, runOptions)
                currentCoroutineContext().ensureActive()
                checkInstalled()
                // The target values are multiplied by the encoded size. With 0.5 and 0.5 on a
                // 1024x683 encoding, the point is (512, 341.5).
                val x = target.width * encoded.resizedWidth.coerceAtLeast(1)
                val y = target.height * encoded.resizedHeight.coerceAtLeast(1)
                mask = runDecoder(encoded.embedding, x, y, runOptions)
                currentCoroutineContext().ensureActive()
                checkInstalled()
                bitmap = applyMask(source, encoded, mask)
            } finally {
                // The field is cleared only if it still holds this run's options, so a newer run's
                // handle is never dropped. The options are closed even when the run fails.
                mask?.fill(0f)
                if (this@MobileSamSegmenter.runOptions === runOptions) this@MobileSamSegmenter.runOptions = null
                runOptions.close()
            }
        } }
        // This catches a cancellation that arrives after the lock is released, so the bitmap is
        // recycled instead of being returned.
        currentCoroutineContext().ensureActive()
        val result = checkNotNull(bitmap)
        // Nulling the local variable stops the catch block from recycling the bitmap handed to the
        // caller.
        bitmap = null
        return result
        } catch (thrown: Throwable) {
            bitmap?.takeIf { !it.isRecycled }?.recycle()
            throw thrown
        }
    }

    /**
     * This is safe to call at any time: with no run in progress it does nothing, and runCatching
     * swallows any error from options that were closed at the same moment.
     */
    fun cancelRun() { runCatching { runOptions?.setTerminate(true) } }

    companion object
}
