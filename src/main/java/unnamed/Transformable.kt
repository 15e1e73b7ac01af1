/*
 * Extends PositionMapper with a method that takes a local transform as a float array.
 */
package unnamed

interface Transformable : PositionMapper {
    fun transform(localTransform: FloatArray)
}
