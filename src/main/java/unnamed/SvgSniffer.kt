package unnamed

import okio.ByteString.Companion.encodeUtf8

@JvmField
val svgTag = "<svg".encodeUtf8()

/**
 * Checked at offset 0 only, so leading whitespace or a BOM fails.
 */
@JvmField
val tagStart = "<".encodeUtf8()

// The source must start with '<' and contain "<svg" within its first 1024 bytes.
fun SourceDecodeUtils.isSvg(source: BufferedByteSource): Boolean =
    source.rangeEquals(0L, tagStart) && indexOfBytes(source, svgTag, 0L, 1024L) != -1L
