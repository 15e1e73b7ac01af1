/*
 * Runs one encryption or decryption pass off the main thread and turns its outcome into UI state.
 * run() hands the password and the Compose state holders to CryptoStreamSuspend on Dispatchers.IO
 * and turns any thrown exception into a CryptoResult.Failure. It then clears the password, the
 * running flag and the progress, and publishes a UiStatus message. Because run() wipes the
 * password array, the caller must not reuse that array afterwards.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CryptoRunSuspend(
    private val password: CharArray,
    private val context: Context,
    private val file: PickedFile,
    private val outputUri: Uri,
    private val operation: MutableState<CryptoMode>,
    private val cipher: MutableState<KeySize>,
    private val kdf: MutableState<KdfType>,
    private val hideName: MutableState<Boolean>,
    private val emptyAllowed: MutableState<Boolean>,
    private val progressState: MutableState<CryptoProgress?>,
    private val runningState: MutableState<Boolean>,
    private val outcome: MutableState<UiStatus?>,
) {
    suspend fun run() {
        // Exceptions thrown by the stream become a Failure, including the
        // IllegalArgumentExceptions raised when a file can't be opened; a null message falls back
        // to a generic text.
        val result: CryptoResult = runCatching {
            withContext(Dispatchers.IO) {
                CryptoStreamSuspend(
                    context, file, outputUri, password, operation, cipher, kdf, hideName, emptyAllowed, progressState
                ).run()
            }
        }.getOrElse { CryptoResult.Failure(it.message ?: "The operation failed.") }

        // The array is zeroed on both success and failure, before any state is published.
        password.fill('\u0000')
        runningState.value = false
        progressState.value = null
        outcome.value = when (result) {
            is CryptoResult.Success -> {
                val sb = StringBuilder()
                val encrypting = operation.value == CryptoMode.ENCRYPT
                // For example, "Encrypted " followed by formatByteSize(result.bytesProcessed).
                sb.append(if (encrypting) "Encrypted " else "Decrypted ").append(formatByteSize(result.bytesProcessed))
                result.recoveredName?.let { sb.append(". Original name recovered: ").append(it) }
                if (encrypting) sb.append(". Keep the password safe — there is no way to recover the file without it.")
                UiStatus(sb.toString(), isSuccess = true)
            }
            is CryptoResult.Failure -> UiStatus(result.message, isSuccess = false)
        }

        // A failed run leaves a partial output behind; remove it.
        if (result is CryptoResult.Failure) {
            // Any error from the deletion is dropped, so the failure message already set stays in
            // place.
            runCatching { withContext(Dispatchers.IO) { DeleteUriSuspend(context, outputUri).run() } }
        }
    }
}
