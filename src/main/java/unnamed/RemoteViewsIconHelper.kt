package unnamed

import android.graphics.drawable.Icon
import android.widget.RemoteViews

/**
 * Thin helper that sets an [Icon] on an image view of [RemoteViews].
 */
object RemoteViewsIconHelper {
    /**
     * Forwards its arguments unchanged to RemoteViews.setImageViewIcon.
     */
    fun setViewIcon(
        rv: RemoteViews,
        viewId: Int,
        icon: Icon,
    ) {
        rv.setImageViewIcon(viewId, icon)
    }
}
