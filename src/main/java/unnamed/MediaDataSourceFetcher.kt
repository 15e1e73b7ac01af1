/*
 * Lets Coil load images from an Android MediaDataSource: the Factory builds a fetcher per request,
 * and fetch wraps the data source in an Okio Source reader, buffers it and returns it as a
 * disk-sourced ImageSource with no MIME type. The raw data source also travels with the stream as
 * ImageSource metadata through the holder class.
 */
package unnamed

import android.media.MediaDataSource
import coil3.ImageLoader
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import kotlin.math.min
import okio.Buffer
import okio.Source
import okio.Timeout
import okio.buffer

/** Fetches a [MediaDataSource] as an image source for Coil. */
public class MediaDataSourceFetcher(
    private val source: MediaDataSource,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        val decoder = ImageSource(
            source = MediaDataSourceReader(source).buffer(),
            fileSystem = options.fileSystem,
            metadata = MediaDataSourceHolder(source),
        )
        return SourceFetchResult(
            source = decoder,
            mimeType = null,
            dataSource = DataSource.DISK,
        )
    }

    public class Factory : Fetcher.Factory<MediaDataSource> {

        override fun create(
            data: MediaDataSource,
            options: Options,
            imageLoader: ImageLoader,
        ): Fetcher {
            return MediaDataSourceFetcher(data, options)
        }
    }

    class MediaDataSourceHolder(
        val source: MediaDataSource,
    ) : ImageSource.Metadata()

    class MediaDataSourceReader(private val source: MediaDataSource) : Source {
        private var pos = 0L
        /**
         * Size is read once at construction; read returns -1 once pos reaches it.
         */
        private val length = source.size

        override fun read(sink: Buffer, byteCount: Long): Long {
            if (pos >= length) {
                return -1
            }
            // Caps the read at the remaining bytes: with length 100, pos 90 and byteCount 8192,
            // limit is 10.
            val limit = min(byteCount, length - pos).toInt()
            val buffer = ByteArray(limit)
            val cnt = source.readAt(pos, buffer, 0, limit)
            // Advances by the count readAt actually returned, which can be less than limit.
            pos += cnt
            sink.write(buffer, 0, cnt)

            return cnt.toLong()
        }

        override fun close() = source.close()

        override fun timeout(): Timeout = Timeout.NONE
    }
}
