package unnamed

/**
 * A magnifier shown over content.
 */
interface Magnifier {
    /**
     * Dismiss the magnifier.
     */
    fun dismiss()
    fun update(sourceCenter: Long, magnifierCenter: Long, zoom: Float)

    fun commit()

    /**
     * The magnifier's current size.
     */
    val size: Long
}
