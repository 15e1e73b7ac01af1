/*
 * Helpers for reading an integer system property and for searching, copying and comparing bytes
 * between ByteBuffers. The search and compare helpers read by absolute index, so neither buffer's
 * position moves. The transfer helpers use relative put and get, so both positions advance by the
 * count they return.
 */
package unnamed

import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Reads "io.ktor.utils.io.<name>" as an Int; a missing or non-numeric value, or a
 * SecurityException, yields default.
 */
internal fun readIntProperty(name: String, default: Int): Int =
    try {
        System.getProperty("io.ktor.utils.io.$name")?.toIntOrNull() ?: default
    } catch (securityException: SecurityException) {
        default
    }

/** Index of [sub] in this buffer, also matching a prefix of [sub] that runs into the buffer's limit. */
@Suppress("FunctionName", "KotlinRedundantDiagnosticSuppress")
internal fun ByteBuffer.indexOfBytes(sub: ByteBuffer): Int {
    val pos = sub.position()
    // Despite its name this is the number of bytes to match, not an index.
    val limit = sub.remaining()

    val firstByte = sub.get(pos)
    val end = this.limit()

    for (idx in position() until end) {
        if (get(idx) == firstByte) {
            var each = 1

            while (each < limit) {
                // Running into this buffer's limit mid-match still counts as found, e.g. searching
                // "abc" in "xab" returns 1.
                if (idx + each == end) {
                    break
                }
                if (get(idx + each) != sub.get(pos + each)) {
                    break
                }
                each++
            }
            if (each == limit || idx + each == end) {
                // The index is relative to this buffer's position, not absolute.
                return idx - position()
            }
        }
    }

    return -1
}

@Suppress("FunctionName")
internal fun ByteBuffer.transferLimited(src: ByteBuffer, n: Int = src.remaining()): Int {
    val thisRemaining = remaining()
    val otherRemaining = src.remaining()
    // Bulk put only when all of src fits here and within n.
    if (otherRemaining <= thisRemaining && otherRemaining <= n) {
        put(src)
        return otherRemaining
    } else {
        // Otherwise copies byte by byte the smallest of the three counts, e.g. room 3, src 8 and n
        // 5 copy 3.
        val min = min(thisRemaining, min(otherRemaining, n))
        for (idx in 1..min) {
            put(src.get())
        }
        return min
    }
}

@Suppress("FunctionName")
internal fun ByteBuffer.transferAtMost(src: ByteBuffer, limit: Int): Int =
    transferLimited(src, limit - src.position())

@Suppress("FunctionName")
internal fun ByteBuffer.startsWithAt(prefix: ByteBuffer, start: Int): Boolean {
    // Only the overlap from prefix offset start is compared, so a shorter receiver can still
    // match, and no overlap gives false.
    val size = min(remaining(), prefix.remaining() - start)
    if (size <= 0) return false
    val dstPos = position()
    val prefixStart = prefix.position() + start
    for (i in 0 until size) {
        if (get(dstPos + i) != prefix.get(prefixStart + i)) {
            return false
        }
    }
    return true
}
