/*
 * Extension accessors on ej9 and oad look up values through o27 with the module-level keys below,
 * and builder helpers set the transition and the maximum bitmap size.
 */
package unnamed

/**
 * Enabled passes 200 to jj9.a, and disabled passes 0.
 */
fun si9.a.transition(enable: Boolean): si9.a = jj9.a(this, if (enable) 200 else 0)

val ej9.transformations: List<x4k>
    get() = o27.a(this, transformationsKey)

val ej9.maxBitmapSize: n1i get() = o27.a(this, maxBitmapSizeKey)

val oad.maxBitmapSize: n1i get() = o27.b(this, maxBitmapSizeKey)

val oad.addLastModifiedToFileCacheKey: Boolean get() = o27.b(this, addLastModifiedKey)

val ej9.allowConversionToBitmap: Boolean get() = o27.a(this, allowConversionKey)

fun ej9.a.setMaxBitmapSize(size: n1i) = apply {
    g().b(maxBitmapSizeKey, size)
}

// Option keys with their default values
val transformationsKey = n27.c(emptyList<x4k>())

/**
 * The default is the size pair built from 4096 by 4096.
 */
val maxBitmapSizeKey = n27.c(w1i.a(4096, 4096))

val addLastModifiedKey = n27.c(false)

val allowConversionKey = n27.c(true)
