/*
 * Builds a pool of region decoders for one image. It probes the image and picks a decoder factory,
 * then creates one decoder to learn the image size. It adds more decoders up to the device's
 * parallelism and wraps them all in a PooledRegionDecoder.
 */
package unnamed

import coil3.decode.ImageSource

import android.content.Context
import android.graphics.BitmapRegionDecoder

class PooledDecoderFactory(
    private val imageSource: ImageSource,
    private val createDecoder: (Context) -> BitmapRegionDecoder,
) : ImageRegionDecoder.Factory {

    override suspend fun create(source: ImageRegionDecoder.Source): ImageRegionDecoder {
        check(source is AndroidSource)

        val imageProbe = ImageProbe.probe(source.context, imageSource)
        val decoderFactory = DecoderStrategy.factoryFor(imageSource, imageProbe) {
            createDecoder(source.context)
        }

        val decoders = mutableListOf<ImageRegionDecoder>(decoderFactory.create(source))
        // Subtracts one because the first decoder already counts toward the pool size.
        val count = PooledRegionDecoder.parallelismFor(source.context, decoders.first().imageSize) - 1

        repeat(count) { decoders += decoderFactory.create(source) }

        return PooledRegionDecoder(decoders.first().imageSize, ResourcePool(decoders.toList()))
    }
}
