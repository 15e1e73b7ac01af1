/*
 * Forwards leftover nested scroll and fling amounts to a shared ScrollingLogic, but only while the
 * mutable enabled flag is set. When it is off, both callbacks return without calling
 * scrollingLogic.
 */
package unnamed

import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.Velocity

class FlingNestedScrollConnection(
    val scrollingLogic: ScrollingLogic,
    var enabled: Boolean
) : NestedScrollConnection {
    override fun onPostScroll(
        consumed: Long,
        available: Long,
        source: Int
    ): Long {
        // Only the available (leftover) delta is passed on; consumed is ignored.
        if (enabled) return scrollingLogic.b(available)
        return Offset.b.c()
    }

    override suspend fun onPostFling(consumed: Long, available: Long): Velocity {
        if (!enabled) return Velocity.b(Velocity.b.a())
        // The fling result depends on scrollingLogic.a(): only when it is false is the available
        // velocity handed to c.
        val consumeToFling = if (scrollingLogic.a()) {
            Velocity.b.a()
        } else {
            scrollingLogic.c(available).o()
        }
        return Velocity.b(Velocity.k(available, consumeToFling))
    }
}
