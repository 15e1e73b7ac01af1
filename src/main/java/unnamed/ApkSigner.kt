package unnamed

/** A signing certificate of an inspected APK, with its digests and, when readable, its X.509 fields. */
data class ApkSigner(
    val sha256: String,
    val sha1: String,
    val subject: String?,
    val issuer: String?,
    val serialNumberHex: String?,
    val validFromEpochMillis: Long?,
    val validUntilEpochMillis: Long?,
    val isCurrentSigner: Boolean,
)
