/*
 * Flow collector that passes each emitted string, null included, straight to the uploader's
 * submit.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class StringEmitter<T>(
    val uploader: DriveUploader
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        uploader.submit(value)
    }
}
