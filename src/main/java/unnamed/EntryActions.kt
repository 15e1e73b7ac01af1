/*
 * Builds the tools sheet for one dual-pane entry. buildEntryActions picks the tools from the
 * entry's extension and category, and each tool carries a function that turns the entry into a nav
 * route. Routes that depend on the file append its URL-encoded path, and the rest return a fixed
 * string. EntryToolsSheet shows the entry held in the pending state. A tap clears that state
 * before navigating, and dismissing only clears it.
 */
package unnamed

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

// The per-file tools of the dual pane (moved here from the DualPaneScreen fragments): each tool's
// route is the nav-graph destination it opens for the entry.

fun imageToolsRoute(entry: FileItem): String = "image_tools"

// Extra tools offered for an entry, picked by extension and category.
fun buildEntryActions(entry: FileItem): List<EntryTool> {
    // Hidden entries get no tools at all, so their sheet lists nothing.
    if (entry.isHidden) return emptyList()
    // Names without a dot give an empty extension, and only the last suffix counts, e.g.
    // "a.tar.gz" gives "gz".
    val ext = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val tools = mutableListOf<EntryTool>()
    // Only the first matching branch runs, so an entry ending in ".apk" never also gets the
    // database viewer.
    when {
        ext == "apk" ->
            tools += EntryTool("Inspect APK", Icons.Filled.Code, ::apkInspectorRoute)
        SqliteInspector.isSqliteFileName(entry.name) -> {
            tools += EntryTool("Open in database viewer", Icons.Filled.Storage, ::sqliteViewerRoute)
        }
    }
    // This choice is independent of the extension check above, so an image ends up with its three
    // tools plus the three common ones, six in all.
    when (entry.category) {
        FileCategory.IMAGE -> {
            tools += EntryTool("Edit image", Icons.Filled.Tune, ::imageEditorRoute)
            tools += EntryTool("Image tools", Icons.Filled.Build, ::imageToolsRoute)
            tools += EntryTool("Convert image", Icons.Filled.Transform, ::imageConverterRoute)
        }
        FileCategory.VIDEO -> {
            tools += EntryTool("Video tools", Icons.Filled.PlayArrow, ::videoToolsRoute)
        }
        FileCategory.AUDIO -> {
            tools += EntryTool("Audio tools", Icons.Filled.Mic, ::audioToolsRoute)
        }
        FileCategory.PDF -> {
            tools += EntryTool("PDF tools", Icons.Filled.Build, ::pdfToolsRoute)
            tools += EntryTool("Compress PDF", Icons.Filled.Compress, ::pdfCompressorRoute)
        }
        else -> {}
    }
    // These three are appended to every non-hidden entry, always last, whatever its category.
    tools += EntryTool("Checksum", Icons.Filled.Keyboard, ::checksumRoute)
    tools += EntryTool("Inspect metadata", Icons.Filled.Lan, ::metadataInspectorRoute)
    tools += EntryTool("Hex viewer", Icons.Filled.Numbers, ::hexViewerRoute)
    return tools.toList()
}

// Clears the sheet entry, then runs the tool on the entry.
fun invokeAndReset(onOpen: (FileItem) -> Unit, entry: FileItem, pendingEntry: MutableState<Pair<Int, FileItem>?>) {
    // The entry is cleared first, so the sheet composes nothing on its next pass even though
    // onOpen then navigates.
    setPendingItem(pendingEntry, null)
    onOpen(entry)
}

fun dismissDialog(pendingItem: MutableState<Pair<Int, FileItem>?>) {
    setPendingItem(pendingItem, null)
}

fun apkInspectorRoute(file: FileItem): String {
    // Uri.encode escapes slashes and spaces, so "/sdcard/a b.apk" becomes "%2Fsdcard%2Fa%20b.apk"
    // and stays one query value.
    return "apk_inspector?path=" + Uri.encode(file.path)
}

fun metadataInspectorRoute(item: FileItem): String {
    return "metadata_inspector?path=" + Uri.encode(item.path)
}

fun hexViewerRoute(item: FileItem): String {
    // Encoding keeps the path's slashes from adding route segments.
    return "viewer_hex/" + Uri.encode(item.path)
}

fun pdfToolsRoute(item: FileItem): String {
    return "pdf_tools"
}

fun audioToolsRoute(entry: FileEntry): String = "audio_tools"

/**
 * Every item maps to the same fixed route, and the item is not read. The other fixed-route helpers
 * work the same way.
 */
fun videoToolsRoute(item: FileItem): String {
    return "video_tools"
}

fun pdfCompressorRoute(item: FileItem): String {
    return "pdf_compressor"
}

/**
 * Both closing paths, a tool tap and a dismissal, clear the sheet through this one setter.
 */
fun setPendingItem(state: MutableState<Pair<Int, FileItem>?>, value: Pair<Int, FileItem>?) {
    state.value = value
}

fun imageConverterRoute(item: FileItem): String {
    return "image_converter"
}

fun checksumRoute(item: FileItem): String {
    return "checksum"
}

fun sqliteViewerRoute(item: FileItem): String = "viewer_sqlite/" + Uri.encode(item.path)

fun imageEditorRoute(item: FileItem): String = "image_editor/" + Uri.encode(item.path)

/** The tools sheet of the entry in [pendingEntry] (pane, file); a tapped tool opens its route. */
@Composable
fun EntryToolsSheet(pendingEntry: MutableState<Pair<Int, FileItem>?>, onNavigateRoute: (String) -> Unit) {
    // The pane index in the pair is not read here, and a null pending value shows no sheet.
    val entry = pendingEntry.value?.second ?: return
    // The route is built from the entry that invokeAndReset passes back, which is the same entry
    // captured here.
    GroupedActionSheet(
        buildEntryActions(entry).map { tool ->
            ActionItem(tool.icon, tool.label) { invokeAndReset({ onNavigateRoute(tool.route(it)) }, entry, pendingEntry) }
        },
        { dismissDialog(pendingEntry) },
        title = entry.name,
    )
}
