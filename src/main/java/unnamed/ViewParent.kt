package unnamed

import android.view.View
import android.view.ViewParent

/**
 * Returns the parent of this view or, when it has none, the [ViewParent] stored on it by
 * [setViewParent].
 */
public fun View.findViewParent(): ViewParent? = parent ?: (getTag(odf.a) as? ViewParent)

/**
 * Stores [parent] as a tag on this view so that [findViewParent] can return it while the view
 * has no parent of its own.
 */
public fun View.setViewParent(parent: ViewParent?) {
    // Passing null clears the stored parent, so findViewParent then returns null for a detached
    // view.
    setTag(odf.a, parent)
}
