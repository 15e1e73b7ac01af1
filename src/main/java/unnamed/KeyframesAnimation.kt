/*
 * Computes animated values and velocities from keyframe times and entries, either by easing
 * linearly between neighbouring keyframes or by sampling an arc curve fit through them. Both
 * getValue and getVelocity call prepareSplines first. It lazily allocates the cached vectors and
 * builds a spline only when some easing type is not linear, and rebuilds it when the start or
 * target value changes. Results are written into cached vectors reused on every call, so a
 * returned vector is overwritten by the next call.
 */
package unnamed


import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Easing
import kotlinx.coroutines.NodeList

/**
 * Duration-based animation that plays through keyframe values, easing linearly between
 * neighbouring keyframes or following an arc spline when a keyframe asks for one.
 *
 * @param V the [AnimationVector] type being animated
 */
class KeyframesAnimation<V : AnimationVector> internal constructor(
    private val keyframes: Keyframes,
    private val keyframeEntries: NodeList<KeyframeEntry<V>>,
    override val durationMillis: Int,
    override val delayMillis: Int,
    private val defaultEasing: Easing,
    private val fallbackType: EasingTypes,
) : DurationBasedSpec<V> {

    // Initialized to empty arrays / null values
    private var easingTypes: IntArray = KeyframesUtils.createIntArray()
    /**
     * Keyframe times in seconds, the same unit getFractionAt returns, so the spline and its
     * lookups share one time axis.
     */
    private var keyframeTimes = KeyframesUtils.createFloatArray()
    /**
     * Scratch arrays for spline positions and slopes, resized to the padded even dimension
     * whenever prepareSplines rebuilds the spline.
     */
    private var valueDeltas = KeyframesUtils.createFloatArray()
    private var velocityDeltas = KeyframesUtils.createFloatArray()
    /**
     * Created on the first prepareSplines call as copies of that call's initial value and
     * velocity, then written into and returned by getValue and getVelocity.
     */
    private var cachedValue: V? = null
    private var cachedVelocity: V? = null
    private var initialValue: V? = null
    private var targetValue: V? = null
    /**
     * The empty interpolator is a sentinel compared by identity: while it is set, every call takes
     * the linear path.
     */
    private var splineInterpolator: ArcCurveFit = KeyframesUtils.emptyInterpolator()

    override fun getValue(playTimeNanos: Long, initialValue: V, targetValue: V, initialVelocity: V
    ): V {
        val playTimeMillis = KeyframesUtils.playTimeMillis(
            this,
            playTimeNanos / 1_000_000L
        ).toInt()
        // An exact keyframe hit wins before the bounds checks, so a keyframe at 0 or at
        // durationMillis overrides initialValue or targetValue.
        if (keyframeEntries[playTimeMillis] != null) {
            return keyframeEntries[playTimeMillis]!!.value
        } else if (playTimeMillis >= durationMillis) {
            return targetValue
        } else if (playTimeMillis <= 0) {
            return initialValue
        }
        prepareSplines(initialValue, targetValue, initialVelocity)
        val outVector: V = cachedValue!!
        if (splineInterpolator !== KeyframesUtils.emptyInterpolator()) {
            // This fraction is an eased time in seconds, matching keyframeTimes, not a 0..1
            // progress.
            val fraction: Float = getFractionAt(playTimeMillis)
            splineInterpolator.getPosition(
                fraction,
                valueDeltas
            )
            for (i in valueDeltas.indices) {
                outVector[i] = valueDeltas[i]
            }
            return outVector
        }
        val index = findKeyframeIndex(playTimeMillis)
        val progress: Float = interpolateFraction(
            index = index,
            playTimeMillis = playTimeMillis,
            isFraction = true
        )
        val prevTimestamp = keyframes.timeAt(index)

        // A keyframe time without an entry falls back to initialValue on the left or targetValue
        // on the right.
        val lastValue = keyframeEntries[prevTimestamp]?.value ?: initialValue

        val nextTimestamp = keyframes.timeAt(index + 1)

        val nextValue = keyframeEntries[nextTimestamp]?.value ?: targetValue

        for (i in 0 until outVector.size) {
            // the following is a much more generic form of FloatSpring LINEAR interpolation
            outVector[i] = lastValue[i] * (1 - progress) + nextValue[i] * progress
        }

        return outVector
    }

    override fun getVelocity(playTimeNanos: Long, initialValue: V, targetValue: V, initialVelocity: V
    ): V {
        val playTimeMillis = KeyframesUtils.playTimeMillis(
            this,
            playTimeNanos / 1_000_000L
        )
        if (playTimeMillis < 0) {
            return initialVelocity
        }

        // Ensure values within prepareSplines
        prepareSplines(initialValue, targetValue, initialVelocity)
        val velocityVector: V = cachedVelocity!!
        if (splineInterpolator !== KeyframesUtils.emptyInterpolator()) {

            val slopeValues: FloatArray = velocityDeltas
            splineInterpolator.getSlope(getFractionAt(playTimeMillis.toInt()), slopeValues)
            for (i in slopeValues.indices) {
                velocityVector[i] = (slopeValues[i])
            }
        } else {

            // Difference between the values one millisecond apart, scaled to seconds
            val prevValue: V =
                KeyframesUtils.getValue(this, playTimeMillis - 1, initialValue, targetValue, initialVelocity)
            // prevValue is copied out before the second lookup, so the difference uses its numbers
            // from playTimeMillis - 1.
            for (i in 0 until prevValue.size) {
                velocityVector[i] = prevValue[i]
            }
            val nextValue: V =
                KeyframesUtils.getValue(this, playTimeMillis, initialValue, targetValue, initialVelocity)
            for (i in 0 until nextValue.size) {
                // Scales the one-millisecond difference to a per-second rate: going from 10.0 to
                // 10.5 gives 0.5 × 1000 = 500.
                velocityVector[i] = (nextValue[i] - velocityVector[i]) * 1000f
            }
        }

        return velocityVector
    }

    private fun findKeyframeIndex(playTimeMillis: Int): Int {
        var index = keyframes.indexOfTime(playTimeMillis)
        // Results of -1 or above are kept; a lower value i maps to -(i + 2), so -4 becomes 2.
        return if (index >= -1) index else -(index + 2)
    }

    private fun interpolateFraction(
        index: Int,
        playTimeMillis: Int,
        isFraction: Boolean,
    ): Float {
        // With no next keyframe there is no segment to ease, so the play time is returned in
        // seconds.
        if (index >= keyframes.size - 1) {
            return playTimeMillis / 1000f
        }
        val startTimeInMillis = keyframes.timeAt(index)
        val endTimeInMillis = keyframes.timeAt(index + 1)
        if (playTimeMillis == startTimeInMillis) {
            return startTimeInMillis / 1000f
        }
        val duration = endTimeInMillis - startTimeInMillis
        val easing: Easing = keyframeEntries[startTimeInMillis]?.easing ?: defaultEasing
        val fraction = (playTimeMillis - startTimeInMillis) / duration.toFloat()
        val easedFraction: Float = easing.transform(fraction)
        // Example: segment 100 to 300 ms, play time 200 ms, linear easing gives fraction 0.5;
        // isFraction returns 0.5, otherwise (0.5 × 200 + 100) / 1000 = 0.2 seconds.
        return if (isFraction) easedFraction else (easedFraction * duration + startTimeInMillis) / 1000f
    }

    private fun getFractionAt(playTimeMillis: Int): Float {
        return interpolateFraction(
            findKeyframeIndex(playTimeMillis),
            playTimeMillis,
            false
        )
    }

    private fun prepareSplines(
        initialValue: V,
        targetValue: V,
        initialVelocity: V,
    ) {
        // True only while no spline exists; the first-call loop clears it if any keyframe, or the
        // fallback used for a keyframe without an entry, is not linear.
        var isAllLinear = splineInterpolator === KeyframesUtils.emptyInterpolator()
        if (cachedValue == null) {
            cachedValue = AnimationVectorUtils.copyOf(initialValue)
            cachedVelocity = AnimationVectorUtils.copyOf(initialVelocity)
            keyframeTimes = FloatArray(keyframes.size) {
                keyframes.timeAt(it) / 1000f
            }

            easingTypes = IntArray(keyframes.size) { index ->
                val easingType =
                    keyframeEntries[keyframes.timeAt(index)]?.easingType ?: fallbackType
                if (easingType != EasingTypes.linear) {
                    isAllLinear = false
                }
                easingType.value
            }
        }
        // Skips building when every easing is linear, leaving the sentinel in place, or when a
        // spline already exists for equal initial and target values.
        if (isAllLinear || (splineInterpolator !== KeyframesUtils.emptyInterpolator() &&
                    this.initialValue == initialValue &&
                    this.targetValue == targetValue)) {
            return
        }
        this.initialValue = initialValue
        this.targetValue = targetValue

        val fullVectorSize = initialValue.size

        // Pad for spline mode
        val dimension = fullVectorSize + fullVectorSize % 2
        valueDeltas = FloatArray(dimension) // Zeroes for now...
        velocityDeltas = FloatArray(dimension)
        val points = Array(keyframes.size) { FloatArray(0) }

        for (i in points.indices) {
            val time = keyframes.timeAt(i)
            val entry = keyframeEntries[time]
            if (time == 0 && entry == null) {
                // The first point paired with a zero value keyframe timestamp is ignored.
                // When that happens, always use the initialValue instead.
                points[i] = FloatArray(dimension) { index -> initialValue[index] }
                continue
            } else if (time == durationMillis && entry == null) {
                // The last point paired with a value timestamp == animation duration is ignored.
                // When that happens, always use the targetValue instead.
                points[i] = FloatArray(dimension) { index -> targetValue[index] }
                continue
            }
            // Any keyframe time other than 0 or durationMillis must have an entry, or this throws.
            val resolvedEntry = entry!!
            val vectorValue = resolvedEntry.value
            val point = FloatArray(dimension) {
                vectorValue[it]
            }
            points[i] = point
        }

        splineInterpolator = ArcCurveFit(easingTypes, keyframeTimes, points)
    }
}
