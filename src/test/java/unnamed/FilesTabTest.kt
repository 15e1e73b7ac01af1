package unnamed

import android.os.Environment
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
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The browser's parts as reached from the Files tab. MainActivity starts once a class, so the app's
// stores start fresh: each job is a class of its own.

private val app get() = RuntimeEnvironment.getApplication() as FyloApplication

private fun SemanticsNode.label(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

/** Waits until [done] holds for the texts and descriptions of every window, and returns them. */
private fun MainActivity.shown(done: (List<String>) -> Boolean = { true }): List<String> {
    Screen.settle(this) { done(Screen.nodes().mapNotNull { n -> n.label() }) }
    return Screen.nodes().mapNotNull { it.label() }
}

/** Taps (or long-presses) the control of the last (or [first]) node showing [label]. */
private fun MainActivity.press(label: String, long: Boolean = false, first: Boolean = false) {
    val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    shown { label in it }
    val found = Screen.nodes().filter { it.label() == label }
        .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.contains(action) } }
    checkNotNull(if (first) found.firstOrNull() else found.lastOrNull()) { "No '$label' in ${shown()}" }.config[action].action!!.invoke()
}

/** Picks [item] in the browser's menu. */
private fun MainActivity.menu(item: Int) {
    press(app.getString(R.string.cd_toolbar_menu))
    press(app.getString(item))
}

/** Starts the app past onboarding with the Files tab at [folder], as the open-folder intent does. */
private fun openInFiles(folder: File): MainActivity {
    runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
    return Screen.launch(android.content.Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_FOLDER)
        .putExtra(MainActivity.EXTRA_FOLDER_PATH, folder.path))
}

private fun folder(name: String) = File(Environment.getExternalStorageDirectory(), name).apply { mkdirs() }

@RunWith(RobolectricTestRunner::class)
class ExtractSheetTest {
    /** Job: tapping an archive opens the extract sheet; Extract writes its entries beside it. */
    @Test
    fun tappingAnArchiveOpensTheExtractSheet() {
        val dir = folder("Arch")
        TarArchiveOutputStream(GzipCompressorOutputStream(File(dir, "pack.tar.gz").outputStream())).use { tar ->
            listOf("a.txt", "b.txt").forEach { name ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = 1 })
                tar.write(name.take(1).toByteArray())
                tar.closeArchiveEntry()
            }
        }
        val activity = openInFiles(dir)
        activity.press("pack.tar.gz")
        activity.press(app.getString(R.string.extract))
        val done = app.getString(R.string.extract_done_message, "pack")
        assertTrue(activity.shown { done in it }.toString(), done in activity.shown())
        assertEquals(listOf("a", "b"), listOf("a.txt", "b.txt").map { File(dir, "pack/$it").readText() })
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowserTabsTest {
    /** Job: a folder opened in the browser is a tab; the browser's menu opens the tab switcher. */
    @Test
    fun anOpenedFolderShowsInTheTabSwitcher() {
        val dir = folder("Work")
        val activity = openInFiles(dir)
        activity.menu(R.string.si_tabs)
        val texts = activity.shown { dir.path in it }
        assertTrue(texts.toString(), dir.path in texts)
    }
}

@RunWith(RobolectricTestRunner::class)
class BookmarksDrawerTest {
    /** Job: a bookmarked folder shows in the browser's bookmarks drawer, which opens it. */
    @Test
    fun bookmarksDrawerOpensABookmarkedFolder() {
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setBookmarksMenu(true) }
        val dir = folder("Marks")
        File(dir, "Inner").mkdir()
        val activity = openInFiles(dir)
        activity.press("More options for Inner")
        activity.press("Bookmark")
        activity.menu(R.string.bookmarks_title)
        // The folder's row in the listing, and the drawer's.
        activity.shown { it.count { label -> label == "Inner" } == 2 }
        activity.press("Inner")
        val empty = app.getString(R.string.browser_empty_folder)
        assertTrue(activity.shown { empty in it }.toString(), empty in activity.shown())
    }
}

@RunWith(RobolectricTestRunner::class)
class BookmarksMenuSwitchTest {
    /** Job: Settings' Bookmarks menu switch lists the Bookmarks item in the browser's menu; it starts off. */
    @Test
    @Config(qualifiers = "w400dp-h6000dp")
    fun bookmarksMenuSwitchListsTheBookmarksItem() {
        val activity = openInFiles(folder("Menu"))
        val bookmarks = app.getString(R.string.bookmarks_title)
        val refresh = app.getString(R.string.menu_refresh)
        activity.press(app.getString(R.string.cd_toolbar_menu))
        assertFalse(bookmarks in activity.shown { refresh in it })
        activity.press(refresh)
        Screen.click(activity, app.getString(R.string.route_home))
        activity.press("Settings")
        activity.shown { "Bookmarks menu" in it }
        val title = Screen.nodes().last { it.label() == "Bookmarks menu" }
        generateSequence(title) { it.parent }
            .firstNotNullOf { node -> node.children.firstOrNull { it.config.contains(SemanticsProperties.ToggleableState) } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        activity.onBackPressedDispatcher.onBackPressed()
        activity.press(app.getString(R.string.route_browse))
        activity.press(app.getString(R.string.cd_toolbar_menu))
        assertTrue(activity.shown { bookmarks in it }.toString(), bookmarks in activity.shown())
    }
}

@RunWith(RobolectricTestRunner::class)
class PinToTopTest {
    /** Job: a file pinned to the top lists first. */
    @Test
    fun aPinnedFileListsFirst() {
        val dir = folder("Pins")
        File(dir, "a.txt").writeText("a")
        File(dir, "z.txt").writeText("z")
        val activity = openInFiles(dir)
        activity.press("z.txt", long = true)
        activity.press("Pin to top")
        val texts = activity.shown { it.indexOf("z.txt") in 0 until it.indexOf("a.txt") }
        assertTrue(texts.toString(), texts.indexOf("z.txt") in 0 until texts.indexOf("a.txt"))
    }
}

@RunWith(RobolectricTestRunner::class)
class DualPaneConflictTest {
    /** Job: a dual-pane move onto a taken name goes through the conflict sheet; the source pane then drops the file. */
    @Test
    fun dualPaneMoveAsksOnConflictAndReloadsTheSource() {
        val home = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(home, "three.txt").writeText("old")
        val src = folder("Src")
        File(src, "three.txt").writeText("new")
        val activity = openInFiles(src)
        activity.menu(R.string.menu_open_split)
        activity.shown { "Dual pane" in it && it.count { label -> label == "three.txt" } == 2 }
        activity.press("three.txt", long = true, first = true)
        activity.press("Move to the other pane")
        activity.press(app.getString(R.string.conflict_replace))
        val texts = activity.shown { it.count { label -> label == "three.txt" } == 1 }
        assertEquals(texts.toString(), 1, texts.count { it == "three.txt" })
        assertEquals("new", File(home, "three.txt").readText())
        assertFalse(File(src, "three.txt").exists())
    }
}

@RunWith(RobolectricTestRunner::class)
class SortDialogTest {
    /** The view options dialog names its choices in words. */
    @Test
    fun sortDialogNamesItsChoices() {
        val activity = openInFiles(folder("Sorted"))
        activity.menu(R.string.menu_view_options)
        val words = listOf(R.string.sort_date_modified, R.string.sort_folders_first, R.string.group_first_letter).map { app.getString(it) }
        val texts = activity.shown { it.containsAll(words) }
        assertTrue(texts.toString(), texts.containsAll(words) && "DATE_MODIFIED" !in texts)
    }
}
