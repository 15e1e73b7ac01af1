/*
 * Describes a plugin file pinned by a simple file name, a positive size, an HTTPS URL and exactly
 * one checksum. Construction throws IllegalArgumentException on the first rule that fails.
 */
package unnamed

data class PluginArtifact(
    val fileName: String,
    val bytes: Long,
    val url: String,
    val sha256: String? = null,
    val gitBlobSha1: String? = null
) {
    init {
        validate()
    }

    private fun validate() {
        if (fileName.isBlank() || '/' in fileName || '\\' in fileName) {
            throw IllegalArgumentException("Plugin artifact names must be simple private-storage file names.")
        } else if (bytes <= 0) {
            throw IllegalArgumentException("Plugin artifact sizes must be pinned.")
        } else if (!url.startsWith("https://")) {
            throw IllegalArgumentException("Plugin artifacts must use HTTPS.")
        } else if ((sha256 != null) == (gitBlobSha1 != null)) {
            throw IllegalArgumentException("Exactly one pinned SHA-256 or Git blob SHA-1 is required.")
        } else if (sha256 != null && !sha256.matches(Regex("[0-9a-f]{64}"))) {
            throw IllegalArgumentException("Invalid SHA-256 for " + fileName + ".")
        } else if (gitBlobSha1 != null && !gitBlobSha1.matches(Regex("[0-9a-f]{40}"))) {
            throw IllegalArgumentException("Invalid Git blob SHA-1 for " + fileName + ".")
        }
    }

    /**
     * Prefers SHA-256. Validation guarantees that gitBlobSha1 is set whenever sha256 is not.
     */
    fun describeChecksum(): String =
        sha256?.let { "SHA-256 $it" }
            ?: gitBlobSha1?.let { "Git blob SHA-1 $it" }
            ?: error("Required value was null.")
}
