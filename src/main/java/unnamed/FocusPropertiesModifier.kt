/*
 * A modifier node contract whose one method receives a FocusProperties object to change in place.
 */
package unnamed

import androidx.compose.ui.focus.FocusProperties

internal interface FocusPropertiesModifier : ModifierNode {
    fun updateFocusProperties(focusProperties: FocusProperties)
}
