/*
 * Packs three values into one Int at bit offsets 0, 8 and 16 and reads each back with a shift and
 * a 0xff mask, so combine(1, 2, 3) gives 0x030201.
 */
package unnamed

fun packBytes(
    a:Int,
    b:Int,
    c:Int
):Int=combine(a, b, c)

fun firstByte(
    packed:Int
):Int=lowByte(packed)

fun secondByte(
    packed:Int
):Int=midByte(packed)

fun thirdByte(
    packed:Int
):Int=highByte(packed)


fun combine(
    a:Int,
    b:Int,
    c:Int
):Int=a or (b shl 8) or (c shl 16)

fun lowByte(
    mask:Int
):Int=mask and 0xff

fun midByte(
    mask:Int
):Int=(mask shr 8) and 0xff

fun highByte(
    mask:Int
):Int=(mask shr 16) and 0xff
