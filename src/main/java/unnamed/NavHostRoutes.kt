package unnamed

import android.content.Context
import androidx.navigation.NavHostController

/**
 * Where opening a file or folder leads: a folder opens in the browser; a file opens in the app's
 * viewer for its kind when the user's routing (Settings > viewers) says BUILT_IN and the graph has
 * that viewer, else in another app.
 */
object NavHostRoutes {
    fun openFolder(navHost: NavHostController, path: String) {
        navHost.navigateIfKnown(RouteNameResolver.browse(path))
    }

    fun openFile(context: Context, navHost: NavHostController, settings: FyloSettings, entry: FileEntry) {
        if (entry.isDirectory) return openFolder(navHost, entry.path)
        val route = viewerRoute(entry, settings)
        if (route == null || runCatching { navHost.navigate(route) }.isFailure) {
            FileUris.openWithSystemApp(context, entry)
        }
    }

    /** The route of the built-in viewer for [entry], or null when it opens in another app. */
    fun viewerRoute(entry: FileEntry, settings: FyloSettings): String? {
        val target = CategoryRouter.resolveRoute(entry.category, settings.viewerRouting)
        // A category with a viewer kind that the user routes to another app opens there; DOCUMENT
        // and OTHER have no kind, so their files still open by extension.
        if (target !is ViewerTarget.BuiltIn && CategoryRouter.toGroup(entry.category) != null) return null
        val extension = entry.name.substringAfterLast('.', "").lowercase()
        val viewer = when (extension) {
            "md", "markdown" -> "viewer_markdown"
            "csv", "tsv", "xlsx" -> "viewer_sheet"
            "db", "sqlite", "sqlite3", "db3" -> "viewer_sqlite"
            "ttf", "otf" -> "viewer_font"
            "docx" -> "viewer_docx"
            "pptx" -> "viewer_pptx"
            "ipynb" -> "viewer_notebook"
            "html", "htm" -> "viewer_html"
            else -> when ((target as? ViewerTarget.BuiltIn)?.kind) {
                ViewerKind.PDF -> "viewer_pdf"
                ViewerKind.TEXT -> "viewer_text"
                ViewerKind.IMAGE -> "viewer_image"
                ViewerKind.MEDIA -> if (entry.category == FileCategory.AUDIO) "viewer_audio" else "viewer_video"
                ViewerKind.OFFICE -> "viewer_office"
                ViewerKind.EBOOK -> "viewer_epub"
                null -> return null
            }
        }
        return viewer + "/" + android.net.Uri.encode(entry.path)
    }
}
