package unnamed

/** AES key length of the encryptor; [headerCode] is the byte stored in the file header. */
enum class KeySize(val label: String, val keyBits: Int, val headerCode: Int) {
    AES_128("AES-128", 128, 16),
    AES_192("AES-192", 192, 24),
    AES_256("AES-256", 256, 32);

    companion object {
        fun all(): List<KeySize> = entries
    }
}
