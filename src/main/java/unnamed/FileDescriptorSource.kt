/*
 * Image input metadata that pairs a uri with an asset file descriptor.
 */
package unnamed

import android.content.res.AssetFileDescriptor

class FileDescriptorSource(
    val uri: skk,
    val descriptor: AssetFileDescriptor,
) : ImageInput.Metadata()
