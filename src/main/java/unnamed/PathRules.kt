package unnamed

/**
 * The folders the Shizuku helper serves: Android/data and Android/obb of a storage volume, which
 * apps can't list themselves. The helper may run as shell, which sees /storage/emulated/N, or as
 * root, which sees the same files under /data/media/N.
 */
object PathRules {
    private val restricted = Regex("^(/storage/emulated/\\d+|/sdcard|/data/media/\\d+)/Android/(data|obb)(/.*)?$", RegexOption.IGNORE_CASE)
    private val restrictedRoot = Regex("^(/storage/emulated/\\d+|/sdcard|/data/media/\\d+)/Android/(data|obb)/?$", RegexOption.IGNORE_CASE)
    private val emulated = Regex("^/storage/emulated/(\\d+)(/.*)?$")
    private val media = Regex("^/data/media/(\\d+)(/.*)?$")

    fun isAllowed(path: String): Boolean = restricted.matches(path) && path.split('/').none { it == ".." }

    /** Android/data and Android/obb themselves always hold folders, so an empty listing there is a failed read. */
    fun isListingExpected(path: String): Boolean = restrictedRoot.matches(path)

    /** The same path as the other identity sees it, or the path itself when it has no other form. */
    fun alternate(path: String): String {
        emulated.matchEntire(path)?.let { return "/data/media/${it.groupValues[1]}${it.groupValues[2]}" }
        media.matchEntire(path)?.let { return "/storage/emulated/${it.groupValues[1]}${it.groupValues[2]}" }
        return path
    }
}
