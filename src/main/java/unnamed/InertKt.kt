/*
 * Returns the modifier unchanged unless inert; otherwise it dims the content to 38% opacity and
 * consumes all pointer input.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.inertWhile(inert: Boolean) = if (!inert) this else
  alpha(0.38f).semanticsNoMergeExt {}.pointerInput(Unit, InertPointerHandler)
