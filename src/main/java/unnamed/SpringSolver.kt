package unnamed

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Estimates how long a damped spring takes to settle.
 */
object SpringSolver {

    /**
     * Calculate the duration of a spring animation to reach rest state using its characteristics.
     *
     * @param stiffness Stiffness of the spring system
     * @param dampingRatio Damping ratio of the spring system
     * @param initialVelocity Initial velocity of the spring system
     * @param initialDisplacement Initial displacement from the spring system's resting position
     * @param delta Absolute difference in displacement at which velocity is assumed to be zero
     * @return Time in milliseconds until the displacement stays within delta
     */
    fun computeDurationMs(
        stiffness: Double,
        dampingRatio: Double,
        initialVelocity: Double,
        initialDisplacement: Double,
        delta: Double
    ): Long {
        val dampingCoefficient = 2.0 * dampingRatio * sqrt(stiffness)
        val discriminant = dampingCoefficient * dampingCoefficient - 4.0 * stiffness

        val (realPart, imaginaryPart) = if (discriminant < 0) {
            // Underdamped case
            0.0 to sqrt(abs(discriminant))
        } else {
            // Overdamped or critically damped case
            sqrt(discriminant) to 0.0
        }

        val r1 = (-dampingCoefficient + realPart) * 0.5
        val i1 = imaginaryPart * 0.5
        val r2 = (-dampingCoefficient - realPart) * 0.5

        return computeDurationFromRoots(
            r1, i1, r2,
            dampingRatio,
            initialVelocity,
            initialDisplacement,
            delta
        )
    }

    /**
     * Float overload of [computeDurationMs].
     */
    fun computeDurationMsFloat(
        stiffness: Float,
        dampingRatio: Float,
        initialVelocity: Float,
        initialDisplacement: Float,
        delta: Float
    ): Long {
        // Without damping the spring never settles
        if (dampingRatio == 0f) {
            return Long.MAX_VALUE / 1_000_000  // Very large value
        }

        return computeDurationMs(
            stiffness = stiffness.toDouble(),
            dampingRatio = dampingRatio.toDouble(),
            initialVelocity = initialVelocity.toDouble(),
            initialDisplacement = initialDisplacement.toDouble(),
            delta = delta.toDouble()
        )
    }

    /**
     * Solves for the time at which x(t) = c3 * e^(r1 * t) + c4 * e^(r2 * t) settles within [delta].
     *
     * @param firstRootReal First real root r1 of the characteristic equation
     * @param secondRootReal Second real root r2 of the characteristic equation
     * @param p0 Initial position of the spring system
     * @param v0 Initial velocity of the spring system
     * @param delta Absolute difference in displacement at which velocity is assumed to be zero
     * @return Time in seconds
     */
    fun solveOverdampedTime(
        firstRootReal: Double,
        secondRootReal: Double,
        p0: Double,
        v0: Double,
        delta: Double
    ): Double {
        // c4 = (r1 * p0 - v0) / (r1 - r2)
        // c3 = p0 - c4
        val c4 = (firstRootReal * p0 - v0) / (firstRootReal - secondRootReal)
        val c3 = p0 - c4

        val tPos = ln(abs(delta / c3)) / firstRootReal
        val tNeg = ln(abs(delta / c4)) / secondRootReal
        val timeToReachDelta = when {
            !tPos.isFinite() -> tNeg
            tNeg.isFinite() -> max(tPos, tNeg)
            else -> tPos
        }

        // Time of the extremum, where x'(t) = c3 * r1 * e^(r1 * t) + c4 * r2 * e^(r2 * t) = 0
        val c3r1 = c3 * firstRootReal
        val timeOfMaxOscillation = ln(
            c3r1 / (-c4 * secondRootReal)
        ) / (secondRootReal - firstRootReal)

        var adjustedDelta = delta
        var t = if (timeOfMaxOscillation.isNaN() || timeOfMaxOscillation <= 0.0) {
            adjustedDelta = -delta
            timeToReachDelta
        } else if (timeOfMaxOscillation > 0.0 &&
            -sumExponentials(c3, firstRootReal, timeOfMaxOscillation, c4, secondRootReal) < delta
        ) {
            adjustedDelta = -delta
            if (c4 > 0 && c3 < 0) 0.0 else timeToReachDelta
        } else {
            // Time of the inflection point, where x''(t) = 0
            ln(-(c4 * secondRootReal * secondRootReal) / (c3r1 * firstRootReal)) / (firstRootReal - secondRootReal)
        }

        // Velocity is already (nearly) zero at t
        val c4r2 = c4 * secondRootReal
        if (abs(exp(firstRootReal * t) * c3r1 + exp(secondRootReal * t) * c4r2) < 0.0001) {
            return t
        }

        // Newton's method for x(t) = -adjustedDelta
        var tPrev = Double.MAX_VALUE
        var i = 0
        while (tPrev > 0.001 && i < 100) {
            i++
            val r1t = firstRootReal * t
            val r2t = secondRootReal * t
            val nextT = t - (exp(r1t) * c3 + exp(r2t) * c4 + adjustedDelta) / (
                    exp(r1t) * c3r1 + exp(r2t) * c4r2
            )
            tPrev = abs(t - nextT)
            t = nextT
        }

        return t
    }

