/*
 * Loads a picked URI's details on the IO dispatcher, stores them in shared state, and switches the
 * mode to decrypt when the name looks encrypted. It never sets encrypt, so any other name leaves
 * the previous mode as it was.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PickFileHandler(
    private val uri: Uri,
    private val context: Context,
    private val pickedFile: MutableState<PickedFile?>,
    private val operation: MutableState<CryptoMode>,
) {
    suspend fun run() {
        val picked = withContext(Dispatchers.IO) { PickedFileLoader(uri, context).load() }
        pickedFile.value = picked
        if (FyloEncryptor.isEncryptedName(picked.name)) operation.value = CryptoMode.DECRYPT
    }
}
