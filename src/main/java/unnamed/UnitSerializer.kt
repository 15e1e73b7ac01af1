/*
 * Serializes Unit by delegating both its descriptor and its encoding to kotlinx's ObjectSerializer
 * under the serial name kotlin.Unit. ObjectSerializer writes the value as an empty structure.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ObjectSerializer

/* Serializer for Unit singleton type. */
object UnitSerializer : ada<Unit> {
    private val delegate = ObjectSerializer("kotlin.Unit", Unit)
    override val descriptor: SerialDescriptor get() = delegate.descriptor
    override fun serialize(encoder: Encoder, value: Unit) = delegate.serialize(encoder, value)
}
