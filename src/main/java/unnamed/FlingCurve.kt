package unnamed

import kotlin.math.abs
import kotlin.math.ln

/**
 * Sample-based lookup of the fling spline, built once when the object is first used.
 * Maps a normalized time to distance and velocity coefficients.
 */
internal object FlingCurve {
    private const val SAMPLE_COUNT = 100

    /**
     * One entry more than SAMPLE_COUNT, so supIndex can reach SAMPLE_COUNT during interpolation.
     */
    private val distanceSamples: FloatArray = FloatArray(SAMPLE_COUNT + 1)
    private val velocitySamples: FloatArray = FloatArray(SAMPLE_COUNT + 1)

    init {
        FlingTableBuilder.build(
            distanceSamples,
            velocitySamples,
            SAMPLE_COUNT
        )
    }

    fun logDecayRatio(velocity: Float, friction: Float): Double {
        return ln((abs(velocity) * 0.35f).toDouble() / friction)
    }

    fun computeFling(time: Float): FlingResult {
        var velocityCoefficient = 0.0f
        var distanceCoefficient = 1.0f
        val t = time.coerceIn(0.0f, 1.0f)
        val index = (SAMPLE_COUNT * t).toInt()
        // Only t equal to 1 gives index SAMPLE_COUNT; it keeps distance 1 and velocity 0. For t =
        // 0.253, index is 25 and samples 25 and 26 are blended.
        if (index < SAMPLE_COUNT) {
            // Linear interpolation between the two neighbouring samples
            val tInf = index / SAMPLE_COUNT.toFloat()
            val supIndex = index + 1
            val tSup = supIndex / SAMPLE_COUNT.toFloat()
            val dInf = distanceSamples[index]
            val dSup = distanceSamples[supIndex]
            // Slope over one sample step of 0.01, e.g. (d26 - d25) / 0.01.
            velocityCoefficient = (dSup - dInf) / (tSup - tInf)
            distanceCoefficient = dInf + (t - tInf) * velocityCoefficient
        }
        return FlingResult(distanceCoefficient, velocityCoefficient)
    }

    data class FlingResult(
        val distanceCoefficient: Float,
        val velocityCoefficient: Float
    )
}
