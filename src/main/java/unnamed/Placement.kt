/*
 * Either a detached placement, or an attached one with a minimize flag plus minimized and expanded
 * alignments.
 */
package unnamed

sealed class Placement {
    class Detached : Placement() {
        fun getAlignment(): gk.b = throw NullPointerException()
    }

    data class Attached(
        val alwaysMinimize: Boolean = false,
        val minimizedAlignment: gk.b = gk.a.k(),
        val expandedAlignment: gk.b = gk.a.k()
    ) : Placement()
}
