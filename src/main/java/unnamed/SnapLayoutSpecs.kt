/*
 * Computes the scroll offset that places a reference position at the center of the view for a
 * given item. createSnapSpec wraps snapOffset in a SnapSpec that asks the provider for its current
 * strategy on each call. snapOffset takes that reference from the end items, the start items or
 * the layout position, depending on the item's index.
 */
package unnamed

import androidx.compose.animation.core.SnapSpec

import kotlin.math.roundToInt

internal object SnapLayoutSpecs {
    internal fun createSnapSpec(snapProvider: SnapProvider): SnapSpec {
        return object : SnapSpec {
            override fun offsetFor(
                layoutSize: Int,
                itemSize: Int,
                beforeContentPadding: Int,
                afterContentPadding: Int,
                itemIndex: Int,
                itemCount: Int
            ): Int {
                return snapOffset(snapProvider.strategy(), itemIndex, itemCount)
            }
        }
    }

    /**
     * Each active branch returns the reference offset minus half of viewSize, rounded; e.g. offset
     * 300 with viewSize 500 gives 50.
     */
    internal fun snapOffset(
        snapStrategy: SnapStrategy,
        itemIndex: Int,
        itemCount: Int
    ): Int {
        return when {
            // An inactive strategy does not shift the item.
            !(snapStrategy.isActive) -> {
                0
            }

            // Items near the end of the list use the end items; this takes precedence over the start items.
            itemIndex >= (itemCount - 1) - snapStrategy.endItems.lastIndex && itemCount > snapStrategy.layoutInfo.totalItems -> {
                // With three end items and itemCount 10, itemIndex 9 maps to end item 2 and
                // itemIndex 7 maps to end item 0.
                val endItemIndex: Int = (snapStrategy.endItems.lastIndex - (itemCount - 1 - itemIndex)).coerceIn(
                    0,
                    snapStrategy.endItems.lastIndex
                )
                (snapStrategy.endItems[endItemIndex].position.offset - (snapStrategy.viewSize / 2f)).roundToInt()
            }

            // Items near the start of the list use the start items.
            itemIndex <= snapStrategy.startItems.lastIndex -> {
                // The mapping is reversed: with three start items, itemIndex 0 takes start item 2
                // and itemIndex 2 takes start item 0.
                val startItemIndex: Int = (snapStrategy.startItems.lastIndex - itemIndex).coerceIn(
                    0,
                    snapStrategy.startItems.lastIndex
                )
                (snapStrategy.startItems[startItemIndex].position.offset - (snapStrategy.viewSize / 2f)).roundToInt()
            }

            else -> {
                (snapStrategy.layoutInfo.position.offset - (snapStrategy.viewSize / 2f)).roundToInt()
            }
        }
    }
}
