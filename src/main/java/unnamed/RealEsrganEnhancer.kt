/*
 * Upscales an Android bitmap with an ONNX Runtime model that always enlarges by four, splitting
 * the source into overlapping tiles and feathering the results into one output bitmap. The entry
 * point, enhance, holds a mutex while it checks activation, installation and size limits, loads
 * the session lazily and runs one or two passes of enhancePass. Each pass crops a tile, runs it
 * through runModel, resamples it to the requested factor and hands it to blendTileIntoDestination.
 * Two collectors started at construction call reset, which takes the same mutex, so the session is
 * only closed between runs, never during one.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.Color
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min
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

class RealEsrganEnhancer(
    private val modelManager: VerifiedModelPackManager,
    private val settings: PluginSettingsStore,
    private val activation: FeatureActivation,
) {
    /**
     * Session state stays null until loadSession fills it, and reset clears it again; it is only
     * read or written while the mutex is held.
     */
    private var ortEnvironment: OrtEnvironment? = null
    private var sessionOptions: OrtSession.SessionOptions? = null
    private var session: OrtSession? = null
    private val mutex = Mutex()
    /**
     * The SupervisorJob keeps a failure in one settings collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Because of distinctUntilChanged, reset runs only when the enabled flag first arrives as
        // false or changes to false, not on every settings emission.
        scope.launch {
            settings.settingsState
                .map { it.isEnabled(ModelId.REAL_ESRGAN) }
                .distinctUntilChanged()
                .collect { enabled ->
                    if (!enabled) reset()
                }
        }
        // Any status other than INSTALLED drops the session, so a removed or replaced model file
        // is never reused by a cached session.
        scope.launch {
            modelManager.state
                .map { it.status }
                .distinctUntilChanged()
                .collect { status ->
                    if (status != DownloadStatus.INSTALLED) reset()
                }
        }
    }

    /**
     * Returns a new bitmap owned by the caller; the source is left untouched and is never recycled
     * here.
     */
    suspend fun enhance(
        source: Bitmap,
        scale: UpscaleScale,
        onProgress: suspend (Float, String) -> Unit,
    ): Bitmap {
        // Kept outside the locked block so the catch below can recycle a finished bitmap if
        // cancellation arrives after the pass completed.
        var result: Bitmap? = null
        try {
            withContext(Dispatchers.Default) {
                mutex.withLock {
                    verifyModel()
                    require(modelManager.isInstalled()) { "Install and verify the Real-ESRGAN model first." }
                    require(source.width > 0 && source.height > 0) { "The selected image is empty." }
                    // The product is computed in Long so large sources cannot overflow; for
                    // example 1000×1000 at 4× gives 16,000,000 and passes, while 2000×2000 at 4×
                    // gives 64,000,000 and is rejected.
                    val outputPixels = source.width.toLong() * source.height * scale.factor * scale.factor
                    require(outputPixels <= 24_000_000L) { "${scale.label} would exceed the 24 megapixel memory limit. Choose a smaller image or scale." }
                    // 375,000 source pixels times 64 is exactly the 24,000,000 limit, so a 600×625
                    // source at 8× yields 4800×5000.
                    require(
                        scale != UpscaleScale.EIGHT ||
                            source.width.toLong() * source.height <= 375_000L,
                    ) { "8× is limited to small sources because it runs two learned passes." }
                    loadSession()
                    result = when (scale) {
                        UpscaleScale.TWO -> enhancePass(source, 2, 0f, 1f, onProgress)
                        UpscaleScale.THREE -> enhancePass(source, 3, 0f, 1f, onProgress)
                        UpscaleScale.FOUR -> enhancePass(source, 4, 0f, 1f, onProgress)
                        // 8× runs a 2× pass and then a 4× pass on its result; progress covers 0 to
                        // 0.42 and then 0.42 to 1.0, and the intermediate bitmap is recycled
                        // whether or not the second pass succeeds.
                        UpscaleScale.EIGHT -> {
                            val first = enhancePass(source, 2, 0f, 0.42f, onProgress)
                            try {
                                enhancePass(first, 4, 0.42f, 0.58f, onProgress)
                            } finally {
                                first.recycle()
                            }
                        }
                    }
                }
            }
            // If the caller was cancelled while the lock was released, this throws and the catch
            // recycles the finished bitmap instead of returning it.
            currentCoroutineContext().ensureActive()
            val enhanced = checkNotNull(result)
            result = null
            return enhanced
        } catch (failure: Throwable) {
            val pending = result
            if (pending != null && !pending.isRecycled) {
                pending.recycle()
            }
            throw failure
        }
    }

    private suspend fun enhancePass(
        source: Bitmap,
        outputScale: Int,
        progressBase: Float,
        progressSpan: Float,
        onProgress: suspend (Float, String) -> Unit,
    ): Bitmap {
        // multiplyExact throws ArithmeticException on Int overflow instead of producing a wrapped
        // size.
        val outputWidth = Math.multiplyExact(source.width, outputScale)
        val outputHeight = Math.multiplyExact(source.height, outputScale)
        val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        try {
            // Starts step by TILE_SIZE, so a width of 200 gives tiles at 0, 96 and 192, and the
            // last one is only 8 pixels wide.
            val xs = tileStarts(source.width)
            val ys = tileStarts(source.height)
            val total = xs.size * ys.size
            var completed = 0
            for (y in ys) {
                // The outer region adds TILE_OVERLAP of context on each side, clamped to the
                // image; for y = 96 and height 200 it spans rows 84 to 200.
                val outerTop = max(0, y - TILE_OVERLAP)
                val outerBottom = min(source.height, y + TILE_SIZE + TILE_OVERLAP)
                for (x in xs) {
                    // Cancellation and deactivation are checked before every tile, so a long pass
                    // stops within one tile of either.
                    currentCoroutineContext().ensureActive()
                    verifyModel()
                    val outerLeft = max(0, x - TILE_OVERLAP)
                    val outerRight = min(source.width, x + TILE_SIZE + TILE_OVERLAP)
                    val inputTile = Bitmap.createBitmap(
                        source,
                        outerLeft,
                        outerTop,
                        outerRight - outerLeft,
                        outerBottom - outerTop,
                    )
                    val rawUpscaledTile = try {
                        runModel(inputTile)
                    } finally {
                        // The platform may hand back the source itself when the subset covers it.
                        if (inputTile !== source) inputTile.recycle()
                    }
                    // The model always upscales by 4; other scales are resampled from its output.
                    val upscaledTile = if (outputScale == 4) {
                        rawUpscaledTile
                    } else {
                        try {
                            // The raw output is four times the outer region and is filtered down
                            // or up to the target size; a 120×120 outer region at scale 2 goes
                            // from 480×480 to 240×240.
                            Bitmap.createScaledBitmap(
                                rawUpscaledTile,
                                (outerRight - outerLeft) * outputScale,
                                (outerBottom - outerTop) * outputScale,
                                true,
                            )
                        } finally {
                            rawUpscaledTile.recycle()
                        }
                    }
                    try {
                        // The tile is placed at its outer origin, while the core bounds mark where
                        // it owns the pixels outright and where it only blends with its
                        // neighbours.
                        blendTileIntoDestination(
                            destination = output,
                            tile = upscaledTile,
                            destinationX = outerLeft * outputScale,
                            destinationY = outerTop * outputScale,
                            coreLeft = x * outputScale,
                            coreTop = y * outputScale,
                            coreRight = min(source.width, x + TILE_SIZE) * outputScale,
                            coreBottom = min(source.height, y + TILE_SIZE) * outputScale,
                            scale = outputScale,
                        )
                    } finally {
                        upscaledTile.recycle()
                    }
                    // The coerceAtLeast guards against division by zero; with 9 tiles, base 0.42
                    // and span 0.58, the third tile reports about 0.613.
                    completed += 1
                    onProgress(
                        progressBase + completed * progressSpan / total.coerceAtLeast(1),
                        "Enhancing tile $completed of $total locally…",
                    )
                }
            }
            // Checked once more so a deactivation during the final tile still discards the result.
            verifyModel()
            return output
        } catch (failure: Throwable) {
            // The partly filled output is recycled on any failure, including cancellation, so only
            // a complete bitmap escapes.
            output.recycle()
            throw failure
        }
    }

    private fun blendTileIntoDestination(
        destination: Bitmap,
        tile: Bitmap,
        destinationX: Int,
        destinationY: Int,
        coreLeft: Int,
        coreTop: Int,
        coreRight: Int,
        coreBottom: Int,
        scale: Int,
    ) {
        // Clamps the copied region so a tile never writes past the right or bottom edge of the
        // destination.
        val width = minOf(tile.width, destination.width - destinationX)
        val height = minOf(tile.height, destination.height - destinationY)
        val tilePixels = IntArray(width * height)
        val destinationPixels = IntArray(width * height)
        tile.getPixels(tilePixels, 0, width, 0, 0, width, height)
        destination.getPixels(destinationPixels, 0, width, destinationX, destinationY, width, height)
        // Overlapping margins fade in linearly so neighbouring tiles join without seams.
        val feather = (TILE_OVERLAP * scale).coerceAtLeast(1)
        for (row in 0 until height) {
            val globalY = destinationY + row
            // Above the core the weight rises from 0 at the tile's top edge, and below it falls
            // back to 0 at the bottom edge. At image borders (coreTop 0 or coreBottom equal to the
            // height) the weight stays at 1. Example: destinationY 336, coreTop 384, row 24 gives
            // 24/48 = 0.5.
            val verticalWeight = if (globalY < coreTop && coreTop > 0) {
                ((globalY - destinationY).toFloat() / feather).coerceIn(0f, 1f)
            } else if (globalY >= coreBottom && coreBottom < destination.height) {
                ((destinationY + height - globalY).toFloat() / feather).coerceIn(0f, 1f)
            } else {
                1f
            }
            for (column in 0 until width) {
                val index = row * width + column
                val globalX = destinationX + column
                val horizontalWeight = if (globalX < coreLeft && coreLeft > 0) {
                    ((globalX - destinationX).toFloat() / feather).coerceIn(0f, 1f)
                } else if (globalX >= coreRight && coreRight < destination.width) {
                    ((destinationX + width - globalX).toFloat() / feather).coerceIn(0f, 1f)
                } else {
                    1f
                }
                val existing = destinationPixels[index]
                val incoming = tilePixels[index]
                // A new ARGB_8888 bitmap starts fully transparent, so the first tile covering a
                // pixel is copied as is. Later tiles blend over it, because Color.rgb writes
                // opaque pixels.
                destinationPixels[index] = if (Color.alpha(existing) == 0) {
                    incoming
                } else {
                    // Taking the smaller weight makes corner regions fade along both axes.
                    val weight = min(horizontalWeight, verticalWeight)
                    Color.rgb(
                        (Color.red(existing) * (1f - weight) + Color.red(incoming) * weight).roundToInt(),
                        (Color.green(existing) * (1f - weight) + Color.green(incoming) * weight).roundToInt(),
                        (Color.blue(existing) * (1f - weight) + Color.blue(incoming) * weight).roundToInt(),
                    )
                }
            }
        }
        destination.setPixels(destinationPixels, 0, width, destinationX, destinationY, width, height)
    }

    /**
     * Returns the top-left offsets of the core tiles; a length of 0 gives an empty list.
     */
    private fun tileStarts(length: Int): List<Int> = buildList {
        for (position in 0 until length step TILE_SIZE) add(position)
    }

    /**
     * Creates the session only once and reuses it until reset; two intra-op threads and one
     * inter-op thread limit CPU use per run.
     */
    private fun loadSession() {
        if (session != null) return
        val environment = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        // The options are closed in the finally block unless a session was created with them; once
        // created, reset owns them.
        var retained = false
        try {
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            session = environment.createSession(modelManager.getInstalledFile().absolutePath, options)
            sessionOptions = options
            retained = true
            ortEnvironment = environment
        } catch (failure: Throwable) {
            // Clearing every field on failure lets the next enhance call try to load again from
            // scratch.
            session?.close()
            session = null
            sessionOptions = null
            ortEnvironment = null
            throw failure
        } finally {
            if (!retained) options.close()
        }
    }

    /**
     * Converts a tile into a planar 1×3×H×W float tensor in the range 0 to 1, drops alpha, runs
     * the session and rebuilds an opaque bitmap four times larger.
     */
    private fun runModel(tile: Bitmap): Bitmap {
        val width = tile.width
        val height = tile.height
        val pixels = IntArray(width * height)
        tile.getPixels(pixels, 0, width, 0, 0, width, height)
        val input = FloatArray(3 * pixels.size)
        val planeSize = pixels.size
        for (index in pixels.indices) {
            val pixel = pixels[index]
            // Channels are stored as separate planes; for a 108×108 tile the plane size is 11,664,
            // so green starts at 11,664 and blue at 23,328.
            input[index] = Color.red(pixel) / 255f
            input[planeSize + index] = Color.green(pixel) / 255f
            input[planeSize * 2 + index] = Color.blue(pixel) / 255f
        }
        val environment = checkNotNull(ortEnvironment)
        val activeSession = checkNotNull(session)
        // The tile is fed to whichever input the model lists first, whatever its name.
        val inputName = activeSession.inputNames.firstOrNull() ?: error("Real-ESRGAN input is missing.")
        OnnxTensor.createTensor(
            environment,
            FloatBuffer.wrap(input),
            longArrayOf(1, 3, height.toLong(), width.toLong()),
        ).use { tensor ->
            activeSession.run(mapOf(inputName to tensor)).use { result ->
                val outWidth = width * 4
                val outHeight = height * 4
                val outputPlane = outWidth * outHeight
                val outputTensor = result[0] as? OnnxTensor
                    ?: error("Real-ESRGAN returned a non-tensor output.")
                val expectedShape = longArrayOf(1, 3, outHeight.toLong(), outWidth.toLong())
                // Rejects any model whose output is not exactly four times the input in each
                // dimension, because the blending and resampling depend on that ratio.
                check(outputTensor.info.shape.contentEquals(expectedShape)) {
                    "Unexpected Real-ESRGAN output shape ${outputTensor.info.shape.contentToString()}; expected ${expectedShape.contentToString()}."
                }
                // The tensor value may come back as nested arrays or as a buffer, so it is
                // flattened into one array of three planes.
                val values = outputTensor.value.toFloatArray(outputPlane * 3)
                val output = IntArray(outputPlane)
                for (index in output.indices) {
                    // Values are clamped before scaling so overshoot from the model cannot wrap
                    // outside 0 to 255.
                    output[index] = Color.rgb(
                        (values[index].coerceIn(0f, 1f) * 255f).roundToInt(),
                        (values[outputPlane + index].coerceIn(0f, 1f) * 255f).roundToInt(),
                        (values[outputPlane * 2 + index].coerceIn(0f, 1f) * 255f).roundToInt(),
                    )
                }
                return Bitmap.createBitmap(output, outWidth, outHeight, Bitmap.Config.ARGB_8888)
            }
        }
    }

    /**
     * Both failures throw IllegalStateException, and because enhancePass calls this per tile,
     * deactivation aborts a pass already under way.
     */
    private fun verifyModel() {
        if (!activation.isEnabled(ModelId.REAL_ESRGAN)) {
            error("Real-ESRGAN is no longer active; Fylo restored its built-in image tools.")
        }
        check(modelManager.isInstalled()) { "Install and verify the Real-ESRGAN model first." }
    }

    /**
     * Waits for any running enhance to release the mutex before closing; the environment reference
     * is dropped, not closed.
     */
    suspend fun reset() = mutex.withLock {
        session?.close()
        session = null
        sessionOptions?.close()
        sessionOptions = null
        ortEnvironment = null
    }

    /**
     * Walks nested arrays depth-first and copies floats in order, stopping at the expected count.
     * Other element types are skipped, which leaves the count short and triggers the size error.
     * The buffer is duplicated so the tensor's own buffer position is not moved.
     */
    private fun Any.toFloatArray(expected: Int): FloatArray {
        val output = FloatArray(expected)
        var index = 0
        fun flatten(value: Any?) {
            when (value) {
                is FloatArray -> for (item in value) {
                    if (index < output.size) output[index++] = item
                }
                is Array<*> -> for (item in value) flatten(item)
                is FloatBuffer -> {
                    val buffer = value.duplicate()
                    while (buffer.hasRemaining()) {
                        if (index >= output.size) return
                        output[index++] = buffer.get()
                    }
                }
            }
        }
        flatten(this)
        if (index != expected) {
            error("Unexpected Real-ESRGAN output size $index; expected $expected.")
        }
        return output
    }

    companion object {
        /**
         * Each model input is at most 96 plus twice 12, which is 120 pixels per side.
         */
        private const val TILE_SIZE = 96
        private const val TILE_OVERLAP = 12
    }
}
