/*
 * Snapshot of a speed test: results stay null until measured, while live rate and phase progress
 * start at zero.
 */
package unnamed

data class SpeedTestState(
    val phase: SpeedTestPhase = SpeedTestPhase.IDLE,
    val connection: ConnectionInfo? = null,
    val pingMs: Double? = null,
    val jitterMs: Double? = null,
    val downloadMbps: Double? = null,
    val uploadMbps: Double? = null,
    val liveMbps: Double = 0.0,
    val phaseFraction: Float = 0f,
    val error: String? = null,
)
