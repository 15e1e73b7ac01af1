/*
 * Passes this Long and the target range straight to LongBytesEncoder.write.
 */
package unnamed

internal fun Long.writeLongBytes(dst: ByteArray, dstOffset: Int, startIndex: Int, endIndex: Int) {
    LongBytesEncoder.write(this, dst, dstOffset, startIndex, endIndex)
}