    fun sumExponentials(c1: Double, r1: Double, t: Double, c2: Double, r2: Double): Double {
        return c1 * exp(r1 * t) + c2 * exp(r2 * t)
    }

    /**
     * Solves for the time at which the envelope of the oscillation decays to [delta].
     *
     * @param firstRootReal Real component of the first root
     * @param firstRootImaginary Imaginary component of the first root
     * @param p0 Initial position of the spring system
     * @param v0 Initial velocity of the spring system
     * @param delta Absolute difference in displacement at which velocity is assumed to be zero
     * @return Time in seconds
     */
    fun solveUnderdampedTime(
        firstRootReal: Double,
        firstRootImaginary: Double,
        p0: Double,
        v0: Double,
        delta: Double
    ): Double {
        val c2 = (v0 - firstRootReal * p0) / firstRootImaginary
        val amplitude = sqrt(p0 * p0 + c2 * c2)
        return ln(delta / amplitude) / firstRootReal
    }

    /**
     * Solves for the time at which x(t) = (c3 + c4 * t) * e^(r1 * t) settles within [delta].
     */
    fun solveCriticalTime(
        firstRootReal: Double,
        p0: Double,
        v0: Double,
        delta: Double
    ): Double {
        val c3 = p0
        val r1c3 = firstRootReal * c3
        val c4 = v0 - r1c3

        val timePos = ln(abs(delta / c3)) / firstRootReal

        // Solves c4 * t * e^(r1 * t) = delta by fixed-point iteration
        val logDelta = ln(abs(delta / c4))
        var estimate = logDelta
        repeat(6) {
            estimate = logDelta - ln(abs(estimate / firstRootReal))
        }
        val timeNeg = estimate / firstRootReal

        val timeToReachDelta = when {
            !timePos.isFinite() -> timeNeg
            timeNeg.isFinite() -> max(timePos, timeNeg)
            else -> timePos
        }

        // Time of the extremum, where x'(t) = 0
        val peakTime = -(r1c3 + c4) / (firstRootReal * c4)
        val peakExponent = firstRootReal * peakTime
        val peakValue = exp(peakExponent) * c3 + c4 * peakTime * exp(peakExponent)

        var adjustedDelta = delta
        val initialPeakCandidate = if (peakTime.isNaN() || peakTime <= 0.0) {
            adjustedDelta = -delta
            timeToReachDelta
        } else {
            val feq = if (peakTime > 0) -peakValue < delta else false
            if (feq) {
                adjustedDelta = -delta
                if (c4 < 0 && c3 > 0) 0.0 else timeToReachDelta
            } else {
                -(2.0 / firstRootReal) - c3 / c4
            }
        }

        var tPrev = Double.MAX_VALUE
        var t = initialPeakCandidate
        var i = 0

        while (tPrev > 0.001 && i < 100) {
            i++

            // Newton's method for x(t) = -adjustedDelta
            val rt = firstRootReal * t
            val nextT = t - ((c3 + c4 * t) * exp(rt) + adjustedDelta) / (
                    ((1.0 + rt) * c4 + r1c3) * exp(rt)
            )

            tPrev = abs(t - nextT)
            t = nextT
        }

        return t
    }

    fun computeDurationFromRoots(
        firstRootReal: Double,      // Real component of the first root
        firstRootImaginary: Double, // Imaginary component of the first root
        secondRootReal: Double,     // Real component of the second root
        dampingRatio: Double,       // Damping ratio of the system
        initialVelocity: Double,    // Initial velocity of the spring
        initialPosition: Double,    // Initial displacement from resting position
        delta: Double               // Threshold for considering system stopped
    ): Long {
        // If initial conditions yield p0 = v0 = 0, the system is already at rest
        if (initialPosition == 0.0 && initialVelocity == 0.0) {
            return 0L
        }

        // Velocity relative to a positive starting displacement
        val absStartVel = if (initialPosition < 0) -initialVelocity else initialVelocity
        val p0 = abs(initialPosition)

        val timeInSeconds = when {
            dampingRatio > 1.0 -> {
                // Overdamped case
                solveOverdampedTime(firstRootReal, secondRootReal, p0, absStartVel, delta)
            }
            dampingRatio < 1.0 -> {
                // Underdamped case
                solveUnderdampedTime(firstRootReal, firstRootImaginary, p0, absStartVel, delta)
            }
            else -> {
                // Critically damped case
                solveCriticalTime(firstRootReal, p0, absStartVel, delta)
            }
        }

        return (timeInSeconds * 1000).toLong()  // Convert to milliseconds
    }
}
