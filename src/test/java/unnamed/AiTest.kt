/*
 * Robolectric tests of the on-device AI features: the WordPiece and CLIP tokenizers, the rules for
 * pinned plugin artifacts, the persisted plugin switches, the chat engine's gates, the AI tool
 * screens, model-pack download with resume, verification and delete, and the paid-route gate. Each
 * test builds its own inputs in temp directories. Model files come from a loopback HTTP server
 * that the https handler is rerouted to. Screens are shown with the application's container
 * provided as LocalAppContainer and driven through their semantics nodes. Asynchronous results are
 * awaited by polling state flows or values, with timeouts.
 */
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
import androidx.compose.material3.Text
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
    /**
     * Each call makes a fresh directory, so files written by one test never collide with
     * another's.
     */
    private fun tempDir(): File = Files.createTempDirectory("ai-test").toFile()

    @Test
    fun wordPieceSplitsLowercasesAndStripsAccents() {
        val vocab = File(tempDir(), "vocab.txt").apply {
            // Line order gives the ids: [PAD]=0, [UNK]=1, [CLS]=2, [SEP]=3, play=4, ##ing=5,
            // cafe=6, comma=7, exclamation mark=8.
            writeText(listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "play", "##ing", "cafe", ",", "!").joinToString("\n"))
        }
        val tokenizer = WordPieceTokenizer.loadVocabulary(vocab)
        // Traced: lowercasing and accent stripping turn CAFÉ into cafe, Playing splits into play
        // and ##ing, punctuation is split off, xyz has no piece and becomes [UNK], and the double
        // space adds nothing. Wrapped in [CLS] and [SEP] this gives 2, 4, 5, 6, 7, 1, 8, 3.
        val encoded = tokenizer.encode("Playing  CAFÉ, xyz!")
        assertEquals(listOf(2L, 4L, 5L, 6L, 7L, 1L, 8L, 3L), encoded.tokenIds.toList())
        assertTrue(encoded.attentionMask.all { it == 1L })
        // An all-ones mask means no padding was added, and all-zero type ids mean the single input
        // counts as the first segment.
        assertTrue(encoded.tokenTypeIds.all { it == 0L })
        // The separator always keeps its slot when the sequence is cut.
        assertEquals(listOf(2L, 4L, 5L, 3L), tokenizer.encode("playing playing", maxSequenceLength = 4).tokenIds.toList())
    }

    @Test
    fun clipTokenizerMergesPairsInRankOrder() {
        val dir = tempDir()
        val vocab = File(dir, "vocab.json").apply {
            // Pieces that end a word carry the </w> suffix, so a</w> (id 5) and a bare a (id 10)
            // are different tokens.
            writeText("""{"<|startoftext|>":0,"<|endoftext|>":1,"h":2,"i</w>":3,"hi</w>":4,"a</w>":5,"c":6,"at</w>":7,"t</w>":8,"cat</w>":9,"a":10}""")
        }
        // The first line is a version header; merge rank follows line order: h + i</w> first, then
        // a + t</w>, then c + at</w>.
        val merges = File(dir, "merges.txt").apply { writeText("#version: 0.2\nh i</w>\na t</w>\nc at</w>\n") }
        val tokenizer = ClipTokenizer.create(vocab, merges)
        // Traced: the text is lowercased and split on whitespace into hi, cat and a. For hi, h +
        // i</w> gives hi</w> (4). For cat, the pieces are c, a, t</w>; a + t</w> outranks c +
        // at</w>, giving c, at</w>, then cat</w> (9). For a, the piece is a</w> (5). Framed by 0
        // and 1, the result is 0, 4, 9, 5, 1.
        val encoded = tokenizer.tokenize("Hi   CAT a")
        assertEquals(listOf(0L, 4L, 9L, 5L, 1L), encoded.inputIds().toList())
        // The mask is as long as the ids, so the sequence is not padded to a fixed length.
        assertEquals(5, encoded.attentionMask().size)
    }

    @Test
    fun pluginArtifactsMustBePinnedHttpsSingleNames() {
        // 64 hex characters, the length of a SHA-256 digest written in hex; only its form is
        // checked here.
        val sha = "a".repeat(64)
        PluginArtifact("model.onnx", 10L, "https://example.invalid/model.onnx", sha256 = sha)
        // Each lambda breaks exactly one rule: a name with a directory, a size of zero, plain
        // http, no hash at all, two hashes at once, and a hash that is not 64 hex digits. Each
        // must throw IllegalArgumentException.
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
        // GOOGLE_DRIVE cannot be switched on through this store: the result reports failure and
        // the setting stays off.
        val refused = store.setFeatureEnabled(ModelId.GOOGLE_DRIVE, true)
        assertFalse(refused.success)
        assertFalse(store.settings.isEnabled(ModelId.GOOGLE_DRIVE))
        assertTrue(store.setFeatureEnabled(ModelId.QWEN_LOCAL_CHAT, true).success)
        assertTrue(store.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT))
        // Closing the store and opening a new one on the same context shows the switch was written
        // to storage, not only held in memory.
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
        // The unavailable runtime's stream emits a single Error event carrying its availability
        // detail, and nothing else.
        val events = runBlocking { runtime.stream(LocalGenerationRequest(File("x.gguf"), "hi", 1024, 16)).toList() }
        assertEquals(listOf<Event>(Event.Error(runtime.availability.detail)), events)

        // Both packs come from StorageRequirements, and the selector lambda picks
        // LocalModelCatalog.defaultId.
        val catalog = LocalModelCatalog(
            mapOf(
                ModelId.QWEN_LOCAL_CHAT to StorageRequirements.qwenLocalPack(context),
                ModelId.QWEN_SMALL_CHAT to StorageRequirements.qwenSmallPack(context),
            ),
        ) { LocalModelCatalog.defaultId }
        val engine = PdfRagChatEngine(context, semantic, MiniLmSentenceEmbedder(semantic), catalog, runtime, plugins)
        // With the plugin off the engine first stops any work; questions wait for that stop.
        runBlocking { withTimeout(10_000) { engine.state.first { it.status.startsWith("Stopped") } } }
        // A short pause so the stop has settled before the question is asked.
        Thread.sleep(200)
        engine.ask("What does the report say?")
        val state = runBlocking { withTimeout(10_000) { engine.state.first { it.phase == PdfChatPhase.ERROR } } }
        // The refusal lands in error, and the question is not added to messages.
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
        // Traced: 125,000 ms is 125 s, which is 2 minutes and 5 seconds; a negative duration is
        // shown as 0s.
        assertEquals("2m 5s", engine.formatDuration(125_000L))
        assertEquals("0s", engine.formatDuration(-5L))
    }

    // -- screens of the AI jobs, shown with the app's container ----------------------------------

    private val container get() = (RuntimeEnvironment.getApplication() as FyloApplication).component

    /**
     * Hosts content in a plain ComponentActivity with the app container provided, without the
     * MaterialTheme wrapper that Screen.show adds.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalAppContainer provides container) { content() } }
        return activity
    }

    /** Taps the first node whose text is [label], as a user would. */
    private fun tap(activity: ComponentActivity, label: String) {
        // Collects the Compose root views in the window's view tree, depth first.
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // First choice: a node whose joined text equals label and that carries OnClick itself.
        fun find(node: SemanticsNode): SemanticsNode? {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            if (text == label && node.config.contains(SemanticsActions.OnClick)) return node
            return node.children.firstNotNullOfOrNull(::find)
        }
        // Walks up through the parents to the first node with an OnClick action, or null past the
        // root.
        fun clickable(node: SemanticsNode): SemanticsNode? {
            var current: SemanticsNode? = node
            while (current != null && !current.config.contains(SemanticsActions.OnClick)) current = current.parent
            return current
        }
        // Fallback for text held in a child of the clickable node, such as a label nested inside a
        // button.
        fun findText(node: SemanticsNode): SemanticsNode? {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            if (text == label) return node
            return node.children.firstNotNullOfOrNull(::findText)
        }
        // Only the first Compose root of the activity window is searched, so nodes in dialog or
        // sheet windows are not found here.
        val root = roots(activity.window.decorView).first().semanticsOwner.unmergedRootSemanticsNode
        // Prefers a clickable text node, then the nearest clickable ancestor of a plain text node;
        // if neither exists, the test fails with the label in the message.
        val target = find(root) ?: findText(root)?.let(::clickable) ?: error("No '$label' to tap")
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun pdfChatScreenAsksForConsentThenReportsTheRuntime() {
        val activity = show { PdfChatScreen(onBack = {}) }
        // Waits until the consent button's text shows.
        val texts = Screen.settle(activity) { it.contains("Enable on-device chat") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Private on-device chat", "Chat runs entirely on this phone")))
        tap(activity, "Enable on-device chat")
        // Tapping the button writes the switch through the container's plugin preferences, which
        // this reads back.
        assertTrue(container.pluginPreferences.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT))
        // Chat is enabled now, but this host has no arm64 runtime: the hero says why.
        val after = Screen.settle(activity) { list -> list.any { it.startsWith("Local Qwen generation requires") } }
        assertTrue(after.toString(), after.any { it.startsWith("Local Qwen generation requires") })
    }

    @Test
    fun enhancerDecodesThePickedImageAndCleanupReleasesIt() {
        // A blank 40×30 PNG in a temp directory plays the picked image.
        val file = File(tempDir(), "photo.png")
        val source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        file.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val counter = BitmapRefCounter()
        // Generation 1 is the current pick, and a task started with another number counts as
        // stale.
        val generation = mutableLongStateOf(1L)
        val original = mutableStateOf<Bitmap?>(null)
        val enhanced = mutableStateOf<EnhancedResult?>(null)
        val status = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        val job = mutableStateOf<Job?>(null)
        runBlocking(Dispatchers.IO) {
            // The task's first argument, 1, matches the current generation, so it publishes the
            // bitmap and the status and clears busy.
            DecodeUriTask(
                1L, counter, RuntimeEnvironment.getApplication(), Uri.fromFile(file), generation, original, enhanced,
                mutableFloatStateOf(0f), status, error, busy, job,
            ).run()
        }
        assertNull(error.value)
        assertEquals(40, original.value!!.width)
        // The 40×30 in the status comes from the decoded bitmap's width and height.
        assertEquals("Ready · 40×30. The original will not be overwritten.", status.value)
        assertFalse(busy.value)
        // A decode that finishes after a newer pick leaves the screen alone.
        val stale = mutableStateOf<Bitmap?>(null)
        runBlocking(Dispatchers.IO) {
            // Started with generation 0 while the current one is 1, so its result is dropped and
            // stale stays null.
            DecodeUriTask(0L, counter, RuntimeEnvironment.getApplication(), Uri.fromFile(file), generation, stale, enhanced,
                mutableFloatStateOf(0f), status, error, busy, job).run()
        }
        assertNull(stale.value)

        val pending = mutableStateOf<EnhancedResult?>(null)
        // Disposing the cleanup effect clears the original bitmap and raises generation from 1 to
        // 2, so any decode still running counts as stale.
        EnhancerCleanupEffect(counter, job, mutableStateOf(null), mutableStateOf(null), original, enhanced, pending, generation).dispose()
        assertNull(original.value)
        assertEquals(2L, generation.longValue)
        // Once the screen is gone the counter takes no more bitmaps.
        assertFalse(counter.adopt(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun enhancerAndPortraitScreensShowTheirModelState() {
        val enhancer = show { ImageEnhancerScreen(onBack = {}) }
        // Waits until the model's name shows.
        val texts = Screen.settle(enhancer) { it.contains("Tiled Real-ESRGAN") }
        assertTrue(texts.toString(), texts.contains("Off by default. Enable this plugin before local inference."))
        // Tapping Enable sets REAL_ESRGAN in the container's plugin preferences.
        tap(enhancer, "Enable")
        assertTrue(container.pluginPreferences.settings.isEnabled(ModelId.REAL_ESRGAN))

        // A second activity with its own screen, separate from the enhancer's.
        val portrait = show { PortraitCutoutScreen(onBack = {}) }
        val portraitTexts = Screen.settle(portrait) { it.contains("Portrait model") }
        assertTrue(portraitTexts.toString(), portraitTexts.containsAll(listOf("Choose portrait", "Install / resume", "Cancel partial")))
    }

    @Test
    fun pluginScreensListTheCatalogueAndOpenAPack() {
        var opened: ModelId? = null
        // The click callback records the tapped id instead of navigating.
        val list = show { PluginsScreen(onBack = {}, onPluginClick = { opened = it }, onOpenSettings = {}) }
        // The title is looked up from FeatureCatalog, so the test follows the catalog's wording.
        val texts = Screen.settle(list) { it.contains(FeatureCatalog.entryFor(ModelId.REAL_ESRGAN).title) }
        assertTrue(texts.toString(), texts.contains("Plugins"))
        tap(list, FeatureCatalog.entryFor(ModelId.REAL_ESRGAN).title)
        assertEquals(ModelId.REAL_ESRGAN, opened)

        // The detail screen takes the id as the enum constant's name.
        val detail = show { PluginDetailScreen(pluginId = "REAL_ESRGAN", onBack = {}, onOpenFeature = {}, onOpenAiLab = {}) }
        val detailTexts = Screen.settle(detail) { it.contains("Model pack") }
        // This host reports no free storage, so the pack's gate blocks the download and offers a
        // recheck; without Pro the switch row names the entitlement.
        assertTrue(detailTexts.toString(), detailTexts.containsAll(listOf("Model pack", " Recheck device requirements", "Included with Fylo Pro")))
        // pluginFeatureRoute maps a model id to the route of the screen it powers; it gives null
        // when there is none, as for ZIP_PREVIEW.
        assertEquals("image_enhancer", pluginFeatureRoute(ModelId.REAL_ESRGAN))
        assertEquals("pdf_chat", pluginFeatureRoute(ModelId.QWEN_SMALL_CHAT))
        assertEquals("portrait_cutout", pluginFeatureRoute(ModelId.BIREFNET))
        assertNull(pluginFeatureRoute(ModelId.ZIP_PREVIEW))
    }

    @Test
    fun aiLabSwitchesPersistAndTheBenchmarkTimesTheStorage() {
        val activity = show { LabsScreen(onBack = {}) }
        val texts = Screen.settle(activity) { it.contains("Semantic search") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Experimental features", "Semantic search", "Image search")))

        // A view model built directly from the container's parts, with {} in the third slot; its
        // setters write to settings storage.
        val vm = LabsViewModel(
            container.labsSettings, container.storage, {}, container.semanticSearch, container.imageSemanticSearch,
            container.transferManager,
        )
        vm.setSemanticEnabled(true)
        vm.setSearchMode(SearchMode.CONTENT)
        // A fresh SettingsHolder reads the settings back from storage, so these asserts check what
        // was persisted.
        val reloaded = SettingsHolder(RuntimeEnvironment.getApplication()).currentSettings()
        assertTrue(reloaded.semanticSearchEnabled)
        assertEquals(SearchMode.CONTENT, reloaded.searchMode)
        // benchmark returns one timing per measured step, and the labels come back in this order.
        val timings = runBlocking(Dispatchers.IO) { vm.benchmark() }
        assertEquals(listOf("Storage directory read", "Indexed filename search", "Cache statistics read", "Heap sample"), timings.map { it.label })
    }

    @Test
    fun semanticSearchNeedsItsSwitchAndModelAndReadsBoundedSnippets() {
        val dir = tempDir()
        // 400 repeats of a 17-character phrase make 6,800 characters, far beyond the 100-character
        // bound.
        val text = File(dir, "notes.txt").apply { writeText("quarterly budget ".repeat(400)) }
        val entry = FileItem(text.path, text.name, text.path, dir.path, false, text.length(), text.lastModified(), "text/plain", FileCategory.TEXT, false)
        // extractSnippet returns at most the requested number of characters, here the first 100 of
        // the file.
        val snippet = runBlocking(Dispatchers.IO) { DocumentSearcher().extractSnippet(entry, 100) }
        assertEquals("quarterly budget ".repeat(400).take(100), snippet)
        val binary = File(dir, "a.bin").apply { writeBytes(ByteArray(10)) }
        // A file of ten zero bytes gives an empty snippet, even though the entry copy keeps the
        // text MIME type and the TEXT category.
        assertEquals("", runBlocking(Dispatchers.IO) { DocumentSearcher().extractSnippet(entry.copy(name = binary.name, path = binary.path, sizeBytes = 10), 100) })

        // Off by default, and with no model installed, a query finds nothing.
        val engine = container.semanticSearch
        // Not ready, because search is off by default and no model is installed.
        assertFalse(engine.isSearchReady())
        assertTrue(runBlocking(Dispatchers.IO) { engine.search("budget") }.isEmpty())
        // Image search follows both the lab switch and the plugin switch.
        val images = container.imageSemanticSearch
        container.labsSettings.setImageSearchEnabled(true)
        // Gives image search time to see the lab switch; with the plugin still off it stays
        // disabled.
        Thread.sleep(300)
        assertFalse(images.semanticEnabled.value)
        assertTrue(container.pluginPreferences.setFeatureEnabled(ModelId.TINYCLIP_IMAGE_SEARCH, true).success)
        // Polls for up to 5 s until the combined switch turns on after the plugin is enabled.
        val end = System.currentTimeMillis() + 5_000
        while (!images.semanticEnabled.value && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(images.semanticEnabled.value)
    }

    @Test
    fun proRoutesOpenTheProScreenUntilPaid() {
        // The graph's own gate and registrar, as FyloNavHost wires them for "pdf_chat".
        var controller: NavHostController? = null
        // Shows a fresh graph that starts at pdf_chat and returns the screen texts after at most 2
        // s.
        fun open(): List<String> {
            val activity = show {
                val nav = rememberNavController().also { controller = it }
                NavHost(nav, startDestination = "pdf_chat") {
                    // ProRouteGate shows its content only when the purchase is held; otherwise the
                    // registrar runs.
                    composable("pdf_chat") { ProRouteGate(PdfChatRouteRegistrar(nav)) { Text("chat screen") } }
                    composable("pro") { Text("pro screen") }
                }
            }
            return Screen.settle(activity, 2_000) { it.contains("chat screen") }
        }
        // Routes on the back stack, from bottom to top.
        fun stack() = controller!!.currentBackStack.value.mapNotNull { it.destination.route }
        // Unpaid: the screen stays closed, and the route's registrar (run by the gate) puts "pro"
        // in the chat's place.
        assertFalse(open().contains("chat screen"))
        // The registrar runs within the runBlocking scope; afterwards the stack holds only pro, so
        // pdf_chat was replaced rather than kept underneath.
        runBlocking { PdfChatRouteRegistrar(controller!!).invoke(this) }
        assertEquals(listOf("pro"), stack())

        // Records a purchase of the Pro product id, which billing reads on refresh.
        TestPurchases.record(BillingRepository.PRO_PRODUCT_ID, "token-ai")
        try {
            container.billing.refresh()
            assertTrue(open().contains("chat screen"))
            assertEquals(listOf("pdf_chat"), stack())
        } finally {
            // Cleared and refreshed in finally, so later tests start without the purchase.
            TestPurchases.clear()
            container.billing.refresh()
        }
    }

    @Test
    fun objectCutoutShowsItsPackAndSegmentsOnlyWhenActiveAndInstalled() {
        val activity = show { ObjectCutoutScreen(onBack = {}) }
        val texts = Screen.settle(activity) { it.contains("MobileSAM model") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Object cutout", "Choose image", "Turn on MobileSAM object cutout in Plugins before segmenting.")))
        assertEquals("object_cutout", pluginFeatureRoute(ModelId.MOBILE_SAM))

        val state = ObjectCutoutState()
        state.source.value = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        // Taps at the image centre (0.5, 0.5) and waits for the segmentation job, if one was
        // started, to finish.
        fun tapCentre() = runBlocking(Dispatchers.IO) { cutOutObject(this, container, state, 0.5f, 0.5f)?.join() }
        tapCentre()
        // With MOBILE_SAM off, the tap is refused: the error is set, the status says the source is
        // untouched, no cutout is made and busy goes back to false.
        assertEquals("MobileSAM is no longer active; Arbor restored portrait background removal.", state.error.value)
        assertEquals("The original image is unchanged.", state.status.value)
        assertNull(state.cutout.value)
        assertFalse(state.busy.value)
        // Switched on, it still needs its verified pack.
        assertTrue(container.pluginPreferences.setFeatureEnabled(ModelId.MOBILE_SAM, true).success)
        tapCentre()
        // Switched on but with no installed pack, the tap still stops at the pack check.
        assertEquals("Install and verify MobileSAM before object segmentation.", state.error.value)
    }

    /**
     * A loopback HTTP server for the model downloads: the pinned https addresses are sent to it
     * (the JVM's URL handler for https is pointed at plain HTTP on the same host and port).
     */
    private fun serve(handler: (HttpExchange) -> Unit): HttpServer {
        // Wrapped in runCatching because the JVM accepts a URL handler factory only once; a later
        // call throws and the first factory stays in place.
        runCatching {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection = URL("http", u.host, u.port, u.file).openConnection()
                }
            }
        }
        // Port 0 picks a free loopback port, and callers read it from address.port.
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> handler(exchange) }
            start()
        }
    }

    /** Protocol-buffer writer for the small ONNX model the enhancer test makes. */
    private class Proto {
        /**
         * Encoded fields collect here in the order the writer calls are made.
         */
        val bytes = java.io.ByteArrayOutputStream()
        fun varint(value: Long) {
            var v = value
            // Base-128 varint: seven bits per byte, the low group first, with the high bit set on
            // every byte but the last. For 300: 300 & 0x7f = 44, written as 44 | 0x80 = 0xAC, then
            // 300 >>> 7 = 2 is written as 0x02. ushr makes a negative value end after ten bytes.
            while (v and 0x7fL.inv() != 0L) { bytes.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
            bytes.write(v.toInt())
        }
        /**
         * The tag is the field number shifted left three bits, with wire type 0 for a varint;
         * field 2, for example, gives tag 16, followed by the value.
         */
        fun int(field: Int, value: Long) { varint((field shl 3).toLong()); varint(value) }
        /**
         * Wire type 2 is length-delimited: the tag is followed by the byte count and then the
         * bytes.
         */
        fun raw(field: Int, data: ByteArray) { varint(((field shl 3) or 2).toLong()); varint(data.size.toLong()); bytes.write(data) }
        fun text(field: Int, value: String) = raw(field, value.toByteArray())
        /**
         * A nested message is encoded into its own Proto first, so its length is known before its
         * tag and size are written.
         */
        fun msg(field: Int, body: Proto.() -> Unit) = raw(field, Proto().apply(body).bytes.toByteArray())
    }

    /** An ONNX model that upscales an NCHW float image 4× (nearest Resize), as Real-ESRGAN's file does. */
    private fun upscaleByFourModel(): ByteArray = Proto().apply {
        int(1, 7) // ir_version
        msg(8) { text(1, ""); int(2, 13) } // opset_import
        msg(7) { // graph
            msg(1) { text(1, "image"); text(1, ""); text(1, "scales"); text(2, "upscaled"); text(4, "Resize") }
            text(2, "x4")
            msg(5) { // initializer: scales = [1, 1, 4, 4]
                int(1, 4); int(2, 1); text(8, "scales")
                raw(9, java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(1f).putFloat(1f).putFloat(4f).putFloat(4f).array())
            }
            msg(11) {
                text(1, "image")
                msg(2) { msg(1) { int(1, 1); msg(2) { msg(1) { int(1, 1) }; msg(1) { int(1, 3) }; msg(1) { text(2, "h") }; msg(1) { text(2, "w") } } } }
            }
            msg(12) { text(1, "upscaled"); msg(2) { msg(1) { int(1, 1) } } }
        }
    }.bytes.toByteArray()

    @Test
    fun enhancerUpscalesThroughTheInstalledModelOnlyWhileActive() {
        val context = RuntimeEnvironment.getApplication()
        val model = upscaleByFourModel()
        // Serves the same model bytes for every path.
        val server = serve { exchange ->
            exchange.sendResponseHeaders(200, model.size.toLong())
            exchange.responseBody.use { it.write(model) }
        }
        try {
            val definition = FeatureCatalog.realEsrganEnhancer.copy(
                modelVersion = "test-x4",
                modelFiles = listOf(PluginArtifact("x4.onnx", model.size.toLong(), "https://127.0.0.1:${server.address.port}/x4.onnx", sha256 = hex("SHA-256", model))),
            )
            // The gate always passes, so only the download and the hash check matter.
            val pack = VerifiedModelPackManager(context, definition) { GateResult(true) }
            pack.installOrResume()
            runBlocking(Dispatchers.IO) { withTimeout(10_000) { pack.state.first { it.status == DownloadStatus.INSTALLED } } }
            val plugins = container.pluginPreferences
            // The activation check reads the live plugin switch, so turning REAL_ESRGAN off takes
            // effect on the next enhance call.
            val enhancer = RealEsrganEnhancer(pack, plugins, FeatureActivation { plugins.settings.isEnabled(it) })
            val source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.rgb(200, 40, 10)) }
            // Switched off before the first call, so the refusal is tested with the pack already
            // installed.
            plugins.setFeatureEnabled(ModelId.REAL_ESRGAN, false)
            val refused = runCatching { runBlocking(Dispatchers.IO) { enhancer.enhance(source, UpscaleScale.FOUR) { _, _ -> } } }.exceptionOrNull()
            assertEquals("Real-ESRGAN is no longer active; Fylo restored its built-in image tools.", refused?.message)

            assertTrue(plugins.setFeatureEnabled(ModelId.REAL_ESRGAN, true).success)
            val progress = mutableListOf<String>()
            val four = runBlocking(Dispatchers.IO) { enhancer.enhance(source, UpscaleScale.FOUR) { _, text -> progress += text } }
            // 4× of 40×30 is 160×120; a nearest Resize copies source pixels, so the uniform colour
            // survives and is checked at (100, 60).
            assertEquals(160 to 120, four.width to four.height)
            assertEquals(android.graphics.Color.rgb(200, 40, 10), four.getPixel(100, 60))
            // A 40×30 image fits in one tile, so exactly one progress message is sent.
            assertEquals(listOf("Enhancing tile 1 of 1 locally…"), progress)
            // Other scales are resampled from the model's 4× output.
            val two = runBlocking(Dispatchers.IO) { enhancer.enhance(source, UpscaleScale.TWO) { _, _ -> } }
            // 2× of 40×30 is 80×60.
            assertEquals(80 to 60, two.width to two.height)
        } finally {
            server.stop(0)
        }
    }

    /**
     * Hashes the parts in order as one stream and formats the digest as lowercase hex; taking
     * several parts lets the git blob hash be built from its header plus the content.
     */
    private fun hex(algorithm: String, vararg parts: ByteArray): String =
        MessageDigest.getInstance(algorithm).apply { parts.forEach { update(it) } }.digest().joinToString("") { "%02x".format(it) }

    @Test
    fun modelPacksInstallFromTheServerResumeAfterPauseVerifyAndDelete() {
        val first = "tokenizer vocabulary".toByteArray()
        // 3000 bytes, so the first transfer can stop partway through, at 1000.
        val second = ByteArray(3000) { (it * 7).toByte() }
        // Holds the server thread in the middle of a transfer until the test has paused the
        // download.
        val held = CountDownLatch(1)
        var holdNext = true
        val ranges = mutableListOf<String?>()
        // Answers a Range header of the form bytes=N- with 206 and the bytes from N on, and any
        // other request with 200 and the full body. Every Range header, or null when there is
        // none, is recorded.
        val server = serve { exchange ->
            val body = if (exchange.requestURI.path.endsWith("first.bin")) first else second
            val range = exchange.requestHeaders.getFirst("Range")
            synchronized(ranges) { ranges += range }
            // bytes=1000- gives 1000, and no header means starting at 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            exchange.responseBody.use { out ->
                if (body === second && holdNext) {
                    // The first transfer of the second file stops after 1000 bytes until paused.
                    holdNext = false
                    out.write(body, 0, 1000); out.flush()
                    held.await(10, TimeUnit.SECONDS)
                } else out.write(body, from, body.size - from)
            }
        }
        try {
            val base = "https://127.0.0.1:${server.address.port}"
            // Two artifacts: first.bin is pinned by SHA-256, second.bin by git's blob SHA-1, which
            // hashes the header blob, a space, the size and a NUL byte, followed by the content.
            val definition = FeatureCatalog.entryFor(ModelId.WHISPER_SMALL).copy(
                modelVersion = "test-pack",
                modelFiles = listOf(
                    PluginArtifact("first.bin", first.size.toLong(), "$base/first.bin", sha256 = hex("SHA-256", first)),
                    PluginArtifact("second.bin", second.size.toLong(), "$base/second.bin", gitBlobSha1 = hex("SHA-1", "blob ${second.size}\u0000".toByteArray(), second)),
                ),
            )
            val downloader = ModelDownloader(RuntimeEnvironment.getApplication(), definition, { GateResult(true) }, { false })
            // Polls for up to 10 s, then asserts the status, with the state's message as the
            // failure text.
            fun waitFor(status: DownloadStatus) {
                val end = System.currentTimeMillis() + 10_000
                while (downloader.state.value.status != status && System.currentTimeMillis() < end) Thread.sleep(20)
                assertEquals(downloader.state.value.message, status, downloader.state.value.status)
            }
            // The partial file of the second artifact, where its bytes collect before install.
            val part = downloader.partFile(definition.modelFiles[1])
            downloader.installOrResume()
            val end = System.currentTimeMillis() + 10_000
            // Waits until the held first transfer has written its 1000 bytes to disk.
            while (part.length() < 1000 && System.currentTimeMillis() < end) Thread.sleep(20)
            downloader.pause()
            // The latch is released only after pause, so the held server thread can end its
            // response.
            held.countDown()
            waitFor(DownloadStatus.PAUSED)
            // Pausing keeps exactly the 1000 bytes received so far.
            assertEquals(1000L, part.length())
            assertFalse(downloader.isInstalled())
            // Resuming asks only for the missing bytes.
            downloader.installOrResume()
            waitFor(DownloadStatus.INSTALLED)
            // The resumed request starts at the partial file's length.
            assertEquals("bytes=1000-", synchronized(ranges) { ranges.last() })
            assertEquals(second.toList(), downloader.installedFile("second.bin").readBytes().toList())

            // A changed byte on disk fails verification and the pack is deactivated.
            downloader.installedFile("second.bin").writeBytes(second.copyOf().also { it[5] = (it[5] + 1).toByte() })
            // One changed byte makes verification return false, set ERROR and mark the pack as not
            // installed.
            assertFalse(runBlocking(Dispatchers.IO) { downloader.verifyInstalledFiles() })
            assertEquals(DownloadStatus.ERROR, downloader.state.value.status)
            assertFalse(downloader.isInstalled())
            // Installing again downloads a good copy, which then verifies.
            downloader.installOrResume()
            waitFor(DownloadStatus.INSTALLED)
            assertTrue(runBlocking(Dispatchers.IO) { downloader.verifyInstalledFiles() })
            // Uninstall removes the files and returns the state to NOT_INSTALLED.
            runBlocking(Dispatchers.IO) { downloader.uninstall() }
            assertEquals(DownloadStatus.NOT_INSTALLED, downloader.state.value.status)
            assertFalse(downloader.artifactFile(definition.modelFiles[0]).exists())

            // Bytes that don't match the pin are never installed.
            val wrong = definition.copy(modelVersion = "wrong-pin", modelFiles = listOf(
                definition.modelFiles[0].copy(sha256 = "0".repeat(64)), definition.modelFiles[1],
            ))
            // This downloader uses the changed pin for first.bin and is polled until it reports
            // ERROR.
            val refused = ModelDownloader(RuntimeEnvironment.getApplication(), wrong, { GateResult(true) }, { true })
            refused.installOrResume()
            val stop = System.currentTimeMillis() + 10_000
            while (refused.state.value.status != DownloadStatus.ERROR && System.currentTimeMillis() < stop) Thread.sleep(20)
            assertEquals("first.bin failed pinned integrity verification and was removed.", refused.state.value.message)
            assertFalse(refused.isInstalled())
        } finally {
            // Released again in finally, so a failure before the pause cannot leave the server
            // thread waiting 10 s; counting down twice has no further effect.
            held.countDown()
            server.stop(0)
        }
    }

    @Test
    fun whisperPackChecksLeaveVoiceSearchOffWithoutAVerifiedPack() {
        val plugins = container.pluginPreferences
        // Switched on first, so the check's effect on the switch can be seen.
        assertTrue(plugins.setFeatureEnabled(ModelId.WHISPER_TINY, true).success)
        // Verify (plugin detail): the switch comes back only if the pack verifies, and this host
        // has no pack.
        runBlocking(Dispatchers.IO) { reverifyWhisperTiny(container) }
        assertFalse(plugins.settings.isEnabled(ModelId.WHISPER_TINY))
        // Delete: the switch goes off and the pack's files are gone.
        assertTrue(plugins.setFeatureEnabled(ModelId.WHISPER_TINY, true).success)
        // Turns the switch off and removes the pack's files, which the next two asserts check.
        runBlocking(Dispatchers.IO) { disableWhisperTinyAndInstall(container) }
        assertFalse(plugins.settings.isEnabled(ModelId.WHISPER_TINY))
        assertFalse(container.thumbnailer.isInstalled())
    }
}

