/*
 * Runs one question end to end through PdfRagChatEngine with the local runtime, on a device made
 * to look like an arm64 phone with 8 GB of memory. A loopback HTTP server serves the model bytes,
 * and a JVM-wide URL handler factory reroutes the https address pinned in the pack definition to
 * it. VerifiedModelPackManager downloads and verifies the pack, the chat plugin is switched on,
 * and the engine's state flow is awaited until it is idle with a question and an answer.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.elmedor.fylofilemanager.data.chat.LocalLlmRuntimeFactory
import com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Job: chat with the local model on an arm64 device, through the (stand-in) llama.cpp bridge. */
@RunWith(RobolectricTestRunner::class)
class AiChatRuntimeTest {
    @Test
    fun chatStreamsTheLocalRuntimesAnswer() {
        val context = RuntimeEnvironment.getApplication()
        // An arm64 phone with 8 GB: the factory loads the bridge and the chat gates admit it.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        // 8L shl 30 is 8 × 2^30 = 8,589,934,592 bytes in total and 6L shl 30 bytes free; these
        // values go to the shadow ActivityManager before the runtime is created, so its gates see
        // them.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 6L shl 30 }
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        val runtime = LocalLlmRuntimeFactory.create()
        assertTrue(runtime.availability.detail, runtime.availability.available)

        // The chat model's file, served by a local server in place of its pinned https address.
        val weights = ByteArray(4096) { (it * 31).toByte() }
        // Port 0 lets the system pick a free port, and the chosen one is read back through
        // server.address.port to build the artifact URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, weights.size.toLong())
            exchange.responseBody.use { it.write(weights) }
        }
        server.start()
        // The JVM accepts a URL handler factory only once. This one returns null for every other
        // protocol, so those keep their default handlers, and it opens https URLs as plain http on
        // the same host, port and path.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection = URL("http", u.host, u.port, u.file).openConnection()
            }
        }
        try {
            // Lowercase hex SHA-256 of the served bytes, two digits per byte and 64 characters in
            // all, so the pinned hash matches exactly what the server returns.
            val sha = MessageDigest.getInstance("SHA-256").digest(weights).joinToString("") { "%02x".format(it) }
            // The catalog's definition with a test version and one artifact whose size, URL and
            // hash all describe the served bytes.
            val definition = FeatureCatalog.qwenSmallChat.copy(
                modelVersion = "test",
                modelFiles = listOf(PluginArtifact("qwen-test.gguf", weights.size.toLong(), "https://127.0.0.1:${server.address.port}/m.gguf", sha256 = sha)),
            )
            // The gate lambda always returns GateResult(true), so no device requirement blocks the
            // install.
            val pack = VerifiedModelPackManager(context, definition) { GateResult(true) }
            pack.installOrResume()
            // installOrResume returns before the download finishes; this waits up to 10 s on the
            // state flow for INSTALLED.
            runBlocking(Dispatchers.IO) { withTimeout(10_000) { pack.state.first { it.status == DownloadStatus.INSTALLED } } }

            val plugins = PluginSettingsStore(context)
            // Switched on first, because the engine refuses to answer while the local-chat plugin
            // is off.
            assertTrue(plugins.setFeatureEnabled(ModelId.QWEN_LOCAL_CHAT, true).success)
            val semantic = SemanticModelManager(context)
            // The catalog maps only QWEN_SMALL_CHAT to the installed pack, and its selector lambda
            // always picks that id.
            val engine = PdfRagChatEngine(
                context, semantic, MiniLmSentenceEmbedder(semantic),
                LocalModelCatalog(mapOf(ModelId.QWEN_SMALL_CHAT to pack)) { ModelId.QWEN_SMALL_CHAT.value },
                runtime, plugins,
            )
            // A short pause so the engine has taken up the plugin and catalog state before the
            // question arrives.
            Thread.sleep(300)
            engine.ask("Which quarter had the highest revenue?")
            val done = runBlocking(Dispatchers.IO) {
                // Two messages means the user's question plus one assistant reply, and IDLE marks
                // the end of streaming.
                withTimeout(10_000) { engine.state.first { it.phase == PdfChatPhase.IDLE && it.messages.size == 2 } }
            }
            val answer = done.messages.last()
            assertEquals(ChatRole.ASSISTANT, answer.role)
            // The answer is made from the prompt the engine built around the question.
            assertTrue(answer.content, answer.content.contains("Which quarter had the highest revenue?"))
            // The status line reports token counts once generation has ended.
            assertTrue(done.status, done.status.contains("tokens in"))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound for later
            // tests.
            server.stop(0)
        }
    }
}
