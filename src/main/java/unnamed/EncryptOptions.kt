package unnamed

/** Options of one encryption run. */
data class EncryptOptions(
    val keySize: KeySize,
    val kdf: KdfType,
    val includeName: Boolean,
    val allowEmptyFiles: Boolean,
)
