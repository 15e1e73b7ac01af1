/*
 * Implements ClipboardApi by forwarding each call to a ClipboardBackend, which supplies the stored
 * clip entry and the platform ClipboardManager.
 */
package unnamed

import android.content.ClipboardManager

class ClipboardAdapter(private val androidClipboardManager: ClipboardBackend) : ClipboardApi {
    override suspend fun setClipEntry(clipEntry: ClipDataHolder) {
        androidClipboardManager.setClipEntry(clipEntry)
    }

    override val clipboardManager: ClipboardManager
        get() = androidClipboardManager.getClipboardManager()

    override suspend fun getClipEntry(): ClipDataHolder? {
        return androidClipboardManager.clipEntry()
    }
}
