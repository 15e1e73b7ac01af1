package unnamed

object MathUtils2 {
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)
}
