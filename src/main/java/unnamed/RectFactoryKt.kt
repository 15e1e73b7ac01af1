package unnamed

fun rectFromPoints(
    topLeft: Long,
    bottomRight: Long
): qqf {
    // each point packs x in the high 32 bits and y in the low 32 bits
    val left = Float.fromBits((topLeft shr 32).toInt())
    // Masking keeps only the low 32 bits for y, e.g. 0x3F800000 there reads as 1.0f.
    val top = Float.fromBits((topLeft and 0xffffffffL).toInt())
    val right = Float.fromBits((bottomRight shr 32).toInt())
    val bottom = Float.fromBits((bottomRight and 0xffffffffL).toInt())
    return qqf(
        left,
        top,
        right,
        bottom
    )
}

fun rectFromOffsetAndSize(
    offset: Long,
    size: Long
): qqf {
    // the size packs width in the high 32 bits and height in the low 32 bits
    val left = Float.fromBits((offset shr 32).toInt())
    val top = Float.fromBits((offset and 0xffffffffL).toInt())
    val width = Float.fromBits((size shr 32).toInt())
    val height = Float.fromBits((size and 0xffffffffL).toInt())
    // Right and bottom add the size to the offset, e.g. left 10 with width 5 gives right 15.
    return qqf(
        left,
        top,
        left + width,
        top + height
    )
}
