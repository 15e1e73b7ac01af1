package unnamed

import android.os.Looper
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import java.io.File
import android.os.Environment
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun ownUid() {
        // Environment.isExternalStorageManager looks up the app's package by its uid.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Job: the home dashboard lists favourites and pinned folders, and unpinning removes one. */
    @Test
    fun homeShowsFavoritesAndPinnedFolders() {
        val docs = tmp.newFolder("Docs")
        val photos = tmp.newFolder("Photos")
        val note = File(docs, "note.txt").apply { writeText("hi") }
        val favorites = FavoritesRepository(app)
        val pins = PinnedRepository(app)
        favorites.add(note.path)
        val storage = StorageRepository(app, null)
        runBlocking { pins.pin(listOf(storage.findEntry(photos.path)!!)) }

        val vm = HomeViewModel(storage, FileOperations(), favorites, pins)
        waitFor("favourites") { vm.uiStateFlow.value.favorites.isNotEmpty() }
        waitFor("pinned folders") { vm.uiStateFlow.value.pinnedFolders.isNotEmpty() }
        assertEquals(listOf("note.txt"), vm.uiStateFlow.value.favorites.map { it.name })
        assertEquals(listOf(photos.path), vm.uiStateFlow.value.pinnedFolders.map { it.path })

        vm.unpinFolder(photos.path)
        waitFor("the unpin") { vm.uiStateFlow.value.pinnedFolders.isEmpty() }
    }

    /** Job: trash a file, see it in the recycle bin, restore it to where it was. */
    @Test
    fun recycleBinRestoresATrashedFile() {
        val file = File(tmp.newFolder("Work"), "plan.txt").apply { writeText("plan") }
        val bin = RecycleBin(app, MediaStoreSync(app), null)
        runBlocking { assertTrue(bin.trashOne(file.path).isSuccess) }
        assertFalse(file.exists())

        val vm = RecycleBinViewModel(bin, SettingsRepository(app), StorageRepository(app, null), PreviewLinkProvider(app))
        waitFor("the bin listing") { !vm.loading.value && vm.items.value.isNotEmpty() }
        val item = vm.items.value.single()
        assertEquals(file.path, item.originalPath)
        // The stored copy can be previewed.
        assertEquals("plan.txt", vm.previewLinks.value.getValue(item.id).name)

        var message: String? = null
        vm.restore(item.id) { message = it }
        waitFor("the restore") { message != null }
        assertEquals("Restored", message)
        assertEquals("plan", file.readText())
        waitFor("the empty bin") { !vm.loading.value && vm.items.value.isEmpty() }
    }

    /** Job: emptying the bin deletes the stored copies for good and reports the count. */
    @Test
    fun emptyingTheBinDeletesForGood() {
        val dir = tmp.newFolder("Old")
        val a = File(dir, "a.bin").apply { writeBytes(ByteArray(10)) }
        val b = File(dir, "b.bin").apply { writeBytes(ByteArray(20)) }
        val bin = RecycleBin(app, MediaStoreSync(app), null)
        runBlocking { bin.trash(listOf(a.path, b.path)).getOrThrow() }
        val vm = RecycleBinViewModel(bin, SettingsRepository(app), StorageRepository(app, null), PreviewLinkProvider(app))
        waitFor("the bin listing") { vm.items.value.size == 2 }
        val stored = vm.items.value.map { File(it.storedPath) }

        var message: String? = null
        vm.emptyBin { message = it }
        waitFor("the purge") { message != null && vm.progress.value == null }
        assertEquals("Recycle bin cleared · 2 items deleted for good", message)
        assertTrue(stored.none { it.exists() })
        assertFalse(a.exists() || b.exists())
    }

    /** Job: browser tabs open, switch and close; the last tab can't be closed. */
    @Test
    fun browserTabsOpenSwitchAndClose() = runBlocking {
        val repo = BrowserTabsRepository(app)
        repo.ensureSeeded("/sdcard")
        repo.openTab("/sdcard/Download")
        var state = repo.state.first()
        assertEquals(listOf("/sdcard", "/sdcard/Download"), state.tabs.map { it.path })
        assertEquals("/sdcard/Download", state.activeTab?.path)

        repo.selectTab(state.tabs.first().id)
        assertEquals("/sdcard", repo.state.first().activeTab?.path)

        repo.closeTab(state.tabs.last().id)
        state = repo.state.first()
        repo.closeTab(state.tabs.single().id)
        assertEquals(listOf("/sdcard"), repo.state.first().tabs.map { it.path })
    }

    /** Job: colour tags follow a moved folder, and a sibling with a longer name keeps its own. */
    @Test
    fun tagsFollowMovedFolders() = runBlocking {
        val tags = TagRepository(app)
        val work = tags.createTag("Work", TagColor.BLUE)!!
        assertTrue(tags.setTags(listOf("/s/a/b/x.txt", "/s/a/bc/y.txt"), setOf(work.id), emptySet()))
        tags.onMoved("/s/a/b", "/s/c")
        val end = System.currentTimeMillis() + 5_000
        var state = tags.snapshot()
        while (state.tagsByPath["/s/c/x.txt"] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20); state = tags.snapshot()
        }
        assertEquals(listOf("Work"), state.tagsByPath["/s/c/x.txt"]?.map { it.name })
        assertNull(state.tagsByPath["/s/a/b/x.txt"])
        assertEquals(listOf("Work"), state.tagsByPath["/s/a/bc/y.txt"]?.map { it.name })
    }

    /** Job: the tools grid shows its hero chips, section headers and tool tiles. */
    @Test
    fun toolsGridShowsSectionsAndTiles() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (app as FyloApplication).appContainer
        var opened: Tool? = null
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                MaterialTheme { ToolsScreen(onToolClick = { opened = it }, onPluginsClick = {}, onPluginClick = {}, onAiLabClick = {}) }
            }
        }
        val texts = Screen.settle(activity) { it.contains("Memory cleaner") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Tools", "AI Lab", "Plugins", "Storage", "Memory cleaner", "Storage analyzer")))
        assertNull(opened)
    }

    // --- FileSearchParser: the rules the search screen's free-text query rests on ---

    private val now = 1_700_000_000_000L
    private val day = 86_400_000L

    @Test
    fun parserPullsTypeSourceSizeAndTimeOutOfTheQuery() {
        val p = FileSearchParser.parseQuery("invoice pdfs from downloads larger than 2 mb last 2 weeks", now)
        assertEquals(setOf(FileCategory.PDF), p.categories)
        assertEquals(listOf("/download"), p.sourceFragments)
        assertEquals(2L * 1024 * 1024, p.minSize)
        assertEquals(now - 14 * day, p.modifiedAfter)
        assertNull(p.modifiedBefore)
        assertEquals("invoice", p.terms)
        assertEquals(listOf("PDF", "Downloads", "Over 2 MB", "Last 2 weeks"), p.labels)
    }

    @Test
    fun olderThanMonthsIsAnUpperTimeBoundNotASize() {
        val p = FileSearchParser.parseQuery("more than 3 months", now)
        assertNull(p.minSize)
        assertEquals(now - 90 * day, p.modifiedBefore)
        assertEquals("", p.terms)
    }

    @Test
    fun thisHourStartsAtTheTopOfTheClockHour() {
        val topOfHour = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        assertEquals(topOfHour, FileSearchParser.parseQuery("this hour", now).modifiedAfter)
    }

    @Test
    fun figurativeSizeWordsApplyOnlyWithoutAnExplicitSize() {
        assertEquals(104_857_600L, FileSearchParser.parseQuery("big videos", now).minSize)
        assertEquals(1_048_576L, FileSearchParser.parseQuery("tiny notes", now).maxSize)
        assertEquals(5L * 1024 * 1024 * 1024, FileSearchParser.parseQuery("big videos over 5 gb", now).minSize)
    }

    @Test
    fun blankQueryHasNoFilters() {
        val p = FileSearchParser.parseQuery("   ", now)
        assertEquals("", p.terms)
        assertTrue(p.categories.isEmpty() && p.labels.isEmpty())
    }

    // --- Tools grid search ---

    @Test
    fun toolSearchIgnoresCaseAccentsAndWordOrder() {
        assertEquals("cafe tools", normalizeForSearch("  Café   Tools "))
        assertTrue(matchesAll(listOf("comp", "pdf"), normalizeForSearch("PDF compressor")))
        assertFalse(matchesAll(listOf("pdf", "zip"), normalizeForSearch("PDF compressor")))
        // Every tool sits in one of the sections.
        assertEquals(Tool.entries.size, ToolCategory.entries.sumOf { c -> Tool.entries.count { it.section == c } })
    }

    /** Like waitFor, but lets the main clock run too, so debounces and delays pass. */
    private fun waitRunning(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun storageRoot(): File = Environment.getExternalStorageDirectory().apply { mkdirs() }

    private fun bin() = RecycleBin(app, MediaStoreSync(app), null)

    // --- Recents ---

    /** Job: deleting from the recent files moves the file to the recycle bin (the default). */
    @Test
    fun recentsDeleteGoesToTheRecycleBin() {
        val file = File(tmp.newFolder("Recent"), "draft.txt").apply { writeText("draft") }
        val container = (app as FyloApplication).appContainer
        val vm = RecentsViewModel(
            container.storage, container.archiveExtractor, container.clipboard, bin(), FileOperations(), container.settings,
        )
        var message: String? = null
        vm.deletePaths(listOf(file.path)) { message = it }
        waitRunning("the delete") { message != null }
        assertEquals("Moved 1 item(s) to recycle bin", message)
        assertFalse(file.exists())
        assertEquals(listOf("draft.txt"), runBlocking(kotlinx.coroutines.Dispatchers.IO) { bin().list() }.map { it.name })
        assertNull(vm.deleteProgress.value)
    }

    @Test
    fun recentsSelectionTogglesAndInverts() {
        val container = (app as FyloApplication).appContainer
        val vm = RecentsViewModel(
            container.storage, container.archiveExtractor, container.clipboard, bin(), FileOperations(), container.settings,
        )
        vm.toggleSelection("a")
        assertTrue(vm.state.value.selectionMode)
        vm.toggleSelection("a")
        assertFalse(vm.state.value.selectionMode)
        vm.invertSelection()
        // Inverting over the listed entries: nothing listed, nothing selected.
        assertEquals(vm.state.value.items.map { it.id }.toSet(), vm.state.value.selectedIds)
    }

    /** Job: a folder's appearance (icon style and emoji) is kept; an empty one removes the record. */
    @Test
    fun folderAppearanceIsKeptAndCleared() {
        val repo = (app as FyloApplication).appContainer.folderStyles
        val folder = tmp.newFolder("Styled").path
        runBlocking(Dispatchers.IO) {
            repo.setAppearance(folder, FolderAppearance(FolderIconStyle.BLUE, "\uD83D\uDCC1"))
            assertEquals(FolderAppearance(FolderIconStyle.BLUE, "\uD83D\uDCC1"), repo.appearances.first()[folder])
            // A blank emoji and no style count as no appearance.
            repo.setAppearance(folder, FolderAppearance(emoji = "  "))
            assertNull(repo.appearances.first()[folder])
        }
    }

    // --- Dual pane ---

    private fun dualPane(start: File): DualPaneViewModel {
        val c = (app as FyloApplication).appContainer
        return DualPaneViewModel(c.storage, c.fileOperations, c.transferManager, c.recycleBin, c.settings, start.path)
    }

    /** Job: two folders side by side; the selection of one pane is copied into the other's folder, which reloads. */
    @Test
    fun dualPaneCopiesTheSelectionIntoTheOtherPane() {
        val left = tmp.newFolder("Left")
        val right = tmp.newFolder("Right")
        val file = File(left, "a.txt").apply { writeText("a") }
        File(right, "b.txt").writeText("b")
        val vm = dualPane(left)
        waitRunning("the left listing") { vm.stateFlow.value.panes[0].entries.isNotEmpty() }
        vm.navigatePane(1, right.path)
        waitRunning("the right listing") { vm.stateFlow.value.panes[1].entries.map { it.name } == listOf("b.txt") }

        vm.toggleSelection(0, file.path)
        val (sources, dest) = vm.getTransferSelection(0)!!
        assertEquals(listOf(file.path), sources)
        assertEquals(right.path, dest)
        var message = ""
        vm.queueTransfer(0, sources, dest, false, emptyMap()) { message = it }
        assertEquals("Queued copy of a.txt", message)
        assertTrue(vm.stateFlow.value.panes[0].selection.isEmpty())
        waitRunning("the copy in the right pane") { vm.stateFlow.value.panes[1].entries.map { it.name } == listOf("a.txt", "b.txt") }
        assertTrue(file.exists())
        // With both panes on the same folder, there is nothing to send.
        vm.navigatePane(1, left.path)
        vm.toggleSelection(0, file.path)
        assertNull(vm.getTransferSelection(0))
    }

    /** The dual-pane screen shows the start folder in the first pane beside the storage root. */
    @Test
    fun dualPaneScreenShowsBothPanes() {
        val start = tmp.newFolder("Start")
        File(start, "left.txt").writeText("l")
        File(storageRoot(), "rootfile.txt").writeText("r")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (app as FyloApplication).appContainer
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container, LocalThumbnailLoader provides container.thumbnailLoader) {
                MaterialTheme { DualPaneScreen(start.path, onBack = {}, onOpenFile = {}) }
            }
        }
        val texts = Screen.settle(activity) { it.contains("left.txt") && it.contains("rootfile.txt") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Dual pane", start.path, "left.txt", "rootfile.txt")))
    }

    @Test
    fun dualPaneTabsAndSplitKeepTheirLimits() {
        val vm = dualPane(tmp.newFolder("Tabs"))
        repeat(8) { vm.pushHistory(0) }
        assertEquals(6, vm.stateFlow.value.panes[0].tabs.size)
        assertEquals(5, vm.stateFlow.value.panes[0].activeTab)
        // Removing the active last tab moves to the one before it; the last tab can't be removed.
        vm.removeFromHistory(0, 5)
        assertEquals(4, vm.stateFlow.value.panes[0].activeTab)
        repeat(6) { vm.removeFromHistory(0, 0) }
        assertEquals(1, vm.stateFlow.value.panes[0].tabs.size)

        vm.setSplitFraction(0.95f)
        assertEquals(0.8f, vm.stateFlow.value.splitFraction)
        vm.swapPanes()
        assertEquals(0.2f, vm.stateFlow.value.splitFraction, 0.0001f)
        assertEquals(1, vm.stateFlow.value.focusedIndex)
        // Once flipped by hand, the orientation no longer follows the width.
        vm.toggleOrientation()
        vm.setWideLayout(true)
        assertEquals(SplitOrientation.HORIZONTAL, vm.stateFlow.value.orientation)
    }

    // --- Search ---

    private fun searchIn(root: File): SearchViewModel {
        // The all-files-access check reads the first shared volume, which Robolectric adds on request.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        val container = (app as FyloApplication).appContainer
        return StorageRepository(app, null).let {
            SearchViewModel(it, root.path, ContentSearchEngine(it), container.semanticSearch, container.imageSemanticSearch, false, null)
        }
    }

    /** Job: a name search finds the file; in advanced mode the words inside a text file find it too. */
    @Test
    fun searchFindsFilesByNameAndInContents() {
        val root = tmp.newFolder("Search")
        File(root, "Quarterly report.pdf").writeText("%PDF")
        File(root, "notes.txt").writeText("remember the invoice for March")
        val vm = searchIn(root)
        vm.setQuery("report")
        waitRunning("name results") { vm.uiState.value.results.isNotEmpty() && !vm.uiState.value.isSearching }
        assertEquals(listOf("Quarterly report.pdf"), vm.uiState.value.results.map { it.name })

        vm.setAdvancedMode(true)
        vm.setQuery("invoice")
        // The earlier results stay listed until the new search (after its debounce) replaces them.
        waitRunning("content results") { vm.uiState.value.results.map { it.name } == listOf("notes.txt") }
        waitRunning("the search to end") { !vm.uiState.value.isSearching }
        assertEquals(listOf("notes.txt"), vm.uiState.value.results.map { it.name })
    }

    /**
     * Job: search follows the AI Lab's meaning-search switch. Turning it on while a query is shown
     * reruns the search with the meaning pass (no model installed: no meaning matches, and the name
     * results stay); the switch and model state are mirrored into the screen state.
     */
    @Test
    fun searchFollowsTheMeaningSearchSwitch() {
        val root = tmp.newFolder("Meaning")
        File(root, "budget plan.txt").writeText("x")
        val vm = searchIn(root)
        val labs = (app as FyloApplication).appContainer.labsSettings
        assertFalse(vm.uiState.value.semanticEnabled)
        assertEquals((app as FyloApplication).appContainer.semanticSearch.modelState.value.phase, vm.uiState.value.semanticModelState)
        vm.setQuery("budget")
        waitRunning("name results") { vm.uiState.value.results.isNotEmpty() && !vm.uiState.value.isSearching }
        assertNull(vm.uiState.value.semanticResults)

        labs.setSemanticEnabled(true)
        waitRunning("the switch") { vm.uiState.value.semanticEnabled }
        waitRunning("the meaning pass") { vm.uiState.value.semanticResults != null && !vm.uiState.value.isSearching }
        assertEquals(emptyList<FileEntry>(), vm.uiState.value.semanticResults)
        assertEquals(listOf("budget plan.txt"), vm.uiState.value.results.map { it.name })

        labs.setSemanticEnabled(false)
        waitRunning("the switch off") { !vm.uiState.value.semanticEnabled }
        // Switched off, a new search runs no meaning pass.
        vm.setQuery("plan")
        waitRunning("name results") { vm.uiState.value.results.isNotEmpty() && !vm.uiState.value.isSearching }
        assertNull(vm.uiState.value.semanticResults)
    }

    /** Voice search needs Whisper Tiny switched on: without it, start reports so and records nothing. */
    @Test
    fun voiceSearchReportsAnInactiveModel() {
        val voice = (app as FyloApplication).appContainer.voiceSearch
        // The engine's watchers reset it once on start-up (model not installed); let that pass first.
        Thread.sleep(500)
        voice.start()
        assertEquals(VoicePhase.ERROR, voice.stateFlow.value.phase)
        assertEquals("Whisper Tiny is not active. Typed search remains available.", voice.stateFlow.value.message)
        DismissErrorRef(voice).invoke()
        assertEquals(VoicePhase.IDLE, voice.stateFlow.value.phase)
    }

    @Test
    fun blankQueryWithFiltersListsMatchingFilesOnly() {
        val root = tmp.newFolder("Filtered")
        File(root, "a.pdf").writeText("x")
        File(root, "b.txt").writeText("y")
        File(root, "Sub.pdf").mkdirs()
        val vm = searchIn(root)
        vm.setFilters(SearchFilters(extensions = setOf("pdf")))
        waitRunning("filter results") { vm.uiState.value.results.isNotEmpty() && !vm.uiState.value.isSearching }
        // A folder never passes an extension filter, even one named like a file.
        assertEquals(listOf("a.pdf"), vm.uiState.value.results.map { it.name })
        vm.resetFilters()
        waitRunning("cleared results") { vm.uiState.value.results.isEmpty() }
    }

    @Test
    fun searchFiltersApplyTagsSizeAndDate() {
        val now = 1_700_000_000_000L
        fun entry(name: String, size: Long, modified: Long, dir: Boolean = false) =
            FileEntry("/s/$name", name, "/s/$name", "/s", dir, size, modified, null, FileCategory.OTHER, false)
        val big = entry("big.bin", 2L shl 20, now)
        assertTrue(SearchFilters(size = SizeFilter.OVER_1_MB).matches(big, now, emptyMap()))
        assertTrue(SearchFilters(size = SizeFilter.OVER_1_MB).matches(entry("edge.bin", 1L shl 20, now), now, emptyMap()))
        assertFalse(SearchFilters(size = SizeFilter.OVER_10_MB).matches(big, now, emptyMap()))
        // The week cutoff keeps an entry exactly 7 days old and drops one a millisecond older.
        assertTrue(SearchFilters(date = DateFilter.WEEK).matches(entry("w", 1, now - 7 * 86_400_000L), now, emptyMap()))
        assertFalse(SearchFilters(date = DateFilter.WEEK).matches(entry("w", 1, now - 7 * 86_400_000L - 1), now, emptyMap()))
        assertFalse(SearchFilters(date = DateFilter.TODAY).matches(entry("unknown", 1, 0L), now, emptyMap()))
        assertFalse(SearchFilters(kind = KindFilter.FILES).matches(entry("d", 0, now, dir = true), now, emptyMap()))
        val work = Tag("t1", "Work", TagColor.BLUE)
        assertTrue(SearchFilters(tagIds = setOf("t1")).matches(big, now, mapOf(big.path to listOf(work))))
        assertFalse(SearchFilters(tagIds = setOf("t1")).matches(big, now, emptyMap()))
        assertEquals(setOf("mp3", "flac", "ogg"), SearchFilters.parseExtensions(" .MP3, *.flac;ogg"))
        assertEquals(3, SearchFilters(extensions = setOf("a"), size = SizeFilter.OVER_1_GB, tagIds = setOf("x")).countActiveFilters())
    }

    // --- Category lists ---

    /** Job: a category list opens with its title, and with nothing indexed shows its empty state. */
    @Test
    fun categoryListOpensWithItsTitle() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (app as FyloApplication).appContainer
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                MaterialTheme { CategoryFilesScreen(FileCategory.DOCUMENT, onBack = {}, onOpenFile = {}) }
            }
        }
        val texts = Screen.settle(activity) { it.contains("No Documents") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Documents", "No Documents")))
    }

    // --- Analyzer, duplicates, memory cleaner ---

    /** Job: the analyzer sums the storage by category and lists the biggest files and folders first. */
    @Test
    fun analyzerListsTheBiggestFirst() {
        val root = storageRoot()
        File(root, "Movies").mkdirs()
        File(root, "Movies/film.mp4").writeBytes(ByteArray(50_000))
        File(root, "Docs").mkdirs()
        File(root, "Docs/a.txt").writeBytes(ByteArray(1_000))
        val storage = StorageRepository(app, null)
        val vm = AnalyzerViewModel(storage, bin(), FileOperations(), SettingsRepository(app))
        vm.openFolder(storage.externalRoot())
        waitRunning("the analysis") { vm.folderContents.value != null && vm.mapEntries.value != null }
        val contents = vm.folderContents.value!!
        assertEquals(listOf("film.mp4", "a.txt"), contents.entries.map { it.name })
        assertEquals(51_000L, contents.analysis.totalBytes)
        assertEquals(listOf("Movies", "Docs"), vm.mapEntries.value!!.map { it.name })
        vm.refreshSelection()
        assertEquals(contents.entries.map { it.path }.toSet(), vm.selectedPaths.value)
    }

    /** Job: the duplicate finder groups identical files and offers only the copies for removal. */
    @Test
    fun duplicateFinderRemovesOnlyTheCopies() {
        val root = storageRoot()
        val bytes = ByteArray(4_096) { it.toByte() }
        File(root, "a").mkdirs()
        File(root, "a/photo.jpg").writeBytes(bytes)
        File(root, "b").mkdirs()
        File(root, "b/photo copy.jpg").writeBytes(bytes)
        File(root, "other.jpg").writeBytes(ByteArray(4_096))
        val storage = StorageRepository(app, null)
        val vm = DuplicateFinderViewModel(storage, bin(), StorageCleanupScanner(app, storage), FileOperations(), SettingsRepository(app))
        waitRunning("the scan") { vm.groupsFlow.value != null }
        val group = vm.groupsFlow.value!!.single()
        assertEquals(2, group.files.size)
        vm.selectAllDuplicates()
        assertEquals(setOf(group.others.single().path), vm.selectedPathsFlow.value)
        var message: String? = null
        vm.recycleSelected { message = it }
        // A group left with one file is no group any more.
        waitRunning("the removal") { vm.groupsFlow.value!!.isEmpty() }
        assertEquals("Moved 1 duplicate(s) to recycle bin", message)
        assertTrue(File(group.keeper.path).exists())
        assertFalse(File(group.others.single().path).exists())
    }

    /** Job: the memory cleaner finds junk and duplicate copies; cleaning a section keeps the originals. */
    @Test
    fun memoryCleanerCleansJunkAndCopies() {
        val root = storageRoot()
        File(root, "empty.txt").writeText("")
        val big = ByteArray(70_000) { (it % 7).toByte() }
        File(root, "Music").mkdirs()
        File(root, "Music/song.mp3").writeBytes(big)
        File(root, "Download").mkdirs()
        File(root, "Download/song.mp3").writeBytes(big)
        val storage = StorageRepository(app, null)
        val vm = MemoryCleanerViewModel(storage, bin(), FileOperations(), SettingsRepository(app), StorageCleanupScanner(app, storage))
        waitRunning("the scan") {
            val sections = vm.uiState.value.sections
            sections.isNotEmpty() && sections.none { it.isLoading }
        }
        val sections = vm.uiState.value.sections.associateBy { it.kind }
        assertEquals(listOf("empty.txt"), sections.getValue(SectionKind.JUNK).files.map { it.name })
        val copies = sections.getValue(SectionKind.DUPLICATES).allFiles
        assertEquals(1, copies.size)
        vm.toggleSection(SectionKind.DUPLICATES)
        vm.toggleSection(SectionKind.JUNK)
        assertEquals(2, vm.uiState.value.selected.size)
        var result: CleanResult? = null
        vm.clean { result = it }
        waitRunning("the clean") { result != null }
        assertEquals(CleanResult.Trashed(2), result)
        assertFalse(File(copies.single().path).exists())
        assertEquals(1, listOf(File(root, "Music/song.mp3"), File(root, "Download/song.mp3")).count { it.exists() })
        assertTrue(vm.uiState.value.sections.first { it.kind == SectionKind.DUPLICATES }.groups.isEmpty())
    }

    private fun launchTool(title: String): com.elmedor.fylofilemanager.MainActivity {
        runBlocking(Dispatchers.IO) { (app as FyloApplication).appContainer.settingsRepository.setOnboardingComplete(true) }
        val activity = Screen.launch()
        Screen.tap(activity, app.getString(R.string.route_tools))
        Screen.tap(activity, title)
        return activity
    }

    /** Job: Tools > Junk finder deletes the picked junk and says how many files went. */
    @Test
    fun junkFinderReportsTheNumberDeleted() {
        val junk = File(storageRoot(), "cache.tmp").apply { writeText("x") }
        val activity = launchTool("Junk finder")
        // The scan picks every junk file it finds.
        Screen.tap(activity, "Delete 1")
        Screen.tap(activity, app.getString(R.string.delete))
        val texts = Screen.settle(activity) { "Deleted 1 items" in it }
        assertTrue(texts.toString(), "Deleted 1 items" in texts && !junk.exists())
        Screen.close()
    }

    /** Job: the analyzer's Leave out takes the folder out of the total and the by-size list at once. */
    @Test
    fun analyzerLeaveOutDropsTheFolder() {
        val root = storageRoot()
        File(root, "Movies").mkdirs()
        File(root, "Movies/film.mp4").writeBytes(ByteArray(50_000))
        File(root, "a.txt").writeBytes(ByteArray(1_000))
        val activity = launchTool("Storage analyzer")
        Screen.settle(activity) { "49.8 KB" in it }
        Screen.tap(activity, "Leave out")
        val texts = Screen.settle(activity) { "49.8 KB" !in it && "Movies" !in it }
        assertTrue(texts.toString(), "49.8 KB" !in texts && "48.8 KB" !in texts && "Movies" !in texts && "a.txt" in texts)
        Screen.close()
    }
}
