package unnamed

// The x fraction is stored in the high 32 bits and the y fraction in the low 32 bits.
@JvmInline
value class TransformOrigin internal constructor(val packedValue: Long) {
    val pivotFractionX: Float
        get() = Float.fromBits((packedValue shr 32).toInt())

    val pivotFractionY: Float
        get() = Float.fromBits((packedValue and 0xFFFFFFFFL).toInt())

    companion object {
        // Pivot at half the width and half the height.
        val Center: TransformOrigin = TransformOrigin(0.5f, 0.5f)
    }
}
