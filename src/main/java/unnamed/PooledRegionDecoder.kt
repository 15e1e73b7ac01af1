/*
 * Sends each region decode through a ResourcePool of decoders that all share one image size, and
 * close closes the pool. The companion builds the factory and decides how many decoders a device
 * should pool, taking parallelismOverride first and otherwise checking memory and image size.
 */
package unnamed

import androidx.compose.ui.unit.IntRect
import coil3.decode.ImageSource

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapRegionDecoder
import androidx.core.content.getSystemService

class PooledRegionDecoder internal constructor(
    override val imageSize: Long,
    private val decoders: ResourcePool<ImageRegionDecoder>,
) : ImageRegionDecoder {

    override suspend fun decodeRegion(region: IntRect, sampleSize: Int): ImageRegionDecoder.Result =
        decoders.use { it.decodeRegion(region, sampleSize) }

    override fun close() = decoders.close()

    companion object {
        /** When non-null, forces the pool size. */
        internal var parallelismOverride: Int? = null

        fun createFactory(
            imageSource: ImageSource,
            createDecoder: (Context) -> BitmapRegionDecoder,
        ): ImageRegionDecoder.Factory = PooledDecoderFactory(imageSource, createDecoder)

        /**
         * The number of decoders to pool for an image of [imageSize] on this
         * device, honoring [parallelismOverride] when set.
         */
        internal fun parallelismFor(context: Context, imageSize: Long): Int =
            parallelismOverride ?: run {
                // The !! throws if the ActivityManager service is not returned.
                val am = context.getSystemService<ActivityManager>()!!
                val memInfo = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
                // The pool uses one decoder when memory is low, on low-RAM devices, or when
                // minDimension of imageSize is at least 2160. Otherwise it uses the processor
                // count capped at 2, so 8 cores gives 2 and 1 core gives 1.
                if (memInfo.lowMemory || am.isLowRamDevice || imageSize.minDimension() >= 2160) 1
                else Runtime.getRuntime().availableProcessors().coerceAtMost(2)
            }
    }
}
