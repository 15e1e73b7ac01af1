/*
 * Passes a packed Long through unpack, which returns it unchanged.
 */
package unnamed

object PackedLongs {
    @JvmStatic
    fun unpack(packedValue: Long): Long {
        return packedValue
    }
}
