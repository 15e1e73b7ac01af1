// Stand-in for the on-device face detector (ML Kit face detection: FaceDetectorOptions,
// FaceDetection.getClient, InputImage, Tasks.await; not served on Maven Central and needing
// Google Play services). It answers with the platform's android.media.FaceDetector, which finds
// frontal faces from the eyes, under the names FaceBlur calls.
package unnamed

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.media.FaceDetector

/** Detector options; the performance mode is kept for the caller's sake and not used here. */
class FaceDetectionOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var performanceMode = 1
        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }
        fun build(): FaceDetectionOptions = FaceDetectionOptions(performanceMode)
    }
}

/** An image handed to the detector. */
class DetectionImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): DetectionImage = DetectionImage(bitmap, rotationDegrees)
    }
}

/** One face found: its bounds in the image's pixels. */
class DetectedFace(private val bounds: Rect) {
    fun boundingBox(): Rect = bounds
}

/** A finished detection (the detector here runs synchronously). */
class DetectionTask(val faces: List<DetectedFace>)

object TaskResults {
    fun await(task: DetectionTask): List<DetectedFace> = task.faces
}

object FaceDetectorFactory {
    fun create(options: FaceDetectionOptions): PlatformFaceDetector = PlatformFaceDetector()
}

class PlatformFaceDetector : AutoCloseable {
    fun process(image: DetectionImage): DetectionTask {
        // The platform detector wants an even-width RGB_565 bitmap.
        val source = image.bitmap
        val width = source.width and 1.inv()
        if (width < 2 || source.height < 2) return DetectionTask(emptyList())
        val rgb = Bitmap.createBitmap(width, source.height, Bitmap.Config.RGB_565)
        android.graphics.Canvas(rgb).drawBitmap(source, 0f, 0f, null)
        val found = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        val count = runCatching { FaceDetector(width, source.height, MAX_FACES).findFaces(rgb, found) }.getOrDefault(0)
        rgb.recycle()
        val faces = found.take(count).filterNotNull().map { face ->
            val mid = PointF().also { face.getMidPoint(it) }
            // A face is about two eye distances wide and two and a half tall around the eyes.
            val eyes = face.eyesDistance()
            Rect(
                (mid.x - eyes).toInt(),
                (mid.y - eyes).toInt(),
                (mid.x + eyes).toInt(),
                (mid.y + eyes * 1.5f).toInt(),
            )
        }.map(::DetectedFace)
        return DetectionTask(faces)
    }

    override fun close() = Unit

    private companion object {
        const val MAX_FACES = 16
    }
}