/** MainActivity starts once a class, so this job has a class of its own. */
@RunWith(RobolectricTestRunner::class)
class PluginSettingsTest {
    /** Job: Tools > Plugins > Plugin settings lists each switchable plugin with its switch row. */
    @Test
    fun pluginSettingsShowEachPluginsSwitch() {
        // Onboarding is marked complete before launch, so the activity opens on its main routes
        // rather than the welcome screen.
        runBlocking(Dispatchers.IO) { (RuntimeEnvironment.getApplication() as FyloApplication).component.settingsRepository.setOnboardingComplete(true) }
        val activity = Screen.launch()
        // Screen.tap waits for the label, scrolling lists if needed, then clicks the nearest
        // clickable node at or above it.
        Screen.tap(activity, RuntimeEnvironment.getApplication().getString(R.string.route_tools))
        Screen.tap(activity, "Plugins")
        Screen.tap(activity, "Plugin settings")
        // The first catalog entry that canToggle gives the row to look for.
        val title = FeatureCatalog.catalog.first { it.canToggle() }.title
        val texts = Screen.settle(activity) { "Included with Fylo Pro" in it }
        assertTrue(texts.toString(), title in texts && "Included with Fylo Pro" in texts)
        // Closes the activity, so its animations do not run on into the next test.
        Screen.close()
    }
}
