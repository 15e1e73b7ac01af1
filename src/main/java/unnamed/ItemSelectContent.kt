/*
 * Shows each PluginActionItem in a Compose lazy grid as a CompactToolTile with the item's icon and
 * label, acting as the grid's item-content function. invoke turns the scope and index change flags
 * into dirty and skips the cell when both are unchanged. Otherwise it reads items[index] and
 * remembers a GridItemSelectAction that sends the item's action to onItemSelect when tapped.
 * Unlike the tool grids, it passes no status text and fixed false for selected and enabled.
 */
package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ItemSelectContent(
    val items: List<PluginActionItem>, val onItemSelect: Function1<ModelId, Unit>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when neither the scope nor the index has changed.
        var dirty = changed
        // If the scope slot (bits 1 to 3) arrives as zero, composer.changed fills it with 4 for a
        // changed scope or 2 for the same one.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index slot (bits 4 to 6) gets 32 for a new index or 16 for the same one.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The cell is skipped only when dirty masked by 0x93 equals 146; with both slots unchanged
        // and changed = 0, dirty is 18 and masks to 18, so it still runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val item = items[index]
            composer.startReplaceGroup(19772913)
            val icon = item.icon
            val label = item.label

            // Keyed on the whole item, unlike the tool grids' ordinal key; or evaluates both
            // changed calls, so the composer records both every pass.
            val invalid = composer.changed(onItemSelect) or composer.changed(item)
            var action = composer.rememberedValue()
            // The first composition yields Composer.Empty, so an action is always created then.
            if (invalid || action === Composer.Empty) {
                action = GridItemSelectAction(onItemSelect, item)
                composer.updateRememberedValue(action)
            }

            // The tile gets the item's own label string with no status line and no badge content.
            CompactToolTile(
                icon = icon,
                label = label,
                onClick = action as () -> Unit,
                statusText = null,
                modifier = null,
                selected = false,
                enabled = false,
                content = null,
                composer = composer,
                changed = 0,
                default = 248
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
