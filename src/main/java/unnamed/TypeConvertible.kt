/*
 * Turns a T into a suk over whatever vector type the given converter uses.
 */
package unnamed

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.TwoWayConverter

interface TypeConvertible<T> {
    fun <V : AnimationVector> convert(typeConverter: TwoWayConverter<T, V>): suk<V>
}
