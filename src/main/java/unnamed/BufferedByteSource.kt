/*
 * Declares a buffered source of bytes that is both an lci and a ReadableByteChannel. On top of
 * those it adds lookahead through request, peek and indexOf, and reads of numbers, strings, lines
 * and byte ranges. It can also be exposed as an InputStream.
 */
package unnamed

import java.io.InputStream
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset

interface BufferedByteSource : lci, ReadableByteChannel {
    val buffer: dx1

    fun request(byteCount: Long): Boolean

    fun require(byteCount: Long)

    fun exhausted(): Boolean

    fun indexOf(b: Byte, fromIndex: Long, toIndex: Long): Long

    fun rangeEquals(offset: Long, bytes: v22): Boolean

    fun skip(byteCount: Long)

    val size: Long

    fun readByteString(byteCount: Long): v22

    fun readUtf8(byteCount: Long): String

    fun inputStream(): InputStream

    fun select(options: nad): Int

    fun peek(): BufferedByteSource

    fun readUtf8LineStrict(): String

    fun readUtf8LineStrict(limit: Long): String

    fun readString(charset: Charset): String
    fun readIntLe(): Int
    fun readLongLe(): Long
    fun readShortLe(): Short
    fun readByte(): Byte
    fun readInt(): Int
    fun readShort(): Short
    fun readByteArray(byteCount: Long): ByteArray
}
