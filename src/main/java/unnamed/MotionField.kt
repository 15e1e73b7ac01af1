package unnamed

/**
 * One motion vector per [blockSize]-pixel block of the earlier frame, in full-size pixels: the
 * block at column c, row r moved by ([dx], [dy]) at index `r * columns + c` by the later frame.
 */
class MotionField(
    val blockSize: Int,
    val columns: Int,
    val rows: Int,
    val dx: IntArray,
    val dy: IntArray,
) {
    fun indexOf(x: Int, y: Int): Int =
        (y / blockSize).coerceIn(0, rows - 1) * columns + (x / blockSize).coerceIn(0, columns - 1)
}
