package unnamed

object RectDiagonals {
    // rect holds x0, y0, x1, y1 and a flag at index 4; pushes start x, start y and length of its diagonal
    @JvmStatic
    fun addDiagonal(rect: IntArray, diagonals: wz9) {
        var left = rect[0]
        var top = rect[1]
        val size: Int
        if (isNotSquare(rect)) {
            size = minOf(rect[2] - rect[0], rect[3] - rect[1])
            // With a zero flag, the start moves one step along the longer side. A nonzero flag
            // keeps x0, y0. Example: 0,0,5,3 gives size 3 and start (1,0).
            left += 1 xor ((if (isTall(rect)) 1 else 0) or (if (rect[4] != 0) 1 else 0))
            top += 1 xor ((if (isTall(rect)) 0 else 1) or (if (rect[4] != 0) 1 else 0))
        } else {
            size = rect[2] - rect[0]
        }
        diagonals.g(left, top, size)
    }

    @JvmStatic
    fun isNotSquare(rect: IntArray): Boolean {
        return rect[2] - rect[0] != rect[3] - rect[1]
    }

    @JvmStatic
    fun isTall(rect: IntArray): Boolean {
        return rect[3] - rect[1] > rect[2] - rect[0]
    }
}
