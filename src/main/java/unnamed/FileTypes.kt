package unnamed

import java.util.Locale

/** File kinds by name. */
object FileTypes {
    /** The text after the last dot, or "" when there is none. */
    fun extensionOf(name: String): String = name.substringAfterLast('/').substringAfterLast('.', "")

    /** Plain text and source files, which can be read aloud. */
    fun isText(path: String): Boolean {
        val category = MimeTypes.categoryOf(path.substringAfterLast('/'), false)
        return category == FileCategory.TEXT || category == FileCategory.CODE ||
            extensionOf(path).lowercase(Locale.ROOT) in setOf("md", "csv", "tsv")
    }
}
