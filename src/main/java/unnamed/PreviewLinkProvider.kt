package unnamed

import android.content.Context
import java.io.File

/**
 * Gives each recycle bin item that can be previewed a FileEntry pointing at its stored copy, so its
 * thumbnail and preview open the file inside the bin. Folders and items whose copy is gone get none.
 */
class PreviewLinkProvider(context: Context) {

    fun resolveLinks(items: List<RecycleBinItem>): Map<String, FileEntry> = items.mapNotNull { item ->
        val stored = File(item.storedPath)
        if (item.isDirectory || !stored.isFile) return@mapNotNull null
        item.id to FileEntry(
            id = item.id,
            name = item.name,
            path = stored.absolutePath,
            parentPath = stored.parent,
            isDirectory = false,
            sizeBytes = stored.length(),
            lastModified = item.deletedAt,
            mimeType = MimeTypes.forFileName(item.name),
            category = MimeTypes.category(item.name, false),
            isHidden = false,
        )
    }.toMap()
}
