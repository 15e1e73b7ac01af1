package unnamed

import android.webkit.MimeTypeMap

fun getMimeType(extension: String?): String? {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}

/** MIME type and category of a file, from its name's extension. */
object MimeTypes {
    /**
     * Extension sets checked by category before it falls back to the platform's MIME type.
     */
    private val archives = setOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "zst")
    private val ebooks = setOf("epub", "mobi", "azw3", "fb2")
    private val presentations = setOf("ppt", "pptx", "odp", "key")
    private val documents = setOf("doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "csv", "tsv")
    private val code = setOf(
        "kt", "kts", "java", "js", "mjs", "ts", "py", "c", "h", "cpp", "hpp", "cs", "go", "rs", "swift",
        "php", "rb", "sh", "bat", "ps1", "html", "htm", "css", "xml", "json", "yaml", "yml", "sql", "ipynb",
    )
    private val texts = setOf("txt", "log", "md", "markdown", "ini", "conf", "srt")

    /** The type the platform gives the extension, or the wildcard type when it has none. */
    fun forFileName(name: String): String =
        getMimeType(name.substringAfterLast('.', "").lowercase().ifEmpty { null }) ?: "*/*"

    /**
     * guess, fromName and mimeTypeOf all return exactly what forFileName returns.
     */
    fun guess(name: String): String = forFileName(name)
    fun fromName(name: String): String = forFileName(name)
    fun mimeTypeOf(name: String): String = forFileName(name)

    /**
     * Directories are classified before the name is looked at. The extension is the lowercased
     * text after the last dot, so "report.PDF" gives PDF and "backup.tar.gz" gives ARCHIVE through
     * "gz". The explicit sets are tested before the MIME prefixes, so an extension in a set
     * decides the category whatever type the platform reports for it. A name without a dot has an
     * empty extension and falls through to the MIME checks.
     */
    fun category(name: String, isDirectory: Boolean): FileCategory {
        if (isDirectory) return FileCategory.FOLDER
        val ext = name.substringAfterLast('.', "").lowercase()
        val mime = forFileName(name)
        return when {
            ext == "pdf" -> FileCategory.PDF
            ext == "apk" || ext == "apks" || ext == "xapk" -> FileCategory.APK
            ext in archives -> FileCategory.ARCHIVE
            ext in ebooks -> FileCategory.EBOOK
            ext in presentations -> FileCategory.PRESENTATION
            ext in documents -> FileCategory.DOCUMENT
            ext in code -> FileCategory.CODE
            ext in texts -> FileCategory.TEXT
            mime.startsWith("image/") -> FileCategory.IMAGE
            mime.startsWith("video/") -> FileCategory.VIDEO
            mime.startsWith("audio/") -> FileCategory.AUDIO
            mime.startsWith("text/") -> FileCategory.TEXT
            else -> FileCategory.OTHER
        }
    }

    /**
     * kindOf and categoryOf return exactly what category returns.
     */
    fun kindOf(name: String, isDirectory: Boolean): FileCategory = category(name, isDirectory)
    fun categoryOf(name: String, isDirectory: Boolean): FileCategory = category(name, isDirectory)
}
