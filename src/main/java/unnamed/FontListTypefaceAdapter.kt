/*
 * Resolves typefaces for font families given as a list of fonts, returning either a finished
 * result or one that completes in the background. resolve narrows the family's fonts through the
 * shared FontCache for the requested weight and style, then passes them to resolveFontFamily. A
 * null font list in that pair means the typeface is final. Otherwise an AsyncTypefaceResult is
 * built and its load is started in the adapter's coroutine scope.
 */
package unnamed

import androidx.compose.ui.text.font.AsyncTypefaceCache
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.PlatformFontLoader
import androidx.compose.ui.text.font.TypefaceRequest
import androidx.compose.ui.text.font.TypefaceResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class FontListTypefaceAdapter(private val typefaceCache: AsyncTypefaceCache = AsyncTypefaceCache(), injectedContext: CoroutineContext = EmptyCoroutineContext) {
    /**
     * In a CoroutineContext sum, elements on the right replace those on the left with the same
     * key, so injectedContext can override the silent exception handler or ul5.a().
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(exceptionHandler + ul5.a() + injectedContext + nxi.a(injectedContext[Job]))

    /**
     * Returns null when the family is not a FontListFontFamily or when resolveFontFamily gives no
     * match.
     */
    fun resolve(typefaceRequest: TypefaceRequest, platformFontLoader: PlatformFontLoader, onAsyncCompletion: (TypefaceResult.Immutable) -> Unit, createDefaultTypeface: (TypefaceRequest) -> Any): TypefaceResult? {
        val fontFamily = typefaceRequest.fontFamily
        if (fontFamily !is FontListFontFamily) {
            return null
        }
        val matchResult = resolveFontFamily(fontCache.get(fontFamily.fonts, typefaceRequest.fontWeight, typefaceRequest.fontStyle), typefaceRequest, typefaceCache, platformFontLoader, createDefaultTypeface) ?: return null
        val list = matchResult.first as List<Font>?
        val typeface = matchResult.second
        if (list == null) {
            return TypefaceResult.Immutable(typeface)
        }
        val asyncLoader = AsyncTypefaceResult(list, typeface, typefaceRequest, typefaceCache, onAsyncCompletion, platformFontLoader)
        // With UNDISPATCHED, awaitLoad runs on the calling thread until its first suspension,
        // before resolve returns the Async result.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            asyncLoader.awaitLoad()
        }
        return TypefaceResult.Async(asyncLoader)
    }

    // Exceptions thrown while loading fonts in the background are ignored.
    private class ErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {}
    }

    companion object {
        /**
         * Both live in the companion, so every adapter instance shares one FontCache and one
         * handler.
         */
        private val fontCache = FontCache()
        private val exceptionHandler: CoroutineExceptionHandler = ErrorHandler()
    }
}
