/*
 * Opens images stored in the app's assets for the image loader. Factory accepts only data that
 * AssetUris recognises as an asset URI. fetch drops the first path segment to get the asset file
 * name and passes the opened, buffered stream to ImageDecoderFactory. It takes the MIME type from
 * that name and reports the source as disk.
 */
package unnamed

import coil3.decode.DataSource
import coil3.ImageLoader
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.request.Options

internal class AssetFetcher(
    private val data: ImageSource,
    private val options: Options,
) : ImageFetcher {

    override suspend fun fetch(): FetchResult {
        // For segments [x, img, a.png] the name becomes img/a.png.
        val fileName = data.segments().drop(1).joinToString("/")
        return SourceResult(
            source = ImageDecoderFactory.create(
                source = options.context.assets.open(fileName).source().buffer(),
                config = options.config,
                callback = AssetFetchCallback(fileName)
            ),
            mimeType = MimeTypeMap2.getMimeTypeFromUrl(fileName),
            dataSource = DataSource.DISK
        )
    }

    class Factory : ImageFetcher.Factory<ImageSource> {

        override fun create(
            data: ImageSource,
            options: Options,
            imageLoader: ImageLoader
        ): ImageFetcher? {
            // Returning null lets the loader try other factories.
            if (!AssetUris.isAssetUri(data)) return null
            return AssetFetcher(data, options)
        }
    }
}
