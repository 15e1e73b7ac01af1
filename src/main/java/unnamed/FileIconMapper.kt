package unnamed

/** Maps file and folder names to asset icons (file:// URLs into the fileicons assets), or null. */
object FileIconMapper {
    // General extension -> icon file.
    @JvmField
    val iconFileNames = mapOf(
        "pdf" to "pdf-icon.svg",
        "md" to "fylo-markdown.svg", "markdown" to "fylo-markdown.svg",
        "kt" to "kotlin-programming-language-icon.svg", "kts" to "kotlin-programming-language-icon.svg",
        "java" to "java-code-file-icon.svg",
        "js" to "javascript-programming-language-icon.svg", "mjs" to "javascript-programming-language-icon.svg",
        "html" to "html-icon.svg", "htm" to "html-icon.svg",
        "css" to "css-icon.svg",
        "xml" to "xml-code-file-icon.svg", "sql" to "sql-code-file-icon.svg",
        "php" to "php-code-file-icon.svg",
        "yaml" to "yaml-file-format-icon.svg", "yml" to "yaml-file-format-icon.svg",
        "txt" to "fylo-txt.svg", "log" to "fylo-txt.svg",
        "csv" to "fylo-csv.svg", "tsv" to "fylo-csv.svg",
        "bat" to "bat-color-icon.svg",
        "ps1" to "powershell-icon.svg",
        "epub" to "epub-file-format-icon.svg",
        "doc" to "microsoft-word-icon.svg", "docx" to "microsoft-word-icon.svg",
        "xls" to "microsoft-excel-icon.svg", "xlsx" to "microsoft-excel-icon.svg",
        "ppt" to "microsoft-powerpoint-icon.svg", "pptx" to "microsoft-powerpoint-icon.svg",
        // Archives: PNG assets from the asset root.
        "zip" to "zip.png", "rar" to "rar.png",
    )

    // Extension -> kind name. Used with an [IconPack] to pick that pack's
    // matching <kind>.svg (e.g. "docx" -> "doc" -> <pack>/doc.svg).
    @JvmField
    val typeByExtension = buildMap<String, String> {
        put("pdf", "pdf")
        // Each extension should map to one kind, because a later put silently replaces an earlier
        // one.
        listOf("doc", "docx", "odt", "rtf").forEach { put(it, "doc") }
        listOf("xls", "xlsx", "ods").forEach { put(it, "xls") }
        listOf("csv", "tsv").forEach { put(it, "csv") }
        listOf("ppt", "pptx", "odp").forEach { put(it, "ppt") }
        listOf("txt", "log", "md", "markdown").forEach { put(it, "txt") }
        listOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz").forEach { put(it, "zip") }
        listOf("epub", "mobi", "azw3", "fb2").forEach { put(it, "ebook") }
        listOf("apk", "xapk", "apks", "apkm").forEach { put(it, "apk") }
        listOf(
            "kt", "kts", "java", "js", "mjs", "ts", "tsx", "jsx", "html", "htm", "css", "scss",
            "xml", "sql", "php", "yaml", "yml", "json", "py", "rb", "go", "rs", "c", "cpp", "h",
            "hpp", "cs", "swift", "sh", "bat", "ps1", "toml", "ini", "gradle",
        ).forEach { put(it, "code") }
    }

    /** file:// URL for a file-kind icon (used with IconPack.packName), or null if no icon. */
    fun getFileIconUrl(name: String, pack: IconPack): String? {
        // The lookup key is lowercased and every map key is lowercase, so matching ignores case.
        val ext = name.substringAfterLast('.', "").lowercase()
        val pn = pack.packName
        // No packName selects the per-extension icon set.
        if (pn == null) {
            // Original per-extension icons.
            return iconFileNames[ext]?.let { "file:///android_asset/fileicons/$it" }
        }
        // A pack is selected: map the extension to its kind in that pack.
        val kind = typeByExtension[ext] ?: return null
        return "file:///android_asset/fileicons/$pn/$kind.svg"
    }

    /** file:// URL for an icon under assets/fileicons (e.g. rar.png). */
    fun getIconUrl(fileName: String): String =
        "file:///android_asset/fileicons/$fileName"

    /** file:// URL for a folder, or null when there is neither a custom icon nor a pack.
     *  With a pack selected, picks a name-specific <pack>/folder-<kind>.svg (Movies /
     *  Download ...); otherwise the pack's generic folder.svg. */
    fun getFolderIconUrl(style: FolderIconStyle, pack: IconPack = IconPack.ORIGINAL, folderName: String? = null): String? {
        // A custom icon wins over any pack. Its value is a path under the fileicons root.
        style.customIcon?.let { return "file:///android_asset/fileicons/$it" }
        // Without a custom icon, a pack with no packName has no folder icon.
        val pn = pack.packName ?: return null
        val kind = folderName?.let { folderKind(it) }
        return if (kind != null) "file:///android_asset/fileicons/$pn/folder-$kind.svg"
        else "file:///android_asset/fileicons/$pn/folder.svg"
    }

    // Folder name (lowercased) -> a kind icon in the pack, otherwise unmapped (generic folder).
    fun folderKind(name: String): String? = when (name.lowercase()) {
        // photos / media -> image
        "camera", "dcim", "pictures", "photos", "screenshots", "images" -> "image"
        // music -> audio
        "music", "audio", "sounds", "ringtones", "notifications", "alarms", "audiobooks", "podcasts" -> "audio"
        // movies / video
        "movies", "video", "videos", "films" -> "video"
        // code / projects -> code
        "code", "src", "projects", "scripts", "repos" -> "code"
        // documents -> doc
        "documents", "document", "docs" -> "doc"
        // downloads -> its own kind icon
        "downloads", "download" -> "download"
        // archives
        "zips" -> "archive"
        // backup folders -> archive
        "backups" -> "archive"
        "archives", "backup" -> "archive"
        else -> null // no name-specific icon -> pack's generic folder.svg
    }

    /** Representative file icon for a kind, honoring the pack:
     *  with a pack selected, its <kind>.svg; otherwise the original sample file's icon. */
    fun getKindIconUrl(pack: IconPack, kind: String): String {
        val pn = pack.packName
        if (pn != null) return "file:///android_asset/fileicons/$pn/$kind.svg"
        // A sample file name stands in for the kind, so the per-extension lookup picks the icon.
        val sampleName = when (kind) {
            "doc" -> "s.docx"; "xls" -> "s.xlsx"; "zip" -> "s.zip"
            else -> "" // other kinds -> generic fallback below
        }
        // Never returns null, because Yellow.png is the final fallback.
        return getFileIconUrl(sampleName, pack) ?: "file:///android_asset/fileicons/Yellow.png"
    }
}
