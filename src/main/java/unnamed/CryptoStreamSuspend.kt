/*
 * Opens the picked file for reading and the destination for writing, then streams one into the
 * other through FyloEncryptor in the chosen direction. The mode, cipher, KDF and flag states are
 * read once, when run() is called. Each progress callback is written straight into progressState.
 * The use blocks close both streams even when the cipher throws.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

class CryptoStreamSuspend(
    private val context: Context,
    private val file: PickedFile,
    private val outputUri: Uri,
    private val password: CharArray,
    private val operation: MutableState<CryptoMode>,
    private val cipher: MutableState<KeySize>,
    private val kdf: MutableState<KdfType>,
    private val hideName: MutableState<Boolean>,
    private val emptyAllowed: MutableState<Boolean>,
    private val progressState: MutableState<CryptoProgress?>,
) {
    suspend fun run(): CryptoResult {
        val input = context.contentResolver.openInputStream(file.uri)
            ?: throw IllegalArgumentException("That file could not be opened for reading.")
        // The output is opened with mode "wt", which truncates an existing destination instead of
        // appending to it.
        return input.use { inp ->
            context.contentResolver.openOutputStream(outputUri, "wt")?.use { out ->
                if (operation.value == CryptoMode.ENCRYPT) {
                    FyloEncryptor.encrypt(
                        inp,
                        out,
                        file.size,
                        password,
                        file.name,
                        EncryptOptions(cipher.value, kdf.value, hideName.value, emptyAllowed.value)
                    ) { progressState.value = it }
                } else {
                    // Decryption gets only the streams, size and password; the cipher, KDF and
                    // flag settings are not passed.
                    FyloEncryptor.decrypt(inp, out, file.size, password) { progressState.value = it }
                }
            } ?: throw IllegalArgumentException("The destination could not be opened for writing.")
        }
    }
}
