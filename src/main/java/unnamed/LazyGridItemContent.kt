package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class LazyGridItemContent(
    private val items: List<MergeMode>,
    private val onSelect: Function1<MergeMode, Unit>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Zero in the low bits means the caller did not say whether scope changed, so the composer
        // is asked: 4 means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same check for index in the next bits: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body may be skipped only when dirty masked with 0x93 equals 146; bit 0 forces it to
        // run.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // index comes from the grid and must be within items.
            val item = items[index]
            composer.startReplaceGroup(-1344694146)
            // Reuse the remembered click action unless the callback or the item changed
            val invalid = composer.changed(onSelect) or composer.changed(item.ordinal)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered in this slot yet.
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
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // On a skip, the content this item emitted before is kept.
        composer.skipToGroupEnd()
    }
}
