/*
 * Reads metadata from one document without changing it. On the IO dispatcher, inspect takes the
 * name and size from the provider, falling back to the local file or URI. It takes the MIME type
 * from the resolver or the name and hashes the whole stream unless the size is over the cap. It
 * then adds EXIF facts for images or retriever facts for audio and video, chosen by MIME prefix.
 * Each extraction is wrapped in runCatching, so a failure only shortens the facts; an unopenable
 * stream during hashing is the only thrown error.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Reads a file's identity (name, type, size, SHA-256 up to 256 MiB), image dimensions and EXIF
 * fields through ExifInterface, and audio/video fields through MediaMetadataRetriever. Read-only:
 * the document is not changed.
 */
object MetadataInspector {
    /**
     * The cap is 268,435,456 bytes. A file of unknown size counts as 0 and is always hashed.
     */
    private const val MAX_HASH_BYTES = 256L * 1024 * 1024

    /**
     * Facts appear in the order of these pairs, and a tag that is missing or blank is skipped.
     */
    private val exifTags = listOf(
        ExifInterface.TAG_MAKE to "Camera make",
        ExifInterface.TAG_MODEL to "Camera model",
        ExifInterface.TAG_DATETIME_ORIGINAL to "Taken",
        ExifInterface.TAG_SOFTWARE to "Software",
        ExifInterface.TAG_ARTIST to "Artist",
        ExifInterface.TAG_ORIENTATION to "Orientation",
        ExifInterface.TAG_F_NUMBER to "F-number",
        ExifInterface.TAG_EXPOSURE_TIME to "Exposure time",
        ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "ISO",
        ExifInterface.TAG_FOCAL_LENGTH to "Focal length",
    )

    private val mediaKeys = listOf(
        MediaMetadataRetriever.METADATA_KEY_TITLE to "Title",
        MediaMetadataRetriever.METADATA_KEY_ARTIST to "Artist",
        MediaMetadataRetriever.METADATA_KEY_ALBUM to "Album",
        MediaMetadataRetriever.METADATA_KEY_DURATION to "Duration (ms)",
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "Video width",
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "Video height",
        MediaMetadataRetriever.METADATA_KEY_BITRATE to "Bit rate",
        MediaMetadataRetriever.METADATA_KEY_DATE to "Date",
        MediaMetadataRetriever.METADATA_KEY_LOCATION to "Location",
    )

    suspend fun inspect(context: Context, uri: Uri): MetadataSummary = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // Only file: URIs get a File, which supplies the fallback name and, when it is a regular
        // file, the fallback length.
        val localFile = if (uri.scheme == "file") uri.path?.let(::File) else null
        // The fallback name is the text after the last slash of the last path segment, or empty.
        // The provider's columns override it when present.
        val (name, size) = queryNameAndSize(
            resolver, uri,
            localFile?.name ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty(),
            localFile?.takeIf(File::isFile)?.length(),
        )
        val mimeType = resolver.getType(uri) ?: MimeTypes.fromName(name)
        // For example, a 300 MiB file sets omitted to true and leaves sha256 null.
        val omitted = (size ?: 0L) > MAX_HASH_BYTES
        val sha256 = if (omitted) null else {
            // An opened stream is closed by use. A null stream becomes an IOException that leaves
            // inspect.
            resolver.openInputStream(uri)?.use { FileHasher.sha256(it) }
                ?: throw java.io.IOException("The selected file could not be opened.")
        }

        val facts = mutableListOf<MetadataFact>()
        // The stream is opened a second time here because the hash has already read the first one
        // to its end.
        if (mimeType.startsWith("image/")) {
            // Facts added before a failure stay, since runCatching only stops the rest of the
            // block.
            runCatching {
                resolver.openInputStream(uri)?.use { input ->
                    val exif = ExifInterface(input)
                    // A missing tag reads as 0, so dimensions are listed only when both values are
                    // positive.
                    val width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    val height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    if (width > 0 && height > 0) facts += MetadataFact("Dimensions", "$width × $height")
                    exifTags.forEach { (tag, label) -> exif.getAttribute(tag)?.takeIf { it.isNotBlank() }?.let { facts += MetadataFact(label, it) } }
                    exif.latLong?.let { (lat, lon) -> facts += MetadataFact("GPS location", "$lat, $lon") }
                }
            }
        }
        if (mimeType.startsWith("audio/") || mimeType.startsWith("video/")) {
            runCatching {
                // release runs in finally even when setDataSource throws, and runCatching then
                // swallows the error.
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, uri)
                    mediaKeys.forEach { (key, label) -> retriever.extractMetadata(key)?.takeIf { it.isNotBlank() }?.let { facts += MetadataFact(label, it) } }
                } finally {
                    retriever.release()
                }
            }
        }
        // A blank name becomes "selected-file".
        MetadataSummary(
            fileName = name.ifBlank { "selected-file" },
            mimeType = mimeType,
            sizeBytes = size,
            sha256 = sha256,
            sha256Omitted = omitted,
            privacyNote = "Read on this device only; nothing was uploaded or changed.",
            facts = facts,
        )
    }
}

/**
 * The document's display name and size as its provider reports them; a column the provider leaves
 * out or null, or a failed query, keeps [name] or [size].
 */
internal fun queryNameAndSize(resolver: ContentResolver, uri: Uri, name: String, size: Long?): Pair<String, Long?> {
    var queriedName = name
    var queriedSize = size
    // A throwing query leaves both fallbacks in place.
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // getColumnIndex gives -1 for an absent column. That case and a null value both
                // keep the fallback.
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { queriedName = cursor.getString(it) }
                cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { queriedSize = cursor.getLong(it) }
            }
        }
    }
    return queriedName to queriedSize
}
