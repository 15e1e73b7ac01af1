package unnamed

import android.net.Uri

/** A playable file; uri is its MediaStore Uri when it came from MediaStore. */
data class MediaItem(
    val id: String,
    override val parentId: String,
    override val title: String,
    val path: String,
    val mimeType: String,
    val size: Long,
    val kind: MediaKind,
    val duration: Long = 0L,
    val width: Int = 0,
    val height: Int = 0,
    val dateModified: Long = 0L,
    val uri: Uri? = null,
    val artist: String? = null,
    val album: String? = null,
    /** The folder bucket the item was listed under in MediaStore. */
    val bucketId: String = parentId,
) : LibraryObject
