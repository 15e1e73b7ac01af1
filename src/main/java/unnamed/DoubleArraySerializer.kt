/*
 * Serializes a DoubleArray as a list of doubles on top of the generic primitive-array serializer.
 * Decoding fills a DoubleArrayBuilder through readElement, and encoding writes the first size
 * elements by index through writeContent.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.DoubleArrayBuilder
import kotlinx.serialization.internal.PrimitiveArraySerializer

object DoubleArraySerializer: KSerializer<DoubleArray>, PrimitiveArraySerializer<Double, DoubleArray, DoubleArrayBuilder>(Double.serializer()) {
    override fun DoubleArray.collectionSize(): Int = size
    override fun DoubleArray.toBuilder(): DoubleArrayBuilder = DoubleArrayBuilder(this)
    override fun empty(): DoubleArray = DoubleArray(0)

    /**
     * Both index and checkIndex are ignored here. Each decoded double is appended to the end of
     * the builder, so the array keeps the order in which the decoder yields the elements.
     */
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: DoubleArrayBuilder, checkIndex: Boolean) {
        builder.append(decoder.decodeDoubleElement(descriptor, index))
    }

    override fun writeContent(encoder: CompositeEncoder, content: DoubleArray, size: Int) {
        repeat(size) { index ->
            encoder.encodeDoubleElement(descriptor, index, content[index])
        }
    }
}
