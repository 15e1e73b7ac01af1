/*
 * Functional interface whose single method writes into a given me6 buffer.
 */
package unnamed

fun interface BufferWriter {
    fun writeTo(buffer: me6)
}
