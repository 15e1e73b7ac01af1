/*
 * Encodes ULong values as an inline-wrapped Long named kotlin.ULong; only serialization is
 * supported here.
 */
package unnamed

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [ULong]
 */
object ULongSerializer : SerializationStrategy<ULong> {
    override val descriptor: SerialDescriptor = cv9.a("kotlin.ULong", Long.serializer())

    override fun serialize(
        encoder: Encoder,
        value: ULong,
    ) {
        // toLong keeps the bit pattern, so values above Long.MAX_VALUE encode negative, e.g.
        // ULong.MAX_VALUE becomes -1.
        encoder.encodeInline(descriptor).encodeLong(value.toLong())
    }
}
