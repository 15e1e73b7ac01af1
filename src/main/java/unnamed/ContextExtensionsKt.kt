/*
 * Context and Resources helpers that size caches from device memory, load drawables while passing
 * invalid IDs to ResourceErrors.invalidId, and find a lifecycle owner through chains of context
 * wrappers. Each getter that queries ActivityManager falls back to a fixed default when the lookup
 * throws.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

val Context.cacheSizeFraction: Double
    get() {
        return try {
            val activityManager = qh4.k(this, ActivityManager::class.java)!!
            // Low-RAM devices get 0.15 instead of 0.2; any exception, including a missing service
            // failing the !!, also yields 0.2.
            if (activityManager.isLowRamDevice) 0.15 else 0.2
        } catch (t: Exception) {
            0.2
        }
    }

val Context.appContext: Context
    get() = applicationContext

fun Context.getDrawableOrThrow(resId: Int): Drawable? {
    val result = kb0.b(this, resId)
    if (result != null) {
        return result
    } else {
        // Null is returned only if ResourceErrors.invalidId returns normally.
        ResourceErrors.invalidId("Invalid resource ID: ", resId)
        return null
    }
}

fun Resources.getDrawableOrThrow(resId: Int, theme: Resources.Theme?) : Drawable? {
    val result = qzf.d(this, resId, theme)
    if (result != null) {
        return result
    } else {
        ResourceErrors.invalidId("Invalid resource ID: ", resId)
        return null
    }

}

val Context.lifecycleOwner: androidx.lifecycle.h?
    get() {
        var currentContext = this
        // Unwraps ContextWrapper layers until one is a y0b; a context that is neither ends the
        // search with null.
        while (currentContext !is y0b) {
            currentContext = if (currentContext is ContextWrapper) {
                currentContext.baseContext
            } else {
                return null
            }
        }
        return currentContext.a()
    }

@Throws(IOException::class, XmlPullParserException::class)
fun Context.loadDrawableFromXml(resources: Resources, resId: Int): Drawable? {
    val parser = resources.getXml(resId)
    var type: Int
    try {
        // Skips events until the first start tag or the end of the document, so an XML resource
        // with no element fails before any drawable is loaded.
        while (parser.next().also { type = it } != XmlPullParser.START_TAG
            && type != XmlPullParser.END_DOCUMENT
        ) {
            // Empty loop.
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found.")
        }
    } finally {
        // The parser is closed even when the missing start tag throws.
        parser.close()
    }
    // The drawable is then loaded again by ID with this context's theme; nothing read by the
    // parser is used.
    val result = resources.getDrawableOrThrow(resId, this.theme)
    return result
}


val Context.memoryClassBytes: Long
    get() {
        var memoryClassMb = 256
        try {
            val am = qh4.k(this, ActivityManager::class.java)!!
            // Apps with the large-heap flag read largeMemoryClass instead of memoryClass.
            memoryClassMb = if (applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP != 0) {
                am.largeMemoryClass
            } else {
                am.memoryClass
            }
        } catch (ignored: Exception) {
            // Use the default value of 256 if the memory class could not be retrieved.
        }
        // Megabytes to bytes, e.g. 256 * 0x100000 = 268,435,456; the Long multiplier avoids Int
        // overflow for classes of 2048 MB and up.
        return memoryClassMb * 0x100000L
    }
