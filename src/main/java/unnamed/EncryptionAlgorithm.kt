package unnamed

/** Protection the archive dialog offers for a new ZIP. */
enum class EncryptionAlgorithm(val label: String) {
    NONE("None"),
    AES_256("AES-256"),
}
