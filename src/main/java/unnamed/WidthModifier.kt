/*
 * Modifier element that carries a WidthValue for layout code.
 */
package unnamed

import androidx.compose.ui.Modifier

internal class WidthModifier(val width: WidthValue) : Modifier.Element
