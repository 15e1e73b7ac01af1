/*
 * Holds a 91-element float array, zero-filled on creation, as a static JVM field.
 */
package unnamed

object TrigTable {
    @JvmField
    val values = FloatArray(91)
}
