/*
 * Picks a viewer for a file category; the caller's routing map overrides the default routes, and
 * categories found in neither map go to the system viewer.
 */
package unnamed

object CategoryRouter {

  fun resolveRoute(
    category: FileCategory,
    routing: Map<FileCategory, ViewerRoute>
  ): ViewerTarget {
    val route =
      routing[category]
        ?: FileCategories.routeByCategory[category]
        ?: ViewerRoute.SYSTEM

    val group = toGroup(category)

    // A built-in viewer needs both a BUILT_IN route and a viewer kind; otherwise the system viewer
    // is used.
    return if (route == ViewerRoute.BUILT_IN && group != null) {
      ViewerTarget.BuiltIn(group)
    } else {
      ViewerTarget.System
    }
  }

  fun toGroup(category: FileCategory): ViewerKind? =
    when (category) {
      FileCategory.PDF -> ViewerKind.PDF
      FileCategory.TEXT, FileCategory.CODE -> ViewerKind.TEXT
      FileCategory.IMAGE -> ViewerKind.IMAGE
      FileCategory.AUDIO, FileCategory.VIDEO -> ViewerKind.MEDIA
      FileCategory.PRESENTATION -> ViewerKind.OFFICE
      FileCategory.EBOOK -> ViewerKind.EBOOK
      else -> null
    }
}
