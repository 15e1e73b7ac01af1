package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.MainActivity
import com.elmedor.fylofilemanager.Screen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The per-file tools of the dual pane (issue 10: the hex viewer is opened from there). */
@RunWith(RobolectricTestRunner::class)
class EntryToolsTest {
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication

    /** Every window's Compose root: the activity's, and those of its sheets and dialogs. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        fun walk(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filterIsInstance<View>().flatMap(::walk)
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots().flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.label(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    /** Waits for a node showing [label] (a text or a content description) and taps it. */
    private fun tap(activity: MainActivity, label: String) {
        Screen.settle(activity) { nodes().any { it.label() == label } }
        var node = nodes().lastOrNull { it.label() == label }
        while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
        checkNotNull(node) { "No '$label' to tap in ${nodes().mapNotNull { it.label() }}" }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Job: a file's tools in the dual pane open the hex viewer, which shows the file's bytes. */
    @Test
    fun hexViewerOpensFromTheDualPaneToolsOfAFile() {
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
        val folder = File(app.cacheDir, "shared/Bytes").apply { mkdirs() }
        File(folder, "data.bin").writeBytes(byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte(), 0, 0x41))
        val intent = android.content.Intent(app, MainActivity::class.java)
            .setAction(MainActivity.ACTION_OPEN_FOLDER)
            .putExtra(MainActivity.EXTRA_FOLDER_PATH, folder.path)
        val activity = Screen.launch(intent)
        Screen.settle(activity) { "data.bin" in it }

        // The browser's menu opens the split view on this folder; the file's options button there
        // opens its tools.
        tap(activity, app.getString(R.string.cd_toolbar_menu))
        tap(activity, app.getString(R.string.menu_open_split))
        // The browser's rows have the same button: wait until only the dual pane's is left.
        Screen.settle(activity) { "Dual pane" in it && nodes().count { n -> n.label() == "More options for data.bin" } == 1 }
        tap(activity, "More options for data.bin")
        tap(activity, "Hex viewer")

        val hex = "CA FE BA BE 00 41"
        Screen.settle(activity) { hex in it }
        val texts = nodes().mapNotNull { it.label() }
        assertTrue(texts.toString(), hex in texts && "data.bin" in texts)
    }

    /** The list's rules: APK and database tools exclude each other, category tools follow, hidden files get none. */
    @Test
    fun toolsFollowTheFileKind() {
        val dir = File(app.cacheDir, "kinds").apply { mkdirs() }
        val storage = StorageRepository(app, null)
        fun labels(name: String): List<String> {
            val file = File(dir, name).apply { writeText("x") }
            return buildEntryActions(storage.findEntry(file.path)!!).map { it.label }
        }
        val common = listOf("Checksum", "Inspect metadata", "Hex viewer")
        assertEquals(listOf("Inspect APK") + common, labels("App.APK"))
        assertEquals(listOf("Open in database viewer") + common, labels("notes.sqlite3"))
        assertEquals(listOf("Edit image", "Image tools", "Convert image") + common, labels("photo.jpg"))
        assertEquals(listOf("PDF tools", "Compress PDF") + common, labels("report.pdf"))
        assertEquals(emptyList<String>(), labels(".hidden.pdf"))

        // Each tool leads to a route of the graph, with the file where the screen takes one.
        val pdf = storage.findEntry(File(dir, "report.pdf").path)!!
        val routes = buildEntryActions(pdf).associate { it.label to it.route(pdf) }
        assertEquals("pdf_compressor", routes["Compress PDF"])
        assertEquals("viewer_hex/" + android.net.Uri.encode(pdf.path), routes["Hex viewer"])
        assertEquals("metadata_inspector?path=" + android.net.Uri.encode(pdf.path), routes["Inspect metadata"])
    }
}
