/*
 * Adapts an ActionCallback to the platform ActionMode.Callback2. Create, prepare, click and
 * destroy events go straight to the callback and return its answers. Content-rect queries are
 * answered from the callback's rectangle, turned into whole-pixel edges.
 */
package unnamed



import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

internal class ActionModeCallbackWrapper(
    val callback: ActionCallback,
) : ActionMode.Callback2() {
    override fun onActionItemClicked(
        mode: ActionMode?,
        item: MenuItem?,
    ): Boolean = callback.onActionItemClicked(mode, item)

    override fun onCreateActionMode(
        mode: ActionMode?,
        menu: Menu?,
    ): Boolean = callback.onCreateActionMode(mode, menu)

    override fun onDestroyActionMode(mode: ActionMode?) {
        // The ActionMode argument is dropped because the callback's destroy hook takes no
        // parameters.
        callback.onDestroyActionMode()
    }

    override fun onGetContentRect(
        mode: ActionMode?,
        view: View?,
        outRect: Rect?,
    ) {
        val rect = callback.contentRect()
        // toInt truncates each edge toward zero, so a left edge of 10.7 becomes 10. A null outRect
        // is left unset, but contentRect is still called.
        outRect?.set(
            rect.leftEdge.toInt(),
            rect.topEdge.toInt(),
            rect.rightEdge.toInt(),
            rect.bottomEdge.toInt(),
        )
    }

    override fun onPrepareActionMode(
        mode: ActionMode?,
        menu: Menu?,
    ): Boolean = callback.onPrepareActionMode(mode, menu)
}
