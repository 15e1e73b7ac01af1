/*
 * Classifies a file by the lowercase extension of its name, using a reverse lookup built once from
 * the per-category extension lists, and finds MIME types through Android's MimeTypeMap.
 * Directories become FOLDER before any extension is looked at.
 */
package unnamed

import android.webkit.MimeTypeMap
import java.util.Locale

/** Tells a file's [FileCategory] and MIME type from its name's extension. */
object CategoryMatcher {
    /**
     * Each extension must appear under only one category: when the reverse map is built, a
     * repeated extension would be kept only for the category listed later.
     */
    private val extensions: Map<FileCategory, List<String>> = mapOf(
        FileCategory.IMAGE to listOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif", "svg", "ico", "tif", "tiff", "dng"),
        FileCategory.VIDEO to listOf("mp4", "mkv", "webm", "avi", "mov", "3gp", "m4v", "ts", "flv", "wmv", "mpg", "mpeg"),
        FileCategory.AUDIO to listOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "wma", "amr", "mid", "midi"),
        FileCategory.PDF to listOf("pdf"),
        FileCategory.EBOOK to listOf("epub", "mobi", "azw", "azw3", "fb2", "cbz", "djvu"),
        FileCategory.PRESENTATION to listOf("ppt", "pptx", "odp", "key"),
        FileCategory.DOCUMENT to listOf("doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "csv"),
        FileCategory.ARCHIVE to listOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz"),
        FileCategory.APK to listOf("apk", "xapk", "apks", "apkm"),
        FileCategory.CODE to listOf("kt", "java", "py", "js", "c", "cpp", "h", "cs", "go", "rs", "swift", "php", "rb", "sh", "html", "css", "json", "xml", "yaml", "yml", "sql", "gradle"),
        FileCategory.TEXT to listOf("txt", "md", "log", "ini", "cfg", "conf", "srt"),
    )

    /**
     * Flattens the category lists into extension-to-category pairs, e.g. "heic" to IMAGE.
     */
    private val byExtension: Map<String, FileCategory> =
        extensions.entries.flatMap { (category, list) -> list.map { it to category } }.toMap()

    /**
     * Takes the text after the last dot and lowercases it with Locale.ROOT so the result does not
     * depend on the device language: "Photo.JPG" gives "jpg", "archive.tar.gz" gives "gz", and
     * "README" (no dot) gives "".
     */
    private fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase(Locale.ROOT)

    fun categoryOf(name: String, isDirectory: Boolean): FileCategory {
        if (isDirectory) return FileCategory.FOLDER
        // Unknown extensions and names without an extension both fall back to OTHER.
        return byExtension[extensionOf(name)] ?: FileCategory.OTHER
    }

    /** Null when the extension has no known MIME type. */
    fun mimeOf(name: String): String? {
        val ext = extensionOf(name)
        // A name without an extension returns null before MimeTypeMap is asked.
        if (ext.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /** The extensions (without dots) of [category]; empty for FOLDER and OTHER. */
    fun names(category: FileCategory): List<String> = extensions[category].orEmpty()
}
