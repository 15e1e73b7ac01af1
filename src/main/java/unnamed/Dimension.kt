/*
 * Describes a size as either a pixel count, wrapped in an inline value class, or the Undefined
 * singleton.
 */
package unnamed

sealed interface Dimension {
    @JvmInline
    value class Pixels(
        val px: Int
    ) : Dimension {
        init {
            // Zero or negative px goes to ErrorReporter.report, and construction then continues
            // unless report throws.
            if (px <= 0) {
                ErrorReporter.report("px must be > 0.")
            }
        }
    }

    object Undefined : Dimension {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Undefined) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return -2093724603
        }

        override fun toString(): String {
            return "Undefined"
        }
    }
}
