package unnamed

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import com.elmedor.fylofilemanager.data.chat.Event
import com.elmedor.fylofilemanager.data.chat.LocalLlmRuntimeFactory
import com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the on-device AI features rest on, run on small data each test makes. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    private fun tempDir(): File = Files.createTempDirectory("ai-test").toFile()

    @Test
    fun wordPieceSplitsLowercasesAndStripsAccents() {
        val vocab = File(tempDir(), "vocab.txt").apply {
            writeText(listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "play", "##ing", "cafe", ",", "!").joinToString("\n"))
        }
        val tokenizer = WordPieceTokenizer.loadVocabulary(vocab)
        val encoded = tokenizer.encode("Playing  CAFÉ, xyz!")
        assertEquals(listOf(2L, 4L, 5L, 6L, 7L, 1L, 8L, 3L), encoded.tokenIds.toList())
        assertTrue(encoded.attentionMask.all { it == 1L })
        assertTrue(encoded.tokenTypeIds.all { it == 0L })
        // The separator always keeps its slot when the sequence is cut.
        assertEquals(listOf(2L, 4L, 5L, 3L), tokenizer.encode("playing playing", maxSequenceLength = 4).tokenIds.toList())
    }

    @Test
    fun clipTokenizerMergesPairsInRankOrder() {
        val dir = tempDir()
        val vocab = File(dir, "vocab.json").apply {
            writeText("""{"<|startoftext|>":0,"<|endoftext|>":1,"h":2,"i</w>":3,"hi</w>":4,"a</w>":5,"c":6,"at</w>":7,"t</w>":8,"cat</w>":9,"a":10}""")
        }
        val merges = File(dir, "merges.txt").apply { writeText("#version: 0.2\nh i</w>\na t</w>\nc at</w>\n") }
        val tokenizer = ClipTokenizer.create(vocab, merges)
        val encoded = tokenizer.tokenize("Hi   CAT a")
        assertEquals(listOf(0L, 4L, 9L, 5L, 1L), encoded.inputIds().toList())
        assertEquals(5, encoded.attentionMask().size)
    }

    @Test
    fun pluginArtifactsMustBePinnedHttpsSingleNames() {
        val sha = "a".repeat(64)
        PluginArtifact("model.onnx", 10L, "https://example.invalid/model.onnx", sha256 = sha)
        listOf(
            { PluginArtifact("dir/model.onnx", 10L, "https://example.invalid/m", sha256 = sha) },
            { PluginArtifact("model.onnx", 0L, "https://example.invalid/m", sha256 = sha) },
            { PluginArtifact("model.onnx", 10L, "http://example.invalid/m", sha256 = sha) },
            { PluginArtifact("model.onnx", 10L, "https://example.invalid/m") },
            { PluginArtifact("model.onnx", 10L, "https://example.invalid/m", sha256 = sha, gitBlobSha1 = "b".repeat(40)) },
            { PluginArtifact("model.onnx", 10L, "https://example.invalid/m", sha256 = "XYZ") },
        ).forEach { make -> assertTrue(runCatching { make() }.exceptionOrNull() is IllegalArgumentException) }
        // Every pack the catalog pins has valid artifacts and one descriptor per id.
        assertEquals(ModelId.entries.size, FeatureCatalog.catalog.map { it.id }.toSet().size)
    }

    @Test
    fun pluginSwitchesKeepCatalogFeaturesOffAndPersist() {
        val context = RuntimeEnvironment.getApplication()
        val store = PluginSettingsStore(context)
        val refused = store.setFeatureEnabled(ModelId.GOOGLE_DRIVE, true)
        assertFalse(refused.success)
        assertFalse(store.settings.isEnabled(ModelId.GOOGLE_DRIVE))
        assertTrue(store.setFeatureEnabled(ModelId.QWEN_LOCAL_CHAT, true).success)
        assertTrue(store.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT))
        store.close()
        assertTrue(PluginSettingsStore(context).settings.isEnabled(ModelId.QWEN_LOCAL_CHAT))
    }

    @Test
    fun chatRefusesToAnswerWhileThePluginIsOff() {
        val context = RuntimeEnvironment.getApplication()
        val plugins = PluginSettingsStore(context)
        val semantic = SemanticModelManager(context)
        val runtime = LocalLlmRuntimeFactory.create()
        // This host is not an arm64-v8a device, so the factory hands out the unavailable runtime,
        // whose only answer is its reason.
        assertFalse(runtime.availability.available)
        val events = runBlocking { runtime.stream(LocalGenerationRequest(File("x.gguf"), "hi", 1024, 16)).toList() }
        assertEquals(listOf<Event>(Event.Error(runtime.availability.detail)), events)

        val catalog = LocalModelCatalog(
            mapOf(
                ModelId.QWEN_LOCAL_CHAT to StorageRequirements.qwenLocalPack(context),
                ModelId.QWEN_SMALL_CHAT to StorageRequirements.qwenSmallPack(context),
            ),
        ) { LocalModelCatalog.defaultId }
        val engine = PdfRagChatEngine(context, semantic, MiniLmSentenceEmbedder(semantic), catalog, runtime, plugins)
        // With the plugin off the engine first stops any work; questions wait for that stop.
        runBlocking { withTimeout(10_000) { engine.state.first { it.status.startsWith("Stopped") } } }
        Thread.sleep(200)
        engine.ask("What does the report say?")
        val state = runBlocking { withTimeout(10_000) { engine.state.first { it.phase == PdfChatPhase.ERROR } } }
        assertEquals("Enable the local-chat plugin before generating an answer.", state.error)
        assertTrue(state.messages.isEmpty())
    }

    @Test
    fun chatDurationsReadAsMinutesAndSeconds() {
        val context = RuntimeEnvironment.getApplication()
        val semantic = SemanticModelManager(context)
        val engine = PdfRagChatEngine(
            context, semantic, MiniLmSentenceEmbedder(semantic),
            LocalModelCatalog(mapOf(ModelId.QWEN_SMALL_CHAT to StorageRequirements.qwenSmallPack(context))) { "" },
            LocalLlmRuntimeFactory.create(), PluginSettingsStore(context),
        )
        assertEquals("2m 5s", engine.formatDuration(125_000L))
        assertEquals("0s", engine.formatDuration(-5L))
    }

    // -- screens of the AI jobs, shown with the app's container ----------------------------------

    private val container get() = (RuntimeEnvironment.getApplication() as FyloApplication).component

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalAppContainer provides container) { content() } }
        return activity
    }

    /** Taps the first node whose text is [label], as a user would. */
    private fun tap(activity: ComponentActivity, label: String) {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun find(node: SemanticsNode): SemanticsNode? {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            if (text == label && node.config.contains(SemanticsActions.OnClick)) return node
            return node.children.firstNotNullOfOrNull(::find)
        }
        fun clickable(node: SemanticsNode): SemanticsNode? {
            var current: SemanticsNode? = node
            while (current != null && !current.config.contains(SemanticsActions.OnClick)) current = current.parent
            return current
        }
        fun findText(node: SemanticsNode): SemanticsNode? {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            if (text == label) return node
            return node.children.firstNotNullOfOrNull(::findText)
        }
        val root = roots(activity.window.decorView).first().semanticsOwner.unmergedRootSemanticsNode
        val target = find(root) ?: findText(root)?.let(::clickable) ?: error("No '$label' to tap")
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun pdfChatScreenAsksForConsentThenReportsTheRuntime() {
        val activity = show { PdfChatScreen(onBack = {}) }
        val texts = Screen.settle(activity) { it.contains("Enable on-device chat") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Private on-device chat", "Chat runs entirely on this phone")))
        tap(activity, "Enable on-device chat")
        assertTrue(container.pluginPreferences.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT))
        // Chat is enabled now, but this host has no arm64 runtime: the hero says why.
        val after = Screen.settle(activity) { list -> list.any { it.startsWith("Local Qwen generation requires") } }
        assertTrue(after.toString(), after.any { it.startsWith("Local Qwen generation requires") })
    }

    @Test
    fun enhancerDecodesThePickedImageAndCleanupReleasesIt() {
        val file = File(tempDir(), "photo.png")
        val source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        file.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val counter = BitmapRefCounter()
        val generation = mutableLongStateOf(1L)
        val original = mutableStateOf<Bitmap?>(null)
        val enhanced = mutableStateOf<EnhancedResult?>(null)
        val status = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        val job = mutableStateOf<Job?>(null)
        runBlocking(Dispatchers.IO) {
            DecodeUriTask(
                1L, counter, RuntimeEnvironment.getApplication(), Uri.fromFile(file), generation, original, enhanced,
                mutableFloatStateOf(0f), status, error, busy, job,
            ).run()
        }
        assertNull(error.value)
        assertEquals(40, original.value!!.width)
        assertEquals("Ready · 40×30. The original will not be overwritten.", status.value)
        assertFalse(busy.value)
        // A decode that finishes after a newer pick leaves the screen alone.
        val stale = mutableStateOf<Bitmap?>(null)
        runBlocking(Dispatchers.IO) {
            DecodeUriTask(0L, counter, RuntimeEnvironment.getApplication(), Uri.fromFile(file), generation, stale, enhanced,
                mutableFloatStateOf(0f), status, error, busy, job).run()
        }
        assertNull(stale.value)

        val pending = mutableStateOf<EnhancedResult?>(null)
        EnhancerCleanupEffect(counter, job, mutableStateOf(null), mutableStateOf(null), original, enhanced, pending, generation).dispose()
        assertNull(original.value)
        assertEquals(2L, generation.longValue)
        // Once the screen is gone the counter takes no more bitmaps.
        assertFalse(counter.adopt(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun enhancerAndPortraitScreensShowTheirModelState() {
        val enhancer = show { ImageEnhancerScreen(onBack = {}) }
        val texts = Screen.settle(enhancer) { it.contains("Tiled Real-ESRGAN") }
        assertTrue(texts.toString(), texts.contains("Off by default. Enable this plugin before local inference."))
        tap(enhancer, "Enable")
        assertTrue(container.pluginPreferences.settings.isEnabled(ModelId.REAL_ESRGAN))

        val portrait = show { PortraitCutoutScreen(onBack = {}) }
        val portraitTexts = Screen.settle(portrait) { it.contains("Portrait model") }
        assertTrue(portraitTexts.toString(), portraitTexts.containsAll(listOf("Choose portrait", "Install / resume", "Cancel partial")))
    }

    @Test
    fun pluginScreensListTheCatalogueAndOpenAPack() {
        var opened: ModelId? = null
        val list = show { PluginsScreen(onBack = {}, onPluginClick = { opened = it }, onOpenSettings = {}) }
        val texts = Screen.settle(list) { it.contains(FeatureCatalog.entryFor(ModelId.REAL_ESRGAN).title) }
        assertTrue(texts.toString(), texts.contains("Plugins"))
        tap(list, FeatureCatalog.entryFor(ModelId.REAL_ESRGAN).title)
        assertEquals(ModelId.REAL_ESRGAN, opened)

        val detail = show { PluginDetailScreen(pluginId = "REAL_ESRGAN", onBack = {}, onOpenFeature = {}, onOpenAiLab = {}) }
        val detailTexts = Screen.settle(detail) { it.contains("Model pack") }
        // This host reports no free storage, so the pack's gate blocks the download and offers a
        // recheck; without Pro the switch row names the entitlement.
        assertTrue(detailTexts.toString(), detailTexts.containsAll(listOf("Model pack", " Recheck device requirements", "Included with Fylo Pro")))
        assertEquals("image_enhancer", pluginFeatureRoute(ModelId.REAL_ESRGAN))
        assertEquals("pdf_chat", pluginFeatureRoute(ModelId.QWEN_SMALL_CHAT))
        assertNull(pluginFeatureRoute(ModelId.GOOGLE_DRIVE))
    }

    @Test
    fun aiLabSwitchesPersistAndTheBenchmarkTimesTheStorage() {
        val activity = show { LabsScreen(onBack = {}) }
        val texts = Screen.settle(activity) { it.contains("Semantic search") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Experimental features", "Semantic search", "Image search")))

        val vm = LabsViewModel(
            container.labsSettings, container.storage, {}, container.semanticSearch, container.imageSemanticSearch,
            container.transferManager,
        )
        vm.setSemanticEnabled(true)
        vm.setSearchMode(SearchMode.CONTENT)
        val reloaded = SettingsHolder(RuntimeEnvironment.getApplication()).currentSettings()
        assertTrue(reloaded.semanticSearchEnabled)
        assertEquals(SearchMode.CONTENT, reloaded.searchMode)
        val timings = runBlocking(Dispatchers.IO) { vm.benchmark() }
        assertEquals(listOf("Storage directory read", "Indexed filename search", "Cache statistics read", "Heap sample"), timings.map { it.label })
    }

    @Test
    fun semanticSearchNeedsItsSwitchAndModelAndReadsBoundedSnippets() {
        val dir = tempDir()
        val text = File(dir, "notes.txt").apply { writeText("quarterly budget ".repeat(400)) }
        val entry = FileItem(text.path, text.name, text.path, dir.path, false, text.length(), text.lastModified(), "text/plain", FileCategory.TEXT, false)
        val snippet = runBlocking(Dispatchers.IO) { DocumentSearcher().extractSnippet(entry, 100) }
        assertEquals("quarterly budget ".repeat(400).take(100), snippet)
        val binary = File(dir, "a.bin").apply { writeBytes(ByteArray(10)) }
        assertEquals("", runBlocking(Dispatchers.IO) { DocumentSearcher().extractSnippet(entry.copy(name = binary.name, path = binary.path, sizeBytes = 10), 100) })

        // Off by default, and with no model installed, a query finds nothing.
        val engine = container.semanticSearch
        assertFalse(engine.isSearchReady())
        assertTrue(runBlocking(Dispatchers.IO) { engine.search("budget") }.isEmpty())
        // Image search follows both the lab switch and the plugin switch.
        val images = container.imageSemanticSearch
        container.labsSettings.setImageSearchEnabled(true)
        Thread.sleep(300)
        assertFalse(images.semanticEnabled.value)
        assertTrue(container.pluginPreferences.setFeatureEnabled(ModelId.TINYCLIP_IMAGE_SEARCH, true).success)
        val end = System.currentTimeMillis() + 5_000
        while (!images.semanticEnabled.value && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(images.semanticEnabled.value)
    }
}
