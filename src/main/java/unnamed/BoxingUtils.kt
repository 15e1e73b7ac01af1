/*
 * Wraps each primitive in its nullable type, which on the JVM yields a boxed object.
 */
package unnamed

object BoxingUtils {

    fun boxBoolean(value: Boolean): Boolean? = value
    fun boxByte(value: Byte): Byte? = value
    fun boxInt(value: Int): Int? = value
    fun boxDouble(value: Double): Double? = value
    fun boxFloat(value: Float): Float? = value
    fun boxLong(value: Long): Long? = value

}
