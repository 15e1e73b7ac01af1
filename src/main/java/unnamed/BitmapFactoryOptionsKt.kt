/*
 * Declares three extras keys with defaults, automatic EXIF orientation, parallelism 4 and image
 * decoding enabled, each of which its Options extension reads.
 */
package unnamed

import coil3.Extras

val exifOrientationKey = Extras.Key(ExifOrientation.AUTO)

val maxParallelismKey = Extras.Key(4)

val imageDecoderEnabledKey = Extras.Key(true)

/**
 * Each getter looks up its key through parameterOf in the extras from defaults().
 */
fun ImageLoaderImpl.Options.bitmapFactoryExifOrientationStrategy(): ExifOrientation =
    parameterOf(defaults().extras(), exifOrientationKey)

fun ImageLoaderImpl.Options.bitmapFactoryMaxParallelism(): Int =
    parameterOf(defaults().extras(), maxParallelismKey)

fun ImageLoaderImpl.Options.imageDecoderEnabled(): Boolean =
    parameterOf(defaults().extras(), imageDecoderEnabledKey)
