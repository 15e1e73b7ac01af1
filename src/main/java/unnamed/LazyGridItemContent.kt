/*
 * Supplies the per-tile composable body for two lazy grids: each call looks up the item at the
 * grid index, remembers a click action bound to that item, and draws a tile. The MergeMode grid
 * pairs a PdfItemClickAction with a toolCard built from the item's title, subtitle and icon. The
 * plugin grid pairs a GridItemClickAction with a CompactToolTile. Both skip their body when scope
 * and index are unchanged, and keep the remembered action inside a replace group that must be
 * opened and closed around it.
 */
package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Any index outside items throws IndexOutOfBoundsException at items[index], so the list must match
 * the grid's item count.
 */
class LazyGridItemContent(
    private val items: List<MergeMode>,
    private val onSelect: Function1<MergeMode, Unit>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // If the caller's flags leave the scope bits (mask 6) unset, the composer is asked
        // directly, recording 4 for changed or 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index gets the same treatment in mask 0x30, recording 32 for changed or 16 for
        // unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masked with 0x93, a value of exactly 146 (2 + 16 + 128, low bit clear) means scope and
        // index are unchanged, and only that case lets the composer skip.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1344694146)
            // Reuse the remembered click action unless the callback or the item changed
            val invalid = composer.changed(onSelect) or composer.changed(item.ordinal)
            var onClick = composer.rememberedValue()
            // Composer.Empty means this slot has nothing remembered yet, as on the tile's first
            // composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = PdfItemClickAction(onSelect, item)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            toolCard(
                item.title(),
                item.subtitle(),
                item.icon(),
                onClick as () -> Unit,
                composer,
                0,
            )
            // Closes the group opened before the remember, keeping the composer's group nesting
            // balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when the composer allows skipping, so the tile keeps its previous output.
        composer.skipToGroupEnd()
    }
}

/** The per-tile content of the plugin actions grid. */
class PluginLazyGridItemContent(
    val items: List<PluginActionItem>, val onItemClick: (ModelId) -> Unit
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // Skip recomposition when neither the scope nor the index has changed.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(1297827825)
            val icon = item.icon
            val label = item.label
            // Here the whole item is compared with equals, not only one field as in the MergeMode
            // grid.
            val invalid = composer.changed(onItemClick) or composer.changed(item)
            var action = composer.rememberedValue()
            if (invalid || action === Composer.Empty) {
                action = GridItemClickAction(onItemClick, item)
                composer.updateRememberedValue(action)
            }
            CompactToolTile(
                icon = icon, label = label, onClick = action as () -> Unit, statusText = null, modifier = null,
                selected = false, enabled = false, content = null, composer = composer,
                changed = 0, default = 248
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skips the whole group, reusing the tile from the last composition.
        composer.skipToGroupEnd()
    }

}
