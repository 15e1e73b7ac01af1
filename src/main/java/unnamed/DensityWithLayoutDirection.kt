package unnamed

interface DensityWithLayoutDirection : Density2 {
    /**
     * Returns false unless an implementer overrides it.
     */
    fun isLookingAhead(): Boolean = false

    val layoutDirection: LayoutDirection
}
