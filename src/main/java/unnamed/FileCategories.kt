/*
 * Fixes an ordered category list and maps categories to viewer routes.
 */
package unnamed

/**
 * Viewer route for each file category.
 */
internal object FileCategories {
    /**
     * Ordered list of eight categories; CODE is absent here although routeByCategory keys it.
     */
    val categories = listOf(
        FileCategory.IMAGE,
        FileCategory.PDF,
        FileCategory.PRESENTATION,
        FileCategory.TEXT,
        FileCategory.AUDIO,
        FileCategory.VIDEO,
        FileCategory.EBOOK,
        FileCategory.DOCUMENT,
    )

    /**
     * Only DOCUMENT goes to SYSTEM; every other keyed category opens with BUILT_IN.
     */
    val routeByCategory = mapOf(
        FileCategory.IMAGE to ViewerRoute.BUILT_IN,
        FileCategory.PDF to ViewerRoute.BUILT_IN,
        FileCategory.PRESENTATION to ViewerRoute.BUILT_IN,
        FileCategory.TEXT to ViewerRoute.BUILT_IN,
        FileCategory.CODE to ViewerRoute.BUILT_IN,
        FileCategory.AUDIO to ViewerRoute.BUILT_IN,
        FileCategory.VIDEO to ViewerRoute.BUILT_IN,
        FileCategory.EBOOK to ViewerRoute.BUILT_IN,
        FileCategory.DOCUMENT to ViewerRoute.SYSTEM,
    )
}
