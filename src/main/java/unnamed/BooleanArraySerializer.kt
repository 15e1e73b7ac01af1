/*
 * Serializes a BooleanArray through the shared primitive-array base class: the array length is the
 * size, and each of the first size entries is written as an indexed boolean element.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeEncoder

internal object BooleanArraySerializer :
    PrimitiveArraySerializer<Boolean, BooleanArray, BooleanArrayBuilder>(Boolean.serializer()),
    KSerializer<BooleanArray> {
    override fun getSize(array: BooleanArray) = array.size

    override fun writeContent(encoder: CompositeEncoder, content: BooleanArray, size: Int) {
        for (i in 0..<size) {
            encoder.encodeBooleanElement(descriptor, i, content[i])
        }
    }
}
