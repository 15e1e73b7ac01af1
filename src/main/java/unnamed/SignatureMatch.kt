package unnamed

/** An imported exact-hash signature that a scanned file's SHA-256 matched. */
data class SignatureMatch(val sha256: String, val label: String)
