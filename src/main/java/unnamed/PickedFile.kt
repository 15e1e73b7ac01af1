package unnamed

import android.net.Uri

/** A file picked through the system picker: its uri, display name and size in bytes. */
data class PickedFile(val uri: Uri, val name: String, val size: Long)
