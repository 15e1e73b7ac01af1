package unnamed

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import com.elmedor.fylofilemanager.data.transfer.TransferManager
import java.io.File
import kotlinx.coroutines.Dispatchers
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

private fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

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
            CompositionLocalProvider(LocalAppContainer provides container, LocalThumbnailLoader provides container.thumbnailLoader) {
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

    private fun showBrowser(path: String): ComponentActivity {
        // The screen asks about all-files access, which reads the first shared volume and the app's package.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), app.packageName)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (app as FyloApplication).appContainer
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container, LocalThumbnailLoader provides container.thumbnailLoader) {
                MaterialTheme { BrowserScreen(path, onNavigate = {}, onOpenFile = {}, onBack = {}) }
            }
        }
        return activity
    }

    /** Taps the nearest clickable holding the text [label]. */
    private fun tap(activity: ComponentActivity, label: String) {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun findText(node: SemanticsNode): SemanticsNode? {
            if (node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } == label) return node
            return node.children.firstNotNullOfOrNull(::findText)
        }
        var node = roots(activity.window.decorView).firstNotNullOfOrNull { findText(it.semanticsOwner.unmergedRootSemanticsNode) }
        while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
        checkNotNull(node) { "No '$label' to tap" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun browserViewModel(path: String, recycleBin: RecycleBin = RecycleBin(app, MediaStoreSync(app), null)) =
        BrowserViewModel(
            path, StorageRepository(app, null), SettingsRepository(app), FileOperations(), ArchiveExtractor(), Clipboard(),
            recycleBin, FolderViewPrefsRepository(app), "",
        )

    /** Job: cut a file, open another folder and paste: the browser's paste button moves it there. */
    @Test
    fun pasteMovesCutItemsIntoTheOpenFolder() {
        val src = tmp.newFolder("from")
        val dst = tmp.newFolder("to")
        val file = File(src, "notes.txt").apply { writeText("n") }
        File(dst, "other.txt").writeText("o")
        val container = (app as FyloApplication).appContainer
        container.clipboard.cut(listOf(file.path))
        val activity = showBrowser(dst.path)
        Screen.settle(activity) { it.contains("Move here (1)") }
        tap(activity, "Move here (1)")
        waitFor("the move") { File(dst, "notes.txt").exists() && !file.exists() }
        assertEquals("n", File(dst, "notes.txt").readText())
        // Cut items are pasted once.
        waitFor("the clipboard to empty") { container.clipboard.items().isEmpty() }
    }

    /** Job: delete goes to the recycle bin when the setting is on (the default). */
    @Test
    fun deleteMovesTheItemToTheRecycleBin() {
        val dir = tmp.newFolder("bin")
        val file = File(dir, "old.txt").apply { writeText("o") }
        val recycleBin = RecycleBin(app, MediaStoreSync(app), null)
        val vm = browserViewModel(dir.path, recycleBin)
        waitFor("the listing") { vm.ui.value.complete }
        var result: Pair<Boolean, String>? = null
        vm.deletePaths(listOf(file.path)) { ok, message -> result = ok to message }
        waitFor("the delete") { result != null }
        assertTrue(result.toString(), result!!.first)
        assertFalse(file.exists())
        val trashed = runBlocking(Dispatchers.IO) { recycleBin.list() }
        assertEquals(listOf(file.absolutePath), trashed.map { it.originalPath })
    }

    /** Job: batch rename replaces a pattern in the selected names; names it doesn't match stay. */
    @Test
    fun batchRenameReplacesThePatternInEachName() {
        val dir = tmp.newFolder("cam")
        val a = File(dir, "IMG_1.jpg").apply { writeText("1") }
        val b = File(dir, "IMG_2.jpg").apply { writeText("2") }
        val c = File(dir, "notes.txt").apply { writeText("n") }
        val vm = browserViewModel(dir.path)
        waitFor("the listing") { vm.ui.value.complete }
        var message: String? = null
        vm.batchRename(listOf(a.path, b.path, c.path), "^IMG_", "Photo_") { message = it }
        waitFor("the renames") { message != null }
        assertEquals("Renamed 2 file(s)", message)
        assertEquals(setOf("Photo_1.jpg", "Photo_2.jpg", "notes.txt"), dir.list()!!.toSet())
        // An invalid pattern renames nothing.
        vm.batchRename(listOf(c.path), "(", "x") { message = it }
        assertEquals("Invalid pattern", message)
    }

    /** Job: Android/data can't be listed by apps: the browser offers Shizuku or the system picker instead. */
    @Test
    fun restrictedFolderOffersOtherAccess() {
        assertTrue(PathRules.isListingExpected("/storage/emulated/0/Android/data"))
        assertFalse(PathRules.isAllowed("/storage/emulated/0/Download"))
        val activity = showBrowser("/storage/emulated/0/Android/data")
        val title = app.getString(R.string.ri_restrictedFolderTitle)
        val texts = Screen.settle(activity) { it.contains(title) }
        assertTrue(texts.toString(), texts.contains(title))
    }

    /** Granted document trees stay among the volumes when one tree's provider fails. */
    @Test
    fun grantedTreesStayListedWhenOneProviderFails() {
        Robolectric.setupContentProvider(FailingDocuments::class.java, "test.failing.docs")
        val kept = android.provider.DocumentsContract.buildTreeDocumentUri("test.absent.docs", "usb")
        val failing = android.provider.DocumentsContract.buildTreeDocumentUri("test.failing.docs", "cloud")
        listOf(kept, failing).forEach { app.contentResolver.takePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val ids = StorageRepository(app, null).discoverVolumes().map { it.id }
        assertTrue(ids.toString(), ids.containsAll(listOf(kept.toString(), failing.toString())))
    }

    /** A provider whose drive is gone: every query throws. */
    class FailingDocuments : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): android.database.Cursor =
            throw IllegalStateException("The drive was removed.")
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** The encrypt job starts MainActivity, so it runs in a class of its own, away from the other browser tests. */
@RunWith(RobolectricTestRunner::class)
class EncryptFromFilesTabTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Job: a file's Encrypt (Files tab) opens the encryptor on that file, which writes its sealed copy. */
    @Test
    fun encryptFromTheFilesTabWritesTheSealedFile() {
        runBlocking(Dispatchers.IO) { (app as FyloApplication).appContainer.settingsRepository.setOnboardingComplete(true) }
        val dir = tmp.newFolder("Private")
        File(dir, "notes.txt").writeText("secret")
        val activity = Screen.launch(android.content.Intent(app, com.elmedor.fylofilemanager.MainActivity::class.java)
            .setAction(com.elmedor.fylofilemanager.MainActivity.ACTION_OPEN_FOLDER)
            .putExtra(com.elmedor.fylofilemanager.MainActivity.EXTRA_FOLDER_PATH, dir.path))
        Screen.tap(activity, "More options for notes.txt")
        Screen.tap(activity, app.getString(R.string.action_encrypt))
        Screen.type(activity, "Password", "pw 1234")
        Screen.type(activity, "Re-enter password", "pw 1234")
        Screen.tap(activity, "Encrypt and save…")
        // The system's save dialog answers with the place to write.
        val sealed = File(dir, "notes.txt.fyloenc")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(sealed)))
        // The run writes on a worker thread; its progress bar never stops moving, so wait on the file.
        waitFor("the sealed file") { sealed.length() > "secret".length }
        Screen.close()
    }
}
