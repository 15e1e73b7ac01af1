/*
 * Reads every item of a RemoteItems source into a RemoteCollectionItems and binds that collection
 * as the adapter of one collection view.
 */
package unnamed

import android.widget.RemoteViews

object RemoteCollectionHelper {
    fun bindItems(remoteViews: RemoteViews, viewId: Int, items: RemoteItems) {
        val collectionItems = buildRemoteItems(items)
        remoteViews.setRemoteAdapter(viewId, collectionItems)
    }

    fun buildRemoteItems(items: RemoteItems): RemoteViews.RemoteCollectionItems {
        val builder = RemoteViews.RemoteCollectionItems.Builder()
            .setHasStableIds(items.hasStableIds())
            .setViewTypeCount(items.viewTypeCount())

        val count = items.itemCount()
        // Each item is read once, in index order; a count of zero yields an empty collection.
        for (i in 0 until count) {
            builder.addItem(items.getItemId(i), items.getView(i))

        }
        return builder.build()
    }

}
