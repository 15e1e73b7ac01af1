/*
 * Pixelates the faces found in an image and encodes the result to the output Uri, all on
 * Dispatchers.Default. The image is decoded and copied to a mutable buffer, then a detector finds
 * faces in it and is closed right away. Each face box is clamped, shrunk and enlarged back onto
 * that buffer through one Canvas. Any failure, including no usable face, returns a failed Result.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FaceBlur {

    /**
     * Detects faces in [input], blurs each detected face's bounding box and writes
     * the result to [output] in the given [format].
     *
     * @return the number of faces that were blurred.
     */
    suspend fun blurFaces(
        context: Context,
        input: Uri,
        output: Uri,
        format: ImageFormat,
        quality: Int,
    ): Result<Int> = withContext(Dispatchers.Default) {
        runCatching {
            val src = BitmapLoader.decodeBitmap(context, input)
                ?: error("Couldn't read the image.")
            // A mutable ARGB_8888 copy is needed because the Canvas draws into it, so the decoded
            // source stays unchanged.
            val work = src.copy(Bitmap.Config.ARGB_8888, true)

            val opts = FaceDetectionOptions.Builder()
                .setPerformanceMode(2)
                .build()

            val detector = FaceDetectorFactory.create(opts)
            val faces = try {
                TaskResults.await(detector.process(DetectionImage.fromBitmap(work, 0)))
            } finally {
                // Closed in finally so the detector is released even when detection throws.
                detector.close()
            }

            val canvas = Canvas(work)
            var blurred = 0
            faces.forEach { face ->
                val r = face.boundingBox()
                val left = r.left.coerceIn(0, work.width - 1)
                val top = r.top.coerceIn(0, work.height - 1)
                // Example: in an image 200 pixels wide, a box with left 150 and width 100 gives
                // left 150 and w = min(100, 50) = 50.
                val w = (r.width()).coerceAtMost(work.width - left)
                val h = (r.height()).coerceAtMost(work.height - top)
                if (w <= 1 || h <= 1) return@forEach

                val region = Bitmap.createBitmap(work, left, top, w, h)
                // quick box-blur: downscale then upscale
                val small = Bitmap.createScaledBitmap(region, (w / 12).coerceAtLeast(1), (h / 12).coerceAtLeast(1), true)
                val upscaled = Bitmap.createScaledBitmap(small, w, h, true)
                canvas.drawBitmap(upscaled, left.toFloat(), top.toFloat(), null)
                region.recycle()
                small.recycle()
                upscaled.recycle()
                blurred++
            }

            // This runs inside runCatching, so when no face is usable the result is a failure and
            // no file is written.
            if (blurred <= 0) throw IllegalArgumentException("No faces detected in this image.")

            context.contentResolver.openOutputStream(output)?.use { os ->
                BitmapLoader.writeBitmap(work, format, quality, os)
            } ?: error("Can't write the output file.")
            blurred
        }
    }
}
