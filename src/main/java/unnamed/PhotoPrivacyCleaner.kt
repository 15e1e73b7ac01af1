package unnamed

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photo privacy: removes the location and the camera details from a photo's EXIF data, in a
 * "(clean)" copy or in place ([CleanPhotoCoroutine]). Works on the formats ExifInterface can
 * write (JPEG, PNG, WebP).
 */
class PhotoPrivacyCleaner(private val mediaStoreSync: MediaStoreSync) {

    enum class CleanMode { COPY, REPLACE }

    fun mediaStoreSync(): MediaStoreSync = mediaStoreSync

    /** Cleans [path]; the result is the cleaned file's path. */
    suspend fun clean(
        path: String,
        mode: CleanMode,
        removeLocation: Boolean,
        removeCameraInfo: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        CleanPhotoCoroutine(path, mode, this@PhotoPrivacyCleaner, removeLocation, removeCameraInfo).invoke(this)
    }

    /** Clears the chosen tags in [file] and writes it back. */
    fun cleanPhoto(file: File, removeLocation: Boolean, removeCameraInfo: Boolean) {
        val exif = ExifInterface(file)
        if (removeLocation) LOCATION_TAGS.forEach { exif.setAttribute(it, null) }
        if (removeCameraInfo) CAMERA_TAGS.forEach { exif.setAttribute(it, null) }
        exif.saveAttributes()
    }

    /** Whether [file] still decodes as an image. */
    fun opens(file: File): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outWidth > 0 && options.outHeight > 0
    }

    /** Tags of [file] that [cleanPhoto] would clear and that are set: location first, then camera. */
    fun privateTags(file: File): List<String> = runCatching {
        val exif = ExifInterface(file)
        (LOCATION_TAGS + CAMERA_TAGS).filter { exif.getAttribute(it) != null }
    }.getOrDefault(emptyList())

    companion object {
        val LOCATION_TAGS = listOf(
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_AREA_INFORMATION,
            ExifInterface.TAG_GPS_IMG_DIRECTION, ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
            ExifInterface.TAG_GPS_SPEED, ExifInterface.TAG_GPS_SPEED_REF,
            ExifInterface.TAG_GPS_DEST_LATITUDE, ExifInterface.TAG_GPS_DEST_LONGITUDE,
        )
        val CAMERA_TAGS = listOf(
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_BODY_SERIAL_NUMBER, ExifInterface.TAG_CAMERA_OWNER_NAME,
            ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL, ExifInterface.TAG_LENS_SERIAL_NUMBER,
            ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_IMAGE_UNIQUE_ID,
            ExifInterface.TAG_MAKER_NOTE, ExifInterface.TAG_USER_COMMENT,
        )
    }
}
