/*
 * Picks a typeface for a request by walking the fonts in order and stopping at the first one that
 * yields a result. Fonts of strategy vr7.a.b() are loaded at once and always end the search. Fonts
 * of strategy vr7.a.c() are loaded at once but are skipped on failure. Fonts of strategy vr7.a.a()
 * are only looked up in the async cache and are collected as missing when absent. If no font wins,
 * createDefaultTypeface is used.
 */
package unnamed

fun resolveFontFamily(
    fontFamilies: kotlin.collections.List<ir7>,
    typefaceRequest: oek,
    asyncTypefaceCache: sp0,
    platformFontLoader: bce,
    createDefaultTypeface: (oek) -> Any,
): Pair<kotlin.collections.List<ir7>?, Any>? {
    // Delegates unchanged to the list extension below.
    return fontFamilies.resolveFontTypefaces(
        typefaceRequest,
        asyncTypefaceCache,
        platformFontLoader,
        createDefaultTypeface
    )
}

/**
 * Returns the first typeface that is available right away, paired with the fonts that are still
 * missing from the async cache; falls back to the default typeface when none is available.
 */
fun kotlin.collections.List<ir7>.resolveFontTypefaces(
    typefaceRequest: oek,
    asyncTypefaceCache: sp0,
    platformFontLoader: bce,
    createDefaultTypeface: (oek) -> Any
): Pair<kotlin.collections.List<ir7>?, Any>? {
    // Stays null until a font is missing from the async cache, so the result holds null rather
    // than an empty list when nothing is pending.
    var missingFonts: MutableList<ir7>? = null
    for (fontIndex in indices) {
        val font = get(fontIndex)
        val loadingStrategy = font.a()
        if (loadingStrategy == vr7.a.b()) {
            // Under the cache's lock, looks in the first sp0 table and falls back to the second,
            // keyed by the font and the loader's a().
            val cached = synchronized(sp0.a(asyncTypefaceCache)) {
                val key = sp0.b(font, platformFontLoader.a())
                sp0.c(asyncTypefaceCache).c(key) as sp0.a?
                    ?: sp0.b(asyncTypefaceCache).e(key) as sp0.a?
            }
            val typeface: Any? = if (cached != null) {
                cached.g()
            } else {
                // On a load failure the default typeface is substituted and is passed to
                // asyncTypefaceCache.f for this font as well.
                val loaded = try {
                    platformFontLoader.b(font)
                } catch (e: Exception) {
                    createDefaultTypeface(typefaceRequest)
                }
                asyncTypefaceCache.f(font, platformFontLoader, loaded)
                loaded
            }
            return missingFonts to ns7.a(
                typefaceRequest.e(),
                typeface ?: createDefaultTypeface(typefaceRequest),
                font,
                typefaceRequest.f(),
                typefaceRequest.d()
            )
        } else if (loadingStrategy == vr7.a.c()) {
            val cached = synchronized(sp0.a(asyncTypefaceCache)) {
                val key = sp0.b(font, platformFontLoader.a())
                sp0.c(asyncTypefaceCache).c(key) as sp0.a?
                    ?: sp0.b(asyncTypefaceCache).e(key) as sp0.a?
            }
            val typeface: Any? = if (cached != null) {
                cached.g()
            } else {
                // A failure becomes null, and that null is still passed to asyncTypefaceCache.f.
                val loaded = runCatching { platformFontLoader.b(font) }.getOrNull()
                asyncTypefaceCache.f(font, platformFontLoader, loaded)
                loaded
            }

            if (typeface != null) {
                return missingFonts to ns7.a(
                    typefaceRequest.e(),
                    typeface,
                    font,
                    typefaceRequest.f(),
                    typefaceRequest.d()
                )
            }
            // not available, try the next font
        } else if (loadingStrategy == vr7.a.a()) {
            val typefaceResult =
                asyncTypefaceCache.d(font, platformFontLoader)
            if (typefaceResult == null) {
                // The list is created on the first miss, and later misses are appended in order.
                if (missingFonts == null) missingFonts = mutableListOf(font)
                else missingFonts.add(font)
            } else if (!typefaceResult.e() && typefaceResult.g() != null) {
                return missingFonts to ns7.a(
                    typefaceRequest.e(),
                    typefaceResult.g()!!,
                    font,
                    typefaceRequest.f(),
                    typefaceRequest.d()
                )
            }
        } else {
            // An unrecognised strategy stops the whole resolution with null after passing the font
            // to hbd.a.
            hbd.a("Unknown font type ", font)
            return null
        }
    }

    // Reached only when no font produced a typeface; the missing fonts gathered so far are paired
    // with the default typeface.
    return missingFonts to createDefaultTypeface(typefaceRequest)
}
