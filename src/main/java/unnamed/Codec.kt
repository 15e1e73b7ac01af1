package unnamed

/**
 * Codec for decoding [T] from a [BufferedByteSource], encoding it to a [BufferedByteSink]
 * and supplying a default value.
 */
interface Codec<T : Any> {

    /**
     * The default [T].
     */
    val defaultValue: T

    /**
     * Writes [t] to [sink].
     */
    suspend fun writeTo(t: T, sink: BufferedByteSink)

    /**
     * Reads [T] from [source].
     */
    suspend fun readFrom(
        source: BufferedByteSource
    ): T
}
