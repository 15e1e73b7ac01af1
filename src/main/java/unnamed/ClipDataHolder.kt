/*
 * Keeps a ClipData as a read-only property of a plain class.
 */
package unnamed

import android.content.ClipData

class ClipDataHolder(val clipData: ClipData)
