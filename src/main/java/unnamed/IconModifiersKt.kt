/*
 * Modifier extensions that append an icon element to a modifier chain, either plain or with a
 * touch-bounds expansion; overrideDescendants is passed through unchanged.
 */
package unnamed


import androidx.compose.ui.node.TouchBoundsExpansion

import androidx.compose.ui.Modifier

/**
 * Adds a modifier element that applies [icon].
 */
fun Modifier.applyIcon(icon: Icon, overrideDescendants: Boolean = false): Modifier =
    this.then(IconModifierElement(icon, overrideDescendants))

fun Modifier.applyIconWithTouchBounds(icon: Icon, overrideDescendants: Boolean, touchBoundsExpansion: TouchBoundsExpansion): Modifier =
    this.then(IconTouchBoundsElement(icon, overrideDescendants, touchBoundsExpansion))
