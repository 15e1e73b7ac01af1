/*
 * Serializes a Kotlin object singleton as an empty structure of kind OBJECT under the given serial
 * name. The descriptor is built lazily on first use and copies the annotations list at that
 * moment, so annotations must be set before anything reads the descriptor. Encoding opens and
 * closes one structure and writes no fields.
 */
package unnamed

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Encoder

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
class ObjectSerializer<T : Any>(
    serialName: String,
    val objectInstance : T
) : ada<T> {

    @PublishedApi
    internal var annotations: List<Annotation> = emptyList()

    /**
     * PUBLICATION mode lets several threads run the builder at the same time, but every caller
     * gets the first value that was stored.
     */
    private val lazyDescriptor = lazy(LazyThreadSafetyMode.PUBLICATION) {
        buildSerialDescriptor(serialName, StructureKind.OBJECT) {
            annotations = this@ObjectSerializer.annotations
        }
    }

    override fun a(): SerialDescriptor = lazyDescriptor.value

    override fun d(
        encoder : Encoder,
        value : T
    ) : Unit {
        // The value is never written: the structure is opened and closed with the same descriptor,
        // and nothing goes between.
        val composite: CompositeEncoder = encoder.beginStructure(this.a())
        composite.endStructure(this@ObjectSerializer.a())
    }
}
