/*
 * Implementers supply only decelerateWithUpdates; decelerate forwards to it with
 * defaultOnRemainingDistanceUpdated as the remaining-distance callback and returns its result.
 */
package unnamed

interface DecaySpec : jh7 {
    override suspend fun decelerate(scope: lpg, initialVelocity: Float): Float =
        decelerateWithUpdates(scope, initialVelocity, defaultOnRemainingDistanceUpdated)

    suspend fun decelerateWithUpdates(
        scope: lpg,
        initialVelocity: Float,
        onRemainingDistanceUpdated: (remainingDistance: Float) -> Unit,
    ): Float
}
