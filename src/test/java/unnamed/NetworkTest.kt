/*
 * Exercises the app's network features end to end under Robolectric. Each test starts its own
 * server on the IPv4 loopback address and drives the app's client or server code against it. That
 * server is the app's PC server, a JDK HttpServer answering WebDAV, speed-test or Dropbox calls, a
 * small hand-written FTP server, or the DLNA server. Tests then check files on disk, HTTP status
 * codes, emitted states or screen text. Every server, temp folder and latch release is pushed onto
 * a shared cleanup list that tearDown runs in reverse after each test. The Compose tests render
 * screens into a bare activity with the application's container provided, wait for their text with
 * Screen.settle and click through semantics nodes with tap.
 */
package unnamed

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.SnackbarHostState
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import org.robolectric.Robolectric
import com.sun.net.httpserver.HttpServer
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import androidx.datastore.preferences.core.edit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Network jobs against servers on loopback that each test starts. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Servers bind to this address rather than to every interface, so no test opens a port beyond
     * the machine; the cast holds because a four-part dotted literal parses to an Inet4Address.
     */
    private val loopback = InetAddress.getByName("127.0.0.1") as Inet4Address
    /**
     * One client is shared by the raw HTTP calls; each response is closed by use so its connection
     * goes back to the pool.
     */
    private val http = OkHttpClient()
    /**
     * Undo actions are added as resources are created, so whatever a test set up is released even
     * when an assertion throws midway.
     */
    private val cleanup = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Reversed so later resources go first, for example a server stops before the folder it
        // serves is deleted; runCatching keeps one throwing action from skipping the ones after
        // it.
        cleanup.asReversed().forEach { runCatching { it() } }
    }

    /**
     * Each call makes a fresh folder under the system temp directory and schedules its recursive
     * deletion, so no two tests share files.
     */
    private fun tempDir(): File = Files.createTempDirectory("net-test").toFile().also { dir -> cleanup += { dir.deleteRecursively() } }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed at once and the number is
     * handed to a server that binds it moments later.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    // -- Manage on PC -------------------------------------------------------------------------

    private fun startPcServer(root: File, received: MutableList<String> = mutableListOf(), settings: PcShareSettings = PcShareSettings()): Int {
        val port = freePort()
        // The app's PC server over root on loopback with a fixed key; the lambdas hand it the
        // given settings on each call, add the name they receive to received, do nothing, and
        // delete their argument recursively.
        val server = PcHttpServer(
            RuntimeEnvironment.getApplication(), root, "127.0.0.1", "key123",
            { settings }, { name, _ -> received += name }, {}, { it.deleteRecursively() },
        )
        server.startServer(port)
        // The stop is queued on cleanup so the port is released even if the test fails before the
        // end.
        cleanup += { server.stopServer() }
        return port
    }

    @Test
    fun pcServerListsUploadsAndDeletes() {
        val root = tempDir()
        File(root, "notes.txt").writeText("hello")
        File(root, "Photos").mkdir()
        val received = mutableListOf<String>()
        // images = false turns image sharing off, which the rename check below relies on for
        // photo.jpg.
        val port = startPcServer(root, received, PcShareSettings(images = false))
        val base = "http://127.0.0.1:$port"

        // The key travels in the k query parameter; the JSON items array must hold exactly the
        // file and the folder made above.
        val listing = http.newCall(Request.Builder().url("$base/api/list?k=key123").build()).execute().use {
            assertEquals(200, it.code)
            JSONObject(it.body!!.string())
        }
        val items = listing.getJSONArray("items")
        // Compared as a set, so the order in which the server lists entries does not matter.
        val names = (0 until items.length()).map { items.getJSONObject(it).getString("name") }.toSet()
        assertEquals(setOf("notes.txt", "Photos"), names)

        // A multipart form with one part named file; the server is expected to store it under its
        // filename in the folder given by path.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "from-pc.txt", "uploaded".toRequestBody("text/plain".toMediaType()))
            .build()
        http.newCall(Request.Builder().url("$base/api/upload?k=key123&path=${root.absolutePath}").post(upload).build()).execute().use {
            assertEquals(200, it.code)
        }
        assertEquals("uploaded", File(root, "from-pc.txt").readText())
        // The receive callback must fire exactly once, with the bare file name rather than a full
        // path.
        assertEquals(listOf("from-pc.txt"), received)

        // An empty path is the shared root itself, and images are not shared: neither is renamed.
        val photo = File(root, "photo.jpg").apply { writeText("jpg") }
        // Two calls, one with an empty path and one naming a .jpg while images are off; each must
        // be refused with 400 and leave the root and the photo in place.
        for (path in listOf("", photo.absolutePath)) {
            http.newCall(Request.Builder().url("$base/api/rename?k=key123&path=$path&name=renamed").post("".toRequestBody()).build()).execute().use {
                assertEquals(400, it.code)
            }
        }
        assertTrue(root.isDirectory && photo.exists())

        // Delete takes its path as a url-encoded form field rather than a query parameter, and
        // answers with a JSON ok flag.
        val form = okhttp3.FormBody.Builder().add("path", File(root, "notes.txt").absolutePath).build()
        http.newCall(Request.Builder().url("$base/api/delete?k=key123").post(form).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(JSONObject(it.body!!.string()).getBoolean("ok"))
        }
        assertTrue(!File(root, "notes.txt").exists())
    }

    @Test
    fun pcServerRefusesCallsWithoutTheKeyAndPathsOutsideTheRoot() {
        val root = tempDir()
        // The file sits in a second temp folder, a sibling of root, so it lies outside what the
        // server shares.
        val outside = tempDir().let { File(it, "secret.txt").apply { writeText("no") } }
        val port = startPcServer(root)
        val base = "http://127.0.0.1:$port"
        // Both the missing key and a wrong key must get 401.
        http.newCall(Request.Builder().url("$base/api/list").build()).execute().use { assertEquals(401, it.code) }
        http.newCall(Request.Builder().url("$base/api/list?k=wrong").build()).execute().use { assertEquals(401, it.code) }
        // An absolute path outside the root answers 404, the same as a file that does not exist.
        http.newCall(Request.Builder().url("$base/api/file?k=key123&path=${outside.absolutePath}").build()).execute().use {
            assertEquals(404, it.code)
        }
        // The same file reached from inside the root through a ".." segment into the sibling
        // folder; resolving the segment must still land outside the root and answer 404.
        http.newCall(Request.Builder().url("$base/api/file?k=key123&path=${root.absolutePath}/../${outside.parentFile!!.name}/secret.txt").build()).execute().use {
            assertEquals(404, it.code)
        }
    }

    // -- WebDAV -------------------------------------------------------------------------------

    @Test
    fun webDavUploadAndDownload() {
        // In-memory store of the fake WebDAV server, keyed by the full request path including the
        // /dav prefix; concurrent because the server handles requests off the test thread.
        val files = ConcurrentHashMap<String, ByteArray>()
        files["/dav/readme.txt"] = "read me".toByteArray()
        // Port 0 lets the OS choose; a backlog of 0 leaves the queue length to the system default.
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // Only PUT and GET are served and anything else gets 405, so upload and download must get
        // by with these two methods.
        server.createContext("/dav") { exchange ->
            val path = exchange.requestURI.path
            when (exchange.requestMethod) {
                "PUT" -> {
                    files[path] = exchange.requestBody.readBytes()
                    // A length of -1 tells HttpServer the response has no body.
                    exchange.sendResponseHeaders(201, -1)
                    exchange.close()
                }
                "GET" -> {
                    val data = files[path]
                    if (data == null) {
                        exchange.sendResponseHeaders(404, -1); exchange.close()
                    } else {
                        // A fixed Content-Length of data.size, then the bytes; closing the body
                        // stream ends the exchange.
                        exchange.sendResponseHeaders(200, data.size.toLong())
                        exchange.responseBody.use { it.write(data) }
                    }
                }
                else -> { exchange.sendResponseHeaders(405, -1); exchange.close() }
            }
        }
        server.start()
        cleanup += { server.stop(0) }
        // With basePath "/dav", a repository path such as "/up.bin" must reach the server as
        // "/dav/up.bin", which the assertion below checks in the map.
        val connection = ServerConnection(
            id = "dav", name = "Test DAV", type = NetworkType.WEBDAV, host = "127.0.0.1",
            port = server.address.port, basePath = "/dav",
        )
        val repository = RemoteFileRepository()
        runBlocking {
            val local = File(tempDir(), "up.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            // The progress callback is ignored; getOrThrow turns a failed Result into a test
            // failure carrying its cause.
            repository.upload(connection, local, "/up.bin") { _, _ -> }.getOrThrow()
            assertTrue(files["/dav/up.bin"]!!.contentEquals(byteArrayOf(1, 2, 3)))

            val target = File(tempDir(), "down.txt")
            repository.download(connection, "/readme.txt", target).getOrThrow()
            assertEquals("read me", target.readText())
        }
    }

    @Test
    fun cancellingAWebDavDownloadAbortsTheCallAndDropsThePartialFile() {
        // Holds the server's handler mid-response until cleanup counts it down, so the download
        // stays stuck.
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/dav") { exchange ->
            // Half of the body is sent, then the server stalls.
            exchange.sendResponseHeaders(200, 8)
            exchange.responseBody.write("half".toByteArray())
            exchange.responseBody.flush()
            // The 30-second limit bounds the wait if nothing else releases the latch.
            release.await(30, TimeUnit.SECONDS)
            exchange.close()
        }
        server.start()
        cleanup += { server.stop(0) }
        // Added after the stop action, so in reverse order it runs first and frees the handler
        // before server.stop(0) is called.
        cleanup += { release.countDown() }
        val connection = ServerConnection(
            id = "dav", name = "Test DAV", type = NetworkType.WEBDAV, host = "127.0.0.1",
            port = server.address.port, basePath = "/dav",
        )
        val target = File(tempDir(), "slow.txt")
        runBlocking {
            // Launched on IO so the blocking download does not occupy the runBlocking thread that
            // the polling loop below runs on.
            val job = launch(Dispatchers.IO) { RemoteFileRepository().download(connection, "/slow.txt", target) }
            // The target appearing means the download has begun writing; polled every 10 ms for up
            // to 10 seconds.
            withTimeout(10_000) { while (!target.exists()) delay(10) }
            // The cancel must reach the stalled socket read: join finishing within 10 seconds
            // shows the call was aborted rather than left waiting on the server.
            job.cancel()
            assertTrue(withTimeoutOrNull(10_000) { job.join() } != null)
        }
        // After cancellation the partly written file must be gone.
        assertTrue(!target.exists())
    }

    // -- FTP ----------------------------------------------------------------------------------

    /** A passive-mode FTP server over one folder, enough for the repository's calls. */
    private fun startFtpServer(root: File): Int {
        // Backlog of 5 on loopback; closing this socket in cleanup makes the pending accept throw,
        // which ends the accept loop.
        val control = ServerSocket(0, 5, loopback)
        cleanup += { control.close() }
        // Daemon threads, so a session that never ends cannot keep the JVM alive after the tests.
        thread(isDaemon = true) {
            while (!control.isClosed) {
                // A failed accept, as when cleanup has closed the socket, becomes null and breaks
                // out of the loop.
                val client = runCatching { control.accept() }.getOrNull() ?: break
                // One thread per control connection, so the repository may open a new session
                // while an earlier one is still open.
                thread(isDaemon = true) { serveFtp(client, root) }
            }
        }
        return control.localPort
    }

    /**
     * Runs one FTP control session until QUIT or end of input, answering each command line with a
     * numbered reply; every LIST, RETR or STOR uses the passive socket opened by the PASV before
     * it and closes it afterwards.
     */
    private fun serveFtp(client: Socket, root: File) = client.use {
        val reader = BufferedReader(InputStreamReader(client.getInputStream()))
        val writer = PrintWriter(client.getOutputStream(), true)
        // FTP lines end in CRLF, so print with an explicit "\r\n" is used rather than println,
        // whose separator depends on the platform.
        fun reply(line: String) { writer.print(line + "\r\n"); writer.flush() }
        var passive: ServerSocket? = null
        reply("220 ready")
        while (true) {
            val line = reader.readLine() ?: break
            // The command word is matched in upper case; the argument is everything after the
            // first space, or empty when there is none.
            val command = line.substringBefore(' ').uppercase()
            val argument = line.substringAfter(' ', "")
            // Leading slashes are trimmed so "/Music/song.mp3" resolves under root rather than at
            // the filesystem root; with no argument this is root itself.
            val file = File(root, argument.trimStart('/'))
            when (command) {
                "USER" -> reply("331 password please")
                "PASS" -> reply("230 logged in")
                "SYST" -> reply("215 UNIX Type: L8")
                "TYPE", "MODE", "STRU", "OPTS" -> reply("200 ok")
                "FEAT" -> reply("211 no features")
                "PWD" -> reply("257 \"/\"")
                "PASV" -> {
                    // Backlog of 1: each PASV serves a single data connection.
                    passive = ServerSocket(0, 1, loopback)
                    val p = passive!!.localPort
                    // PASV gives the port as high and low bytes, for example port 50000 becomes
                    // 50000 / 256 = 195 and 50000 % 256 = 80, sent as ",195,80".
                    reply("227 Entering Passive Mode (127,0,0,1,${p / 256},${p % 256})")
                }
                "LIST" -> {
                    reply("150 listing")
                    passive!!.accept().use { data ->
                        val dir = if (argument.isBlank() || argument.startsWith("-")) root else file
                        val out = data.getOutputStream()
                        dir.listFiles().orEmpty().forEach { f ->
                            val kind = if (f.isDirectory) "d" else "-"
                            // One Unix ls-style line per entry with type, permissions, link count,
                            // owner, group, size, a fixed date and name; the repository's parser
                            // must turn these into RemoteEntry values.
                            out.write("${kind}rw-r--r-- 1 owner group ${f.length()} Jan 01 00:00 ${f.name}\r\n".toByteArray())
                        }
                    }
                    // The data socket is closed before "226", so the client sees the end of the
                    // data first.
                    passive!!.close(); reply("226 done")
                }
                "RETR" -> {
                    reply("150 sending")
                    // The whole file is read into memory and written in one go.
                    passive!!.accept().use { data -> data.getOutputStream().write(file.readBytes()) }
                    passive!!.close(); reply("226 done")
                }
                "STOR" -> {
                    reply("150 receiving")
                    // The upload is buffered whole and written when the client closes its side of
                    // the data connection.
                    passive!!.accept().use { data -> file.writeBytes(data.getInputStream().readBytes()) }
                    passive!!.close(); reply("226 done")
                }
                "MKD" -> { file.mkdirs(); reply("257 created") }
                "DELE" -> reply(if (file.delete()) "250 deleted" else "550 no")
                "RMD" -> reply(if (file.delete()) "250 removed" else "550 no")
                "QUIT" -> { reply("221 bye"); break }
                else -> reply("502 not implemented")
            }
        }
    }

    @Test
    fun ftpBrowseUploadDownloadAndDelete() {
        val root = tempDir()
        File(root, "report.pdf").writeText("pdf!")
        File(root, "Music").mkdir()
        // A username and password are sent, though the fake server accepts any.
        val connection = ServerConnection(
            id = "ftp", name = "Test FTP", type = NetworkType.FTP, host = "127.0.0.1",
            port = startFtpServer(root), username = "me", password = "pw",
        )
        val repository = RemoteFileRepository()
        runBlocking {
            val listed = repository.list(connection, "/").getOrThrow()
            // The expected list has the folder first; the folder's size is -1 and the file's is
            // its byte length, 4 for "pdf!".
            assertEquals(
                listOf(RemoteEntry("Music", "/Music", true, -1L), RemoteEntry("report.pdf", "/report.pdf", false, 4L)),
                listed,
            )
            val local = File(tempDir(), "song.mp3").apply { writeText("la la") }
            // Uploading into an existing subfolder must land the file at root/Music/song.mp3.
            repository.upload(connection, local, "/Music/song.mp3") { _, _ -> }.getOrThrow()
            assertEquals("la la", File(root, "Music/song.mp3").readText())

            val target = File(tempDir(), "report.pdf")
            repository.download(connection, "/report.pdf", target).getOrThrow()
            assertEquals("pdf!", target.readText())

            // directory = false asks for a file delete, which the fake server handles as DELE.
            repository.delete(connection, "/report.pdf", directory = false).getOrThrow()
            assertTrue(!File(root, "report.pdf").exists())
        }
    }

    @Test
    fun pickedFilesAreUploadedOneByOneAndTheRunStopsAtTheFirstFailure() {
        val root = tempDir()
        // Positional arguments here are id, name, type, host, port, username and password.
        val connection = ServerConnection("ftp", "Test FTP", NetworkType.FTP, "127.0.0.1", startFtpServer(root), "me", "pw")
        val picked = tempDir()
        val a = File(picked, "a.txt").apply { writeText("one") }
        val b = File(picked, "b.txt").apply { writeText("two") }
        val gone = File(picked, "gone.txt")
        // Compose state the upload routine writes; the assertions show uploads counts runs rather
        // than files, since it is 1 after a two-file run.
        val progress = mutableStateOf<UploadProgress?>(null)
        val uploads = mutableIntStateOf(0)
        val snackbar = SnackbarHostState()
        // Unconfined starts work launched on this scope in the calling thread, without a dispatch.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            NetworkUploadCoroutine(listOf(Uri.fromFile(a), Uri.fromFile(b)), app, connection, RemoteFileRepository(), "/", progress, uploads, scope, snackbar)
        }
        assertEquals("one", File(root, "a.txt").readText())
        assertEquals("two", File(root, "b.txt").readText())
        // progress back at null marks the run as finished, and the snackbar reports the number of
        // files sent.
        assertEquals(null, progress.value)
        assertEquals(1, uploads.intValue)
        assertEquals("Uploaded 2 files", snackbar.currentSnackbarData?.visuals?.message)
        // Dismissed so the next run's message becomes the current one.
        snackbar.currentSnackbarData?.dismiss()

        // The unreadable second file stops the run; the third is never sent, the first stays.
        File(root, "a.txt").delete()
        val c = File(picked, "c.txt").apply { writeText("three") }
        runBlocking {
            // gone.txt was never written, so opening it fails, which happens after a.txt and
            // before c.txt.
            NetworkUploadCoroutine(listOf(Uri.fromFile(a), Uri.fromFile(gone), Uri.fromFile(c)), app, connection, RemoteFileRepository(), "/", progress, uploads, scope, snackbar)
        }
        assertEquals("one", File(root, "a.txt").readText())
        assertTrue(!File(root, "c.txt").exists())
        // uploads goes from 1 to 2, so a run that failed partway still counts.
        assertEquals(2, uploads.intValue)
        val message = snackbar.currentSnackbarData?.visuals?.message.orEmpty()
        // The message starts with the count that succeeded, then "; " before the rest.
        assertTrue(message, message.startsWith("Uploaded 1; "))
        // The temporary copies are gone.
        assertTrue(File(app.cacheDir, "net-upload").listFiles().orEmpty().isEmpty())

        // A document named with parent-folder segments is copied inside the upload folder, under its last segment.
        val mine = File(app.cacheDir, "keep.txt").apply { writeText("mine") }
        // The provider serves this file's bytes; keep.txt above sits outside the upload folder and
        // must keep its own content.
        File(app.cacheDir, "picked.txt").writeText("four")
        // Registers NamedDocuments under the authority test.named.docs so the content Uri below
        // resolves to it.
        org.robolectric.Robolectric.setupContentProvider(NamedDocuments::class.java, "test.named.docs")
        runBlocking {
            NetworkUploadCoroutine(listOf(Uri.parse("content://test.named.docs/1")), app, connection, RemoteFileRepository(), "/", progress, uploads, scope, snackbar)
        }
        // The remote file takes only the last segment, keep.txt, as its name, and the local
        // keep.txt is untouched.
        assertEquals("four", File(root, "keep.txt").readText())
        assertEquals("mine", mine.readText())
    }

    /** A document provider that names its one document "../../keep.txt". */
    class NamedDocuments : android.content.ContentProvider() {
        /**
         * Returning true tells the system the provider loaded.
         */
        override fun onCreate() = true
        /**
         * Every query, whatever its projection, answers one row holding only the display name
         * column.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("../../keep.txt")) }
        /**
         * Any Uri opens picked.txt from the cache read-only; context is available once the
         * provider is attached, as setupContentProvider does.
         */
        override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
            android.os.ParcelFileDescriptor.open(File(context!!.cacheDir, "picked.txt"), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The remaining operations return null or zero rows, since the test never writes through
         * this provider.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun childPathRejectsNamesThatLeaveTheFolder() {
        val repository = RemoteFileRepository()
        val smb = ServerConnection("s", "s", NetworkType.SMB, "127.0.0.1", 445)
        val ftp = ServerConnection("f", "f", NetworkType.FTP, "127.0.0.1", 21)
        // A trailing slash on the parent is not doubled: "/docs/" and "a.txt" give "/docs/a.txt".
        assertEquals("/docs/a.txt", repository.childPath(ftp, "/docs/", "a.txt"))
        assertEquals("/a.txt", repository.childPath(ftp, "/", "a.txt"))
        // "..", ".", a name containing "/" and the empty name each make childPath throw for FTP.
        listOf("..", ".", "a/b", "").forEach { bad ->
            assertTrue(bad, runCatching { repository.childPath(ftp, "/", bad) }.isFailure)
        }
        // A backslash counts as a separator only for SMB: the same name throws there but is kept
        // as part of the file name for FTP.
        assertTrue(runCatching { repository.childPath(smb, "/", "a\\b") }.isFailure)
        assertEquals("/a\\b", repository.childPath(ftp, "/", "a\\b"))
    }

    // -- Speed test -------------------------------------------------------------------------

    @Test
    fun speedTestMeasuresAgainstTheConfiguredEndpoint() {
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // The download endpoint returns as many zero bytes as the bytes query parameter asks for.
        server.createContext("/__down") { exchange ->
            val bytes = exchange.requestURI.query.substringAfter("bytes=").toLong()
            exchange.sendResponseHeaders(200, bytes)
            exchange.responseBody.use { out ->
                val chunk = ByteArray(64 * 1024)
                var left = bytes
                while (left > 0) {
                    val n = minOf(left, chunk.size.toLong()).toInt()
                    out.write(chunk, 0, n)
                    left -= n
                }
            }
        }
        // The upload endpoint drains the request body before answering 200 with no body.
        server.createContext("/__up") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        cleanup += { server.stop(0) }
        val states = mutableListOf<SpeedTestState>()
        runBlocking {
            // The engine is pointed at the local base URL; each state it emits is recorded in
            // order.
            SpeedTestEngine("http://127.0.0.1:${server.address.port}")
                .runSpeedTest(RuntimeEnvironment.getApplication()) { states += it }
        }
        val last = states.last()
        // The last state's error is the assertion message, so a failed run shows its reason.
        assertEquals(last.error, SpeedTestPhase.DONE, last.phase)
        assertTrue((last.downloadMbps ?: 0.0) > 0.0)
        assertTrue((last.uploadMbps ?: 0.0) > 0.0)
        assertTrue(last.pingMs != null)
    }

    // -- DLNA ---------------------------------------------------------------------------------

    @Test
    fun dlnaServerBrowsesFoldersAndStreamsRanges() {
        val root = tempDir()
        // One hundred bytes whose values equal their offsets, so any range can be checked byte by
        // byte.
        File(root, "clip.mp4").writeBytes(ByteArray(100) { it.toByte() })
        File(root, "notes.txt").writeText("not media")
        // Every filter is on; notes.txt is not media and must still be left out.
        val library = MediaLibrary(
            RuntimeEnvironment.getApplication(),
            settings = { ListFilterState(videos = true, music = true, photos = true, folders = true) },
            labels = { DlnaLabels("Fylo", "Videos", "Music", "Photos", "Other", "Media server") },
            roots = { listOf(StorageRoot(root.absolutePath, "Phone")) },
            isLocked = { false },
        )
        val viewers = mutableListOf<String?>()
        // Built on loopback with announce off; the third argument of each viewer callback is
        // recorded as the title.
        val server = DlnaServer(
            RuntimeEnvironment.getApplication(), loopback, NetworkInterface.getByInetAddress(loopback),
            "test-uuid", "Fylo test", library, { _, _, title -> viewers += title }, announce = false,
        )
        server.start()
        cleanup += { server.shutdown() }
        val base = "http://127.0.0.1:${server.port()}"
        // The device is built by hand from the description and control URLs.
        val device = DlnaDevice("Fylo test", "$base/desc.xml", "$base/ctl/cds")

        // Browsing the id "f" lists the children of the storage root.
        val entries = runBlocking { DlnaClient().browse(device, "f") }.getOrThrow()
        // Only clip comes back: the text file is filtered out and the title drops the extension.
        assertEquals(listOf("clip"), entries.map { it.title })
        val clip = entries.single()
        assertTrue(!clip.isContainer)
        assertEquals(100L, clip.sizeBytes)

        // The range is inclusive, so 10-19 is ten bytes with values 10 to 19, answered with 206
        // and "bytes 10-19/100".
        http.newCall(Request.Builder().url(clip.resourceUrl!!).header("Range", "bytes=10-19").build()).execute().use {
            assertEquals(206, it.code)
            assertEquals("bytes 10-19/100", it.header("Content-Range"))
            assertTrue(it.body!!.bytes().contentEquals(ByteArray(10) { i -> (10 + i).toByte() }))
        }
        // Streaming the resource must report its title to the viewer callback.
        assertTrue(viewers.contains("clip"))
        // The device description must carry a UDN built from the uuid passed in.
        http.newCall(Request.Builder().url("$base/desc.xml").build()).execute().use {
            assertTrue(it.body!!.string().contains("<UDN>uuid:test-uuid</UDN>"))
        }
    }

    @Test
    fun mediaLibraryHidesLockedHiddenAndPrivateFolders() {
        val root = tempDir()
        File(root, "Movies").mkdir(); File(root, "Movies/a.mp4").writeText("x")
        File(root, ".hidden").mkdir(); File(root, ".hidden/b.mp4").writeText("x")
        File(root, "Android/data/app").mkdirs(); File(root, "Android/data/app/c.mp4").writeText("x")
        File(root, "Locked").mkdir(); File(root, "Locked/d.mp4").writeText("x")
        // Default filters; isLocked matches the Locked folder itself or anything under it, and the
        // added "/" keeps a sibling such as "LockedX" from matching.
        val library = MediaLibrary(
            RuntimeEnvironment.getApplication(),
            settings = { ListFilterState() },
            labels = { DlnaLabels("Fylo", "Videos", "Music", "Photos", "Other", "Media server") },
            roots = { listOf(StorageRoot(root.absolutePath, "Phone")) },
            isLocked = { it == File(root, "Locked").absolutePath || it.startsWith(File(root, "Locked").absolutePath + "/") },
        )
        // Only Android and Movies remain: .hidden is dropped for its leading dot and Locked by
        // isLocked, while Android is listed even though its data folder is private.
        assertEquals(listOf("Android", "Movies"), library.listChildren("f")!!.map { it.title })
        // Folder ids are "D" followed by the path in URL-safe Base64 without padding or line
        // breaks; asking for the hidden folder by id must still give null.
        val hiddenId = "D" + android.util.Base64.encodeToString(File(root, ".hidden").absolutePath.toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
        assertEquals(null, library.listChildren(hiddenId))
        // Android/data is refused by id in the same way, even though its parent appears in the
        // listing.
        val privateId = "D" + android.util.Base64.encodeToString(File(root, "Android/data").absolutePath.toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
        assertEquals(null, library.listChildren(privateId))
    }

    // -- Cloud connections, the Drive browser's rows, transfers ---------------------------------

    private val container get() = (RuntimeEnvironment.getApplication() as FyloApplication).component

    /**
     * Builds and starts a plain ComponentActivity and sets the given composable as its content,
     * with LocalAppContainer supplied from the application's container so the screens find their
     * dependencies.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalAppContainer provides container) { content() } }
        return activity
    }

    /** Taps the nearest clickable holding the text [label]. */
    private fun tap(activity: ComponentActivity, label: String) {
        // The Compose root is found by walking the view tree from the decor view to the first view
        // implementing ViewRootForTest.
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Depth-first, parent before children, for the first node whose text parts joined with ",
        // " equal label exactly.
        fun findText(node: SemanticsNode): SemanticsNode? {
            if (node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } == label) return node
            return node.children.firstNotNullOfOrNull(::findText)
        }
        // The unmerged tree is searched, so a text inside a clickable row is a node of its own.
        var node = findText(roots(activity.window.decorView).first().semanticsOwner.unmergedRootSemanticsNode)
        // Climbs through parents until one carries an OnClick action, such as the row or button
        // that holds the text.
        while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
        // Throws with the label when no text or no clickable ancestor is found; otherwise the
        // click action is invoked directly, without touch input.
        checkNotNull(node) { "No '$label' to tap" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun cloudConnectionsShowDriveSignedOutAndTheSavedServers() {
        // Robolectric has no Android keystore of its own, so one is installed before the store
        // encrypts the password.
        FakeAndroidKeyStore.install()
        container.serverStore.saveConnection(
            ServerConnection("s1", "Home FTP", NetworkType.FTP, "127.0.0.1", 2121, password = "s3cret-pass", basePath = "/pub/"),
        ).getOrThrow()
        // The password is kept encrypted and reads back as it was.
        val app = RuntimeEnvironment.getApplication()
        // The raw preferences entry must not contain the password in plain text.
        assertFalse(app.getSharedPreferences("fylo_network_servers", 0).getString("servers", "")!!.contains("s3cret-pass"))
        // A new ServerStore over the same preferences must decrypt it back.
        assertEquals("s3cret-pass", ServerStore(app).find("s1")?.password)
        var selected: String? = null
        var connect = 0
        val activity = show {
            CloudConnectionsScreen(onConnectDrive = { connect++ }, onOpenDrive = {}, onManageServers = {}, onSelectServer = { selected = it }, onBack = {})
        }
        // Waits until the screen text includes the server name, then returns all visible texts.
        val texts = Screen.settle(activity) { it.contains("Home FTP") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Cloud and network", "Google Drive", "Not connected", "ftp://127.0.0.1:2121/pub")))
        tap(activity, "Home FTP")
        assertEquals("s1", selected)
        // Without Play services there is no Drive grant, so a tap starts the connect flow.
        tap(activity, "Google Drive")
        // Exactly one connect request came from the tap.
        assertEquals(1, connect)
    }

    @Test
    fun driveRowsNameFoldersDocsAndSizes() {
        // The document MIME type marks doc as a Google document; the folder MIME type does not
        // count as one.
        val doc = DriveEntry("1", "Plan", "application/vnd.google-apps.document", -1L, 0L, isFolder = false)
        val folder = DriveEntry("2", "Photos", "application/vnd.google-apps.folder", -1L, 0L, isFolder = true)
        val file = DriveEntry("3", "a.bin", "application/octet-stream", 1536L, 0L, isFolder = false)
        assertTrue(doc.isGoogleDoc)
        assertEquals(false, folder.isGoogleDoc)
        assertEquals("Google document", entryDetails(doc))
        assertEquals("Folder", entryDetails(folder))
        // 1536 bytes is 1.5 × 1024, shown as "1.5 KB"; 1023 stays in bytes and -1, meaning no
        // size, shows as a dash.
        assertEquals("1.5 KB", entryDetails(file))
        assertEquals("—", formatDriveBytes(-1L))
        assertEquals("1023 B", formatDriveBytes(1023L))
    }

    /** Job: the Dropbox redirect completes the sign-in against the API the repository is pointed at. */
    @Test
    fun dropboxRedirectCompletesTheSignIn() {
        // Bodies of the token requests, kept to check that the code and verifier were sent.
        val forms = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        fun reply(exchange: com.sun.net.httpserver.HttpExchange, json: String) {
            val bytes = json.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // The token endpoint answers every request with the same tokens and a one-hour expiry.
        server.createContext("/oauth2/token") { exchange ->
            forms += exchange.requestBody.use { it.readBytes().decodeToString() }
            reply(exchange, """{"access_token":"tok","refresh_token":"ref","expires_in":3600}""")
        }
        // The account endpoint answers only when given the bearer token issued above, and 401
        // otherwise.
        server.createContext("/2/users/get_current_account") { exchange ->
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer tok") {
                exchange.sendResponseHeaders(401, -1); exchange.close()
            } else {
                reply(exchange, """{"name":{"display_name":"Ada"},"email":"ada@example.org"}""")
            }
        }
        server.start()
        cleanup += { server.stop(0) }
        val app = RuntimeEnvironment.getApplication()
        // The API is pointed at the local server, so both the token and account calls land here.
        val repository = DropboxRepository(app, DropboxApi("http://127.0.0.1:${server.address.port}"))
        // Run on IO so the DataStore and HTTP work block a worker thread rather than the test
        // thread.
        runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            // Seeds the verifier that starting a sign-in would have saved; completing must send it
            // along with the code.
            app.dropboxStore.edit { it[DropboxRepository.pkceVerifierKey] = "verifier" }
            assertTrue(repository.completeAuthorization(android.net.Uri.parse("com.elmedor.fylofilemanager.dropbox://oauth?code=abc")))
        }
        // The state must be connected and carry the name and email the account endpoint returned.
        val state = repository.uiStateFlow.value
        assertTrue(state.toString(), state.connected)
        assertEquals("Ada", state.accountName)
        assertEquals("ada@example.org", state.accountEmail)
        // Exactly one token request, whose form body holds both the code and the verifier.
        assertTrue(forms.single(), forms.single().contains("code=abc") && forms.single().contains("code_verifier=verifier"))
        runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            // The verifier is spent, and a link of another scheme is not the redirect.
            assertEquals(null, app.dropboxStore.data.first()[DropboxRepository.pkceVerifierKey])
            // A link with a different scheme must be rejected even though it has a code parameter.
            assertTrue(!repository.completeAuthorization(android.net.Uri.parse("https://example.org/?code=x")))
        }
    }

    /** Both server services leave the foreground and stop once their server is down or Stop is tapped. */
    @Test
    fun serverServicesShowTheirNoticeAndStopWithTheirServer() {
        // Starts a service with start id 1 and drains the main looper so work it posted has run
        // before the checks.
        fun check(service: Class<out android.app.Service>, stopAction: String) {
            val started = Robolectric.buildService(service).create().startCommand(0, 1).get()
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            // No server is running, so the service leaves the foreground and stops itself.
            assertTrue(org.robolectric.Shadows.shadowOf(started).isForegroundStopped)
            assertTrue(org.robolectric.Shadows.shadowOf(started).isStoppedBySelf)
            // A second instance started with the stop action must also stop itself.
            val stopped = Robolectric.buildService(service, android.content.Intent().setAction(stopAction)).create().startCommand(0, 2).get()
            assertTrue(org.robolectric.Shadows.shadowOf(stopped).isStoppedBySelf)
        }
        check(com.elmedor.fylofilemanager.data.pcserver.PcServerService::class.java, "com.elmedor.fylofilemanager.action.STOP_PC_SERVER")
        check(com.elmedor.fylofilemanager.data.dlna.DlnaServerService::class.java, "com.elmedor.fylofilemanager.action.STOP_DLNA_SERVER")
        // Afterwards both managers must report their server as not running.
        assertEquals(false, container.pcServerManager().state.value.running)
        assertEquals(false, container.dlnaServerManager.status.value.running)
    }

    @Test
    fun transfersScreenStartsEmpty() {
        // With no transfers recorded, the screen shows its title and the empty message.
        val activity = show { TransfersScreen(onBack = {}) }
        val texts = Screen.settle(activity) { it.contains("No transfers") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Transfers", "No transfers")))
    }

    @Test
    fun driveConnectPageAsksForCloudSetupWithoutPlayServices() {
        // Without Play services the connect page asks for a cloud setup, shown by its "Copy for
        // Google Cloud" text.
        val activity = show { GoogleDriveConnectScreen(onBack = {}, onOpenDrive = {}) }
        val texts = Screen.settle(activity) { it.contains("Copy for Google Cloud") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Google Drive", "Connection", "Access requested", "Copy for Google Cloud")))
    }
}
