package unnamed

import androidx.compose.animation.core.AnimationVector

internal interface DurationBasedSpec<V : AnimationVector> : VectorizedSpec<V> {

    /**
     * Duration of the animation in milliseconds. The duration does not include the [delayMillis].
     */
    val durationMillis: Int

    /**
     * The amount of time the animation should wait before it starts running. It can be a useful tool
     * to create a sequence of animations and stagger their start times.
     */
    val delayMillis: Int

    /**
     * Includes the delay and ignores the values and velocity. For example, a 100 ms delay plus a
     * 300 ms duration gives 400,000,000 ns.
     */
    override fun totalDurationNanos(
        initialValue: V,
        targetValue: V,
        initialVelocity: V
    ): Long = (delayMillis + durationMillis) * 1_000_000L
}
