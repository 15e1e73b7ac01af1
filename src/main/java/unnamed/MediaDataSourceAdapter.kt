package unnamed

import android.media.MediaDataSource
import java.io.IOException

/**
 * Exposes a [DataSourceHandle] as a platform [MediaDataSource]. Reads are forwarded to the
 * positional [DataSourceHandle.read], so no shared stream position is used.
 *
 * @property handle The data source to wrap.
 */
class MediaDataSourceAdapter(private val handle: DataSourceHandle) : MediaDataSource() {

    /**
     * Closing the adapter also closes the wrapped handle.
     */
    override fun close() {
        handle.close()
    }

    @Throws(IOException::class)
    override fun getSize(): Long = handle.size()

    /**
     * Returns the handle's count unchanged, so the handle must return -1 at end of data as
     * MediaDataSource expects.
     */
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        return handle.read(position, buffer, offset, size)
    }
}
