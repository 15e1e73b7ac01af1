package unnamed

import java.io.File

/** A [FileItem] for a local path, read from the file itself (size and date are 0 when unreadable). */
fun fileItemFromPath(path: String): FileItem {
    val file = File(path)
    return FileItem(
        id = path,
        name = file.name,
        path = path,
        parentPath = file.parent,
        isDirectory = file.isDirectory,
        sizeBytes = runCatching { file.length() }.getOrDefault(0L),
        lastModified = runCatching { file.lastModified() }.getOrDefault(0L),
        mimeType = MimeTypes.mimeTypeOf(file.name),
        category = MimeTypes.categoryOf(file.name, file.isDirectory),
        isHidden = file.name.startsWith("."),
    )
}
