package unnamed

/** The exact-hash signature catalogue the local scanner checks a file's SHA-256 against. */
interface SignatureProvider {
    fun match(sha256: String): SignatureMatch?
    val status: ScanStep
    val version: String
}
