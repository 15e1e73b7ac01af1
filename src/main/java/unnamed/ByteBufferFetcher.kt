/*
 * Serves in-memory ByteBuffer image data to the Coil loader. The factory builds one fetcher per
 * request, and fetch wraps the buffer as a buffered source for decoding.
 */
package unnamed

import coil3.decode.DataSource
import coil3.ImageLoader
import coil3.fetch.FetchResult
import coil3.request.Options

import java.nio.ByteBuffer

internal class ByteBufferFetcher(
    private val data: ByteBuffer,
    private val options: Options,
) : ImageFetcher {

    override suspend fun fetch(): FetchResult {
        // The MIME type is left null and the data source is reported as MEMORY. The buffer is also
        // passed along as BufferMetadata.
        return SourceResult(
            source = ImageDecoderFactory.create(
                data.asSource().buffer(),
                options.f(),
                BufferMetadata(data),
            ),
            mimeType = null,
            dataSource = DataSource.MEMORY,
        )
    }

    class Factory : ImageFetcher.ImageFetcherFactory<ByteBuffer> {
        override fun create(
            data: ByteBuffer,
            options: Options,
            imageLoader: ImageLoader,
        ): ImageFetcher = ByteBufferFetcher(data, options)
    }
}
