/*
 * Adds a z-index to a Modifier chain by appending a ZIndexElement.
 */
package unnamed

import androidx.compose.ui.Modifier

fun Modifier.zIndex(zIndex: Float) = this then ZIndexElement(zIndex)
