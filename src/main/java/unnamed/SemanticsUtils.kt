/*
 * Attaches semantics modifier elements built from a property lambda, and hands out increasing ids
 * from one process-wide atomic counter.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import java.util.concurrent.atomic.AtomicInteger

private val idCounter = AtomicInteger(0)

fun Modifier.applySemantics(properties: SemanticsPropertyReceiver.() -> Unit) = this then PropertiesSemanticsElement(properties)

/**
 * The atomic increment gives concurrent callers distinct ids; the first call returns 1.
 */
fun nextId() = idCounter.incrementAndGet()

fun Modifier.applySemanticsMerging(
    mergeDescendants: Boolean = false,
    properties: SemanticsPropertyReceiver.() -> Unit
) = this then MergingSemanticsElement(mergeDescendants, properties)
