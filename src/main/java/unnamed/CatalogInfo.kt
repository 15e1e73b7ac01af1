package unnamed

/** The installed exact-hash catalogue: its rule count and version (null when none is installed). */
data class CatalogInfo(
    val ruleCount: Int = 0,
    val version: String? = null,
) {
    val installed: Boolean get() = version != null && ruleCount > 0
}
