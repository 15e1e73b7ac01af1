package unnamed

/** Outcome of an encryptor run. */
sealed class CryptoResult {
    data class Success(val bytesProcessed: Long, val recoveredName: String?) : CryptoResult()
    data class Failure(val message: String) : CryptoResult()
}

/** The name a successful run recovered (null when none was sealed); a failure is thrown. */
fun CryptoResult.recoveredNameOrThrow(): String? = when (this) {
    is CryptoResult.Success -> recoveredName
    is CryptoResult.Failure -> throw IllegalStateException(message)
}
