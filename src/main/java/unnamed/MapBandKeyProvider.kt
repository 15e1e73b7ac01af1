/*
 * Maps any list index to the fixed key "map_band", reading that band first.
 */
package unnamed

private class MapBandKeyProvider(private val bands: List<SizeBand>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        bands[index]
        return "map_band"
    }
}
