/*
 * Builds a LaneSlots layout from a density and constraints given as a Long.
 */
package unnamed

interface LayoutFactory {
    fun createLayout(
        density: Density3,
        constraints: Long,
    ): LaneSlots
}
