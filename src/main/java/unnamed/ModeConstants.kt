/*
 * Defines three mode constants equal to 0, 1 and 2, since toMode returns its index unchanged.
 */
package unnamed

class ModeConstants private constructor() {
    companion object {
        val FIRST_MODE: Int = toMode(0)
        val SECOND_MODE: Int = toMode(1)
        val THIRD_MODE: Int = toMode(2)

        fun toMode(index: Int): Int {
            return index
        }
    }
}
