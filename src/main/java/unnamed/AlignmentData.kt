/*
 * Carries one Compose Alignment as a Modifier.Element inside a modifier chain.
 */
package unnamed

import androidx.compose.ui.Modifier

import androidx.compose.ui.Alignment

class AlignmentData(val alignment: Alignment): Modifier.Element
