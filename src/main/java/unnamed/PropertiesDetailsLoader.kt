/*
 * Returns an EntryInfo for the item by delegating to createEntryInfo.
 */
package unnamed

import android.content.Context

fun loadPropertiesDetails(context: Context, item: FileEntry): EntryInfo {
    return createEntryInfo(context, item)
}
