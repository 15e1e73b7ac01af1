/*
 * Removes the background from a portrait bitmap using an ONNX Runtime segmentation model. Each
 * call runs on the default dispatcher under a mutex. It lazily opens the session from the
 * manager's model file, scales the image to 256×256 and packs it as planar uint8 RGB for the
 * "image" input. The "mask" output is flattened to 65,536 bytes, bilinearly upscaled and applied
 * as alpha to the full-size source. reset closes the session under the same mutex, so the next
 * call reopens it.
 */
package unnamed

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import androidx.core.graphics.scale
import java.nio.ByteBuffer
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PortraitBackgroundRemover(
    private val manager: PortraitSegmentationModelManager
) {
    private val mutex = Mutex()
    private var environment: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var sessionOptions: OrtSession.SessionOptions? = null

    suspend fun removePersonBackground(source: Bitmap): Bitmap {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                initSession()
                // Aspect ratio is not kept. The mask is stretched back to the source size later,
                // with 256 as its side length.
                val scaled = source.scale(256, 256)
                val width = scaled.width
                val height = scaled.height
                val pixels = IntArray(width * height)
                scaled.getPixels(pixels, 0, width, 0, 0, width, height)
                // scale can return the source itself when it is already 256×256, and recycling it
                // then would break the later read in applyMask.
                if (scaled !== source) {
                    scaled.recycle()
                }
                // Planes are laid out red, then green, then blue, each 65,536 bytes long. For
                // example, pixel 0xFF102030 at index i writes 0x10 at i, 0x20 at 65536+i and 0x30
                // at 131072+i.
                val nchwBuffer = ByteArray(3 * width * height)
                val planeSize = width * height
                for (i in pixels.indices) {
                    val color = pixels[i]
                    nchwBuffer[i] = ((color shr 16) and 255).toByte()
                    nchwBuffer[planeSize + i] = ((color shr 8) and 255).toByte()
                    nchwBuffer[(2 * planeSize) + i] = (color and 255).toByte()
                }
                val env = checkNotNull(environment)
                val sess = checkNotNull(session)
                OnnxTensor.createTensor(
                    env,
                    ByteBuffer.wrap(nchwBuffer),
                    longArrayOf(1, 3, width.toLong(), height.toLong()),
                    OnnxJavaType.UINT8
                ).use { tensor ->
                    sess.run(mapOf("image" to tensor)).use { output ->
                        val maskTensor = output.get("mask")
                        if (!maskTensor.isPresent) {
                            throw IllegalStateException("Portrait model mask output is missing.")
                        }
                        val mask = toMaskBytes(maskTensor.get().value, width * height)
                        // width (256) serves as the mask side length, which relies on the square
                        // scale above.
                        applyMask(source, mask, width)
                    }
                }
            }
        }
    }

    suspend fun reset() {
        mutex.withLock {
            session?.close()
            session = null
            sessionOptions?.close()
            sessionOptions = null
            environment = null
        }
    }

    private fun initSession() {
        // A session opened once is reused by every later call until reset.
        if (session != null) {
            return
        }
        if (!manager.isInstalled()) {
            error("Download portrait background removal first.")
        }

        val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        var sess: OrtSession? = null
        try {
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            sess = env.createSession(manager.requireModelFile().absolutePath, options)
            session = sess
            sessionOptions = options
            environment = env
        } finally {
            // session is still null only if an option setter or createSession threw. In that case
            // options are closed and the fields cleared before the exception propagates.
            if (session == null) {
                if (sess != null) {
                    sess.close()
                }
                session = null
                sessionOptions = null
                environment = null
                options.close()
            }
        }
    }

    private fun applyMask(source: Bitmap, mask: ByteArray, maskSize: Int): Bitmap {
        val width = source.width
        val height = source.height
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        val output = IntArray(width * height)
        val maxMaskIndex = maskSize - 1
        for (y in 0 until height) {
            // Row 0 maps to mask row 0 and the last row to 255. For height 1025, y=512 gives ym =
            // 512*255/1024 = 127.5, which blends rows 127 and 128 equally.
            val ym = if (height == 1) 0f else y.toFloat() * maxMaskIndex.toFloat() / (height - 1)
            val y0 = floor(ym).toInt()
            // The clamp keeps the last row inside the mask, where dy is 0.
            val y1 = minOf(y0 + 1, maxMaskIndex)
            val dy = ym - y0
            for (x in 0 until width) {
                val xm = if (width == 1) 0f else x.toFloat() * maxMaskIndex.toFloat() / (width - 1)
                val x0 = floor(xm).toInt()
                val x1 = minOf(x0 + 1, maxMaskIndex)
                val dx = xm - x0
                // Bilinear mask sample, remapped from [0.08, 0.92] to [0, 1].
                val alpha = (
                    (sampleMask(mask, maskSize, x0, y0) * (1f - dx) + sampleMask(mask, maskSize, x1, y0) * dx) * (1f - dy) +
                        (sampleMask(mask, maskSize, x0, y1) * (1f - dx) + sampleMask(mask, maskSize, x1, y1) * dx) * dy -
                        0.08f
                    ).div(0.84f).coerceIn(0f, 1f)
                val index = y * width + x
                val color = pixels[index]
                // The result scales the pixel's existing alpha. A mask sample of 0.5 remaps to
                // (0.5-0.08)/0.84 = 0.5, so an opaque pixel becomes 127.5, which rounds to 128.
                val outAlpha = (((color ushr 24) and 255) * alpha).roundToInt().coerceIn(0, 255)
                output[index] = (outAlpha shl 24) or (color and 0x00FFFFFF)
            }
        }

        // A new bitmap is built, and the source bitmap is left unchanged.
        return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888).apply {
            setHasAlpha(true)
        }
    }

    private fun sampleMask(mask: ByteArray, size: Int, x: Int, y: Int): Float {
        // Masking with 255 reads the signed byte as unsigned, so -1 becomes 255 and yields 1.0.
        val value = mask[(y * size) + x].toInt() and 255
        return value / 255f
    }

    private fun toMaskBytes(value: Any?, expectedSize: Int): ByteArray {
        val mask = ByteArray(expectedSize)
        // ScoreHolder serves only as a write position shared across the recursion, so nested
        // arrays fill the mask in order.
        val cursor = ScoreHolder()
        flattenInto(cursor, mask, value)
        // Only too few values fail here. Extra values are dropped by the bounds checks in
        // flattenInto, so the position stops at expectedSize.
        check(cursor.position == expectedSize) {
            "Unexpected portrait mask size ${cursor.position}."
        }
        return mask
    }

    private fun flattenInto(cursor: ScoreHolder, mask: ByteArray, value: Any?) {
        // Any other value type is ignored and leaves the position short, so the check in
        // toMaskBytes fails.
        when (value) {
            is ByteArray -> {
                for (byte in value) {
                    if (cursor.position < mask.size) {
                        mask[cursor.position++] = byte
                    }
                }
            }
            is Array<*> -> {
                for (child in value) {
                    flattenInto(cursor, mask, child)
                }
            }
            is ByteBuffer -> {
                // The buffer is read from its current position, and reading advances that
                // position.
                while (value.hasRemaining() && cursor.position < mask.size) {
                    mask[cursor.position++] = value.get()
                }
            }
        }
    }

}
