/*
 * Models an exponential fling decay in which velocity falls as v·e^(k·t), with t in seconds and a
 * negative coefficient k. Position therefore approaches a limit that the target-value method
 * returns, and the duration method reports when the speed reaches the threshold.
 */
package unnamed

class FlingDecay(frictionMultiplier: Float, absVelocityThreshold: Float) : DecaySpec {
    /**
     * Always negative, because init multiplies a positive value by -4.2; for example, a multiplier
     * of 1 gives k = -4.2.
     */
    private val frictionCoefficient: Float
    override val absVelocityThreshold: Float

    override fun getValueAtTime(playTimeNanos: Long, initialValue: Float, initialVelocity: Float): Float {
        // Nanoseconds are first truncated to whole milliseconds by Long division and then scaled
        // to seconds.
        val multiplier = frictionCoefficient * (playTimeNanos / 1000000L / 1000.0f)
        return initialValue - (initialVelocity / frictionCoefficient) + ((initialVelocity / frictionCoefficient) * Math.exp(multiplier.toDouble()).toFloat())
    }

    override fun getDurationNanos(initialValue: Float, initialVelocity: Float): Long {
        // This solves |v|·e^(k·t) = threshold for t. With k = -4.2, v = 1000 and a threshold of 1,
        // ln(0.001) ≈ -6.91, which gives about 1644 ms.
        val logValue = Math.log((absVelocityThreshold / Math.abs(initialVelocity)).toDouble())
        val durationMillis = logValue.toFloat() * 1000.0f / frictionCoefficient
        return durationMillis.toLong() * 1000000L
    }

    override fun getTargetValue(initialValue: Float, initialVelocity: Float): Float {
        // At or below the threshold the fling does not move.
        if (Math.abs(initialVelocity) <= absVelocityThreshold) {
            return initialValue
        }
        val logValue = Math.log(Math.abs(absVelocityThreshold / initialVelocity).toDouble())
        val durationMillis = (logValue / frictionCoefficient) * 1000.0
        // This equals initialValue + (v/k)·(e^(k·t) − 1); for v = 1000 and k = -4.2 that is about
        // initialValue + 237.9.
        return initialValue - (initialVelocity / frictionCoefficient) + ((initialVelocity / frictionCoefficient) * Math.exp((frictionCoefficient * durationMillis / 1000.0).toDouble()).toFloat())
    }

    override fun getVelocityAtTime(playTimeNanos: Long, initialValue: Float, initialVelocity: Float): Float {
        val multiplier = frictionCoefficient * (playTimeNanos / 1000000L)
        return initialVelocity * Math.exp((multiplier / 1000.0f).toDouble()).toFloat()
    }

    init {
        this.absVelocityThreshold = Math.max(1.0E-7f, Math.abs(absVelocityThreshold))
        frictionCoefficient = Math.max(1.0E-4f, frictionMultiplier) * -4.2f
    }
}
