package unnamed

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import com.elmedor.fylofilemanager.data.transfer.TransferManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Job: the browser screen lists a folder; tapping a file opens it. */
    @Test
    fun browserScreenListsAFolder() {
        val dir = tmp.newFolder("Photos")
        File(dir, "beach.jpg").writeText("x")
        File(dir, "Trips").mkdir()
        // The screen asks about all-files access, which reads the first shared volume and the app's package.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), app.packageName)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (app as FyloApplication).appContainer
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                MaterialTheme { BrowserScreen(dir.path, onNavigate = {}, onOpenFile = {}, onBack = {}, onFolderAction = {}) }
            }
        }
        val texts = Screen.settle(activity) { it.contains("beach.jpg") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Photos", "Trips", "beach.jpg")))
    }

    /** Job: open a folder in the browser; folders come first, hidden files stay out. */
    @Test
    fun browserListsAFolder() {
        val dir = tmp.newFolder("Docs")
        File(dir, "b.txt").writeText("b")
        File(dir, "A.txt").writeText("a")
        File(dir, ".hidden").writeText("h")
        File(dir, "zeta").mkdir()
        val storage = StorageRepository(app, null)
        val vm = BrowserViewModel(
            dir.path, storage, SettingsRepository(app), FileOperations(), ArchiveExtractor(), Clipboard(),
            RecycleBin(app, MediaStoreSync(app), null), FolderViewPrefsRepository(app), "",
        )
        waitFor("the listing") { vm.ui.value.complete }
        assertEquals(listOf("zeta", "A.txt", "b.txt"), vm.ui.value.items.map { it.name })

        // A folder made through the browser shows up in the listing.
        vm.create("New", isFolder = true) { ok, message -> assertTrue(message, ok) }
        waitFor("the new folder") { vm.ui.value.items.any { it.name == "New" } }
        assertTrue(File(dir, "New").isDirectory)
    }

    /** Job: copy into a folder that already holds the name (keep both), then move. */
    @Test
    fun copyKeepsBothAndMoveRemovesTheSource() {
        val src = tmp.newFolder("src")
        val dst = tmp.newFolder("dst")
        val file = File(src, "a.txt").apply { writeText("new") }
        File(dst, "a.txt").writeText("old")
        val manager = TransferManager(app, ArchiveExtractor(), null)

        val conflicts = runBlocking { ConflictDetector.findConflicts(listOf(file.path), dst.path) }
        assertEquals(listOf("a.txt"), conflicts.map { it.name })
        val copy = manager.enqueueTransfer(TransferKind.COPY, listOf(file.path), dst.path, mapOf(file.path to ConflictDecision.KEEP_BOTH))
        waitFor("the copy") { manager.findTransfer(copy)?.isFinished == true }
        assertEquals(TransferStatus.COMPLETED, manager.findTransfer(copy)?.status)
        assertEquals("old", File(dst, "a.txt").readText())
        assertEquals("new", File(dst, "a (1).txt").readText())

        val move = manager.enqueueTransfer(TransferKind.MOVE, listOf(file.path), dst.path, mapOf(file.path to ConflictDecision.REPLACE))
        waitFor("the move") { manager.findTransfer(move)?.isFinished == true }
        assertFalse(file.exists())
        assertEquals("new", File(dst, "a.txt").readText())
    }

    /** Names a file system can't hold are refused, and so is a rename onto an existing name. */
    @Test
    fun invalidAndTakenNamesAreRefused() = runBlocking {
        val dir = tmp.newFolder("work")
        val ops = FileOperations()
        assertTrue(ops.createFolder(dir.path, "a/b").isFailure)
        assertTrue(ops.createFile(dir.path, "..").isFailure)
        val one = ops.createFile(dir.path, "one.txt").getOrThrow()
        ops.createFile(dir.path, "two.txt").getOrThrow()
        assertTrue(ops.rename(one, "two.txt").isFailure)
        assertTrue(File(one).exists())
    }

    /** The conflict sheet warns when the item already there is newer or larger than the incoming one. */
    @Test
    fun conflictWarnsWhenTheExistingItemIsNewerOrLarger() {
        fun conflict(existingSize: Long, existingTime: Long) =
            FileConflict("/in/a.txt", "a.txt", false, 10L, 1_000L, existingSize, existingTime)
        assertFalse(conflict(10L, 1_000L).hasWarning)
        assertTrue(conflict(11L, 1_000L).hasWarning)
        assertTrue(conflict(10L, 2_000L).hasWarning)
        assertTrue(conflict(10L, 1_000L).isUnchanged)
    }
}
