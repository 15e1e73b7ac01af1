/*
 * Attaches an interaction indication to a Modifier and offers a default indication through a
 * static composition local. Modifier.indication returns the modifier unchanged for a null
 * indication. It uses the node-based IndicationModifierElement for IndicationNodeFactory
 * instances. Any other indication gets a composed modifier that builds an instance per
 * composition.
 */
package unnamed

import androidx.compose.foundation.DefaultDebugIndication
import androidx.compose.foundation.IndicationModifierElement

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * A static local does not track readers, so providing a new value recomposes the whole subtree
 * below the provider.
 */
val defaultIndicationProvider =
    staticCompositionLocalOf<Indication> { DefaultDebugIndication }

@Composable
private fun ComposeCreateIndicationInstance(
    indication: Indication,
    interactionSource: InteractionSource,
    modifier: Modifier
): Modifier {
    val instance = indication.rememberUpdatedInstance(interactionSource)
    // Keyed on the instance, so a new DefaultIndicationInstance wrapper is created only when
    // rememberUpdatedInstance hands back a different object.
    return remember(instance) {
        DefaultIndicationInstance(instance)
    }
}

fun Modifier.indication(interactionSource: InteractionSource, indication: Indication?): Modifier {
    return when {
        indication === null -> this
        indication is IndicationNodeFactory -> this.then(
            IndicationModifierElement(interactionSource, indication)
        )

        // Other indications fall back to a composed modifier
        else -> composed(
            inspectorInfo = debugInspectorInfo {
                // These entries describe the composed fallback to inspection tooling.
                name = "indication"
                properties["interactionSource"] = interactionSource
                properties["indication"] = indication
            }
        ) {
            ComposeCreateIndicationInstance(indication, interactionSource, this)
        }
    }
}
