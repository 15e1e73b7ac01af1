/*
 * Gives DensityListener implementers a default density-change handler that does nothing.
 */
package unnamed

interface DensityAware : DensityListener {
    override fun onDensityChange(newDensity: Density) {
        // Do nothing
    }
}
