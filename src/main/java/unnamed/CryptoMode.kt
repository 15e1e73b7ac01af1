package unnamed

/** What the encryptor does with the picked file. */
enum class CryptoMode(val label: String) {
    ENCRYPT("Encrypt"),
    DECRYPT("Decrypt"),
}
