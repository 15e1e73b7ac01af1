package unnamed

/** PBKDF2-HMAC-SHA256 work factor of the encryptor. */
enum class KdfType(val label: String, val iterations: Int, val description: String) {
    STANDARD("Standard", 600_000, "Quick to open on any phone."),
    STRONG("Strong", 1_200_000, "Twice the work for anyone guessing passwords; slower to open."),
}
