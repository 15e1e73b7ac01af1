/*
 * Converts dp and sp measurements into pixel values for layout code.
 */
package unnamed

interface DensityConverter {
    fun dpToPx(dp: Float): Float
    fun spToPx(sp: Float): Float
}
