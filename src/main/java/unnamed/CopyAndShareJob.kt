/*
 * Builds the device report, then passes it to the system share chooser under the given title.
 */
package unnamed

import android.content.Context

internal class CopyAndShareJob(private val context: Context, private val title: String, private val repository: DeviceInfoRepository) {
    suspend fun run() {
        val text = repository.buildReport()
        shareTextSafely(context, title, text)
    }
}
